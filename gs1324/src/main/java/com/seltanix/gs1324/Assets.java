/*
 * Keeps a game's resources in static fields and loads them either from the packaged assets or,
 * when InAssets holds a nonzero slot number, from files named slot_name in the app's files
 * directory. LoadGameData decodes the game definition, splits it into sections and sizes the scrs
 * and itms caches from counts in its second and third sections. GetImage then fills those caches
 * on demand, and DisposeAll frees them. DownLoadGame fetches text, or fetches a file chunk by
 * chunk into such a slot, keeping its streams in static fields between calls.
 */
package com.seltanix.gs1324;

import android.content.res.AssetFileDescriptor;

import com.seltanix.androidgames.framework.Game;
import com.seltanix.androidgames.framework.Graphics;
import com.seltanix.androidgames.framework.Pixelmap;
import com.seltanix.androidgames.framework.SndMusic;
import com.seltanix.androidgames.framework.impl.SndMusicIm;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class Assets {

	/**
	 * Screen images are cached here under index numimg-1; the array is sized in LoadGameData, so
	 * GetImage must not run before it.
	 */
	public static Pixelmap[] scrs;
	public static Pixelmap[] itms;
	public static Pixelmap menubuttons;
	public static Pixelmap menu_left;
	public static Pixelmap menugames;
	public static Pixelmap moregames;
	
	public static int appType = 1;
	
	public static boolean HiResAlways = false;
	
	
	public static int gameNumber = 1324;
	
	public static int nomenu = 30;
	
	public static boolean nomusic = false;
	public static boolean nosound = false;
	public static boolean noitems = false; //hide items in main game	
	
	public static boolean superhelp = true;
	
	public static SndMusic music[];
	
	/**
	 * Counts parsed from the game definition; they size itms and scrs and bound the loops in
	 * DisposeAll.
	 */
	static int pnmaxval;
	static int scmaxval;

	public static Pixelmap GetMoreGames(Game game) {
		Graphics g = game.getGraphics();
		return g.newPixelmap("moregames.jpg", Graphics.PixelmapFormat.ARGB8888, null);
	}
	
	
	/////////////////////////////////
	public static String webGames ="http://www.bluecatalog.example/";
	public static String[] uiLangs={"","","","","","","","","",""};
	public static String dwlGames = "http://www.bluecatalog.example/gamedownload/1640";
	
	public static String GetwwwGames(String lang) {
		if (lang==null)return webGames + "games-download-1-45";
		if (lang.equals(""))return webGames + "hry-download-2-46";
		if (lang.equals(""))return webGames + "games-download-1-45";
		if (lang.equals(""))return webGames + "juego-descargar-6-88";
		if (lang.equals(""))return webGames + "transferir-jogos-7-93";
		if (lang.equals(""))return webGames + "spiele-herunterladen-4-101";
		if (lang.equals(""))return webGames + "jeux-telecharger-5-102";
		if (lang.equals(""))return webGames + "igry-skacat-8-92";
		if (lang.equals(""))return webGames + "games-download-zh-9-100";
		
		return webGames + "games-download-1-45";
	}	
	
	
	public static String GetwwwGame(String lang) {
		String gamelink="link-from-game";
		
		
		if (lang.equals(""))return ""+webGames;
		
		return webGames+gamelink;
	}
	
	/////////////////////////////////
	static String spcx1code = "";
	static String allgcode = "";
	static String spcgcode = "";	
	static String spcx2code = "";	

	/**
	 * Single control-character separators; DIVIDER1 splits the definition into sections and
	 * DIVIDER3 splits a section into fields.
	 */
	public static String DIVIDER1 = new String(new byte[] { 0x11 });
	public static String DIVIDER2 = new String(new byte[] { 0x12 });
	public static String DIVIDER3 = new String(new byte[] { 0x13 });
	public static String DIVIDER4 = new String(new byte[] { 0x14 });
	
	
	/**
	 * Zero means read from the packaged assets; any other value is the slot prefix of downloaded
	 * files in the files directory.
	 */
	public static int InAssets = 0;
	/**
	 * These fields are shared between successive DownLoadGame calls, so a chunked file download
	 * resumes where the previous call stopped.
	 */
	static byte[] data = new byte[4096];
	static InputStream input;
	static OutputStream output;
	
	/**
	 * When repeated is false it opens the URL and, for a file, creates slot_filename; a repeated
	 * call reuses the static streams. A file download copies at most 4096 bytes per call, returns
	 * "OK0" until end of stream, then closes the streams and returns an empty string. With
	 * filename null it returns the whole body as text. Any exception closes the open streams and
	 * returns null.
	 */
	public static String DownLoadGame(Game game, String sUrl, String filename, int slot, boolean repeated) {

		int count;
		try {
			ByteArrayOutputStream retval = new ByteArrayOutputStream();

			if (!repeated) {

			// download the file
			URL url = new URL(sUrl);
			URLConnection connection = url.openConnection();
			connection.connect();
			
			// input stream to read file - with 8k buffer
			input = new BufferedInputStream(url.openStream());

			// Output stream to write file
			output = null;
			if (filename != null) {
				output = new FileOutputStream(game.getFilesDir() + "/" + slot + "_" + filename);

			}

			}

			// a file download reads one chunk per call and returns "OK0" until the file is complete;
			// a text download reads everything
			while ( (count = input.read(data))!= -1 ) {
				if (filename != null) {
					output.write(data,0,  count);

				} else {
					retval.write(data, 0, count);
				}
					
				// Leaving after one write makes each call move a single chunk, so the caller must
				// keep calling with repeated true.
				if (filename != null) break;
			}

			// Streams are closed only at end of data; otherwise they stay open for the next call.
			if (count == -1) {
				if (filename != null) {
					output.flush();
					output.close();
				}
					input.close();
				
			}
			

			return (filename != null) ? (count == -1 ? "" : "OK0") : retval.toString();

		} catch (Exception e) {
			try {
				if (output != null) output.close();
				if (input != null) input.close();
			} catch (IOException e2) {
			}
			return null;
		}
	}
	
	
	static int randx = 0;
	static int randxx = 0;
	static int randxy = 0;
	static int[] randc = new int[3];
		
	/**
	 * On reset it seeds randx from the first three characters of startcode and three multipliers
	 * from characters 3 to 8, so at least nine characters are required, and returns 0. Each later
	 * call advances randx modulo 65535 and returns six bits mixed with the multiplier chosen by
	 * the band randx falls in.
	 */
	static byte RandomCode(boolean reset, String startcode) {
		if (reset) {
			randx = (((int) startcode.charAt(0) * (int) startcode.charAt(1) + (int) startcode.charAt(2))) % 65535;

			randc[0] = ((int) startcode.charAt(3)) * ((int) startcode.charAt(4));
			randc[1] = ((int) startcode.charAt(5)) * ((int) startcode.charAt(6));
			randc[2] = ((int) startcode.charAt(7)) * ((int) startcode.charAt(8));

			randxx = (((int) startcode.charAt(3) + (int) startcode.charAt(8)) % 5 + 1);
			randxy = 0;
		} else {
			randxy++;
			// randx stays below 65535, so the product stays under about 735 million and fits an
			// int; e.g. randx 2, randxy 1, randxx 3 gives (22426+691+3)%65535 = 23120, which lands
			// in the second band.
			randx = (randx * 11213 + 691 + randxy * randxx) % 65535;

			if (randx < 15000) {
				return (byte) ((randx ^ randc[0]) & 0x3F);
			} else if (randx < 30000) {
				return (byte) ((randx ^ randc[1]) & 0x3F);
			} else if (randx < 45000) {
				return (byte) ((randx) & 0x3F);
			} else {
				return (byte) ((randx ^ randc[2]) & 0x3F);
			}
		}
		return 0;
	}

	/**
	 * Each byte of the text is XORed with the keystream seeded by xcode, but bytes whose top two
	 * bits are both set are skipped and do not advance the stream. The XOR value has only six
	 * bits, so it never changes that skip test, and applying this twice with the same code
	 * restores the input.
	 */
	static String DtDecode(String xstr, String xcode) {
		byte[] nstr = xstr.getBytes();
		RandomCode(true, xcode);
		int len = nstr.length;
		for (int i = 0; i < len; i++) {
			if ((nstr[i] & 0xC0) != 0xC0)
				nstr[i] ^= RandomCode(false, "")&0xFF;
		}
		return new String(nstr);
	}

	public static String[] gamedef;
	
	/**
	 * Returns true once both counts are parsed and both caches allocated. An empty second or third
	 * section read from a slot resets InAssets to 0 and retries from the assets. A file that
	 * cannot be read yields empty text, so gamedef[1] throws and the method returns false without
	 * that retry.
	 */
	public static boolean LoadGameData(Game game) {
		InputStream inputStream;
		String tmpstr="";
		try {
			if (InAssets == 0) {
				inputStream = game.getAssetMng().open("deftexts/gamedef.txt");
			} else {
				inputStream = new FileInputStream(game.getFilesDir() + "/"
						+ InAssets + "_gamedef.txt");
			}

			if (InAssets == 0) {
				tmpstr = DtDecode(loadTextFile(inputStream), spcgcode.substring(
						0, 4) + spcgcode.substring(9));
			}else {
				tmpstr = DtDecode(loadTextFile(inputStream), allgcode.substring(
						0, 3) + allgcode.substring(7));				
			}
		
		}catch (IOException e) {
			tmpstr="";
		}
		
		
		// Limit -1 keeps trailing empty sections so they are seen by the checks below rather than
		// dropped.
		gamedef = tmpstr.split(DIVIDER1, -1);
		
		try{
		String []tmpstrarr = gamedef[1].split(DIVIDER3, -1);
		if (tmpstrarr.length<2 && "".equals(tmpstrarr[0])){
			if (InAssets!=0) {
				InAssets=0;
				return LoadGameData(game);
			}else 
			return false;
		}
		// The last field of the section is the count; e.g. fields a, b, 12 give twelve screen
		// slots.
		scmaxval = Integer.parseInt(tmpstrarr[tmpstrarr.length - 1]);
		scrs = new Pixelmap[scmaxval];
		String []tmpstrarr2 = gamedef[2].split(DIVIDER3, -1);
		if (tmpstrarr2.length<2 && "".equals(tmpstrarr2[0])){
			if (InAssets!=0) {
				InAssets=0;
				return LoadGameData(game);
			}else
			return false;
		}
		pnmaxval = Integer.parseInt(tmpstrarr2[tmpstrarr2.length - 1]);
		itms = new Pixelmap[pnmaxval];
		
		return true;
		}catch(ArrayIndexOutOfBoundsException | NumberFormatException e){
			return false;
		}
		
	}

	/**
	 * Returns the whole file as text, or an empty string when it cannot be opened or read.
	 */
	public static String LoadLangData(Game game, String lng) {
		InputStream inputStream;
		String tmpstr="";
		try {
			if (InAssets==0){
			inputStream = game.getAssetMng().open(""+lng+".txt");
			}else
			{
			inputStream = new FileInputStream(game.getFilesDir()+"/"+InAssets+"_"+lng+".txt");
			}
			
			
			tmpstr = loadTextFile(inputStream);

		}catch (IOException e) {
			tmpstr="";
		}
		
		return tmpstr;
	}	
	
	public static String LoadUILangData(Game game, String lng) {
		InputStream inputStream=null;
		String tmpstr="";
		try {

			// Only codes listed in uiLangs are read from the assets; any other code falls back to
			// the slot file, which uses the same name as LoadLangData.
			for(int i=0;i<uiLangs.length;++i){
			if (lng.equals(uiLangs[i])){
				inputStream = game.getAssetMng().open("deftexts/lngui_"+lng+".txt");
				break;
			}
			}
			if (inputStream == null){
              inputStream = new FileInputStream(game.getFilesDir()+"/"+InAssets+"_"+lng+".txt");
			}
			tmpstr = loadTextFile(inputStream);

		} catch (IOException e) {
			tmpstr = "";
		}

		return tmpstr;
	}
	
	public static String LoadSavedGame(Game game, String file) {

		InputStream inputStream;
		String tmpstr="";
		try {
			inputStream = new FileInputStream(game.getFilesDir() + "/" + file);

			tmpstr = loadTextFile(inputStream);

		} catch (IOException e) {
			tmpstr="";
		}
		return tmpstr;
	}
	
	
    /**
     * Reads until read returns 0 or -1, closes the stream even on error, and decodes the bytes as
     * UTF-8.
     */
    public static String loadTextFile(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte[] bytes = new byte[4096];
   
        try {
            while (true) {
                int len = inputStream.read(bytes);
                if (len <= 0) {
                    break;
                }
                byteStream.write(bytes, 0, len);
            }
        } finally {
            inputStream.close();
        }

        return new String(byteStream.toByteArray(), "UTF8");
    }
    
    /**
     * Overwrites the named file with the string's bytes in the platform default charset; on an
     * error it closes the stream and returns without reporting it.
     */
    public static void saveTextFile(Game game,String fname, String sdata) {

    	FileOutputStream fos  = null; 
    	try{
    		fos = new FileOutputStream(game.getFilesDir() + "/" + fname);
    		fos.write(sdata.getBytes());
    		fos.flush();
    		fos.close();
	

    	}catch(Exception e) {
    		try {
    			if (fos != null) fos.close();
    		} catch (IOException e2) {
    		}
    	}

    }
    
	/**
	 * Odd numbers load .ogg and even numbers .mid; e.g. 3 gives 3.ogg and 4 gives 4.mid, with the
	 * slot prefix and files directory added when InAssets is nonzero.
	 */
	public static SndMusic GetMusic(Game game, int nummusic){
		
		String ftype = ".ogg";
		if (nummusic%2==0) ftype = ".mid";
		SndMusic snd;
		if (InAssets==0) {
			 
			snd=newMusic(game,""+nummusic+ftype,true);
		}else {
			String fname=game.getFilesDir() +"/"+InAssets+"_" + nummusic + ftype;
			snd=newMusic(game,fname, false);
		}
		return snd;
	}
	
	/**
	 * Returns null when the file cannot be opened.
	 */
	public static SndMusic newMusic(Game game, String filename, boolean useassets) {
		SndMusicIm im = null;

		try {
			if (useassets){
				AssetFileDescriptor assetDescr = game.getAssetMng().openFd(filename);		
				im = new SndMusicIm(assetDescr);
			} else {
				 
				// the player keeps its own copy of the descriptor
				try (FileInputStream inpstr = new FileInputStream(filename)) {
					im = new SndMusicIm(inpstr.getFD());
				}
			}

		} catch (IOException e) {
		}

		return im;
	}
	
	/**
	 * Type 1 selects screens (JPEG, RGB565); any other type selects items (PNG, ARGB4444). numimg
	 * is 1-based, each image is created once and then served from the cache, and an index out of
	 * range returns null.
	 */
	public static Pixelmap GetImage(Game game, int type, int numimg) {
		Pixelmap pixelmap = null;
		
		Graphics g = game.getGraphics();
		
		if (type==1){
			try{
				if (scrs[numimg-1]==null){
					if (InAssets==0) {

						scrs[numimg - 1] = g.newPixelmap("" + numimg + ".jpg",
								Graphics.PixelmapFormat.RGB565, null);
					} else {
						String fname = game.getFilesDir() +"/"+InAssets +"_" + numimg + ".jpg";
						scrs[numimg-1] = g.newPixelmap("" + numimg + ".jpg", Graphics.PixelmapFormat.RGB565,fname);
					}
				}
					pixelmap=scrs[numimg-1];
			}catch(ArrayIndexOutOfBoundsException e){
				
			}
		}else{
			try{
				if (itms[numimg-1]==null){
					if (InAssets==0) {

						itms[numimg - 1] = g.newPixelmap(
								"" + numimg + ".png", Graphics.PixelmapFormat.ARGB4444,
								null);
					} else {

						String fname = game.getFilesDir() +"/"+InAssets +"_" + numimg + ".png";
						itms[numimg - 1] = g.newPixelmap(
								"" + numimg + ".png", Graphics.PixelmapFormat.ARGB4444,
								fname);
					}
				}
				pixelmap=itms[numimg-1];
				
			}catch(Exception e){
				
			}
		}		
		return pixelmap;
	}
	
	/**
	 * Each cached image is disposed and its slot cleared, so GetImage reloads it on next use.
	 */
	public static void DisposeAll() {
		
		for(int i=0;i<scmaxval;++i){
			if (scrs[i]!=null){
				 scrs[i].dispose();
				 scrs[i]=null;
			}
		}
		for(int i=0;i<pnmaxval;++i){
			if (itms[i]!=null){
				 itms[i].dispose();
				 itms[i]=null;
			}
		}		
	}
}
