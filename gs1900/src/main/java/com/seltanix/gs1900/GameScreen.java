/*
 * Runs a point-and-click adventure screen that has three states: playing the world (Running), a
 * slide-in menu with the item inventory and buttons (Menu), and fetching a game from a server one
 * file per frame (Download). update() reads input and hands it to the handler for the current
 * state, and present() draws for the same state. A menu question is answered by touch in one frame
 * and resolved by SolveQuestion in the next; choosing a slot can call LoadGameNet, which switches
 * to Download, where updateDownload fetches each listed file in turn. All handlers share
 * gameWorld, the static Assets fields (InAssets is the active slot, music[0..2] are the music and
 * two effect channels) and this screen's fields. Settings go to gmsettgs.txt, and each slot's
 * progress goes to "<slot>_gmstate.txt".
 */
package com.seltanix.gs1900;

import android.graphics.Color;

import com.seltanix.androidgames.framework.Game;
import com.seltanix.androidgames.framework.Graphics;
import com.seltanix.androidgames.framework.Input.KeyEvent;
import com.seltanix.androidgames.framework.Input.TouchEvent;
import com.seltanix.androidgames.framework.Screen;

import java.io.File;
import java.util.List;

/**
 * Handles one state per frame, but update() checks Running and Menu with separate ifs, so a
 * handler that moves to Menu lets updateMenu run on the same event lists in that frame.
 */
public class GameScreen extends Screen {
    enum GameState
    {
        Running,
        Menu,
        Download
    }
 
	/**
	 * Inventory grid geometry: 11 columns by up to 5 rows, with cells 100 px apart (WHB) starting
	 * at x=20. When all 5 rows show, the grid starts at y=120; with fewer rows the top moves down
	 * by 100 px per missing row.
	 */
	static final int ITEMS_LIST_X=20;
	static final int ITEMS_LIST_Y=120;
	/**
	 * Menu icons are scaled so their longer side fits this size; drawMenuUI uses 9000/side, which
	 * is 90 px at 100 percent.
	 */
	static final int ITEMS_LIST_WH=90;
	static final int ITEMS_LIST_WHB=100;
	static final int ITEMS_LIST_NUMX=11;
	static final int ITEMS_LIST_NUMY=5;
	/**
	 * The menu panel slides in by 230 px per 0.02 s tick, so it goes from 0 to 1150 in five ticks.
	 */
	static final int MENU_BACKG_WIDTH=1150;
	static final int MENU_BACKG_WCHANGE=230;
	/**
	 * Seconds that the new language name stays on screen after the language button; LangSwitch
	 * detects its first frame by exact equality with this value.
	 */
	static final float LNGSW_TIME=2.0f;
	/**
	 * When true, the menu shows the promotional image and its caption full height instead of the
	 * inventory; it is set when the world ends the game.
	 */
	boolean spcimg = false;


    GameState state = GameState.Running;
    GameWorld gameWorld;
	/**
	 * gmitem is a scratch reference, reassigned to whatever array the last gameWorld query
	 * returned. gmitemR marks the item being dragged in the menu; index 0 holding -1 means none.
	 */
	int[] gmitem,gmitemR;
	int mnitems = 1;			//items rows
	int loadgmnum;				//loaded game number
    String loadpass;			//password for the game
	/**
	 * 0 downloads the whole game; 2 to 6 keep only files with certain name prefixes (see
	 * LoadGameNet). Adding 100 keeps the slot's saved progress, which is otherwise deleted.
	 */
	int loadsw;					//load state for files
	/**
	 * Heads of the three draw chains used by drawWorld: hero, static objects and animated objects.
	 */
	int[][] gwitem;				//objects
	String[] gtitem;			//text screen
	boolean menuopen = false;	//menu open?
	int activeitem = -1;		//active item for combining
	int activept, activex, activey;	//activept holding the index of the active item Pointer on Touch screen
	String textshow = "";				//the text item being shown
	String lngshown;			//language changer string show
	int actmusic = 0;			//actual playing music
	int newmusic;				//new music to play (or same)
	boolean musicon = true;		//these are the Sound (1 on, 0 off) variables
	boolean soundon = true;		//initialized to be ON
	/**
	 * Bit mask of downloaded slots, so the values are 0 to 3. Slot number and bit value match
	 * (slot 1 is bit 1, slot 2 is bit 2), which lets updateDownload do havegames |= loadslot.
	 */
	int havegames;				//downloaded game slots, bit 1= slot 1, bit 2= slot 2
	int loadslot = 0;			//game/menu slot to load downloaded game
    int loadsrvslot = 0;		//game/menu slot in server catalogs
	int loadfile;				//current file downloading
    int loadfilelast;			//last file to download
	String dwfilesar[];			//Files to be downloaded
	String nIntent;				//New intent Query
	String myquestion;			//question to ask on menu screen
	String answer1,answer2,answer3 = "";
	int question = 0;			//type of question to ask, 0= None, 1= Restart game, 2= Choose slot, 3= Overwrite slot, 4= Download end, 5= Download error
	int answer=0;				//answer from 0 to 3 (0= nothing yet, 1,2 ,3 answers
	boolean help;				// help for the game
	boolean ignoreEvents = false;//ignore the touch and back events
	/**
	 * The value is used directly as the alpha byte of a black overlay. Its parity gives the
	 * direction, and it moves 64 per step (see updateRunning).
	 */
	int fadein = 0;				//fade alpha, 0= no fade, odd= fading in, even= fading out
	float fadetime = 0;			//time of fade in out
	float fadedelta;			//delta needed to update the world in fade
	float menutick;				//ticker to reveal the menu
	int menuwidth;				//current width of menu
	/**
	 * Seconds left of the language-name display; 0 means the inventory is shown instead.
	 */
	float lngsw;
	/**
	 * Set whenever the menu changes something the world draws, so drawMenuUI repaints the world
	 * once before drawing the panel over it.
	 */
	boolean gamerefr = false;	//game refresh needed every time coming back to menu screen
	int dwldata;				//how much data is downloaded
	boolean repdownl;			//repeat the current file download
	boolean menugover = false;	//true if the menu Ended the game
	int dropdelay = 1;         // frames left before a released item is dropped
	boolean tooktime = false;

    /**
     * InitSpc(1) decides whether a GameWorld is built at all. The saved settings must be read
     * before PrepareGame, because PrepareGame loads the slot named by Assets.InAssets.
     */
    public GameScreen(Game game)
    {
    	super(game);
    	havegames = 0;
    	gmitemR = new int[7];
    	if (InitSpc(1))
    		gameWorld = new GameWorld(Assets.DIVIDER1, Assets.DIVIDER2, Assets.DIVIDER3, Assets.DIVIDER4);

    	// gmsettgs.txt holds "InAssets,havegames,musicon,soundon," as written by SaveAppState. An
    	// empty result keeps the defaults.
    	String setts = Assets.LoadSavedGame(game, "gmsettgs.txt");
    	if (!setts.equals(""))
    	{
    		// The limit of -1 keeps trailing empty fields, so "1,3,1,0," gives five parts and
    		// indices 0 to 3 are the four saved values.
    		String[] settsar = setts.split(",", -1);
    		Assets.InAssets = Integer.parseInt(settsar[0]);
    		havegames = Integer.parseInt(settsar[1]);
    		if (Integer.parseInt(settsar[2]) == 1)
    			musicon = true;
    		else
    			musicon = false;
    		if (Integer.parseInt(settsar[3]) == 1)
    			soundon = true;
    		else
    			soundon = false;
    	}
    	// PrepareGame returns false only when the game data cannot be loaded; the screen then
    	// opens in Menu rather than in an empty world.
    	if (!PrepareGame(false))
    		state = GameState.Menu;
    	// The drawing buffers are allocated only when InitSpc(2) returns false.
    	if (!InitSpc(2))
    	{
    		gwitem = new int[3][];
    		gmitem = new int[7];
    		gtitem = new String[2];
    	}
    }

    @Override
    public boolean update(float dTime)
    {
    	// Reset each frame; PrepareGame sets it to true when it loads, so the caller learns that
    	// this frame spent time loading.
    	tooktime=false;
    	
		// A restart request from the world falls back to the built-in slot 0. If slot 0 is already
		// active, the frame ends at once so the same request does not loop.
		if (gameWorld.SystemRestart(false))
		{
			if (Assets.InAssets == 0)
				return tooktime;
			Assets.InAssets = 0;
			PrepareGame(false);
		}
    	    	
    	// While downloading, input is not read at all, and each frame fetches exactly one file.
    	if(state==GameState.Download)
    	{
    		updateDownload();
    		return tooktime;      	
    	}
    	
    	// The first call drains touches queued while a dialog was being closed, so they do not act
    	// on the new state; the second call then reads fresh events.
    	if (ignoreEvents)
    	{
    		game.getInput().getTouchEvents();
    		ignoreEvents = false;
    	}
    	
		List<TouchEvent> touchEvents = game.getInput().getTouchEvents();
		List<KeyEvent> keyEvents = game.getInput().getKeyEvents();
    	
    	if (state==GameState.Running)
    		updateRunning(touchEvents,keyEvents,dTime);
    	
    	if (state==GameState.Menu)
    		updateMenu(touchEvents,keyEvents,dTime);
    	
    	// The world ended play. The menu opens in game-over mode (menugover) and shows the
    	// promotional image; menuwidth and menutick are reset so the panel slides in again.
    	if (gameWorld.PauseNow())
    	{
			state=GameState.Menu;
			menugover=true;
			menuwidth=0;
			menutick = 0;
			help=false;
			spcimg=true;
			textshow="";
			lngsw=0;
    	}
    	
    	// The intent query looks like "a=12&b=ab1&c=103&d=2". Only the text after each '=' is
    	// used, and its position decides the meaning: game number, password, load mode and server
    	// slot. That example gives loadgmnum 12, loadpass "ab1", loadsw 103 and loadsrvslot 2.
    	if (Assets.appType == 0)
    	{
	    	nIntent=game.GetIntentQ();
	    	if (!nIntent.equals(""))
	    	{
	    		loadsw = 0;
                loadpass = "";
	    		String[] nIntAr=nIntent.split("&");
	    		String[] nIntArx=nIntAr[0].split("=");
	    		try
	    		{
		    		if (nIntArx.length > 1)
		    		{
		    			loadgmnum=Integer.parseInt(nIntArx[1]);
		    			if (nIntAr.length > 1)
		    			{
	                        nIntArx=nIntAr[1].split("=");
	                        if (nIntArx.length > 1)
	                        {
	                        	loadpass=nIntArx[1];
	                        	// A password with anything but ASCII letters and digits is
	                        	// dropped. It is later put directly in front of file names in the
	                        	// server path.
	                        	if (!loadpass.matches("[a-zA-Z0-9]+")) loadpass = "";
	                        }

		    			}
		    			if (nIntAr.length > 2)
		    			{
	                        nIntArx=nIntAr[2].split("=");
	                        if (nIntArx.length > 1)
	                        {
	                        	loadsw=Integer.parseInt(nIntArx[1]);
	                        }

		    			}
		    			if (nIntAr.length > 3)
		    			{
	                        nIntArx=nIntAr[3].split("=");
	                        if (nIntArx.length > 1)
	                        {
	                        	loadsrvslot=Integer.parseInt(nIntArx[1]);
	                        }

		    			}
		    			else
		    			{
	                    	loadsrvslot=0;
		    			}
		    		}
		    		else
		    		{
		    			loadgmnum=0;
		    		}
	    		}
	    		catch (NumberFormatException e)
	    		{
	    			// a value that is not a number leaves the query ignored, as game number 0 does
	    			loadgmnum=0;
	    		}
	    		// With no slot chosen beforehand, question 2 offers slot 1, slot 2 or cancel. When
	    		// the menu's download button already set loadslot, question 3 only asks whether to
	    		// overwrite that slot.
	    		if (loadgmnum != 0)
	    		{
		            if (loadslot == 0)	//New game
		            {
						myquestion = gameWorld.GetUIText(0);
						answer1 = gameWorld.GetUIText(1)+" 1";
						answer2 = gameWorld.GetUIText(1)+" 2";
						answer3 = gameWorld.GetUIText(2);
						question = 2;
						answer=0;
						state=GameState.Menu;
						menuwidth=MENU_BACKG_WIDTH;
						menuopen=true;
						menutick = 0;
						help=false;
						spcimg=false;
						lngsw=0;
		            }
		            else	//New game or rewrite
		            {
						myquestion = gameWorld.GetUIText(3)+" "+loadslot+"?";
						answer1 = gameWorld.GetUIText(4);
						answer2 = gameWorld.GetUIText(5);
						question = 3;						
						answer=0;
						// the link may come back after the menu was closed
						state=GameState.Menu;
						menuwidth=MENU_BACKG_WIDTH;
						menuopen=true;
		            }
	    		}
	    	}
    	}

    	return tooktime;    	
    }
    
    /**
     * Leaves the slot's old files, bit and saved state in a consistent "absent" state first, then
     * fetches the file list and switches to Download.
     */
    public void LoadGameNet()
    {
    	int slempty;
        String dwfiles;

        if (musicon && Assets.music[0] != null)
        	Assets.music[0].pause();

		gameWorld.SetMusic(0);
		actmusic=0;
		
    	File dir = new File (game.getFilesDir() + "/");
    	// A full download first deletes every file whose name starts with "<slot>_", so no stale
    	// file from an older game survives in the slot.
    	if (loadsw == 0)	//Download all
    	{
	    	String[] dirlist = dir.list();
			if (dirlist != null)
			{
	    		for (int i=0;i<dirlist.length;i++)
	    		{
	    			if (dirlist[i].startsWith(loadslot + "_"))
	    			{
	    	        	new File(dir, dirlist[i]).delete();
	    			}
	    		}
			}
    	}
    	Assets.DisposeAll();
    	// havegames > 1 means bit 2 is set, since the mask only holds 0 to 3. Each branch clears a
    	// bit only when it is set.
    	if (loadslot == 2 && havegames > 1)
    		havegames=havegames-2;
    	else if (loadslot == 1 && havegames % 2 == 1)
    		havegames=havegames-1;
		// Play moves to the built-in slot 0, and the settings are saved with the slot's bit
		// cleared, so an interrupted download leaves the slot marked as absent.
		Assets.InAssets = 0;
        PrepareGame(false);
    	SaveAppState();
    	gameWorld.PauseNow();
    	state = GameState.Download;
        // -1 tells drawDownload that only the file list is being fetched so far.
        loadfile = -1;
        
        // Server path: dwlGames + game number + "/" [+ server slot + "/"] + password + file name.
        // updateDownload builds each file's path the same way.
        if (loadsrvslot == 0)
        	dwfiles = Assets.DownLoadGame(game, Assets.dwlGames+loadgmnum + "/" + loadpass +"gamedwl.txt", null, loadslot, false);
        else
        	dwfiles = Assets.DownLoadGame(game, Assets.dwlGames+loadgmnum + "/" + loadsrvslot + "/" + loadpass +"gamedwl.txt", null, loadslot, false);

        repdownl = false;
        dwldata = 0;
        
        if (dwfiles == null)
        {
            myquestion = gameWorld.GetUIText(16);
            answer1 = gameWorld.GetUIText(17);
            answer2 = "";
			question = 5;
			answer = 0;
			ignoreEvents = true;
			state = GameState.Menu;
        }
        else
        {
	    	// Each DIVIDER3-separated name is one file to fetch; updateDownload walks them from
	    	// index 0 up to loadfilelast.
	    	dwfilesar=dwfiles.split(Assets.DIVIDER3, -1);
	    	loadfile=0;
	    	loadfilelast=dwfilesar.length;

	    	if (loadsw != 0)	//Partial download
	    	{
	    		// Below 100, the slot's saved progress is deleted so the game starts fresh. From
	    		// 100 up it is kept, and 100 is subtracted to get the real mode.
	    		if (loadsw < 100)
	    	    	new File (dir, loadslot + "_gmstate.txt").delete();
	    		else
	    			loadsw = loadsw - 100;
	    		slempty = 1;

	    		// Modes 2 to 6 compact the list in place. The first entry is always kept, and
	    		// later entries stay only when they match the mode's prefixes. For example, [f0,
	    		// scr1, itm1, snd1] with mode 3 becomes [f0, itm1] and loadfilelast 2. Mode 1 and
	    		// modes above 6 keep every entry.
	    		if (loadsw > 1)
	    		{
		    		for (int i=1;i<loadfilelast;i++)
		    		{
		    			switch (loadsw)
		    			{
		    				case 2:
				    			if (!dwfilesar[i].startsWith("scr"))
				    				continue;
				    			break;
		    				case 3:
				    			if (!dwfilesar[i].startsWith("itm"))
				    				continue;
				    			break;
		    				case 4:
				    			if (!dwfilesar[i].startsWith("scr") && !dwfilesar[i].startsWith("itm"))
				    				continue;
				    			break;
		    				case 5:
				    			if (!dwfilesar[i].startsWith("snd"))
				    				continue;
				    			break;
		    				case 6:
				    			if (!dwfilesar[i].startsWith("lng"))
				    				continue;				    			
		    			}
						// slempty is the next free position; entries that pass are moved down over
						// the ones that were skipped.
						if (slempty != i)
							dwfilesar[slempty] = dwfilesar[i];
						slempty++;
		    		}
	    		}
	    		loadfilelast = slempty;
	    	}
        }
    }
    
    /**
     * Called once per frame in Download. It fetches dwfilesar[loadfile] into loadslot and moves
     * the index forward or stops.
     */
    private void updateDownload()
    {
    	String rtv;
    	
        if (loadsrvslot == 0)
        	rtv = Assets.DownLoadGame(game, Assets.dwlGames+loadgmnum + "/" + loadpass +dwfilesar[loadfile], dwfilesar[loadfile], loadslot, repdownl);
        else
        	rtv = Assets.DownLoadGame(game, Assets.dwlGames+loadgmnum + "/" + loadsrvslot + "/" + loadpass + dwfilesar[loadfile], dwfilesar[loadfile], loadslot, repdownl);
    	// A failed fetch shows the error question and reloads slot 0, which LoadGameNet already
    	// made active, so play can go on without the partly written slot.
    	if (rtv == null )
    	{
    		myquestion = gameWorld.GetUIText(16);
            answer1 = gameWorld.GetUIText(17);
            answer2 = "";
			question = 5;
			answer = 0;
			ignoreEvents = true;
			PrepareGame(false);
			state = GameState.Menu;
    	}
    	else
    	{
	    	// The progress figure grows by 4 on every call, whatever the file size; drawDownload
	    	// shows it with "kB".
	    	dwldata+=4;
			// "OK0" means the file is not finished: the same index is requested again next frame
			// with repdownl true.
			if (rtv.equals("OK0"))
			{
				repdownl=true;
				return;
			}
			else
				repdownl=false;
	    	loadfile++;
	    	// After the last file, the slot becomes active and its bit is set. loadslot goes back
	    	// to 0, so a later intent asks for a slot again. The settings are saved before the
	    	// completion question appears.
	    	if (loadfile == loadfilelast && !InitSpc(2))
	    	{
	    		Assets.InAssets = loadslot;
	    		havegames |= loadslot;
	    		loadslot=0;
	        	Assets.DisposeAll();
	        	if (InitSpc(1)) PrepareGame(false);
	        	SaveAppState();

	            myquestion = gameWorld.GetUIText(13);
	            answer1 = gameWorld.GetUIText(14);
	            answer2 = "";
				question = 4;
				answer = 0;
				ignoreEvents = true;
	        	state = GameState.Menu;
	    	}
    	}
    }
    
    /**
     * Stops all audio, loads and parses the active slot's data, loads both language files, then
     * overlays saved progress when the world accepts it. dorestart is passed to ParseGameData.
     */
    public boolean PrepareGame(boolean dorestart)
    {
    	String lng,xstate;
    	boolean loaded = false;
    	
    	if (musicon && Assets.music[0] != null)
    	{
    		Assets.music[0].pause();
			gameWorld.SetMusic(0);
			
		}
		if (soundon)
		{
	    	if (Assets.music[1] != null && Assets.music[1].playing())
	    	{
				Assets.music[1].stop();
			}
	    	if (Assets.music[2] != null && Assets.music[2].playing())
	    	{
				Assets.music[2].stop();
			}
		}
        if (Assets.LoadGameData(game))
        {
        	gameWorld.ParseGameData(Assets.gamedef, dorestart);
        	lng=gameWorld.SetLanguage(0,"");
        	// "--" from the query call means there is no text language file to load. For the UI
        	// language, "**" falls back to "00".
        	if (!"--".equals(lng))
        		gameWorld.SetLanguage(1,Assets.LoadLangData(game, lng));

        	lng=gameWorld.SetUILanguage(0,"");
        	if (lng.equals("**"))
        		lng = "00";
        	gameWorld.SetUILanguage(1,Assets.LoadUILangData(game, lng));

        	xstate=Assets.LoadSavedGame(game, Assets.InAssets + "_gmstate.txt");
        	// Saved progress may carry another language, so both language files are reloaded
        	// before the state is imported.
        	if (gameWorld.ParseGameDataX(xstate))
        	{
            	lng=gameWorld.SetLanguage(0,"");
            	if (!"--".equals(lng))
            		gameWorld.SetLanguage(1,Assets.LoadLangData(game, lng));

            	lng=gameWorld.SetUILanguage(0,"");
            	if (lng.equals("**"))
            		lng = "00";
            	gameWorld.SetUILanguage(1,Assets.LoadUILangData(game, lng));

            	gameWorld.ImportState(xstate);
        	}
        	
    		// The recursive call runs with InAssets set to 0, so its own restart check returns at
    		// once instead of recursing again.
    		if (gameWorld.SystemRestart(false))
    		{
    			if (Assets.InAssets == 0)
    				return true;
    			Assets.InAssets = 0;
    			PrepareGame(false);
    		}
    		tooktime=true;
        	loaded=true;        	
        }
        return loaded;
    }
    
    private void updateRunning(List<TouchEvent> touchEvents, List<KeyEvent> keyEvents, float dTime)
    {
		int len=touchEvents.size();
		int lenk=keyEvents.size();
		for(int j=0; j < lenk; j++)
		{
			KeyEvent event = keyEvents.get(j);
			// The menu is blocked in the room whose GetGameRoomPS() minus 100 equals
			// Assets.nomenu. MenuInterrupt lets the world refuse to open the menu.
			if (Assets.nomenu != (gameWorld.GetGameRoomPS()-100) && event.type == KeyEvent.KEY_DOWN)
				if (event.keyCode == KeyEvent.KEYCODE_MENU)
				{
					if (gameWorld.MenuInterrupt())
					{
						state=GameState.Menu;
						menuwidth=0;
						menutick = 0;
						help=false;
						if (!menugover) spcimg=false;
						textshow="";
						lngsw=0;
					}
				}
		}

    	for(int i=0; i < len; i++)
    	{
        	TouchEvent event = touchEvents.get(i);
        	if (!gameWorld.UnInterruptible())
        	{
	        	// Releasing a dragged item applies it at the release point and lets the world
	        	// delete it, unless the world is in an uninterruptible phase.
	        	if (event.type == TouchEvent.TOUCH_UP)
	        	{
	        		if (activeitem != -1)
	        		{
		        		gameWorld.UserTouch(event.x, event.y, activeitem);
		        		gameWorld.MaybeDeleteItem(activeitem);
		        		activeitem = -1;
	        		}
	        	}
        	}
        	if (event.type == TouchEvent.TOUCH_DOWN)
        	{
        		// The menu button is the strip x<46, 620<y<710. Opening the menu returns at once,
        		// so the remaining events, the world update and the fade are skipped for this
        		// frame.
        		if (Assets.nomenu != (gameWorld.GetGameRoomPS()-100) &&
        				event.x < 46 && event.y < 710 && event.y > 620)
        		{
					if (gameWorld.MenuInterrupt())
					{
						state=GameState.Menu;
						menuwidth=0;
						menutick = 0;
						help=false;
						if (!menugover) spcimg=false;
						textshow="";
						lngsw=0;
					}
        			return;
        		}
        		else
        		{
        			gameWorld.UserTouch(event.x, event.y, -1);
        		}
        	}
    	}
    	// Fade trace: it starts at 63, and every 0.15 s odd values rise by 64 (127, 191, 255).
    	// When the value would pass 255, it becomes 192 and the world gets all the time saved up
    	// as fadedelta. Even values then fall to 128, 64 and 0, which ends the fade.
    	if (fadein == 0)
    	{
    		gameWorld.update(dTime);
    		if (gameWorld.FadeIn())
    		{
    			fadein=64-1;
    			fadetime=0;
    			fadedelta=0;
    		}
    	}
    	else
    	{
			fadedelta+=dTime;
    		// While darkening (odd values), the world is frozen; while brightening (even values),
    		// it runs normally.
    		if (fadein % 2 == 0)
    			gameWorld.update(dTime);
			fadetime -= dTime;
			if (fadetime < 0)		//fade transition
			{
				fadetime = 0.15f;
				if (fadein % 2 == 1)
					fadein = fadein + 64;
				else
					fadein = fadein - 64;
				if (fadein > 64*4-1)
				{
					fadein=64*3;
					gameWorld.update(fadedelta);
				}
			}
    	}
    	
    	// On a room change, the drag is cancelled and assets are freed, so the new room's images
    	// are loaded on demand.
    	if (gameWorld.WasNewLocation())
    	{
	    	activeitem = -1;
	    	Assets.DisposeAll();    		
    	}
    }
   
    
    private void updateMenu(List<TouchEvent> touchEvents, List<KeyEvent> keyEvents, float dTime)
    {
		int len,i,lenk,j;

		// The menu key closes the menu only after the slide-in has finished (menuopen).
		if (question == 0)
		{
			lenk=keyEvents.size();

			for(j=0; j < lenk; j++)
			{
				KeyEvent event = keyEvents.get(j);
				if (event.type == KeyEvent.KEY_DOWN)
				{
					if (event.keyCode == KeyEvent.KEYCODE_MENU)
					{
						if (menuopen)
						{
							state=GameState.Running;
							menuopen=false;
						}
					}
				}
			}
		}
		else
		{
			// An answer picked by touch in an earlier frame is resolved here, before any new touch
			// is read.
			if (answer > 0)
			{
				SolveQuestion();
				return;
			}
		}
		
		// Touches are read only when InitSpc(2) returns false and InitSpc(1) returns true. Touches
		// are also ignored while the panel is still sliding in, because menuopen is still false.
		if (!InitSpc(2))
		{
			if (InitSpc(1))
				len=touchEvents.size();
			else
				len=0;
			for(i=0; i < len; i++)
	    	{
	        	TouchEvent event = touchEvents.get(i);

	    		if (menuopen)
	    		{
		    		// While a question is pending, the answers are three 300-px columns at
		    		// 240<y<350. The third column counts only when answer3 is not empty, and any
		    		// other touch is ignored.
		    		if (question > 0)
		    		{
		    			if (event.x > 20 && event.x <= 320 && event.y < 350 && event.y > 240)
		    			{
		    				answer=1;
		    				return;
		    			}
		    			if (event.x > 320 && event.x <= 620 && event.y < 350 && event.y > 240)
		    			{
		    				answer=2;
		    				return;
		    			}
		    			if (!answer3.equals(""))
		    			{
		    				if (event.x > 620 && event.x <= 920 && event.y < 350 && event.y > 240)
		    				{
		    					answer=3;
		    					return;
		    				}
		    			}
		    			
		    			return;
		    		}

					// Panel top is (5-mnitems)*100+100, which is 500 for one row and 100 for five.
					// A touch right of the panel, above it or below 710 closes the menu.
					if (event.x > MENU_BACKG_WIDTH || event.y < (ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB+100 || event.y > 710)
					{
						state=GameState.Running;
						menuopen=false;
						return;
					}
					
					if (event.type == TouchEvent.TOUCH_UP)
					{
			               if (activeitem != -1 && event.y > ((ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB+ITEMS_LIST_Y) && event.y <= 700 && event.x <= MENU_BACKG_WIDTH)
			               {
			            	   // Cell index from the touch point. With mnitems 2, the grid top is
			            	   // 420, so x=250, y=530 gives (230/100)=2 plus (110/100)*11=11,
			            	   // which is item 13.
			            	   int numitem=(event.x-ITEMS_LIST_X)/ITEMS_LIST_WHB+((event.y-((ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB+ITEMS_LIST_Y))/ITEMS_LIST_WHB*ITEMS_LIST_NUMX);
								gmitem = gameWorld.GetItemObj(numitem);
								if (gmitem[0] != -1)
								{
				            	    // Dropping an item on itself shows its description; dropping
				            	    // it on another item combines the two. In both cases the text
				            	    // goes to the world's text slot 99.
				            	    if (activeitem == numitem)
				            	    {
				            	    	textshow=gameWorld.GetItemText(activeitem);
				            	    	if (!textshow.equals(""))
					            	    	gameWorld.PrepareText (99, textshow);
				            	    	gamerefr=true;									
				            	    	activeitem = -1;
				            	    }
				            	    else
				            	    {
				            			textshow = gameWorld.CombineItems(activeitem, numitem);
				            			if (!textshow.equals(""))
				            				gameWorld.PrepareText (99, textshow);
				            			gamerefr=true;
				            			activeitem = -1;
				            	    }
								}
								else
									activeitem = -1;
			               }
					}
					else if (event.type == TouchEvent.TOUCH_DOWN)
					{
		    	    			
	    	    			if (event.y > 615 && event.y <= 700 && event.x <= MENU_BACKG_WIDTH)
	    	    			{
	    	    				if (event.x > 20 && event.x <= 108)
	    	    				{
	    	    					// menutick is set to 100000 when the slide-in ends, so the
	    	    					// close button does nothing for about one second after the
	    	    					// panel opens.
	    	    					if (menutick > 99999) return;
			    	    			state=GameState.Running;
			    	    			menuopen=false;
			    	    			return;
	    	    				}
	    	    				if (event.x > 108 && event.x <= 181)
	    	    				{
	    	    					// The help button does nothing in the game-over menu. Turning
	    	    					// help on falls through to the help check below, which
	    	    					// returns.
	    	    					if (!menugover)
	    	    					{
			    	    				if (help)
			    	    				{
			    	    					help=false;
					        				gamerefr=true;
			    	    					return;
			    	    				}
			    	    				else
			    	    				{
			    	    					help=true;
			    	    					spcimg=false;
			    	    				}
	    	    					}
	    	    					else
	    	    						return;

	    	    				}
	    	    				else if (event.x > 181 && event.x <= 296)
	    	    				{
	    	    					if (musicon)
	    	    					{
	    	    						musicon=false;
	    	    						if (Assets.music[0] != null)
	    	    							Assets.music[0].pause();
	    	    					}
	    	    					else
	    	    					{
	    	    						// Turning music on restarts the current room's track at
	    	    						// volume 0.2, looping. A track number of 0 means silence.
	    	    						musicon=true;
	    	    						if (Assets.music[0] != null)
	    	    						{
											newmusic=gameWorld.GetMusic(0);
											actmusic=newmusic;
											if (actmusic == 0)
											{
			    	    						Assets.music[0].pause();
			    	    						return;
											}
											Assets.music[0] = Assets.GetMusic(game, actmusic);
		    		        				if (Assets.music[0] != null)
		    		        				{
		    		        					Assets.music[0].setVolume(0.2f);
		    		        					Assets.music[0].play();
		    		        					Assets.music[0].setLoop(true);
		    		        				}
	    	    						}
	    	    					}
	    	    					return;
	    	    				}
	    	    				else if (event.x > 296 && event.x <= 396)
	    	    				{
	    	    					// Turning sound off also stops both effect channels if they
	    	    					// are playing.
	    	    					if (soundon)
	    	    					{
	    	    						soundon=false;
	    	    				    	if (Assets.music[1] != null && Assets.music[1].playing())
	    	    				    	{
	    	    							Assets.music[1].stop();
	    	    						}
	    	    				    	if (Assets.music[2] != null && Assets.music[2].playing())
	    	    				    	{
	    	    							Assets.music[2].stop();
	    	    						}
	    	    					}
	    	    					else
	    	    					{
	    	    						soundon=true;
	    	    					}
	    	    					return;
	    	    				}
	    	    				else if (event.x > 396 && event.x <= 496)
	    	    				{
		    		    			// Starting the countdown is all that happens here; LangSwitch,
		    		    			// called from drawMenuUI, switches the language on its first
		    		    			// frame.
		    		    			lngsw=LNGSW_TIME;
		    		    			help=false;
		    	    				spcimg=false;
		    	    				gamerefr=true;
		    	    				return;
	    	    				}
	    	    				else if (event.x > 496 && event.x <= 595)
	    	    				{
       		            			// Question 1 offers restart or cancel. The third answer,
       		            			// "(!)", clears the world's uninter flag in SolveQuestion.
       		            			myquestion = gameWorld.GetUIText(6);
       		            			answer1 = gameWorld.GetUIText(4);
       		            			answer2 = gameWorld.GetUIText(5);
       		            			answer3 = "(!)";
       	             				question = 1;
       	             				answer=0;
       	             				return;
	    	    				}
	    	    				else if (Assets.appType == 0)
	    	    				{
		    	    				if (event.x > 645 && event.x <= 645+119)	//Download to slot 1
		    	    				{
		    	    					// The current progress is saved before the browser opens.
		    	    					// The chosen slot stays in loadslot, so when a game link
		    	    					// comes back through the intent, update() asks only
		    	    					// whether to overwrite this slot.
		    	    					Assets.saveTextFile(game, Assets.InAssets + "_gmstate.txt", gameWorld.ExportState(false));
		    	    					loadslot=1;
		    	    					String lngnow=gameWorld.SetUILanguage(0,"");
		    	    					game.LaunchBrowser(Assets.GetwwwGames(lngnow)+"?m000gm="+Assets.gameNumber+"&m000lng="+lngnow);
		    	    					menugover=false;
		    	    					return;
		    	    				}
		    	    				if (event.x > 764 && event.x <= 764+92)	//Game 1
		    	    				{
		    	    					// Switches only to a slot that has been downloaded and is
		    	    					// not already active, after saving the progress of the
		    	    					// active slot.
		    	    					if (havegames % 2 == 1 && Assets.InAssets != 1)
		    	    					{
			    	    					Assets.saveTextFile(game, Assets.InAssets + "_gmstate.txt", gameWorld.ExportState(false));
			        	    				Assets.DisposeAll();
		    	    						Assets.InAssets=1;
		    				        		PrepareGame(false);
					    		    		state=GameState.Running;
					    		    		menuopen=false;
					    		    		menugover=false;
		    	    					}
		    	    					return;

		    	    				}
		    	    				if (event.x > 856 && event.x <= 856+101)	//Download to slot 2
		    	    				{
		    	    					Assets.saveTextFile(game, Assets.InAssets + "_gmstate.txt", gameWorld.ExportState(false));
		    	    					loadslot=2;
		    	    					String lngnow=gameWorld.SetUILanguage(0,"");
		    	    					game.LaunchBrowser(Assets.GetwwwGames(lngnow)+"?m000gm="+Assets.gameNumber+"&m000lng="+lngnow);
		    	    					menugover=false;
		    	    					return;
		    	    				}
		    	    				if (event.x > 957 && event.x <= 957+96)	//Game 2
		    	    				{
		    	    					if (havegames > 1 && Assets.InAssets != 2)
		    	    					{
			    	    					Assets.saveTextFile(game, Assets.InAssets + "_gmstate.txt", gameWorld.ExportState(false));
		    	    						Assets.DisposeAll();
		    	    						Assets.InAssets=2;
		    				        		PrepareGame(false);
					    		    		state=GameState.Running;
					    		    		menuopen=false;
					    		    		menugover=false;
		    	    					}
		    	    					return;
		    	    				}
	    	    				}
	    	    				else if (Assets.appType == 1)
	    	    				{
		    	    				// The help-page link passes the current room, so the page can
		    	    				// match the player's position.
		    	    				if (Assets.superhelp && event.x > 595 && event.x <= 595+230)
		    	    				{
		    	    					String lngnow=gameWorld.SetUILanguage(0,"");
		    	    					game.LaunchBrowser(Assets.GetwwwGame(lngnow)+"?m000gm="+Assets.gameNumber+"&m000lng="+lngnow+"&m000loc="+gameWorld.GetGameRoomPS());
		    	    					return;
		    	    				}
		    	    				if (event.x > 825 && event.x <= 825+315)	//Games
		    	    				{
		    	    					game.LaunchBrowser("http://www.games-portal.example/modules/link-from-android.php");
		    	    					return;
		    	    				}
	    	    				}
	    	    			}
	    	    			
	    	    			if (help)
	    	    				return;
	    	    			
	    	    			// The promotional image is a link; its room parameter is 99999 instead
	    	    			// of a real room.
	    	    			if (spcimg && event.y > 120 && event.y <= 640 && event.x <= MENU_BACKG_WIDTH)
	    	    			{
	    	    				String lngnow=gameWorld.SetUILanguage(0,"");
	    	    				game.LaunchBrowser(Assets.GetwwwGame(lngnow)+"?m000gm="+Assets.gameNumber+"&m000lng="+lngnow+"&m000loc=99999");
	    	    				return;
	    	    			}
	    	    			gmitem = gameWorld.GetItemObj(0);
	    	    			// With an empty inventory, the middle band of the panel links to the
	    	    			// game page instead.
	    	    			if (gmitem[0] == -1 && event.y > 300 && event.y < 400 && event.x > 100 && event.x <= 1000)
	    	    			{
    	    					String lngnow=gameWorld.SetUILanguage(0,"");
    	    					game.LaunchBrowser(Assets.GetwwwGame(lngnow)+"?m000gm="+Assets.gameNumber+"&m000lng="+lngnow);
	    	    				return;	    	    				
	    	    			}
	    	    			textshow="";
	    	    			// Touching a grid cell that holds an item starts a drag and records
	    	    			// the finger's pointer id, so later frames track that finger only.
	    	    			if (event.y > ((ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB+ITEMS_LIST_Y) && event.y <= 640 && event.x <= MENU_BACKG_WIDTH)
							{
								int numitem=(event.x-ITEMS_LIST_X)/ITEMS_LIST_WHB+((event.y-((ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB+ITEMS_LIST_Y))/ITEMS_LIST_WHB*ITEMS_LIST_NUMX);
								gmitem = gameWorld.GetItemObj(numitem);
								if (gmitem[0] != -1)
								{
									activeitem = numitem;
									activept = event.pointer;
								}
							}
	    	    		}
	    		}
	    	}

			// When the dragged finger leaves the panel, the menu closes but activeitem stays set,
			// so the same drag goes on over the world and ends in updateRunning's TOUCH_UP.
			if (activeitem != -1)
			{
	    		if (game.getInput().touchDown(activept))
	    		{
					activex=game.getInput().getTouchX(activept);
					activey=game.getInput().getTouchY(activept);
					if (activex > MENU_BACKG_WIDTH || activey < ((ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB+ITEMS_LIST_Y))
					{
						state=GameState.Running;
						menuopen=false;
					}
	    		}
			}
		}
    }
    
/**
 * Uses the state left by update(). In Menu, drawMenuUI repaints the world behind the panel only
 * when gamerefr is set.
 */
@Override
    public void present(float dTime)
    {
    	if (state==GameState.Download)
    	{
    		drawDownload();
    		return;
    	}
    	
    	if(state==GameState.Running)
    	{
    		drawWorld(gameWorld);
    		drawRunningUI();
    	}
    	
    	if (state==GameState.Menu)
    	{
    		drawMenuUI(dTime);
    	}

    }
    
    public void ShowQuestion()
    {
		Graphics g = game.getGraphics();
		
		drawMenuBackg(g, MENU_BACKG_WIDTH, ITEMS_LIST_NUMY);
		// The answer texts sit inside the touch columns that updateMenu tests (20-320, 320-620,
		// 620-920).
		g.drawText(myquestion,20,200);
		g.drawText(answer1,120,300);
		g.drawText(answer2,420,300);
		if (!answer3.equals(""))
		g.drawText(answer3,720,300);
    }
    
    /**
     * gamerefr is set first, so the world behind the menu is redrawn whatever the outcome.
     */
    public void SolveQuestion()
    {
    	gamerefr=true;
    	switch (question)
    	{
	    	case 1:
	    		answer3="";
	    		if (answer == 1)
	    		{
	        		// Restart tells the world not to load saved progress, then reparses with
	        		// dorestart true.
	        		gameWorld.DontLoadSaved();
	            	PrepareGame(true);
		    		state=GameState.Running;
		    		menuopen=false;
		    		question=0;
		    		menugover=false;
	    		}
	    		else
	    		{
	    			if (answer==3)
	    				gameWorld.uninter = false;
	    			question=0;
	    		}
	    		break;
	    	case 2:
	    		answer3="";
	    		if (answer==3)
	    			question=0;
	    		else
	    		{
	    			// Answers 1 and 2 of the slot question are the slot numbers themselves.
	    			loadslot=answer;
	    			question=0;
		    		LoadGameNet();
	    		}
	    		break;
	    	case 3:
	    		if (answer == 1)
	    		{
	    			question=0;
		    		LoadGameNet();		    		
	    		}
	    		else
	    		{
	    			question=0;
	    			loadslot=0;
	    		}
	    		break;
	    	case 4:
	    		question=0;
    			menuopen=false;
	    		state=GameState.Running;
	    		break;
	    	case 5:
	    		question=0;
    			menuopen=false;
	    		state=GameState.Running;
	    		break;
    	}
    }
    
    private void drawDownload()
    {
    	Graphics g = game.getGraphics();

    	drawMenuBackg(g, MENU_BACKG_WIDTH, ITEMS_LIST_NUMY);
    	
		g.setMenuTexts(true);
    	// -1 means the file list is still being fetched; after that, the line shows the 1-based
    	// file number and the total.
    	if (loadfile == -1)
    		g.drawText(gameWorld.GetUIText(7)+": X ", 20, 200);
    	else
    	{
	    	g.drawText(gameWorld.GetUIText(7)+": "+(loadfile+1)+" "+gameWorld.GetUIText(15)+" "+loadfilelast, 20, 200);
	    	g.drawText("("+dwldata+" kB)", 20, 260);
    	}
		g.setMenuTexts(false);
    	
    }
    
    private void drawWorld(GameWorld gameWorld)
    {
        Graphics g = game.getGraphics();
        
        // Music changes are found by comparing the world's current track with actmusic on every
        // draw, so a new track starts on the first frame after the world changes it.
        newmusic=gameWorld.GetMusic(0);
		if (newmusic != actmusic)
		{
	    	if (Assets.music[0] != null && Assets.music[0].playing())
			{
	    		Assets.music[0].clear();
	    	}
			actmusic=newmusic;
			if (actmusic == 0)
			{
				if (musicon && Assets.music[0] != null)
					Assets.music[0].pause();
			}
			else
			{
				Assets.music[0] = Assets.GetMusic(game, actmusic);
				if (Assets.music[0] != null  && musicon)
				{
					Assets.music[0].setVolume(0.2f);
					Assets.music[0].play();
					Assets.music[0].setLoop(true);
				}
			}
			
		}
		// Channels 1 and 2 play one-shot effects: a new clip is loaded and played on every frame
		// in which the world reports a nonzero sound.
		int sound=gameWorld.GetMusic(1);
		if (sound != 0 && soundon)
		{
	    	Assets.music[1] = Assets.GetMusic(game, sound);
			if (Assets.music[1] != null)
			{
				Assets.music[1].setVolume(1);
				Assets.music[1].play();
			}
		}
		sound=gameWorld.GetMusic(2);
		if (sound != 0 && soundon)
		{
			Assets.music[2] = Assets.GetMusic(game, sound);
			if (Assets.music[2] != null)
			{
				Assets.music[2].setVolume(1);
				Assets.music[2].play();
			}
		}
		
		g.drawPixelmap(Assets.GetImage(game, 1, gameWorld.GetBackground()), 0, 0);
		
		gwitem[0]=gameWorld.GetGameHeroObject(false);
		gwitem[1]=gameWorld.GetGameObject(0);
		gwitem[2]=gameWorld.GetGameAnimObj(0);
	
		int num,lowestz;
		// Draws the three chains in painter's order. Each pass picks the current head with the
		// lowest z (index 9), draws it, and moves that chain forward. Index 0 holds the next
		// element, where 0 ends the chain and -1 marks it as used up. On equal z, the chain
		// checked first wins, because the test is strict.
		while (true)
		{
			if (gwitem[0][0] != -1)
			{
				num=0;
				lowestz=gwitem[0][9];
			}
			else if (gwitem[1][0] != -1)
			{
				num=1;
				lowestz=gwitem[1][9];
			}
			else if (gwitem[2][0] != -1)
			{
				num=2;
				lowestz=gwitem[2][9];
			}
			else
				break;
			for (int j=num+1;j<3;j++)
			{
				if (gwitem[j][0] != -1)
				{
					if (lowestz > gwitem[j][9])
					{
						num=j;
						lowestz=gwitem[j][9];
					}
				}
			}
			
			// Only when index 2 is 0 and index 10 is above 99 is the whole image drawn unscaled at
			// (3,4). Otherwise the sub-rectangle call with indices 5 to 8 and 10 is used.
			if (gwitem[num][2] == 0)
			{
				if (gwitem[num][10] > 99)
				{
					g.drawPixelmap(Assets.GetImage(game, 2, gwitem[num][1]), gwitem[num][3], gwitem[num][4]);
				}
				else
				{
					g.drawPixelmap(Assets.GetImage(game, 2, gwitem[num][1]), gwitem[num][3], gwitem[num][4], gwitem[num][5], gwitem[num][6], gwitem[num][7], gwitem[num][8], gwitem[num][10]);
				}
			}
			else
			{
				g.drawPixelmap(Assets.GetImage(game, 2, gwitem[num][1]), gwitem[num][3], gwitem[num][4], gwitem[num][5], gwitem[num][6], gwitem[num][7], gwitem[num][8], gwitem[num][10]);
			}
			switch (num)
			{
			case 0:
				gwitem[0][0]=-1;
				break;
			case 1:
				if (gwitem[1][0] == 0)
					gwitem[1][0]=-1;
				else
					gwitem[1]=gameWorld.GetGameObject(gwitem[1][0]);
				break;
			case 2:
				if (gwitem[2][0] == 0)
					gwitem[2][0]=-1;
				else
					gwitem[2]=gameWorld.GetGameAnimObj(gwitem[2][0]);
				break;
			}
		}
		
		gmitem=gameWorld.DtShowText();
		if (gmitem[0] != -1)
			gtitem=gameWorld.GetShowText();
		// Only text modes 1 to 4 are drawn over the world; other values leave the screen without
		// text.
		if (gmitem[0] > 0 && gmitem[0] < 5)
		{
			g.drawTextEx(gtitem, gmitem[0], gmitem[1]);
		}
		
		if (fadein != 0)
		{
			// fadein<<24 puts the fade value in the alpha byte with RGB 0, so 255 gives opaque
			// black.
			g.drawRect(0, 0, 1281, 721, fadein << 24);
		}
		
		if (Assets.nomenu != (gameWorld.GetGameRoomPS()-100))
			g.drawPixelmap(Assets.menu_left, 0, 620);
		else
		{
			g.setMenuTexts(true);
			g.setMenuTextSz(1.4f);
			g.drawText(gameWorld.GetUIText(22), 20, 60);
			g.drawText(gameWorld.GetUIText(23), 20, 130);
			g.setMenuTexts(false);
			g.setMenuTextSz(1.0f);
		}
    }
    
    private void drawRunningUI()
    {
    	Graphics g = game.getGraphics();

    	// When no drag is active, the world may report an item the player picked up in the scene,
    	// and that item becomes the dragged one.
    	if (activeitem == -1)
    		activeitem=gameWorld.ItemTaken();
    	if (activeitem != -1)
    	{
    		// While the finger is down, the item is drawn centred under it at zoom 100, and the
    		// drop countdown is reset.
    		if (game.getInput().touchDown(activept))	// still held
    		{
    			// After release, the item stays for 2 more frames before the
    			// world may delete it.
    			dropdelay=2;
				activex=game.getInput().getTouchX(activept);
				activey=game.getInput().getTouchY(activept);
				gmitem=gameWorld.GetItemObj(activeitem);
        		g.drawPixelmap(Assets.GetImage(game, 2, gmitem[1]), activex-gmitem[5]/2, activey-gmitem[6]/2, gmitem[3], gmitem[4], gmitem[5], gmitem[6], 100);
    		}
    		else
    		{
    			if (dropdelay > 0)
    				dropdelay--;
    			if (dropdelay == 0)
    			{
	    			gameWorld.MaybeDeleteItem(activeitem);
	    			activeitem = -1;
    			}
    		}
    	}
 
    }
    
    private void drawMenuBackg(Graphics g, int width, int items)
    {
    	// Height is 711 minus the panel top. For items=1 the top is 500 and the height is 211, so
    	// the panel always ends at y=711.
    	g.drawRect(0, (ITEMS_LIST_NUMY-items)*ITEMS_LIST_WHB+100, width, (items-ITEMS_LIST_NUMY)*ITEMS_LIST_WHB+611, Color.BLACK);
        g.drawLine(0, (ITEMS_LIST_NUMY-items)*ITEMS_LIST_WHB+100, width, (ITEMS_LIST_NUMY-items)*ITEMS_LIST_WHB+100, Color.WHITE);
        g.drawLine(0, 711 , width, 711, Color.WHITE);
        g.drawLine(width, (ITEMS_LIST_NUMY-items)*ITEMS_LIST_WHB+100, width, 711, Color.WHITE);
    }
    
    private void drawMenuUI(float deltaTime)
    {
    	Graphics g = game.getGraphics();

    	if (gamerefr)
    	{
    		drawWorld(gameWorld);
    		gamerefr=false;
    	}
    	g.setMenuTexts(true);
    	if (question > 0)
    	{
    		ShowQuestion();
    		g.setMenuTexts(false);
    		return;
    	}
    	
    	// Slide-in: every 0.02 s the width grows by 230 until it reaches 1150. Then menutick is
    	// set to 100000, which both stops the timer and starts the close button's one-second
    	// guard.
    	menutick-=deltaTime;
    	if (menutick <= 0)
    	{
    		if (menuwidth < MENU_BACKG_WIDTH)
    		{
    			menuwidth+=MENU_BACKG_WCHANGE;
    			menutick = 0.02f;
    		}
    		else
    		{
    			menutick = 100000;
    			menuopen = true;
    		}
    	}
		// Index 7 of the -1 query is the item count, and the row count is that count divided by
		// 11, rounded up; 12 items give 2 rows.
		gmitem = gameWorld.GetItemObj(-1);
		if (gmitem[7] > 0)
			mnitems = (gmitem[7]-1)/ITEMS_LIST_NUMX+1;
		else
			mnitems = 1;
		// A full-height panel is used for the no-downloads intro, for help and for the promotional
		// image.
		if (Assets.appType == 0 && havegames == 0)
			mnitems = ITEMS_LIST_NUMY;
		if (help)
			mnitems = ITEMS_LIST_NUMY;
		if (spcimg)
			mnitems = ITEMS_LIST_NUMY;
		drawMenuBackg(g, menuwidth, mnitems);

		g.drawPixelmap(Assets.menu_left, menuwidth-2, 620);
		
		if (Assets.appType == 0)
		{
			// Panel graphics are drawn at menuwidth minus 1150 and more, so they slide in with the
			// panel. The small mark shows which downloaded slot is active.
			g.drawPixelmap(Assets.menubuttons, menuwidth-1130, 630,  0, 0, 1028, 72);
			if (Assets.InAssets == 1)
				g.drawPixelmap(Assets.menubuttons, menuwidth-473, 664, 692, 63, 16, 4);			
			else if (Assets.InAssets == 2)
				g.drawPixelmap(Assets.menubuttons, menuwidth-276, 664, 692, 63, 17, 4);
		}
		else if (Assets.appType == 1)
		{
			g.drawPixelmap(Assets.menubuttons, menuwidth-1130, 630,  0, 0, 560, 72);
			if (Assets.superhelp)
			g.drawPixelmap(Assets.menubuttons, menuwidth-545, 630,  646, 0, 206, 72);
			g.drawPixelmap(Assets.menugames, menuwidth-320, 615,  0, 0, 299, 91);
		}

		// Buttons for missing music or sound are blanked with black; a switched-off channel gets
		// an overlay on its button.
		if (Assets.nomusic)
			g.drawRect(menuwidth-940, 630,105-1, 72, Color.BLACK);
		else if (!musicon)
			g.drawPixelmap(Assets.menubuttons, menuwidth-956, 630,  1148, 0, 42, 72);

		if (Assets.nosound)
			g.drawRect(menuwidth-820, 630,106-1, 72, Color.BLACK);
		else if (!soundon)
			g.drawPixelmap(Assets.menubuttons, menuwidth-845, 630,  1148, 0, 42, 72);


		if (help)
		{
			ShowHelp();
		}
		else if (spcimg)
		{
			g.drawPixelmap(Assets.GetMoreGames(game), menuwidth-MENU_BACKG_WIDTH, 100, 0, 0, 1148, 512);
			g.drawText(gameWorld.GetUIText(21), menuwidth-MENU_BACKG_WIDTH+15, 570);
		}
		else if (lngsw == 0)
		{
			int num=0;
			int x,y,zoom;
			x=ITEMS_LIST_X;
			y=((ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB+ITEMS_LIST_Y);
			if (gmitem[0] == -1)
			{
				if (Assets.appType == 0 && havegames == 0)
				{
					if (menuopen)
					{
						gameWorld.PrepareText (101, gameWorld.GetUIText(12));
						gmitem = gameWorld.DtShowText();
						gtitem = gameWorld.GetShowText();
						g.drawTextEx(gtitem, 100, gmitem[1]);
					}
					g.setMenuTexts(false);
					return;
				}
				if (!Assets.noitems)
					g.drawText(gameWorld.GetUIText(8), menuwidth-MENU_BACKG_WIDTH+20, y+60);
			}
			gmitemR[0]=-1;
			// Items are laid out left to right, 11 per row. y passes 600 only after the fifth row,
			// so at most 55 items are drawn. The item being dragged is not drawn in the grid but
			// drawn last under the finger.
			while (gmitem[0] != -1)
			{
				zoom=10;
				try
				{
					// Scales the longer side to 90 px: a 180-px-wide image gives 9000/180 = 50
					// percent. A zero size throws ArithmeticException and keeps 10, and images
					// smaller than 90 px are never enlarged past 100.
					if (gmitem[5] >= gmitem[6])
						zoom=9000/gmitem[5];
					else
						zoom=9000/gmitem[6];
				}
				catch (ArithmeticException ae)
				{
				}
				if (zoom > 100)
					zoom=100;
				if (num != activeitem)
					g.drawPixelmap(Assets.GetImage(game, 2, gmitem[1]), x-MENU_BACKG_WIDTH+menuwidth, y, gmitem[3], gmitem[4], gmitem[5], gmitem[6], zoom);
				else if (game.getInput().touchDown(activept))
				{
					gmitemR = gmitem;
				}
				x+=ITEMS_LIST_WHB;
				if (x > (ITEMS_LIST_NUMX-1)*ITEMS_LIST_WHB+ITEMS_LIST_X)
				{
					x=ITEMS_LIST_X;
					y+=ITEMS_LIST_WHB;
					if (y > 600)
						break;
				}
				num++;
				gmitem = gameWorld.GetItemObj(num);
			}
			if (gmitemR[0] != -1)
			{
				activex=game.getInput().getTouchX(activept);
				activey=game.getInput().getTouchY(activept);
        		g.drawPixelmap(Assets.GetImage(game, 2, gmitemR[1]), activex-gmitemR[5]/2, activey-gmitemR[6]/2, gmitemR[3], gmitemR[4], gmitemR[5], gmitemR[6], 100);
				// Dragging the item above the panel top closes the menu, the same rule as in
				// updateMenu, so the drop can land in the world.
				if (activey-gmitemR[6]/2 < ((ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB+100))
				{
					state=GameState.Running;
					menuopen=false;									
				}
			}
		}
		else
		{
			LangSwitch(deltaTime);		
		}
    	// Help text is drawn in menu-text mode with layout 100; item descriptions are drawn in
    	// normal text mode with layout 1.
    	if (!textshow.equals("") || help == true)
		{
    		if (help == false) g.setMenuTexts(false);
	    	gmitem=gameWorld.DtShowText();
	    	gtitem=gameWorld.GetShowText();
	    	if (help == true)
	    		g.drawTextEx(gtitem, 100, gmitem[1]);
	    	else
	    		g.drawTextEx(gtitem, 1, gmitem[1]);
		}
		g.setMenuTexts(false);	
    }
    
    private void ShowHelp()
    {
   	    // Games without items get a different help text; both go to the world's text slot 100.
   	    if (Assets.noitems)
   	    	gameWorld.PrepareText (100, gameWorld.GetUIText(19));    		
   	    else
   	    	gameWorld.PrepareText (100, gameWorld.GetUIText(9));
    }
    
	private void LangSwitch(float dtime)
	{
		Graphics g = game.getGraphics();
		String lng;
		
		// Runs once per button press: the next language is chosen and both language files are
		// reloaded. Then lngsw moves off its exact starting value, so later frames only show the
		// name.
		if (lngsw == LNGSW_TIME)
		{
			lngshown=gameWorld.ChangeLanguage("");
	    	lng=gameWorld.SetLanguage(0,"");
	    	if (!lng.equals("--"))
	    		gameWorld.SetLanguage(1,Assets.LoadLangData(game, lng));
        	lng=gameWorld.SetUILanguage(0,"");
        	if (lng.equals("**"))
        		lng = "00";
        	gameWorld.SetUILanguage(1,Assets.LoadUILangData(game, lng));
			lngsw-=0.01;
		}
		
		// Names shorter than 16 characters are drawn further right; longer ones start near the
		// left edge so they fit.
		if (lngshown.length() < 16)
			g.drawText(lngshown, 450, 570);
		else
			g.drawText(lngshown, 50, 570);
		lngsw -= dtime;
		if (lngsw <= 0)
		{
			lngsw = 0;
			// When the display time runs out in the game-over menu, the promotional image comes
			// back.
			if (menugover)
				spcimg=true;
		}
	}
    
    @Override
    public void pause() 
    {
    	
    	// The music is paused and not stopped, so resume() can carry on with the same track.
    	if (musicon && Assets.music[0] != null)
    		Assets.music[0].pause();
    	if (soundon)
    	{
	    	if (Assets.music[1] != null && Assets.music[1].playing())
	    		Assets.music[1].stop();
	    	if (Assets.music[2] != null && Assets.music[2].playing())
	    		Assets.music[2].stop();
    	}
    	// Settings are saved on every pause. Slot progress is saved only when InitSpc(1) returns
    	// true.
    	SaveAppState();
    	if (InitSpc(1))
    		Assets.saveTextFile(game, Assets.InAssets + "_gmstate.txt", gameWorld.ExportState(false));
    }
    
    public void SaveAppState()
    {
    	// Format read back by the constructor: "slot,mask,music,sound,". For example, "2,3,1,0,"
    	// means slot 2 active, both slots downloaded, music on and sound off.
    	String settings="";
    	
    	settings=(settings+Integer.toString(Assets.InAssets) + ",");
    	settings=(settings+Integer.toString(havegames) + ",");
    	if (musicon)
    		settings += "1,";
    	else
    		settings += "0,";
    	if (soundon)
    		settings += "1,";
    	else
    		settings += "0,";
    	Assets.saveTextFile(game,"gmsettgs.txt", settings);    	
    }
 
    @Override
    public void resume() 
    {
    	// Only the music channel is resumed, and only when a track is active; effects are
    	// one-shots and are not replayed.
    	if (musicon && Assets.music[0] != null && actmusic != 0)
    	{
   			Assets.music[0].setVolume(0.2f);
   			Assets.music[0].play();
   			Assets.music[0].setLoop(true);
    	}
    }

    @Override
    public void dispose() {
    }

	public void univException()
	{
		// Falls back to the built-in slot 0 and opens the menu after a failure elsewhere.
		Assets.InAssets = 0;
		state = GameState.Menu;
		PrepareGame(false);
	}
	
	// checks that the game site address has the expected characters
	private boolean InitSpc(int mode)
	{
		String toin;
		boolean result=false;
		// Mode 1 asks for the address with "cs" and any other mode with "wqx". True requires all
		// fifteen listed positions (11 through 25) to match, so one mismatch gives false, and a
		// string shorter than 26 characters throws StringIndexOutOfBoundsException.
		if (mode == 1)
			toin=Assets.GetwwwGame("cs");
		else
			toin=Assets.GetwwwGame("wqx");
		if (toin.charAt(16) == 't') {
		if (toin.charAt(11) == 'g') {
		if (toin.charAt(23) == 'o') {
		if (toin.charAt(15) == 's') {
		if (toin.charAt(13) == 'm') {
		if (toin.charAt(18) == 'l') {
		if (toin.charAt(21) == '.') {
		if (toin.charAt(22) == 'c') {
		if (toin.charAt(20) == 's') {
		if (toin.charAt(14) == 'e') {
		if (toin.charAt(12) == 'a') {
		if (toin.charAt(24) == 'm') {
		if (toin.charAt(25) == '/') {
		if (toin.charAt(17) == 'y') {
		if (toin.charAt(19) == 'u') {
			result=true;
		}}}}}}}}}}}}}}}
		return result;	
	}
}
