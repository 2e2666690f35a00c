/*
 * Holds the game's static resources and loads them either from bundled assets or, when InAssets is
 * a non-zero slot number, from files named "<slot>_<name>" in the app's files directory.
 * LoadGameData decodes the game definition through DtDecode and RandomCode, then sizes the screen
 * and item image caches; GetImage fills these lazily and DisposeAll empties them, so LoadGameData
 * must run first. The text, music and saved-game loaders share loadTextFile and swallow I/O
 * errors, returning empty strings or null. DownLoadGame streams a URL into memory or into a slot
 * file, keeping its streams in static fields between calls.
 */
package com.seltanix.gs1597;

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
	 * State of the RandomCode key stream: reset fills it from the key, and every later call
	 * advances randx and randxy. pnmaxval and scmaxval hold the item and screen counts read by
	 * LoadGameData, and they bound the DisposeAll loops.
	 */
	static int randx,randxx, randxy, pnmaxval, scmaxval;
	static int randc[] = new int[3];
	public static int appType = 1;
	public static boolean HiResAlways = false;
	public static int gameNumber = 1597, nomenu = -99;
	public static boolean nomusic = false, nosound = false, noitems = false, superhelp = true;
	public static String webGames = "http://www.gamesite.example/",
		    dwlGames = "http://www.gamesite.example/gamedownload/1640";
	
	public static String[] uiLangs = {"", "", "", "", "", "", "", "", "", ""};
	
	
	
	static String spcx1code="";
	static String allgcode="";
	static String spcgcode="";
	static String spcx2code="";
	
	/**
	 * Single-character separators: LoadGameData splits decoded game data into sections on
	 * DIVIDER1, and splits within a section on DIVIDER3.
	 */
	public static String DIVIDER1 = new String(new byte[]{0x11});
	public static String DIVIDER2 = new String(new byte[]{0x12});
	public static String DIVIDER3 = new String(new byte[]{0x13});
	public static String DIVIDER4 = new String(new byte[]{0x14});
	
	/**
	 * Source selector for every loader: 0 reads bundled assets, and any other value is the slot
	 * number prefixed to downloaded files in the files directory.
	 */
	public static int InAssets = 0;
	
	public static Pixelmap menu_left;
	public static Pixelmap menugames;
	public static Pixelmap menubuttons;
	public static Pixelmap moregames;

	/**
	 * Lazy cache of screen images, indexed by image number minus one and sized by LoadGameData.
	 */
	public static Pixelmap[] scrs;
	
	public static Pixelmap[] itms;
	
	public static String[] gamedef;
	public static SndMusic[] music;
	
	public static Pixelmap GetMoreGames(Game game)
	{
		Graphics g = game.getGraphics();
	    return g.newPixelmap("moregames.jpg", Graphics.PixelmapFormat.ARGB8888, null);
	}
	
	public static String GetwwwGames(String rLang)
	{
		if (rLang == null) return webGames + "games-download-1-45";
		if (rLang.equals("")) return webGames + "hry-download-2-46";
		if (rLang.equals("")) return webGames + "games-download-1-45";
		if (rLang.equals("")) return webGames + "juego-descargar-6-88";
		if (rLang.equals("")) return webGames + "transferir-jogos-7-93";
		if (rLang.equals("")) return webGames + "spiele-herunterladen-4-101";
		if (rLang.equals("")) return webGames + "jeux-telecharger-5-102";
		if (rLang.equals("")) return webGames + "igry-skacat-8-92";
		if (rLang.equals("")) return webGames + "games-download-zh-9-100";
		return webGames + "games-download-1-45";  //default
	}
	
	public static String GetwwwGame(String rLang)
	{
		if (rLang.equals("")) return webGames + "";
		return webGames + "link-from-game";
	}
	
	/**
	 * Kept between DownLoadGame calls so that a file download can continue chunk by chunk, which
	 * allows only one download in progress at a time.
	 */
	static InputStream input;
	static OutputStream output;

	static byte data[] = new byte[4096];
	
	/**
	 * With a filename, each call writes at most one 4096-byte chunk to "<slot>_<filename>" and
	 * returns "OK0" until the stream ends, so the caller repeats with repeated=true; the final
	 * call closes both streams and returns "". Without a filename the whole body is read into
	 * memory and returned as a string. Any exception closes the streams and returns null.
	 */
	public static String DownLoadGame(Game game, String sUrl, String filename, int slot, boolean repeated) {
	    try {
	    	int count;
	    	ByteArrayOutputStream retval = new ByteArrayOutputStream();
	    	if (!repeated) {
		        URL url = new URL(sUrl);
		        URLConnection connection = url.openConnection();
		        connection.connect();
		        input = new BufferedInputStream(url.openStream());
		        output = null;
		        if (filename != null) output = new FileOutputStream(game.getFilesDir() + "/" + slot + "_" + filename);
	    	}
	    	while ((count = input.read(data)) != -1) {
	    		if (filename != null) output.write(data, 0, count); else retval.write(data, 0, count);
	    		if (filename != null) break; //repeat only if string necessary
	    	}
	   	
	        if (count==-1) {
	        	if (filename != null) {
			        output.flush();
			        output.close();
	        	}
		        input.close();
	        	return (filename!=null)?"":retval.toString();
	        }
	        else return "OK0"; // the file is not complete yet
	    } catch (Exception e) {
	    	try {
	    		if (output != null) output.close();
	    		if (input != null) input.close();
	    	} catch (IOException f) { }
	    }
	    return null;
	}
	
	
	// pseudo-random key stream used by DtDecode
	static byte RandomCode( boolean reset, String startcode) {

		// Reset seeds the state from the first nine key characters and returns 0, so the key needs
		// at least nine characters.
		if (reset)
		{
			randx = (startcode.charAt(0) * startcode.charAt(1) + startcode.charAt(2)) % 65535;
			randc[0] = startcode.charAt(3) * startcode.charAt(4);
			randc[1] = startcode.charAt(5) * startcode.charAt(6);
			randc[2] = startcode.charAt(7) * startcode.charAt(8);
			// randxx is always 1 to 5: if those two characters sum to 200, then 200 % 5 + 1 gives
			// 1.
			randxx = ((startcode.charAt(3) + startcode.charAt(8)) % 5) +1;
			randxy = 0;
	    }
		else
		{
			// Each later call advances the state and returns a value from 0 to 63, since every
			// branch masks with 0x3F; the range that randx falls in chooses which randc value, if
			// any, is XORed in.
			randxy = randxy + 1; 
			randx = (randx * 11213 + 691 + randxy * randxx) % 65535;
			if (randx<15000) 
				return (byte) ((randx ^ randc[0]) & 0x3F);
			else
				if (randx<30000)
					return (byte) ((randx ^ randc[1]) & 0x3F);
				else
					if (randx<45000) 
						return (byte) (randx & 0x3F);
					else
						return (byte) ((randx ^ randc[2]) & 0x3F);
		}
		return 0;
	 }


	/**
	 * XORs each byte with the next key-stream value unless its top two bits are both set. Key
	 * values fit in six bits, so a byte's top two bits never change: 0x41 XOR 0x05 gives 0x44,
	 * still starting with 01. The same bytes are therefore skipped on both passes, and a second
	 * call with the same key restores the input.
	 */
	static String  DtDecode( String code, String key) {
		
		byte[] bData = code.getBytes();
	

		// Resetting first makes every call start the key stream from the same state.
		RandomCode(true, key);
		for (int pos = 0, len=bData.length; pos < len; pos++) {
			if ((bData[pos] & 0xC0) != 0xC0) bData[pos] = (byte) ((bData[pos] ^ RandomCode(false, "")) & 0xFF);
		}
		return new String(bData);
	}


	public static boolean LoadGameData(Game game) {
		
		String tmpstr = "";
		InputStream inputstream;
		
		try {
			if (InAssets == 0) inputstream = game.getAssetMng().open("deftexts/gamedef.txt"); else inputstream = new FileInputStream( game.getFilesDir() + "/" + InAssets + "_gamedef.txt");
			// A downloaded slot is decoded with a key built from allgcode, and bundled assets with
			// one built from spcgcode.
			if (InAssets == 0) tmpstr = DtDecode(loadTextFile(inputstream), (spcgcode.substring(0, 4) + spcgcode.substring(9)));
			else tmpstr = DtDecode(loadTextFile(inputstream), (allgcode.substring(0, 3) + allgcode.substring(7)));
		} catch (IOException e) { }
		
		// On a read failure tmpstr stays empty and the split yields one element, so the gamedef[1]
		// access below throws and the method returns false. The -1 limit keeps trailing empty
		// sections.
		gamedef = tmpstr.split(DIVIDER1,-1);

		try {

			String[] tmpstrarr;
			
			// Section 1 lists the screens, and its last field is the screen count: "a<D3>b<D3>12"
			// gives scmaxval 12 and a 12-slot cache.
			tmpstrarr = gamedef[1].split(DIVIDER3,-1);
			// An empty section splits to a single empty string. A downloaded slot then falls back
			// to bundled assets by retrying with InAssets set to 0, which ends the recursion.
			if (tmpstrarr.length < 2 && "".equals(tmpstrarr[0])) {
				if (InAssets != 0)
				{
					InAssets = 0;
					return LoadGameData(game);
				}
				return false;
			}
			scmaxval = Integer.parseInt(tmpstrarr[tmpstrarr.length-1]);
			scrs = new Pixelmap[scmaxval];
			// Section 2 does the same for items and their count.
			tmpstrarr = gamedef[2].split(DIVIDER3,-1);
			if (tmpstrarr.length < 2 && "".equals(tmpstrarr[0])) {
				if (InAssets != 0)
				{
					InAssets = 0;
					return LoadGameData(game);
				}
				return false;
			}
			pnmaxval = Integer.parseInt(tmpstrarr[tmpstrarr.length-1]);
			itms = new Pixelmap[pnmaxval];
		} catch( ArrayIndexOutOfBoundsException | NumberFormatException e ) {
			return false;
		}
		return true;
	}
	
	public static String LoadLangData(Game game, String lng) {
		
		String tmpstr = "";
		InputStream inputstream;
		
		try {
			// The asset is lng + ".txt" and the slot file is "<slot>_<lng>.txt"; a read failure
			// returns an empty string.
			if (InAssets == 0) inputstream = game.getAssetMng().open("" + lng + ".txt"); else inputstream = new FileInputStream( game.getFilesDir() + "/" + InAssets + "_" + lng + ".txt");
			tmpstr = loadTextFile(inputstream);
		} catch (IOException e) { }
		
		return tmpstr;
	}

	
	public static String LoadUILangData(Game game, String lng) {
		
		String tmpstr = "";
		InputStream inputstream = null;
		
		try {
			// A language listed in uiLangs is read from the bundled deftexts folder; any other
			// language falls back to the slot file, even when InAssets is 0.
			for (int a = 0, lim=uiLangs.length; a < lim; a++) {
				if (lng.equals(uiLangs[a])) {
					inputstream = game.getAssetMng().open("deftexts/lngui_" + lng + ".txt");
					break;
				}	
			}
			
			if (inputstream==null) {
				inputstream = new FileInputStream( game.getFilesDir() + "/" + InAssets + "_" + lng + ".txt");
			}
			tmpstr = loadTextFile(inputstream);
		} catch (IOException f) { }
		
		return tmpstr;
	}

	
	/**
	 * Reads a file directly under the files directory, returning an empty string if it cannot be
	 * read.
	 */
	public static String LoadSavedGame(Game game, String file) {
		
		String tmpstr = "";
		InputStream inputstream;
		
		try {
			inputstream = new FileInputStream( game.getFilesDir() + "/" + file);
			tmpstr = loadTextFile(inputstream);
		} catch (IOException e) { }
		
		return tmpstr;
	}
	
	/**
	 * Reads to the end, closes the stream even when reading fails, and decodes the bytes as UTF-8.
	 */
	public static String loadTextFile(InputStream inputstream) throws IOException {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();

		byte[] bData = new byte[4096];
		
		int count;
		
		try {
			while ((count = inputstream.read(bData)) > 0) {
				bytestream.write(bData, 0, count);
			}
		} finally {
			inputstream.close();
		}
		
		return new String(bytestream.toByteArray(), "UTF8");
		
	}
	
	/**
	 * Overwrites the file with sdata in the platform default charset; on failure it closes the
	 * stream and ignores the error.
	 */
	public static void saveTextFile( Game game, String fname, String sdata) {
    	FileOutputStream fos = null;

    	try {
			fos = new FileOutputStream(game.getFilesDir() + "/" + fname);
		  	fos.write(sdata.getBytes());
		  	fos.flush();
	    	fos.close();
	
		} catch(Exception e) {
			try {
				if (fos != null) fos.close();
			} catch (IOException f) { }
		}
	}
	
	public static SndMusic GetMusic(Game game, int nummusic)
	{
		String ftype = ".ogg";
		// Even numbers are MIDI and odd ones Ogg: 4 gives "4.mid", 3 gives "3.ogg".
		if (nummusic % 2 == 0) ftype = ".mid";
	    SndMusic snd;
		if (InAssets == 0) snd = newMusic(game, "" + nummusic + ftype, true); else snd = newMusic(game, game.getFilesDir() + "/" + InAssets + "_" + nummusic + ftype, false);
		return snd;
	}

	/**
	 * Returns null when the file or asset cannot be opened; the file stream is closed once the
	 * player has been built.
	 */
	public static SndMusic newMusic(Game game, String filename, boolean useAssets) {
	    try {
	    	if (!useAssets) {
		        // the player keeps its own copy of the descriptor
		        try (FileInputStream inpstr = new FileInputStream(filename)) {
		        	return new SndMusicIm(inpstr.getFD());
		        }
	    	} else {
	    		AssetFileDescriptor assetDescr = game.getAssetMng().openFd(filename);
	    		return new SndMusicIm(assetDescr);
	    	} 
	    } catch (IOException e) {
	    }
	    return null;
	}
	
	/**
	 * Type 1 means screen JPEGs decoded as RGB565, and any other type means item PNGs as ARGB4444.
	 * numimg is one-based, so 3 maps to slot 2 and "3.jpg". Each image is loaded once and then
	 * served from its cache, and an out-of-range number gives null.
	 */
	public static Pixelmap GetImage(Game game, int type, int numimg)
	{
		Pixelmap result = null;
		Graphics g = game.getGraphics();

		if (type==1) {
			
			try {
				if (scrs[numimg-1] == null)  {
					if (InAssets == 0)	scrs[numimg-1] = g.newPixelmap("" + numimg + ".jpg", Graphics.PixelmapFormat.RGB565, null); else scrs[numimg-1] = g.newPixelmap("" + numimg + ".jpg", Graphics.PixelmapFormat.RGB565, game.getFilesDir() + "/" + InAssets + "_" + numimg + ".jpg"); 
				}
				result = scrs[numimg-1];
			} catch (ArrayIndexOutOfBoundsException e) {
			}
		}
		else {
			try {
				if (itms[numimg-1] == null)  {
					if (InAssets == 0) itms[numimg-1] = g.newPixelmap("" + numimg + ".png", Graphics.PixelmapFormat.ARGB4444, null); else itms[numimg-1] = g.newPixelmap("" + numimg + ".png", Graphics.PixelmapFormat.ARGB4444, game.getFilesDir() + "/" + InAssets + "_" + numimg + ".png"); 
				}
				result = itms[numimg-1];
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Disposes every cached image and clears its slot, so GetImage reloads it on next use.
	 */
	public static void DisposeAll()
	{
	    for (int a = 0; a < scmaxval; a++)
	    {
	    	if (scrs[a] != null) {
	    		scrs[a].dispose(); 
	    		scrs[a] = null;
	    	}
	    }
	    for (int a = 0; a < pnmaxval; a++)
	    {
	    	if (itms[a] != null) {
	    		itms[a].dispose(); 
	    		itms[a] = null;
	    	}
	    }
	}
	
}
