/*
 * Runs one adventure-game screen on the framework's Screen loop: update() picks the Download,
 * Running or Menu handler from `state` each frame, and present() draws the matching view. In
 * Running, touches and keys go to GameWorld, the screen plays fades and lets the player drag items
 * into the world. In Menu, a panel slides open with an item grid and buttons, and a question box
 * is answered by setting `answer`, which SolveQuestion then resolves. A network load starts from
 * an intent query or a menu button: LoadGameNet fetches the file list into one of two slots, and
 * updateDownload then fetches one file per update. Settings and each slot's game state are written
 * to text files through Assets.
 */
package com.seltanix.gs1597;

import android.graphics.Color;

import com.seltanix.androidgames.framework.Game;
import com.seltanix.androidgames.framework.Graphics;
import com.seltanix.androidgames.framework.Input.KeyEvent;
import com.seltanix.androidgames.framework.Input.TouchEvent;
import com.seltanix.androidgames.framework.Screen;

import java.io.File;
import java.util.List;

public class GameScreen extends Screen {
    /**
     * Running is play in the world, Menu covers the item panel and every question box, and
     * Download fetches one file per update call.
     */
    enum GameState {
        Running, Menu, Download
    }
    
    static final int ITEMS_LIST_X = 20;          //items list x start
    static final int ITEMS_LIST_Y = 120;         // items list y start
    static final int ITEMS_LIST_WH = 90;         // item icon width and height
    static final int ITEMS_LIST_WHB = 100; // item box total
    /**
     * The item grid is 11 cells of 100 pixels per row, with up to 5 rows anchored at the bottom,
     * so with mnitems rows it starts at y = (5 - mnitems) * 100 + 120; for example, 2 rows start
     * at 420.
     */
    static final int ITEMS_LIST_NUMX = 11; // items per line
    static final int ITEMS_LIST_NUMY = 5; // items lines

    boolean spcimg = false;
    /**
     * The panel grows by 230 pixels per 0.02 second step, so 1150 / 230 = 5 steps open it fully.
     */
    static final int MENU_BACKG_WCHANGE = 230;
	static final int MENU_BACKG_WIDTH = 1150; // menu width when open
	/**
	 * Number of item rows shown, from 1 to 5; drawMenuUI sets it each frame and the touch handlers
	 * use it for the grid's top edge.
	 */
	int mnitems = 1;

	/**
	 * Bit mask of loaded slots: 1 for slot 1 and 2 for slot 2, tested as havegames % 2 == 1 and
	 * havegames > 1.
	 */
	int havegames;
	GameState state;
	boolean menuopen = false;
	/**
	 * Index of the item being dragged, or -1 for none; activept holds the pointer id whose
	 * position is followed while dragging.
	 */
	int activeitem = -1;
	int activex, activey, activept;
    String textshow = "";
    /**
     * After the finger lifts, drawRunningUI counts this down over two frames before giving the
     * dragged item back to the world.
     */
    int dropdelay = 1;
    boolean tooktime = false;
    /**
     * Time until the next slide step of the panel; once the panel is fully open it is set to
     * 100000 and keeps decreasing by frame time.
     */
    float menutick;
    int menuwidth;
    /**
     * Record of the item being dragged inside the menu, so that it is drawn last, on top of the
     * grid; its first field is -1 when nothing is dragged.
     */
    int[] gmitemR;
    /**
     * Id of the background track now loaded, where 0 means no track; drawWorld compares it with
     * GetMusic(0) to detect a change.
     */
    int actmusic = 0;
    int newmusic;
    boolean musicon = true;
    boolean soundon = true;
    /**
     * Set while DownLoadGame answers "OK0", so that the same file index is requested again with
     * this flag passed in.
     */
    boolean repdownl;
    /**
     * Slot targeted by a network load: 0 for none chosen, 1 or 2 after the player picked a slot
     * from a menu button or a question.
     */
    int loadslot = 0;
    /**
     * Index into dwfilesar of the next file to fetch, or -1 before the list has arrived;
     * loadfilelast is the number of entries to fetch.
     */
    int loadfile;
    int loadfilelast;
    String[] dwfilesar;
    /**
     * Game number, password and server slot, read from the intent query; a server slot of 0 leaves
     * it out of the download path.
     */
    int loadgmnum;
    String loadpass;
    int loadsrvslot = 0;
    /**
     * Counter shown as "kB" on the download screen, increased by 4 for each successful request.
     */
    int dwldata;

    /**
     * Open question: 0 none, 1 restart, 2 pick a slot, 3 confirm a slot, 4 download done, 5
     * download failed; answer is 0 until a box 1 to 3 is touched.
     */
    int question = 0;
    String myquestion;
    String answer1;
    String answer2;
    String answer3 = "";
    int answer;
    
    /**
     * When set, the next update throws away the queued touches once, so the tap that ended a
     * download or raised a dialog does not act again.
     */
    boolean ignoreEvents = false;
    /**
     * Alpha of the black fade overlay, kept in the low byte: odd values mean darkening, during
     * which the world is frozen, and even values mean brightening.
     */
    int fadein = 0;
    float fadetime = 0;
    float fadedelta;
    boolean gamerefr = false;
    
    /**
     * Three object records, for the hero, the object chain and the animation chain; field 0 links
     * to the next record and field 9 is its depth.
     */
    int[][] gwitem;
    int[] gmitem;
    String[] gtitem;
    GameWorld gameWorld; 
    
    boolean help;

    /**
     * Seconds the new language name stays on screen after the language button is pressed.
     */
    static final float LNGSW_TIME = 2;
    float lngsw;
    String lngshown;
    /**
     * Set when GameWorld asks for the menu at game over; it blocks help and makes the menu show
     * the special image again after a language switch.
     */
    boolean menugover = false;
    String nIntent;
    int loadsw;
    
    /**
     * Creates the world, reads the saved settings, loads the active slot, and falls back to the
     * menu if that load fails.
     */
    public GameScreen(Game game) {
        super(game);
        state = GameState.Running;
        havegames = 0;
        gmitemR = new int[7];
        // gameWorld is created only when InitSpc(1) holds.
        if (InitSpc(1)) 
            gameWorld = new GameWorld(Assets.DIVIDER1, Assets.DIVIDER2, Assets.DIVIDER3, Assets.DIVIDER4);
        
        // load settings
        String setts = Assets.LoadSavedGame(game,
                "gmsettgs.txt");
        // The settings line is "InAssets,havegames,musicon,soundon," as written by SaveAppState. Its
        // trailing comma gives five fields with limit -1. An empty file keeps the defaults.
        if (!setts.equals("")) {
            String[] settsar = setts.split(",",-1);
            Assets.InAssets = Integer.parseInt(settsar[0]);
            havegames = Integer.parseInt(settsar[1]);
            // A value of 1 turns the option on, and any other number turns it off.
            if (Integer.parseInt(settsar[2]) == 1) musicon = true; else musicon = false;
            if (Integer.parseInt(settsar[3]) == 1) soundon = true; else soundon = false;
        }
        
        // prepare the game
        if (!PrepareGame(false)) 
            state = GameState.Menu;
        
        // The drawing buffers gwitem, gmitem and gtitem are allocated only when InitSpc(2) is
        // false.
        if (!InitSpc(2)) {
        	gwitem = new int[3][];
            gmitem = new int[7];
            gtitem = new String[2];
        }
    }
    
    /**
     * Called each frame; it returns tooktime, which is true only when PrepareGame reloaded the
     * game during this call.
     */
    @Override
    public boolean update(float dTime) {
        tooktime = false;
        // A restart request from the world on slot 0 ends the update early; on slot 1 or 2 it
        // switches to slot 0 and reloads.
        if (gameWorld.SystemRestart(false)) {
            if (Assets.InAssets == 0)  return tooktime;
            Assets.InAssets = 0;
            PrepareGame(false);
        }
        if (state == GameState.Download)
            updateDownload();
        else {
            // Reading the touch list once empties the queue, so the events taken in the next line
            // are only those that arrived after that.
            if (ignoreEvents) {
                game.getInput().getTouchEvents();
                ignoreEvents = false;
            }
            List<TouchEvent> touchEvents = game.getInput().getTouchEvents();
            List<KeyEvent> keyEvents = game.getInput().getKeyEvents();
            // Both checks run, so when updateRunning opens the menu, updateMenu sees the same
            // event lists in the same frame.
            if (state == GameState.Running) updateRunning(touchEvents, keyEvents, dTime);
            if (state == GameState.Menu) updateMenu(touchEvents, keyEvents, dTime);
            // At game over the panel starts closed (width 0) and slides open showing the special
            // image, with help and any text cleared.
            if (gameWorld.PauseNow()) {
                state = GameState.Menu;
                menugover = true;
                menuwidth = 0;
                menutick = 0;
                help = false;
                spcimg = true;
                textshow = "";
                lngsw = 0;
            }
            if (Assets.appType == 0) {
                nIntent = game.GetIntentQ();
                // Example: "a=12&b=ab3&c=102&d=4" gives game 12, password ab3, loadsw 102 and
                // server slot 4, since the key names are never checked.
                if (!nIntent.equals("")) {
                	loadsw = 0;
                    loadpass = "";
                	// The query is read by position, not by key name: 1st value is the game
                	// number, 2nd the password, 3rd loadsw, 4th the server slot.
                	String nIntAr[] = nIntent.split("&");
                	String nIntArx[] = nIntAr[0].split("=");
                    try {
                        if (nIntArx.length > 1) {
                            loadgmnum = Integer.parseInt(nIntArx[1]);
                            if (nIntAr.length > 1) {
                                nIntArx = nIntAr[1].split("=");
                                if (nIntArx.length > 1) {
                                    loadpass = nIntArx[1];
                                    // The password becomes part of the download path, so anything
                                    // other than letters and digits empties it.
                                    if (!loadpass.matches("[a-zA-Z0-9]+")) loadpass = "";
                                }
                            }
                            if (nIntAr.length > 2) {
                                nIntArx = nIntAr[2].split("=");
                                if (nIntArx.length > 1) 
                                    loadsw = Integer.parseInt(nIntArx[1]);
                            }
                            if (nIntAr.length > 3) {
                                nIntArx = nIntAr[3].split("=");
                                if (nIntArx.length > 1) 
                                    loadsrvslot = Integer.parseInt(nIntArx[1]);
                            } else loadsrvslot = 0;
                        } else loadgmnum = 0;
                    } catch (NumberFormatException e) {
                        // a value that is not a number leaves the query ignored, as game number 0 does
                        loadgmnum = 0;
                    }
                    // With no slot chosen yet, the player is asked which slot to use or to cancel;
                    // with a slot set by a menu button, only a yes/no confirmation is asked.
                    if (loadgmnum != 0) {
                        if (loadslot == 0) {
                            myquestion = gameWorld.GetUIText(0);
                            answer1 = gameWorld.GetUIText(1)+" 1";
                            answer2 = gameWorld.GetUIText(1)+" 2";
                            answer3 = gameWorld.GetUIText(2);
                            question = 2;
                            answer = 0;
                            state = GameState.Menu;
                            // The panel is shown at full width at once, with no slide.
                            menuwidth = MENU_BACKG_WIDTH;
                            menuopen = true;
                            menutick = 0;
                            help = false;
                            spcimg = false;
                            lngsw = 0;
                        } else {
                            myquestion = gameWorld.GetUIText(3)+" "+
                                    loadslot + "?";
                            answer1 = gameWorld.GetUIText(4);
                            answer2 = gameWorld.GetUIText(5);
                            question = 3;
                            answer = 0;
                            // the link may come back after the menu was closed
                            state = GameState.Menu;
                            menuwidth = MENU_BACKG_WIDTH;
                            menuopen = true;
                        }
                    }
                }
            }
        }
        return tooktime;
    }

    /**
     * Prepares a network load into loadslot: it clears the slot, falls back to slot 0, fetches the
     * file list and switches to the Download state.
     */
    public void LoadGameNet() {
        if (musicon && Assets.music[0] != null) Assets.music[0].pause();
        gameWorld.SetMusic(0);
        actmusic = 0;
        File dir = new File(game.getFilesDir() + "/");
        // With loadsw 0 every file whose name starts with "<slot>_" is deleted; other loadsw
        // values delete only selected files further on.
        if (loadsw == 0) {
            // clean up files!
            String[] dirlist = dir.list();
            if (dirlist != null) {
                for (int i=0 ; i<dirlist.length; i++) {
                    if (dirlist[i].startsWith(loadslot+"_"))
                        new File(dir, dirlist[i]).delete();
                }
            }
        }
        Assets.DisposeAll();
        // Clears the slot's bit before fetching, so a failed download leaves the slot marked
        // empty; for example, havegames 3 with slot 2 gives 1.
        if (loadslot == 2 && havegames > 1) havegames -= 2;
        else if (loadslot == 1 && havegames % 2 == 1) havegames -=1;
        // load the game
        Assets.InAssets = 0;
        PrepareGame(false);
        SaveAppState();
        gameWorld.PauseNow();
        state = GameState.Download;
        loadfile = -1;
        String dwfiles;
        // The list file path is game number, then the server slot if nonzero, then the password
        // prefix.
        if (loadsrvslot == 0) dwfiles = Assets.DownLoadGame(game,Assets.dwlGames +
            loadgmnum + "/" + loadpass + "gamedwl.txt", null, loadslot, false);
            else dwfiles = Assets.DownLoadGame(game,Assets.dwlGames +
                loadgmnum + "/" + loadsrvslot + "/" + loadpass + "gamedwl.txt", null, loadslot, false);
        repdownl = false;
        dwldata = 0;
        // A null result means the list could not be fetched, so question 5 reports the failure.
        if (dwfiles == null) {
            myquestion = gameWorld.GetUIText(16);
            answer1 = gameWorld.GetUIText(17);
            answer2 = "";
            question = 5;
            answer = 0;
            ignoreEvents = true;
            state = GameState.Menu;
        } else {
            // Entry 0 of the list is the game definition and is always fetched; the remaining
            // entries can be filtered below.
            dwfilesar = dwfiles.split(Assets.DIVIDER3,-1);
            loadfile = 0;
            loadfilelast = dwfilesar.length;
            // delete particular files only
            if (loadsw != 0) {
            	if (loadsw < 100)
                    new File(dir, loadslot+"_"+"gmstate.txt").delete(); 
                else
                    loadsw -= 100;
                int slempty = 1;
                // Values 2 to 6 keep only entries with the prefix scr, itm, scr or itm, snd, or
                // lng, compacting them in place; for example, [def, scr1, itm1, snd1] with 4
                // becomes [def, scr1, itm1].
                if (loadsw > 1) {
                    for (int index = 1; index < loadfilelast; ++index)  // game def is at 0, go from 1
                    {
                        switch (loadsw) {
                        case 2: if (!dwfilesar[index].startsWith("scr")) continue; break;
                        case 3: if (!dwfilesar[index].startsWith("itm")) continue; break;
                        case 4: if (!dwfilesar[index].startsWith("scr") &&
                                !dwfilesar[index].startsWith("itm")) continue; break;
                        case 5: if (!dwfilesar[index].startsWith("snd")) continue; break;
                        case 6: if (!dwfilesar[index].startsWith("lng")) continue; break;
                        }
                        if (slempty != index) dwfilesar[slempty] = dwfilesar[index]; // else the same
                        ++slempty;
                    }
                }
                // When loadsw is 1 after the reduction, no entry is kept, so loadfilelast is 1 and
                // only the game definition is fetched; values above 6 keep every entry.
                loadfilelast = slempty;
            }
        }
    }
    
    /**
     * Fetches the single file at loadfile per call, so the progress screen is redrawn between
     * files.
     */
    private void updateDownload() {
        String rtv;
        if (loadsrvslot == 0) rtv = Assets.DownLoadGame(game,
                Assets.dwlGames+loadgmnum+"/"+loadpass+dwfilesar[loadfile],
                dwfilesar[loadfile], loadslot, repdownl);
            else rtv = Assets.DownLoadGame(game,
                    Assets.dwlGames+loadgmnum+"/"+loadsrvslot+"/"+loadpass+dwfilesar[loadfile],
                    dwfilesar[loadfile], loadslot, repdownl);
        // On failure slot 0 is reloaded, because LoadGameNet already made it active, and question
        // 5 reports the error.
        if (rtv == null) {
            myquestion = gameWorld.GetUIText(16);
            answer1 = gameWorld.GetUIText(17);
            answer2 = "";
            question = 5;
            answer = 0;
            ignoreEvents = true;
            PrepareGame(false);
            state = GameState.Menu;
        } else {
            dwldata += 4;
            // "OK0" keeps loadfile unchanged and sets repdownl, so the same file is requested
            // again on the next update.
            if (rtv.equals("OK0")) repdownl = true;
            else {
                repdownl = false;
                ++loadfile;
                if (loadfile == loadfilelast) {
                    // loaded completely
                    if (!InitSpc(2)) {
                       Assets.InAssets = loadslot; 
                       havegames |= loadslot;
                       loadslot = 0;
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
        }
    }
    
    /**
     * Loads the active slot's game data, languages and saved state into GameWorld; it returns
     * false only when Assets.LoadGameData fails.
     */
    public boolean PrepareGame(boolean dorestart) { 
        boolean loaded = false;
        if (musicon && Assets.music[0] != null) {
            Assets.music[0].pause();
            gameWorld.SetMusic(0);
        }
        if (soundon) {
            if (Assets.music[1] != null && Assets.music[1].playing()) Assets.music[1].stop();
            if (Assets.music[2] != null && Assets.music[2].playing()) Assets.music[2].stop();
        }
        if (Assets.LoadGameData(game)) {
            // dorestart is true only for the restart answer in SolveQuestion.
            gameWorld.ParseGameData(Assets.gamedef, dorestart);
            String lng = gameWorld.SetLanguage(0,""); // game language
            // "--" means the game's own texts are used, so no language file is loaded.
            if (!"--".equals(lng))
                gameWorld.SetLanguage(1,Assets.LoadLangData(game, lng));
            String lng2 = gameWorld.SetUILanguage(0,""); // UI language
            // A UI language of "**" loads the "00" UI text file.
            if (lng2.equals("**")) lng2 = "00";
            gameWorld.SetUILanguage(1,Assets.LoadUILangData(game, lng2));
            String xstate = Assets.LoadSavedGame(game, Assets.InAssets+"_"+"gmstate.txt");
            // A saved state can carry other languages, so both are loaded again before ImportState
            // applies it.
            if (gameWorld.ParseGameDataX(xstate)){
                lng = gameWorld.SetLanguage(0,""); // game language
                if (!"--".equals(lng))
                    gameWorld.SetLanguage(1,Assets.LoadLangData(game, lng));
                lng2 = gameWorld.SetUILanguage(0,""); // UI language
                if (lng2.equals("**")) lng2 = "00";
                gameWorld.SetUILanguage(1,Assets.LoadUILangData(game, lng2));
                gameWorld.ImportState(xstate);
            }
            // On a restart request, slot 0 returns at once without setting tooktime; any other
            // slot switches to 0 and reloads, nesting this call once.
            if (gameWorld.SystemRestart(false)) {
                if (Assets.InAssets == 0)  return true;
                Assets.InAssets = 0;
                PrepareGame(false);          
            }
            tooktime = true;
            loaded = true;
        }
        return loaded;
    }
    
    /**
     * Passes keys and touches to the world, opens the menu, drops dragged items, steps the fade
     * and then updates the world.
     */
    private void updateRunning(List<TouchEvent> touchEvents, List<KeyEvent> keyEvents, float dTime) {
        int len;
        int lenk = keyEvents.size();
        for (int j = 0; j < lenk; j++) {
            KeyEvent event = keyEvents.get(j);
            // The menu is blocked in the room whose number minus 100 equals Assets.nomenu.
            if (Assets.nomenu != gameWorld.GetGameRoomPS()-100 && event.type == KeyEvent.KEY_DOWN) {
                if (event.keyCode == KeyEvent.KEYCODE_MENU) {
                    if (gameWorld.MenuInterrupt()) {
                        state = GameState.Menu;
                        menuwidth = 0;
                        menutick = 0;
                        help = false;
                        if (!menugover)
                            spcimg = false;
                        textshow = "";
                        lngsw = 0;
                    }
                }
            }
        }
        len = touchEvents.size();
        for (int i = 0; i < len; i++) {
            TouchEvent event = touchEvents.get(i);
            // On touch up a dragged item is used at the finger position, then offered to
            // MaybeDeleteItem and released.
            if (!gameWorld.UnInterruptible() && event.type == TouchEvent.TOUCH_UP) {
                if (activeitem != -1) {
                    gameWorld.UserTouch(event.x, event.y, activeitem);
                    gameWorld.MaybeDeleteItem(activeitem); 
                    activeitem = -1;
                }
            }
            if (event.type == TouchEvent.TOUCH_DOWN) {
                if (Assets.nomenu != gameWorld.GetGameRoomPS()-100 && 
                        event.x < 46 && event.y < 710 && event.y>620) {
                    if (gameWorld.MenuInterrupt()) {
                        state = GameState.Menu;
                        menuwidth = 0;
                        menutick = 0;
                        help = false;
                        if (!menugover)
                            spcimg = false;
                        textshow = "";
                        lngsw = 0;
                    }
                    return;
                }
                gameWorld.UserTouch(event.x, event.y, -1);
            }
        }
        // The fade runs in 0.15 second steps starting on the first frame: 63, 127, 191, 255, then
        // 319 is over 255 and resets to 192, which drops by 64 until it reaches 0.
        if (fadein == 0) {
            gameWorld.update(dTime);
            if (gameWorld.FadeIn()) {
                fadein = 0x3f;
                fadetime = 0;
                fadedelta = 0f;
            }
        } else {
            fadedelta += dTime;
            // Even values are the brightening phase, so the world runs again, while in the
            // darkening phase only fadedelta grows.
            if ((fadein % 2) == 0) gameWorld.update(dTime);
            fadetime -= dTime;
            if (fadetime < 0) {
                fadetime = 0.15f;
                if ((fadein % 2) == 1) fadein += 0x40;
                else fadein -= 0x40;
                if (fadein > 255) {
                    // The whole time since the fade began, counted in fadedelta, is given to one
                    // update when darkening ends.
                    fadein = 0xc0;
                    // catch up on the time accumulated during the fade
                    gameWorld.update(fadedelta);
                }
            }
        }
        // A new room cancels any drag and releases loaded images, which Assets.GetImage loads
        // again when drawing.
        if (gameWorld.WasNewLocation()) {
            activeitem = -1;
            Assets.DisposeAll();
        }
    }

    /**
     * Handles menu input: key close, answers to question boxes, quit zones, panel buttons, and
     * picking up or dropping items in the grid.
     */
    private void updateMenu(List<TouchEvent> touchEvents, List<KeyEvent> keyEvents, float dTime) {
        int len;
        // With no question open, the menu key closes the panel only once it is fully open.
        if (question == 0) {
            int lenk = keyEvents.size();
            for (int j = 0; j < lenk; j++) {
                KeyEvent event = keyEvents.get(j);
                if (event.type == KeyEvent.KEY_DOWN) {
                    // this is a hard exit to game
                    if (event.keyCode == KeyEvent.KEYCODE_MENU) {
                        if (menuopen) {
                          state = GameState.Running;
                          menuopen = false;
                        }
                    }
                }
            }
        } else if (answer > 0) {
            SolveQuestion();
            return;
        }
        // Touches are handled only when InitSpc(2) is false and InitSpc(1) is true; otherwise len
        // is 0 and touches are ignored.
        if (!InitSpc(2)) {
	        if (InitSpc(1)) len = touchEvents.size();
            else len = 0;
	        for (int i = 0; i < len; i++) {
	            TouchEvent event = touchEvents.get(i);
                if (menuopen) {
                    if (question > 0) {
                        // answer to text box
                        if (event.x > 20 && event.x <= 320 && event.y <350 && event.y > 240) {
                            answer = 1;
                            return;
                        }
                        if (event.x > 320 && event.x <=  620 && event.y <350 && event.y > 240) {
                            answer = 2;
                            return;
                        }
                        if (!answer3.equals("") && event.x > 620 && event.x <=  920 && event.y <350 && event.y > 240) {
                            answer = 3;
                        }
                        return;
                    }
                    // detect quit game
                    if (event.x > MENU_BACKG_WIDTH || event.y < (ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB + 100
                           || event.y > 710) {
                        state = GameState.Running;
                        menuopen = false;
                        return;
                    }
                    if (event.type == TouchEvent.TOUCH_UP) {
                        // item dropped on an item: show its text or combine both
                        if (activeitem != -1 && event.y > (ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB + ITEMS_LIST_Y
                                && event.y <= 700 && event.x <= MENU_BACKG_WIDTH) {
                            // Column is (x - 20) / 100 plus row times 11, with the row counted
                            // from the grid top; with 2 rows (top 420), x 250 and y 530 give 2 + 1
                            // * 11 = 13.
                            int numitem = (event.x - ITEMS_LIST_X) / ITEMS_LIST_WHB + 
                              (((event.y - ((ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB + ITEMS_LIST_Y)) / ITEMS_LIST_WHB) * ITEMS_LIST_NUMX);
                            gmitem = gameWorld.GetItemObj(numitem);
                            if (gmitem[0] != -1) {
                                // Dropping an item on itself shows its description; dropping it on
                                // another item shows the text returned by CombineItems; text slot
                                // 99 is used for both.
                                if (activeitem == numitem) {
                                    textshow = gameWorld.GetItemText(activeitem);
                                    if (!textshow.equals("")) gameWorld.PrepareText(99, textshow);
                                    gamerefr = true;
                                    activeitem = -1;
                                } else {
                                    textshow = gameWorld.CombineItems(activeitem, numitem);
                                    if (!textshow.equals("")) gameWorld.PrepareText(99, textshow);
                                    gamerefr = true;
                                    activeitem = -1;
                                }
                            } else activeitem = -1;
                        }
                    // detect menu buttons
                    } else if (event.type == TouchEvent.TOUCH_DOWN) {
                        // The button strip spans y 616 to 700: close, help, music, sound, language
                        // and restart come first, then the buttons for the app type.
                        if (event.y > 615 && event.y <= 700 && event.x <= MENU_BACKG_WIDTH) {
                            if (event.x > 20 && event.x <= 108) {
                                // menutick is 100000 once the panel is open and falls by frame
                                // time, so for about one second it stays over 99999 and the close
                                // button does nothing.
                                if (menutick > 99999f) {
                                    // menu just opened, ignore event
                                } else {
                                    state = GameState.Running;
                                    menuopen = false;
                                }
                                return;
                            }
                            if (event.x > 108 && event.x <= 181) {
                                // Help cannot open at game over; closing help sets gamerefr so
                                // that the world is redrawn behind the panel.
                                if (!menugover) {
                                    if (help) {
                                        help = false;
                                        gamerefr = true;
                                    } else {
                                        help = true;
                                        spcimg = false;
                                    }
                                } // during gameover, don't open help
                                return;
                            }
                            if (event.x > 181 && event.x <= 296) {
                                if (musicon) {
                                    musicon = false;
                                    if (Assets.music[0] != null) Assets.music[0].pause();
                                } else {
                                    // Turning music on reloads the track GameWorld asks for now
                                    // and plays it looped at volume 0.2; track 0 only pauses the
                                    // player.
                                    musicon = true;
                                    if (Assets.music[0] != null) {
                                        newmusic = gameWorld.GetMusic(0);
                                        actmusic = newmusic;
                                        if (actmusic == 0) Assets.music[0].pause();
                                        else {
                                            Assets.music[0] = Assets.GetMusic(game, actmusic);
                                            if (Assets.music[0] != null) {
	                                            Assets.music[0].setVolume(0.2f);
	                                            Assets.music[0].play();
	                                            Assets.music[0].setLoop(true);
                                            }
                                        }
                                    }
                                }
                                return;
                            }
                            if (event.x > 296 && event.x <= 396) {
                                // Turning sound off also stops both effect channels if they are
                                // playing.
                                if (soundon) {
                                    soundon = false;
                                    if (Assets.music[1] != null &&
                                            Assets.music[1].playing()) 
                                        Assets.music[1].stop();
                                    if (Assets.music[2] != null && 
                                            Assets.music[2].playing()) 
                                        Assets.music[2].stop();
                                } else soundon = true;
                                return;
                            }
                            if (event.x > 396 && event.x <= 496) {
                                // Setting lngsw to exactly LNGSW_TIME makes the next LangSwitch
                                // call switch the language once.
                                lngsw = LNGSW_TIME;
                                help = false;
                                spcimg = false;
                                gamerefr = true;
                                return;
                            }
                            if (event.x > 496 && event.x <= 595) {
                                // The restart question has a third answer "(!)"; choosing it sets
                                // gameWorld.uninter to false instead of restarting.
                                myquestion = gameWorld.GetUIText(6);
                                answer1 = gameWorld.GetUIText(4);
                                answer2 = gameWorld.GetUIText(5);
                                answer3 = "(!)";
                                question = 1;
                                answer = 0;
                                return;
                            } else if (Assets.appType == 0) {
                                if (event.x > 645 && event.x <= 764) {
                                    // save the game
                                    Assets.saveTextFile(game, Assets.InAssets+"_"+"gmstate.txt", gameWorld.ExportState(false));
                                    // Setting loadslot 1 before leaving for the browser makes a
                                    // returning link ask only to confirm slot 1 (question 3).
                                    loadslot = 1;
                                    String lngnow = gameWorld.SetUILanguage(0, "");
                                    game.LaunchBrowser(Assets.GetwwwGames(lngnow) + "?m000gm=" + Assets.gameNumber +
                                        "&m000lng=" + lngnow);
                                    menugover = false;
                                    return;
                                }
                                if (event.x > 764 && event.x <= 856) {
                                    // switch
                                    if ((havegames % 2) == 1 && Assets.InAssets != 1) {
                                        //have 1, save and switch
                                        Assets.saveTextFile(game, Assets.InAssets+"_"+"gmstate.txt", gameWorld.ExportState(false));
                                        Assets.DisposeAll();
                                        Assets.InAssets = 1;
                                        PrepareGame(false);
                                        state = GameState.Running;
                                        menuopen = false;
                                        menugover = false;
                                    }
                                    return;
                                }
                                if (event.x > 856 && event.x <= 957) {
                                    // save the game
                                    Assets.saveTextFile(game, Assets.InAssets+"_"+"gmstate.txt", gameWorld.ExportState(false));
                                    loadslot = 2;
                                    String lngnow = gameWorld.SetUILanguage(0, "");
                                    game.LaunchBrowser(Assets.GetwwwGames(lngnow) + "?m000gm=" + Assets.gameNumber +
                                        "&m000lng=" + lngnow);
                                    menugover = false;
                                    return;
                                }
                                if (event.x > 957 && event.x <= 1053) {
                                    // switch
                                    if (havegames > 1 && Assets.InAssets != 2) {
                                        //have 2, save and switch
                                        Assets.saveTextFile(game, Assets.InAssets+"_"+"gmstate.txt", gameWorld.ExportState(false));
                                        Assets.DisposeAll();
                                        Assets.InAssets = 2;
                                        PrepareGame(false);
                                        state = GameState.Running;
                                        menuopen = false;
                                        menugover = false;
                                    }
                                    return;
                                }
                            } else if (Assets.appType == 1) {
                            	// The wide help link exists only when Assets.superhelp is set, and
                            	// it sends the current room number with the game number.
                            	if (Assets.superhelp && event.x > 595 && event.x <= 825) {
                                    String lngnow = gameWorld.SetUILanguage(0, "");
                                    game.LaunchBrowser(Assets.GetwwwGame(lngnow) + "?m000gm=" + Assets.gameNumber +
                                        "&m000lng=" + lngnow + "&m000loc=" + gameWorld.GetGameRoomPS());
                                    return;
                                }
                                if (event.x > 825 && event.x <= 1140) {
                                    game.LaunchBrowser("http://www.portal.example/modules/link-from-android.php");
                                    return;
                                }
                            }
                        }
                        // While help is shown, the checks below are skipped, so nothing can be
                        // picked up.
                        if (help) return; // help is on, no moving items
                        // While the special image is shown, a touch on it opens the game page with
                        // location 99999.
                        if (spcimg && event.y > ITEMS_LIST_Y && event.y <= 640 &&
                        		event.x <= MENU_BACKG_WIDTH) {
                            String lngnow = gameWorld.SetUILanguage(0, "");
                            game.LaunchBrowser(Assets.GetwwwGame(lngnow) + "?m000gm=" + Assets.gameNumber +
                                "&m000lng=" + lngnow + "&m000loc=99999");
                            return;
                        }
                        // With an empty item list, a touch in the middle band (y 301 to 399, x 101
                        // to 1000) opens the game page.
                        gmitem = gameWorld.GetItemObj(0);
                        if (gmitem[0] == -1 && event.y > 300 && event.y < 400 &&
                            event.x > 100 && event.x <= 1000) {
                            String lngnow = gameWorld.SetUILanguage(0, "");
                            game.LaunchBrowser(Assets.GetwwwGame(lngnow) + "?m000gm=" + Assets.gameNumber +
                                "&m000lng=" + lngnow);
                            return;
                        }
                        textshow = "";
                        // Picking up uses rows down to y 640, while dropping accepts y down to
                        // 700; an empty cell returns -1 in field 0 and is not picked up.
                        if (event.y > (ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB + ITEMS_LIST_Y
                                && event.y <= 640 && event.x <= MENU_BACKG_WIDTH) {
                            int numitem = (event.x - ITEMS_LIST_X) / ITEMS_LIST_WHB + 
                              (((event.y - ((ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB + ITEMS_LIST_Y)) / ITEMS_LIST_WHB) * ITEMS_LIST_NUMX);
                                gmitem = gameWorld.GetItemObj(numitem);
                                if (gmitem[0] != -1) {
                                  activeitem = numitem;
                                  activept = event.pointer;
                                }
                        }
                    }
                }
            }
            // If the held finger leaves the panel to the right or above the grid, the screen
            // switches to Running with activeitem kept, so the drop happens in the world.
            if (activeitem != -1 && game.getInput().touchDown(activept)) {
                activex = game.getInput().getTouchX(activept);
                activey = game.getInput().getTouchY(activept);
                if (activex > MENU_BACKG_WIDTH || activey < (ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB + ITEMS_LIST_Y) {
                    state = GameState.Running;
                    menuopen = false;
                }
            }
        }
    }

    /**
     * Download draws only progress; Running draws the world and the dragged item; Menu draws the
     * panel, which redraws the world first when gamerefr is set.
     */
    @Override
    public void present(float dTime) {
        if (state == GameState.Download) {
            drawDownload();
        } else {
            if (state == GameState.Running) {
                drawWorld(gameWorld);
                drawRunningUI();
            }
            if (state == GameState.Menu)
                drawMenuUI(dTime);
        }
    }

    /**
     * The answer labels sit at x 120, 420 and 720, inside the touch boxes tested in updateMenu;
     * the third appears only when answer3 is not empty.
     */
    public void ShowQuestion() {
        Graphics g = game.getGraphics();
        drawMenuBackg(g, MENU_BACKG_WIDTH, ITEMS_LIST_NUMY);
        g.drawText(myquestion, 20, 200);
        g.drawText(answer1, 120, 300);
        g.drawText(answer2, 420, 300);
        if (!answer3.equals(""))
            g.drawText(answer3, 720, 300);
    }
    
    /**
     * Resolves the open question from answer and always sets gamerefr, so the world behind the
     * panel is redrawn.
     */
    public void SolveQuestion() {
        gamerefr = true;
        switch (question) {
        case 1:
            answer3 = "";
            if (answer == 1) { // new game
                // New game: the saved state is skipped and PrepareGame(true) restarts the game.
                gameWorld.DontLoadSaved(); // the saved state is not restored
                PrepareGame(true);
                state = GameState.Running;
                menuopen = false;
                question = 0;
                menugover = false;
            } else {
              if (answer == 3) gameWorld.uninter = false;
              question = 0;
            }
            break;
        case 2:
            answer3 = "";
            if (answer == 3) question = 0; // cancel
            else {
                // Answers 1 and 2 map directly to slot numbers, so they can be used as loadslot.
                loadslot = answer; // also 1 or 2
                question = 0;
                LoadGameNet();
            }
            break;
        case 3:
            if (answer == 1) {
                question = 0;
                LoadGameNet();
            } else {
                question = 0;
                // Declining clears loadslot, so the next link asks for a slot again.
                loadslot = 0;
            }
            break;
        // Cases 4 and 5 only close the box and go back to play.
        case 4:
            question = 0;
            menuopen = false;
            state = GameState.Running;
            break;
        case 5:
            question = 0;
            menuopen = false;
            state = GameState.Running;
            break;
        }
    }

    /**
     * Shows "X" until the file list arrives, then a 1-based count; for example, loadfile 0 of 5
     * shows 1 and 5.
     */
    private void drawDownload() {
        Graphics g = game.getGraphics();
        drawMenuBackg(g, MENU_BACKG_WIDTH, ITEMS_LIST_NUMY);
        g.setMenuTexts(true);
        if (loadfile == -1) g.drawText(gameWorld.GetUIText(7) +": X ", 20, 200);
        else {
            g.drawText(gameWorld.GetUIText(7) +": "+(loadfile+1)+" "+
                     gameWorld.GetUIText(15)+" "+loadfilelast, 20, 200);
            g.drawText("("+dwldata+" kB)", 20, 260);
        }
        g.setMenuTexts(false);        
    }
    
    /**
     * Updates music and sound from GameWorld, then draws the background, every world object in
     * depth order, the text box, the fade and the menu button.
     */
    private void drawWorld(GameWorld gameWorld) {
        Graphics g = game.getGraphics();
        newmusic = gameWorld.GetMusic(0);
        // A track change clears the old player; id 0 pauses it, and other ids load the track and
        // play it looped at volume 0.2 if music is on.
        if (newmusic != actmusic) {
            if (Assets.music[0] != null &&
                Assets.music[0].playing()) Assets.music[0].clear();
            actmusic = newmusic;
            if (actmusic == 0) {
                if (musicon && Assets.music[0] != null)
                    Assets.music[0].pause();
            } else {
                Assets.music[0] = Assets.GetMusic(game, actmusic);        
                if (Assets.music[0] != null && musicon) {
                    Assets.music[0].setVolume(0.2f);
                    Assets.music[0].play();
                    Assets.music[0].setLoop(true);
                }
            }
        }
        // Effect channels 1 and 2 load and play the sound each time GetMusic returns a nonzero id.
        int sound = gameWorld.GetMusic(1);
        if (sound != 0 && soundon) {
            Assets.music[1] = Assets.GetMusic(game, sound);
            if (Assets.music[1] != null) {
                Assets.music[1].setVolume(1f);
                Assets.music[1].play();
            }
        }
        sound = gameWorld.GetMusic(2);
        if (sound != 0 && soundon) {
            Assets.music[2] = Assets.GetMusic(game, sound);
            if (Assets.music[2] != null) {
                Assets.music[2].setVolume(1f);
                Assets.music[2].play();
            }
        }
        int num, lowestz;
        g.drawPixelmap(Assets.GetImage(game,1,gameWorld.GetBackground()),0,0);
        gwitem[0] = gameWorld.GetGameHeroObject(false);
        gwitem[1] = gameWorld.GetGameObject(0);
        gwitem[2] = gameWorld.GetGameAnimObj(0);
        // Merges the hero and the two linked chains by depth, each pass drawing the record with
        // the lowest field 9 and then advancing that source, until all three are -1.
        while (true) {
            if (gwitem[0][0] != -1) {
                num = 0;
                lowestz = gwitem[0][9];
            } else if (gwitem[1][0] != -1) {
                num = 1;
                lowestz = gwitem[1][9];
            } else if (gwitem[2][0] != -1) {
                num = 2;
                lowestz = gwitem[2][9];
            } else break;
            // Ties keep the earlier source because only a strictly lower depth wins; for example,
            // depths 5, 3 and 3 draw the object chain's record first.
            for (int index = num+1; index < 3; ++index)
                if (gwitem[index][0] != -1)
                    if (lowestz > gwitem[index][9]) {
                        num = index;
                        lowestz = gwitem[index][9];
                    }
            // A record with field 2 at 0 and field 10 above 99 is drawn whole at fields 3 and 4;
            // the others use fields 5 to 8 and scale field 10.
            if (gwitem[num][2] == 0) {
                if (gwitem[num][10] > 99)
                    g.drawPixelmap(Assets.GetImage(game,2,gwitem[num][1]), gwitem[num][3],gwitem[num][4]);
                else
                    g.drawPixelmap(Assets.GetImage(game,2,gwitem[num][1]), gwitem[num][3],gwitem[num][4],gwitem[num][5],gwitem[num][6],gwitem[num][7],gwitem[num][8], gwitem[num][10]);
            } else {
                g.drawPixelmap(Assets.GetImage(game,2,gwitem[num][1]), gwitem[num][3],gwitem[num][4],gwitem[num][5],gwitem[num][6],gwitem[num][7],gwitem[num][8], gwitem[num][10]);
            }
            switch (num) {
            case 0:
                gwitem[0][0] = -1;
                break;
            case 1:
                // A link of 0 ends the chain; any other value fetches that record next.
                if (gwitem[1][0] == 0) gwitem[1][0] = -1;
                else gwitem[1] = gameWorld.GetGameObject(gwitem[1][0]);
                break;
            case 2:
                if (gwitem[2][0] == 0) gwitem[2][0] = -1;
                else gwitem[2] = gameWorld.GetGameAnimObj(gwitem[2][0]);           
                break;
            }
        }
        gmitem = gameWorld.DtShowText();
        if (gmitem[0] != -1) gtitem = gameWorld.GetShowText();
        // Only text modes 1 to 4 are drawn here; mode 0 and larger modes are not drawn over the
        // world.
        if ((gmitem[0] > 0) && (gmitem[0] < 5)) g.drawTextEx(gtitem, gmitem[0], gmitem[1]);
        // fade
        if (fadein != 0) g.drawRect(0,0,1281,721,fadein << 24);
        // draw the menu here
        if (Assets.nomenu != gameWorld.GetGameRoomPS()-100) g.drawPixelmap(Assets.menu_left, 0, 620);
        else {
            g.setMenuTexts(true);
            g.setMenuTextSz(1.4f);
            g.drawText(gameWorld.GetUIText(22),20, 60);
            g.drawText(gameWorld.GetUIText(23),20, 130);
            g.setMenuTexts(false);
            g.setMenuTextSz(1f);
        }
    }
    
    /**
     * Takes an item the world hands over through ItemTaken, draws it centred under the finger, and
     * releases it two frames after the finger lifts.
     */
    private void drawRunningUI() {
        Graphics g = game.getGraphics();
        if (activeitem == -1) activeitem = gameWorld.ItemTaken();
        if (activeitem != -1) {
            if (game.getInput().touchDown(activept)) {
                dropdelay = 2;
                activex = game.getInput().getTouchX(activept);
                activey = game.getInput().getTouchY(activept);
                gmitem =  gameWorld.GetItemObj(activeitem);
                g.drawPixelmap(Assets.GetImage(game,2,gmitem[1]), activex - gmitem[5]/2,
                        activey - gmitem[6]/2, gmitem[3], gmitem[4], gmitem[5], gmitem[6], 100);
            } else {
                if (dropdelay > 0) --dropdelay;
                if (dropdelay == 0) {
                  gameWorld.MaybeDeleteItem(activeitem);
                  activeitem = -1;
                }
            }
        }
    }
    
    /**
     * The panel runs from (5 - items) * 100 + 100 down to 711; with 1 row the top is 500 and the
     * height (1 - 5) * 100 + 611 = 211 gives 711.
     */
    private void drawMenuBackg(Graphics g, int width, int items) {
        g.drawRect(0, (ITEMS_LIST_NUMY-items)*ITEMS_LIST_WHB + 100
                , width, (items-ITEMS_LIST_NUMY)*ITEMS_LIST_WHB + 611,
                Color.BLACK);
        g.drawLine(0, (ITEMS_LIST_NUMY-items)*ITEMS_LIST_WHB + 100
            , width, (ITEMS_LIST_NUMY-items)*ITEMS_LIST_WHB + 100, Color.WHITE);
        g.drawLine(0, 711, width, 711, Color.WHITE);
        g.drawLine(width, (ITEMS_LIST_NUMY-items)*ITEMS_LIST_WHB + 100
            , width, 711, Color.WHITE);
    }
    
    /**
     * Slides the panel open, then draws the buttons and either the question, help, the special
     * image, the item grid or the language switch.
     */
    private void drawMenuUI(float deltaTime) {
        Graphics g = game.getGraphics();
        if (gamerefr) {
            drawWorld(gameWorld);
            gamerefr = false;
        }
        g.setMenuTexts(true);
        if (question > 0) {
            ShowQuestion();
            g.setMenuTexts(false);
        } else {
            // Each 0.02 seconds the width grows by 230 until it reaches 1150; then menuopen is
            // set, which updateMenu requires before it handles touches.
            menutick -= deltaTime;
            if (menutick <= 0) {
                if (menuwidth < MENU_BACKG_WIDTH ) {
                    menuwidth += MENU_BACKG_WCHANGE;
                    menutick = 0.02f;
                } else {
                    menutick = 100000;
                    menuopen = true;
                }
            }
            int num, x, y;
            gmitem = gameWorld.GetItemObj(-1);
            // Rows come from the item count in field 7: (count - 1) / 11 + 1, so 12 items need 2
            // rows; help, the special image and appType 0 with no games use all 5 rows.
            if (gmitem[7] > 0) mnitems = ((gmitem[7]-1) / (ITEMS_LIST_NUMX)) +1;
            else mnitems = 1;
            if (Assets.appType == 0 && havegames == 0) mnitems = ITEMS_LIST_NUMY;
            if (help) mnitems = ITEMS_LIST_NUMY;
            if (spcimg) mnitems = ITEMS_LIST_NUMY;
            drawMenuBackg(g, menuwidth, mnitems);
            g.drawPixelmap(Assets.menu_left, menuwidth-2, 620);
            // lets add the menu buttons
            if (Assets.appType == 0) {
                // Button positions are offset by menuwidth - 1130, so the strip slides with the
                // panel; a small marker sits under whichever slot is active.
                g.drawPixelmap(Assets.menubuttons, menuwidth-1130, 630, 0, 0, 1028, 72);
                if (Assets.InAssets == 1)
                    g.drawPixelmap(Assets.menubuttons, menuwidth-473, 664, 692, 63, 16, 4);
                else if (Assets.InAssets == 2)
                    g.drawPixelmap(Assets.menubuttons, menuwidth-276, 664, 692, 63, 17, 4);
            } else if (Assets.appType == 1) {
                g.drawPixelmap(Assets.menubuttons, menuwidth-1130, 630, 0, 0, 560, 72);
            	if (Assets.superhelp)
                    g.drawPixelmap(Assets.menubuttons, menuwidth-545, 630, 646, 0, 206, 72);
                g.drawPixelmap(Assets.menugames, menuwidth-320, 615, 0, 0, 299, 91);
            }
            // With no music or sound assets the button is covered in black; otherwise an off
            // overlay is drawn when that option is disabled.
            if (Assets.nomusic) g.drawRect(menuwidth-940, 630, 104, 72, Color.BLACK);
                else if (!musicon) g.drawPixelmap(Assets.menubuttons, menuwidth-956, 630, 1148, 0, 42, 72);
            if (Assets.nosound) g.drawRect(menuwidth-820, 630, 105, 72, Color.BLACK);
                else if (!soundon) g.drawPixelmap(Assets.menubuttons, menuwidth-845, 630, 1148, 0, 42, 72);
            if (help) {
                ShowHelp();
            } else if (spcimg) {
                g.drawPixelmap(Assets.GetMoreGames(game), menuwidth-MENU_BACKG_WIDTH, 100, 0, 0, 1148, 512);
                g.drawText(gameWorld.GetUIText(21),menuwidth-1135,570);
            } else if (lngsw == 0) {
                num = 0;
                x   = ITEMS_LIST_X;
                y   = (ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB + ITEMS_LIST_Y;
                if (gmitem[0] == -1) {
                    // With no games loaded on appType 0, a text box is shown once the panel is
                    // open, and the grid is skipped by returning after resetting the menu text
                    // flag.
                    if (Assets.appType == 0 && havegames == 0) {
                        if (menuopen) {
                            gameWorld.PrepareText(101, gameWorld.GetUIText(12));
                            gmitem = gameWorld.DtShowText();
                            gtitem = gameWorld.GetShowText();
                            g.drawTextEx(gtitem, 100, gmitem[1]);
                        }
                        g.setMenuTexts(false);                        
                        return;
                    }
                    if (!Assets.noitems) g.drawText(gameWorld.GetUIText(8),menuwidth-1130,y+60);
                }
                // Reset each frame, so the dragged item is drawn under the finger only while its
                // pointer is down.
                gmitemR[0] = -1;
                while (gmitem[0] != -1) {
                    int zoom = 10;
                    try {
                        // Scales the larger side to 90 pixels as a percentage: 180 by 60 gives
                        // 9000 / 180 = 50; a zero side keeps 10; anything over 100 is capped so
                        // small images are not enlarged.
                        if (gmitem[5] >= gmitem[6]) zoom = 9000 / gmitem[5];
                        else zoom = 9000 / gmitem[6];
                    } catch (ArithmeticException ae) {}
                    if (zoom > 100) zoom = 100;
                    if (num != activeitem) g.drawPixelmap(Assets.GetImage(game,2,gmitem[1]), x-MENU_BACKG_WIDTH+menuwidth,
                                    y, gmitem[3], gmitem[4], gmitem[5], gmitem[6], zoom);
                    else {
                        if (game.getInput().touchDown(activept)) gmitemR = gmitem;
                    }
                    x += ITEMS_LIST_WHB;
                    // After the 11th column, x passes 100 * 10 + 20 = 1020 and wraps to the next
                    // row; rows below y 600 are not drawn.
                    if (x > ITEMS_LIST_WHB*(ITEMS_LIST_NUMX-1)+ITEMS_LIST_X) {
                        x = ITEMS_LIST_X;
                        y += ITEMS_LIST_WHB;
                        if (y > 600) break;
                    }
                    num++;
                    gmitem = gameWorld.GetItemObj(num);
                }
                if (gmitemR[0] != -1) {
                    activex = game.getInput().getTouchX(activept);
                    activey = game.getInput().getTouchY(activept);
                    g.drawPixelmap(Assets.GetImage(game,2,gmitemR[1]), activex - gmitemR[5]/2,
                            activey - gmitemR[6]/2, gmitemR[3], gmitemR[4], gmitemR[5], gmitemR[6], 100);
                    // Dragging the item's top edge above the panel switches to Running, so the
                    // drag continues in the world.
                    if (activey - gmitemR[6]/2 < (ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB + 100) {
                        // move to world
                        state = GameState.Running;
                        menuopen = false;
                    }
                }
            } else LangSwitch(deltaTime);
            // Item texts drawn with mode 1 use the normal text style, while help uses mode 100
            // with the menu style left on.
            if (!textshow.equals("") || help) {
                if (!help) g.setMenuTexts(false);
                gmitem = gameWorld.DtShowText();
                gtitem = gameWorld.GetShowText();
                if (help) g.drawTextEx(gtitem, 100,gmitem[1]);
                else g.drawTextEx(gtitem, 1,gmitem[1]);
            }
            g.setMenuTexts(false);
        }
    }

    /**
     * Puts the help text in slot 100, which drawMenuUI draws; games without items get a different
     * text.
     */
    private void ShowHelp() {
        if (Assets.noitems) gameWorld.PrepareText(100, gameWorld.GetUIText(19));
        else gameWorld.PrepareText(100, gameWorld.GetUIText(9));
    }

    /**
     * On the first call after the button press, lngsw still equals LNGSW_TIME, so the language
     * changes once and the texts are reloaded; subtracting 0.01 prevents a second change.
     */
    private void LangSwitch(float dtime) {
        Graphics g = game.getGraphics();
        if (lngsw == LNGSW_TIME) {
            lngshown = gameWorld.ChangeLanguage("");
            String lng = gameWorld.SetLanguage(0,""); // current language
            if (!lng.equals("--")) // "--": the default language, whose texts are in the game data
                gameWorld.SetLanguage(1,Assets.LoadLangData(game, lng));
            String lng2 = gameWorld.SetUILanguage(0,""); // UI language
            if (lng2.equals("**")) lng2 = "00";
            gameWorld.SetUILanguage(1,Assets.LoadUILangData(game, lng2));
            lngsw -= 0.01;
        }
        // Names shorter than 16 characters start at x 450; longer ones start at x 50.
        if (lngshown.length() < 16)
            g.drawText(lngshown, 450, 570);
        else
            g.drawText(lngshown, 50, 570);
        lngsw -= dtime;
        // After about two seconds the grid comes back, or, at game over, the special image
        // returns.
        if (lngsw <= 0) {
            lngsw = 0;
            if (menugover) spcimg = true;
        }
    }

    /**
     * Stops the music and effects, then saves the settings and, when InitSpc(1) holds, the active
     * slot's game state.
     */
    @Override
    public void pause() {
        if (musicon && Assets.music[0] != null)
            Assets.music[0].pause();
        if (soundon) {
            if (Assets.music[1] != null &&
                    Assets.music[1].playing()) 
                Assets.music[1].stop();
            if (Assets.music[2] != null && 
                    Assets.music[2].playing()) 
                Assets.music[2].stop();
        }
        SaveAppState();
        if (InitSpc(1))
            Assets.saveTextFile(game, Assets.InAssets+"_"+"gmstate.txt", gameWorld.ExportState(false));
    }
    
    /**
     * Writes "slot,havegames,music,sound," in the order the constructor reads it; for example,
     * slot 1 with both slots loaded, music on and sound off gives "1,3,1,0,".
     */
    public void SaveAppState() {
        String settings = "";
        settings += Integer.toString(Assets.InAssets) + ",";
        settings += Integer.toString(havegames) + ",";
        if (musicon) settings += "1,";
        else        settings += "0,";
        if (soundon) settings += "1,";
        else        settings += "0,";
        Assets.saveTextFile(game, "gmsettgs.txt", settings);        
    }
    
    @Override
    public void resume() {
        // Only a track that was actually loaded (actmusic nonzero) is restarted, at the same
        // looped volume 0.2.
        if (musicon && Assets.music[0] != null && actmusic != 0) {
            Assets.music[0].setVolume(0.2f);
            Assets.music[0].play();
            Assets.music[0].setLoop(true);            
        }
    }
    
    @Override
    public void dispose() {
    }

    // checks that the game web address has the expected site name
    private boolean InitSpc(int kind) {
        String address;
        // Kind 1 asks Assets for the address with code "cs"; any other kind uses "wqx".
        if (kind == 1) address = Assets.GetwwwGame("cs");
        else address = Assets.GetwwwGame("wqx");
        // Compares fifteen fixed characters at positions 11 to 25; an address shorter than 26
        // characters makes charAt throw StringIndexOutOfBoundsException.
        return (address.charAt(16) == 't' && 
            address.charAt(11) == 'g' &&
            address.charAt(23) == 'o' &&
            address.charAt(15) == 's' &&
            address.charAt(13) == 'm' &&
            address.charAt(18) == 'l' &&
            address.charAt(21) == '.' &&
            address.charAt(22) == 'c' &&
            address.charAt(20) == 's' &&
            address.charAt(14) == 'e' &&
            address.charAt(12) == 'a' &&
            address.charAt(24) == 'm' &&
            address.charAt(25) == '/' &&
            address.charAt(17) == 'y' &&
            address.charAt(19) == 'u' );            
    }
    
    // called by the game loop when update or present throws
    public void univException() {
        // Falls back to slot 0 and the menu, then loads that slot again.
        Assets.InAssets = 0;
        state = GameState.Menu;
        PrepareGame(false);        
    }
}
