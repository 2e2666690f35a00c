/*
 * Holds the game's shared static state and its loading helpers: the decoded game definition,
 * lazily cached screen and item images, music, downloads and text files in the app's files
 * directory. InAssets picks the source throughout. Zero reads bundled assets, and any other value
 * n reads files named "n_<name>" from the files directory. LoadGameData must succeed before
 * GetImage or DisposeAll, because it sizes the scrs and itms arrays those methods index.
 * RandomCode and DownLoadGame both keep state in static fields between calls.
 */
package com.seltanix.gs1900;

import android.content.res.AssetFileDescriptor;

import com.seltanix.androidgames.framework.Game;
import com.seltanix.androidgames.framework.Graphics;
import com.seltanix.androidgames.framework.Pixelmap;
import com.seltanix.androidgames.framework.SndMusic;
import com.seltanix.androidgames.framework.impl.SndMusicIm;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class Assets {
        public static int appType = 1;
        
        public static Pixelmap []scrs;
        public static Pixelmap []itms;
        public static SndMusic []music;
        public static String []gamedef;

        public static boolean HiResAlways=false;
        public static int gameNumber=1957;
        public static int nomenu=-99;
        public static boolean nomusic =false;
        public static boolean nosound =false;
        public static boolean noitems =false;
        public static boolean superhelp =true;
        public static String webGames="http://www.portal.example/";
        public static String dwlGames="http://www.portal.example/gamedownload/1640";
        public static String []uiLangs = {"","","","","","","","","",""};
        /**
         * Zero selects bundled assets; any other value becomes the "n_" prefix of files read from
         * the files directory. LoadGameData resets it to zero when a downloaded definition has an
         * empty section.
         */
        public static int InAssets=0;

        static String spcx1code="";
        static String allgcode="";
        static String spcgcode="";
        static String spcx2code="";
        
        /**
         * Single control-character separators; LoadGameData splits the definition into sections on
         * DIVIDER1 and splits each section on DIVIDER3.
         */
        public static String DIVIDER1 = new String(new byte[] {17});
        public static String DIVIDER2 = new String(new byte[] {18});
        public static String DIVIDER3 = new String(new byte[] {19});
        public static String DIVIDER4 = new String(new byte[] {20});
 
        public static Pixelmap menu_left;
        public static Pixelmap menubuttons;
        public static Pixelmap menugames;                
        public static Pixelmap moregames;        
       
        /**
         * Generator state shared between RandomCode calls: randx is the current value, randxx a
         * per-key step multiplier, and randxy counts the values produced since the last reset.
         */
        static int randx;
        static int randxx;
        static int randxy;
        
        static int []randc=new int[3];
        /**
         * Image counts read from the game definition; they size itms and scrs and bound the loops
         * in DisposeAll.
         */
        static int pnmaxval;
        static int scmaxval;
 
        /**
         * Loads a new pixelmap on every call; the result is not stored in the moregames field.
         */
        public static Pixelmap GetMoreGames (Game game)
        {
        	Graphics g=game.getGraphics();
                return g.newPixelmap("moregames.jpg",
                	Graphics.PixelmapFormat.ARGB8888, null);              
        }
                
        public static String GetwwwGames (String lang)
        {
                return (lang==null)? webGames+"games-download-1-45":
                        lang.equals("")? webGames+"hry-download-2-46":
                        lang.equals("")? webGames+"games-download-1-45":
                        lang.equals("")? webGames+"juego-descargar-6-88":
                        lang.equals("")? webGames+"transferir-jogos-7-93":
                        lang.equals("")? webGames+"spiele-herunterladen-4-101":
                        lang.equals("")? webGames+"jeux-telecharger-5-102":
                        lang.equals("")? webGames+"igry-skacat-8-92":
                        lang.equals("")? webGames+"games-download-zh-9-100":
                                webGames+"games-download-1-45";
        }
        
        public static String GetwwwGame (String lang)
        {             
                return (lang.equals(""))? ""+webGames:webGames+"link-from-game";
        }
                
        /**
         * Kept static so a repeated DownLoadGame call keeps reading and writing the streams opened
         * by the first call; data is the shared 4096-byte copy buffer.
         */
        static InputStream input;                
        static OutputStream output;
        static byte data[]=new byte[4096]; 
        
        // With a filename, writes one chunk per call and returns "OK0" until the file is complete
        // (repeated calls continue the transfer);
        // without one, reads the whole response and returns it as text.
        public static String DownLoadGame(Game game,String sUrl,String filename,int slot,boolean repeated) 
        {
          try 
          {
            int count;
            ByteArrayOutputStream retval=new ByteArrayOutputStream();
            // A repeated call skips opening and reuses input and output, so it needs an earlier
            // non-repeated call for the same transfer that has not yet finished.
            if(!repeated) 
            {
            URL url = new URL(sUrl);
            URLConnection connection = url.openConnection();
            connection.connect();          
            input = new BufferedInputStream(url.openStream());   
            output=null;
            // The file is written in the files directory as "<slot>_<filename>", and filesDirPath
            // rejects names that resolve outside it.
            if (filename!=null)
               output = new FileOutputStream(filesDirPath(game,(slot)+"_"+filename));         
            }
              
            while ((count = input.read(data)) != -1)                    
            {
               if (filename!=null)
                 output.write(data,0, count);
               else
                 retval.write(data,0, count);
               if (filename!=null)
                 break;
            }                                              
            // Streams are closed only at end of stream, so an unfinished chunked transfer leaves
            // them open for the next repeated call.
            if (count==(-1))
            {
               if (filename!=null)
               {
                 output.flush();
                 output.close();
               }
               input.close();
            }
            // An empty string means the file is complete: it comes from the call whose first read
            // returns -1 after the previous call wrote the last chunk.
            if (filename!=null)            
              return (count==(-1))? "":"OK0";
            else
              return retval.toString();
          }
           catch(Exception e)
           {                              
           	// On any failure, both streams are closed if set and null is returned, so callers can
           	// tell errors apart from "" and "OK0".
           	try
           	{
           		if (output!=null)
           			output.close();
           		if (input!=null)
           			input.close();
           	}
           	catch(IOException e2)
           	{
           	}
           	return null;  
           }
        }
        
        /**
         * With reset, seeds the state from the first nine characters of startcode (fewer throw)
         * and returns 0. Otherwise it advances randx and returns a value in 0..63. Example step:
         * with randx=100, randxx=3 and randxy becoming 1, (1121300+691+3) % 65535 = 7899, which is
         * below 15000, so the result is (7899 ^ randc[0]) & 63.
         */
        static byte RandomCode(boolean reset,String startcode) 
        {
            byte value=0;
            if (reset) 
            {
                randx=((int)(startcode.charAt(0)*startcode.charAt(1)
                                +startcode.charAt(2))) % 65535;
                
                randc[0]=(int) (startcode.charAt(3)*startcode.charAt(4));
                randc[1]=(int) (startcode.charAt(5)*startcode.charAt(6));
                randc[2]=(int) (startcode.charAt(7)*startcode.charAt(8));
                                                
                randxx=(int)(startcode.charAt(3)+startcode.charAt(8)) % 5 +1;
                randxy=0;
            } 
            else 
            {
                randxy++;
                randx=(11213*randx+691+randxy*randxx) % 65535;
                if (randx<15000)
                    value = (byte) ((randx^randc[0]) & 63);
                else if (randx<30000)
                    value = (byte) ((randx^randc[1]) & 63);
                else if (randx<45000)
                    value = (byte) ((randx) & 63);
                else
                    value = (byte) ((randx^randc[2]) & 63);
            }
            return value;
        }
        
        // Bytes with both top bits set are left untouched.
        static String DtDecode(String xstr,String xcode)
        {
            byte [] nstr=xstr.getBytes();
            RandomCode(true,xcode);
            int len= nstr.length;
            for (int i=0;i<len;i++) 
            {
                if ( (nstr[i] & 192) != 192 )
                    nstr[i]= (byte) (((int)nstr[i] ^ RandomCode(false,"")) & 255);
            }
            return new String(nstr);
        }
        
        /**
         * Reads and decodes the game definition and splits it into sections. From sections 1 and 2
         * it takes the last DIVIDER3-separated field as the number of screen images and of item
         * images, and allocates scrs and itms. It returns true only when both counts parse.
         */
        public static boolean LoadGameData(Game game)
        {
            boolean loaded=false;
            String tmpstr="";
            try 
            {
                InputStream inputStream;
                if (InAssets==0)
                  inputStream = game.getAssetMng().open("deftexts/gamedef.txt");
                else
                  inputStream =new FileInputStream(game.getFilesDir()+"/"+(InAssets)+"_gamedef.txt");

                // The key drops characters 4..8 of spcgcode, or characters 3..6 of allgcode for
                // downloaded data.
                if (InAssets==0)
                  tmpstr=DtDecode(loadTextFile(inputStream),spcgcode.substring(0,4)
                                  +spcgcode.substring(9));
                else
                  tmpstr=DtDecode(loadTextFile(inputStream),allgcode.substring(0,3)
                                  +allgcode.substring(7));
            } 
            catch (IOException e) 
            {                  
            }
            gamedef=tmpstr.split(DIVIDER1,-1);
            try
            {
            	// Example: "a" DIVIDER3 "12" splits to ["a","12"] and sets scmaxval to 12.
            	String []tmpstrarr=gamedef[1].split(DIVIDER3,-1);
            	// An empty section splits to a single empty string. For downloaded data this
            	// switches InAssets to 0 and retries from the bundled assets, returning that
            	// result.
            	if (tmpstrarr.length<2 && tmpstrarr[0].equals(""))
            	{
            		if (InAssets!=0)
            		{
            			InAssets=0;
            			loaded=LoadGameData(game);
            		}
            	} else
            	{
            		scmaxval=Integer.parseInt(tmpstrarr[tmpstrarr.length-1]);            	
            		scrs=new Pixelmap[scmaxval];
            		tmpstrarr=gamedef[2].split(DIVIDER3,-1);
            		if (tmpstrarr.length<2 && tmpstrarr[0].equals(""))
            		{
            			if (InAssets!=0)
            			{
            				InAssets=0;
            				loaded=LoadGameData(game);
            			} 
            		} else
            		{          
            			pnmaxval=Integer.parseInt(tmpstrarr[tmpstrarr.length-1]);
            			itms=new Pixelmap[pnmaxval];      
            			loaded=true;
            		} 
            	} 
            	} catch ( ArrayIndexOutOfBoundsException | NumberFormatException e)
            	{
            		
            	}
            return loaded;
        }

        /**
         * Returns the whole of "<lng>.txt", read from assets or as "<InAssets>_<lng>.txt" from the
         * files directory, or an empty string on any read error.
         */
        public static String LoadLangData (Game game,String lng)
        {
            String tmpstr="";
            try 
            {
                InputStream inputStream;
                if (InAssets==0)
                  inputStream = game.getAssetMng().open(""+lng+".txt");
                else
                  inputStream =new FileInputStream(filesDirPath(game,(InAssets)+"_"+lng+".txt"));
                tmpstr=loadTextFile(inputStream);
            } 
            catch (IOException e) 
            {                          
            }
            return tmpstr;
    }        

    public static String LoadUILangData (Game game,String lng)
    {
        String tmpstr="";
        InputStream inputStream=null;
        try
        {            
            // A language listed in uiLangs is read from the bundled deftexts/lngui files, and any
            // other language falls back to "<InAssets>_<lng>.txt" in the files directory. If
            // opening the bundled file fails, the files directory is not tried.
            for(int i=0;i<uiLangs.length;i++) 
            {
                if (lng.equals(uiLangs[i])) 
                {                            
                    inputStream = game.getAssetMng().open("deftexts/lngui_"+lng+".txt");
                    break;
                }
            }            
            if (inputStream==null)
                inputStream =new FileInputStream(filesDirPath(game,(InAssets)+"_" +
                                                    lng+".txt"));
            tmpstr=loadTextFile(inputStream);
        } 
        catch (IOException e) 
        {                          
        }
        return tmpstr;
    }    

    /**
     * Returns an empty string on any read error, including a missing file or a name rejected by
     * filesDirPath.
     */
    public static String LoadSavedGame (Game game,String file)
    {
        String tmpstr="";
        try 
        {            
            InputStream inputStream=new FileInputStream(filesDirPath(game,file));
            tmpstr=loadTextFile(inputStream);
        } 
        catch (IOException e) 
        {                          
        }
        return tmpstr;
    }        
            
    /**
     * Builds the path of name inside the app's files directory and throws IOException if its
     * canonical path lies outside it, for example "../x". The separator appended to base stops a
     * sibling directory such as ".../files2" from matching the ".../files" prefix.
     */
    private static String filesDirPath(Game game,String name) throws IOException
    {
        String path=game.getFilesDir()+"/"+name;
        String base=new File(game.getFilesDir()+"/").getCanonicalPath();
        if (!base.endsWith(File.separator))
            base+=File.separator;
        if (!new File(path).getCanonicalPath().startsWith(base))
            throw new IOException("Invalid file name: "+name);
        return path;
    }

    /**
     * Reads until read returns zero or -1, closes the stream even on failure, and decodes the
     * bytes as UTF-8.
     */
    public static String loadTextFile(InputStream inputStream) throws IOException 
   {
       ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
       byte[] bytes = new byte[4096];
       try
       {
           while (true) 
           {
               int len = inputStream.read(bytes);
               if (len <= 0) 
               {
                   break;
               }
               byteStream.write(bytes, 0, len);
           }
       }
       finally
       {
           inputStream.close();
       }

       return new String(byteStream.toByteArray(), "UTF8");
   }

    /**
     * Writes sdata in the platform default encoding, replacing any existing file. Failures,
     * including rejected names, are ignored once the stream is closed.
     */
    public static void saveTextFile(Game game,String fname, String sdata) 
    {
        FileOutputStream fos = null;
        try 
        {
            fos = new FileOutputStream(filesDirPath(game,fname));
            fos.write(sdata.getBytes());
            fos.flush();
            fos.close();
        } 
        catch (Exception e) 
        {
            try
            {
                if (fos != null)
                    fos.close();
            }
            catch (IOException e2)
            {
            }
        } 
    }
    
    /**
     * Even numbers load MIDI and odd numbers Ogg: 4 gives "4.mid" and 3 gives "3.ogg". Downloaded
     * files are opened by full path as "<InAssets>_<n><ext>".
     */
    public static SndMusic GetMusic(Game game,int nummusic)
    {
        String ftype=".ogg";
        SndMusic snd;
        if (nummusic % 2 == 0)
            ftype=".mid";
        if (InAssets==0)
            snd=newMusic(game,""+nummusic+""+ftype,true);
        else
        {
            String fname=""+game.getFilesDir()+"/"+(InAssets)+"_"+nummusic+""+ftype;
            snd=newMusic(game,fname,false);
        }            
        return snd;
    }    
    
    /**
     * Returns null when the file cannot be opened.
     */
    public static SndMusic newMusic(Game game,String filename,boolean useassets) 
    {
        SndMusicIm im=null;
        try 
        {
            if (useassets) 
            {
                AssetFileDescriptor assetDescr =
                    game.getAssetMng().openFd(filename);
                im = new SndMusicIm(assetDescr);
            } 
            else 
            {
                // the player keeps its own copy of the descriptor
                try (FileInputStream inpstr=new FileInputStream(filename))
                {
                    im = new SndMusicIm(inpstr.getFD());
                }
            }
        } 
        catch (IOException e) 
        {
        }
        return im;
    }
    
    /**
     * Type 1 selects screen images (JPEG, RGB565, cached in scrs), and any other type selects item
     * images (PNG, ARGB4444, cached in itms). numimg is 1-based, each image loads only on its
     * first request, and an index outside the array returns null. For downloaded data, the
     * files-directory path is passed as the third argument.
     */
    public static Pixelmap GetImage(Game game,int type,int numimg)
    {
        Pixelmap pixelmap=null;
        Graphics g=game.getGraphics();
        if (type==1)
        {
            try 
            {                
                if (scrs[numimg-1]==null)
                {
                    if (InAssets==0)
                        scrs[numimg-1]=g.newPixelmap(""+numimg+".jpg",Graphics.PixelmapFormat.RGB565,null);
                    else
                    {
                        String fname=""+game.getFilesDir()+"/"+(InAssets)+"_"+numimg+".jpg";
                        scrs[numimg-1]=g.newPixelmap(""+numimg+".jpg",Graphics.PixelmapFormat.RGB565,fname);
                    }
                }
                pixelmap=scrs[numimg-1];                
            } 
            catch ( ArrayIndexOutOfBoundsException e)
            {
            }                    
        }
        else  
        {
            try 
            {
                if (itms[numimg-1]==null)
                {
                    if (InAssets==0)
                        itms[numimg-1]=g.newPixelmap(""+numimg+".png",Graphics.PixelmapFormat.ARGB4444,null);
                    else
                    {
                        String fname=""+game.getFilesDir()+"/"+(InAssets)+"_"+numimg+".png";
                        itms[numimg-1]=g.newPixelmap(""+numimg+".png",Graphics.PixelmapFormat.ARGB4444,fname);
                    }
                }
                pixelmap=itms[numimg-1];
            } 
            catch (Exception e)
            {
            }
        }
        return pixelmap;
    }  

    /**
     * Disposes every cached image and nulls its slot so GetImage reloads it on the next request.
     * LoadGameData must already have allocated scrs and itms.
     */
    public static void DisposeAll() 
    {
        for (int a=0;a<scmaxval;a++) 
        {
        	if (scrs[a]!=null)
        	{
        		scrs[a].dispose();
        		scrs[a]=null;
        	}        	
        }
    	for (int a=0;a<pnmaxval;a++) 
    	{
    		if (itms[a]!=null)
    		{
    			itms[a].dispose();
    			itms[a]=null;
    		}        	
    	}    	
    }
}
