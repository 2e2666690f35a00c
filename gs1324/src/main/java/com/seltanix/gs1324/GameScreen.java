/*
 * Runs one game screen in three states. Running updates and draws the world and lets the player
 * drag a held item. Menu slides in an inventory bar with buttons and yes/no questions. Download
 * fetches game files, one request per frame. update() handles input and moves between states, and
 * present() draws whichever state is current; both work on the shared fields below. Settings go to
 * gmsettgs.txt and each slot's progress to "<slot>_gmstate.txt". A link query from the intent
 * leads through a question to LoadGameNet, which must fill dwfilesar before updateDownload runs.
 */
package com.seltanix.gs1324;

import android.graphics.Color;

import com.seltanix.androidgames.framework.Game;
import com.seltanix.androidgames.framework.Graphics;
import com.seltanix.androidgames.framework.Input;
import com.seltanix.androidgames.framework.Screen;

import java.io.File;
import java.util.List;

public class GameScreen extends Screen {
    /**
     * Item bar layout: ITEMS_LIST_NUMX columns, cells ITEMS_LIST_WHB pixels apart, rows counted up
     * from the bottom. The panel top is (ITEMS_LIST_NUMY - rows)*ITEMS_LIST_WHB + 100, so one row
     * puts it at y 500 and the first items at y 520.
     */
    static final int ITEMS_LIST_NUMX = 11;
    static final int ITEMS_LIST_NUMY = 5;
    static final int ITEMS_LIST_X = 20;
    static final int ITEMS_LIST_Y = 120;
    static final int ITEMS_LIST_WH = 90;
    static final int ITEMS_LIST_WHB = 100;
    /**
     * The menu widens by MENU_BACKG_WCHANGE pixels per step until it reaches MENU_BACKG_WIDTH, so
     * 230 * 5 = 1150 means five steps.
     */
    static final int MENU_BACKG_WCHANGE = 230;
    static final int MENU_BACKG_WIDTH = 1150;
    /**
     * Seconds the new language name stays on screen after the language button is pressed.
     */
    static final float LNGSW_TIME = 2;

    /**
     * The state picks both the update path in update() and the draw path in present().
     */
    enum GameState {
        Running, Menu, Download
    }

    /**
     * Raw link query from game.GetIntentQ(). It is split into loadgmnum, loadpass, loadsw and
     * loadsrvslot by position, not by key.
     */
    String nIntent;
    /**
     * Target slot for a download, 1 or 2. 0 means no slot has been chosen yet; a browse button
     * sets it before opening the browser.
     */
    int loadslot;
    int loadsrvslot;
    /**
     * Download selection. Values of 100 or more keep the slot's saved state, and 100 is then
     * subtracted. 0 first deletes every file of the slot. 2 to 6 keep only certain file prefixes.
     */
    int loadsw;
    String loadpass;
    int loadgmnum;

    /**
     * Active dialog: 0 none, 1 restart, 2 pick a slot for a link, 3 confirm loading into loadslot,
     * 4 download finished, 5 download failed. answer is 0 until a box is tapped, then 1 to 3.
     */
    int question;
    String myquestion, answer1, answer2, answer3;
    int answer;
    /**
     * When set, the next update() throws away one pending batch of touch events, so the tap that
     * ended a dialog or download does not act again.
     */
    boolean ignoreEvents;

    /**
     * fadein is 0 when idle. Otherwise it is the alpha byte of a black overlay: odd values while
     * darkening, even values while clearing.
     */
    int fadein;
    float fadetime, fadedelta;
    /**
     * Asks drawMenuUI to repaint the world behind the menu once.
     */
    boolean gamerefr;
    /**
     * Set when the world paused itself through PauseNow. It disables the help button and brings
     * the special picture back after a language switch.
     */
    boolean menugover;
    GameState state = GameState.Running;
    /**
     * Frames to wait after a finger lifts before a held item is dropped in Running state.
     */
    int dropdelay = 1;

    /**
     * Holds the record of the item being dragged inside the menu; [0] == -1 means none is being
     * dragged this frame.
     */
    int[] gmitemR;
    /**
     * Rows the item bar uses, from 1 up to ITEMS_LIST_NUMY.
     */
    int mnitems = 1;
    /**
     * menuwidth is the current slide-in width. menutick is the countdown to the next slide step;
     * it is set to 100000 once the menu is fully open.
     */
    int menuwidth;
    float menutick;
    boolean menuopen = false;
    /**
     * Index of the item held by the finger, or -1. activept is the pointer id of that finger, and
     * activex/activey its last position.
     */
    int activeitem = -1;
    int activex;
    int activey;
    int activept;

    String textshow = "";

    /**
     * Id of the track loaded in Assets.music[0]; drawWorld compares it with gameWorld.GetMusic(0)
     * to detect a change.
     */
    int actmusic = 0; // 0 - no music
    boolean musicon = true; // music on/off
    boolean soundon = true;
    int newmusic;

    /**
     * spcimg shows the more-games picture in place of the items. help shows the help text.
     */
    boolean spcimg = false;
    boolean help;

    GameWorld gameWorld;
    /**
     * gwitem holds the current head record of three draw lists: hero, objects and animations.
     * gmitem is a reused buffer for item and text records, and gtitem holds the text lines to
     * draw.
     */
    int[][] gwitem;
    int[] gmitem;
    String[] gtitem;

    String lngshown;
    float lngsw;

    /**
     * Bit mask of downloaded slots: bit value 1 for slot 1 and 2 for slot 2, so 3 means both.
     */
    int havegames;
    /**
     * dwfilesar lists the file names from gamedwl.txt. loadfile is the index being fetched (-1
     * before the list arrives) and loadfilelast is one past the last one to fetch. dwldata grows
     * by 4 per reply and is shown as kB.
     */
    String[] dwfilesar;
    int loadfile, loadfilelast, dwldata;
    boolean repdownl;
    /**
     * Returned by update(). PrepareGame sets it when it has loaded game data during this frame.
     */
    boolean tooktime = false;

    /**
     * Builds the world, restores the saved settings, then loads the game. The fallback arrays are
     * allocated last, and only when InitSpc(2) is false.
     */
    public GameScreen(Game game) {
        super(game);
        havegames = 0;
        gmitemR = new int[7];
        loadslot = 0;
        loadsrvslot = 0;
        question = 0;
        answer3 = "";
        ignoreEvents = false;
        fadein = 0;
        fadetime = 0;
        gamerefr = false;
        menugover = false;
        state = GameState.Running;
        dropdelay = 1;

        // The world receives the four divider strings it uses to parse game data. It is created
        // only when InitSpc(1) holds.
        if (InitSpc(1)) gameWorld = new GameWorld(Assets.DIVIDER1, Assets.DIVIDER2, Assets.DIVIDER3, Assets.DIVIDER4);

        // restore saved game mode
		String setts = Assets.LoadSavedGame(game, "gmsettgs.txt");
		// set loaded game, havegames, sound settings
		if (!setts.equals("")) {
            // The limit -1 keeps the trailing empty field written by SaveAppState. For example
            // "1,3,1,0," selects slot 1, records both slots as present, turns music on and sound
            // off.
            String[] settsar = setts.split(",", -1);
            Assets.InAssets = Integer.parseInt(settsar[0]);
            havegames = Integer.parseInt(settsar[1]);

			if (Integer.parseInt(settsar[2]) == 1) musicon = true;
			else musicon = false;
			if (Integer.parseInt(settsar[3]) == 1) soundon = true;
			else soundon = false;
		}

        // prepare game
        if (!PrepareGame(false)) state = GameState.Menu;

        // drawWorld and the menu write into these arrays, and they are allocated only here.
        if (!InitSpc(2)) {
            gwitem = new int[3][];
            gmitem = new int[7];
            gtitem = new String[2];
        }
    }

    @Override
    public boolean update(float dTime) {
        tooktime = false;
        // When the world asks for a system restart, slot 0 is loaded. If slot 0 is already active,
        // the frame returns without processing input.
        if (gameWorld.SystemRestart(false)) {
            if (Assets.InAssets == 0) return tooktime;
            Assets.InAssets = 0;
            PrepareGame(false);
        }
        // No input is read while downloading; each frame fetches one file.
        if(state == GameState.Download) updateDownload();
        else {
            // Reading the events once empties the queue, so the second read below gets only new
            // events.
            if (ignoreEvents) {
                game.getInput().getTouchEvents();
                ignoreEvents = false;
            }

            List<Input.TouchEvent> touchEvents = game.getInput().getTouchEvents();
            List<Input.KeyEvent> keyEvents = game.getInput().getKeyEvents();

            // Running runs before Menu. If Running opens the menu, updateMenu also runs in the
            // same frame with the same event lists.
            if (state == GameState.Running) updateRunning(touchEvents, keyEvents, dTime);

            if (state == GameState.Menu) updateMenu(touchEvents, keyEvents, dTime);

            // A pause requested by the world opens the menu with width 0, so it slides in, and
            // shows the special picture.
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

            // Only appType 0 takes game links. A non-empty query is read field by field: for
            // example "g=12&p=ab1&s=102&v=3" gives game 12, password "ab1", loadsw 102 and server
            // slot 3.
            if (Assets.appType == 0) {
                nIntent = game.GetIntentQ();
                if (!nIntent.equals("")) {
                    loadsw = 0;
                    loadpass = "";
                    String[] nIntAr = nIntent.split("&");
                    String[] nIntArx = nIntAr[0].split("=");
                    try {
                        if (nIntArx.length > 1) {
                            loadgmnum = Integer.parseInt(nIntArx[1]);
                            if (nIntAr.length > 1) {
                                nIntArx = nIntAr[1].split("=");
                                if (nIntArx.length > 1) {
                                    loadpass = nIntArx[1];
                                    // A password with any character other than letters or digits
                                    // is dropped, so it never reaches the download path.
                                    if (!loadpass.matches("[a-zA-Z0-9]+")) loadpass = "";
                                }
                            }
                            if (nIntAr.length > 2) {
                                nIntArx = nIntAr[2].split("=");
                                // A malformed number here throws NumberFormatException, which the
                                // catch below turns into game 0.
                                if (nIntArx.length > 1) loadsw = Integer.parseInt(nIntArx[1]);
                            }
                            if (nIntAr.length > 3) {
                                nIntArx = nIntAr[3].split("=");
                                // A fourth '&' field that has no '=' leaves loadsrvslot at its previous
                                // value. Only a missing fourth field resets it to 0.
                                if (nIntArx.length > 1) loadsrvslot = Integer.parseInt(nIntArx[1]);
                            } else loadsrvslot = 0;
                        } else loadgmnum = 0;
                    } catch (NumberFormatException e) {
                        // a value that is not a number leaves the query ignored, as game number 0 does
                        loadgmnum = 0;
                    }

                    // With no slot chosen yet, question 2 asks for slot 1, slot 2 or cancel. With
                    // a slot already chosen from a browse button, question 3 asks for confirmation
                    // before loading into it.
                    if (loadgmnum != 0) {
                        if (loadslot == 0) {
                            myquestion = gameWorld.GetUIText(0);
                            answer1 = gameWorld.GetUIText(1) + " 1";
                            answer2 = gameWorld.GetUIText(1) + " 2";
                            answer3 = gameWorld.GetUIText(2);
                            question = 2;
                            answer = 0;
                            state = GameState.Menu;
                            menuwidth = MENU_BACKG_WIDTH;
                            menuopen = true;
                            menutick = 0;
                            help = false;
                            spcimg = false;
                            lngsw = 0;
                        } else {
                            // The question names the slot number, for example "...text 3 2?" for
                            // slot 2.
                            myquestion = gameWorld.GetUIText(3) + " " + loadslot + "?";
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
     * Prepares a slot for a download, then fetches the file list. It stops the music, optionally
     * deletes the slot's files, clears the slot's bit in havegames and falls back to slot 0. It
     * then saves the settings and requests gamedwl.txt. Success sets up dwfilesar for
     * updateDownload; failure shows question 5.
     */
    public void LoadGameNet() {
        if (musicon && (Assets.music[0] != null)) {
            Assets.music[0].pause();
        }
        gameWorld.SetMusic(0);
        actmusic = 0;

        // With loadsw 0, every file whose name starts with "<loadslot>_" is removed, which
        // includes the slot's saved state.
        File dir = new File(game.getFilesDir() + "/");
        if (loadsw == 0) {
            String[] dirlist = dir.list();
            if (dirlist != null) {
                for (int i = 0; i < dirlist.length; i++) {
                    if (dirlist[i].startsWith(loadslot + "_")) {
                        new File(dir, dirlist[i]).delete();
                    }
                }
            }
        }
        Assets.DisposeAll();
        // Clears the bit of the slot being replaced. For example havegames 3 with slot 2 becomes
        // 1, and 3 with slot 1 becomes 2.
        if ((loadslot == 2) && (havegames > 1)) havegames -= 2;
        else if ((loadslot == 1) && (havegames % 2 == 1)) havegames--;
        // Slot 0 is loaded and saved while the download runs, so the screen never points at a
        // half-written slot.
        Assets.InAssets = 0;
        PrepareGame(false);
        SaveAppState();
        gameWorld.PauseNow();
        state = GameState.Download;
        loadfile = -1;
        String dwfiles;
        // Path: dwlGames + game number + "/", then the server slot + "/" when one is given, then
        // the password as a prefix of the file name.
        if (loadsrvslot == 0) {
            dwfiles = Assets.DownLoadGame(game, Assets.dwlGames + loadgmnum + "/" + loadpass + "gamedwl.txt", null, loadslot, false);
        } else {
            dwfiles = Assets.DownLoadGame(game, Assets.dwlGames + loadgmnum + "/" + loadsrvslot + "/" + loadpass + "gamedwl.txt", null, loadslot, false);
        }
        repdownl = false;
        dwldata = 0;

        // A null reply means the list could not be fetched. Question 5 reports it and returns to
        // the world when tapped.
        if (dwfiles == null) {
            myquestion = gameWorld.GetUIText(16);
            answer1 = gameWorld.GetUIText(17);
            answer2 = "";
            question = 5;
            answer = 0;
            ignoreEvents = true;
            state = GameState.Menu;
        } else {
            // The limit -1 keeps empty trailing entries, and each one is still requested.
            dwfilesar = dwfiles.split(Assets.DIVIDER3, -1);
            loadfile = 0;
            loadfilelast = dwfilesar.length;

            // Below 100, the slot's saved state file is deleted. From 100 up, it is kept and 100
            // is removed, so 103 behaves like 3 but keeps progress.
            if (loadsw != 0) {
                if (loadsw < 100) {
                    new File(dir, loadslot + "_gmstate.txt").delete();
                } else loadsw -= 100;

                // keep only the file kinds selected by loadsw
                int slempty = 1;
                // Compacts the list in place. Entry 0 always stays, and later entries are kept
                // when they match the prefix filter. For example loadsw 3 turns [a, scr1, itm1,
                // snd1] into [a, itm1] with loadfilelast 2. Values above 6 match no case and keep
                // everything.
                if (loadsw > 1) {
                    for (int index = 1; index < loadfilelast; index++) {
                        boolean toDel = false;
                        switch (loadsw) {
                            case 2: if (!dwfilesar[index].startsWith("scr")) toDel = true; break;
                            case 3: if (!dwfilesar[index].startsWith("itm")) toDel = true; break;
                            case 4: if (!dwfilesar[index].startsWith("scr") && !dwfilesar[index].startsWith("itm")) toDel = true; break;
                            case 5: if (!dwfilesar[index].startsWith("snd")) toDel = true; break;
                            case 6: if (!dwfilesar[index].startsWith("lng")) toDel = true; break;
                        }
                        if (!toDel) {
                            if (slempty != index) dwfilesar[slempty] = dwfilesar[index];
                            slempty++;
                        }
                    }
                }
                // With loadsw 1, or 100 reduced to 0, the loop is skipped and only entry 0 is
                // fetched.
                loadfilelast = slempty;
            }

        }
    }

    /**
     * Fetches dwfilesar[loadfile] in one blocking request per frame, using the same path rule as
     * LoadGameNet and saving it under its own name in loadslot.
     */
    private void updateDownload() {
        String rtv;
        if (loadsrvslot == 0) {
            rtv = Assets.DownLoadGame(game, Assets.dwlGames + loadgmnum + "/" + loadpass + dwfilesar[loadfile], dwfilesar[loadfile], loadslot, repdownl);
        } else {
            rtv = Assets.DownLoadGame(game, Assets.dwlGames + loadgmnum + "/" + loadsrvslot + "/" + loadpass + dwfilesar[loadfile], dwfilesar[loadfile], loadslot, repdownl);
        }

        // Any failed file aborts the download. Slot 0 is reloaded and question 5 is shown.
        if (rtv==null) {
            myquestion = gameWorld.GetUIText(16);
            answer1 = gameWorld.GetUIText(17);
            answer2 = "";
            question = 5;
            answer = 0;
            ignoreEvents = true;
            PrepareGame(false);
            state = GameState.Menu;
        }
        else {
            dwldata += 4;
            // The reply "OK0" makes the next frame request the same file again, with repdownl set
            // to true; any other reply moves on to the next file.
            if (rtv.equals("OK0")) {
                repdownl = true;
            }
            else {
                repdownl = false;
                loadfile++;
                // After the last file, the new slot becomes active, its bit is set in havegames,
                // the game is reloaded and saved, and question 4 reports success.
                if (loadfile == loadfilelast) {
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
     * Returns false only when Assets.LoadGameData fails. It stops music and sounds, parses the
     * game data and loads the story language and the UI language. It then applies the slot's saved
     * state, reloading both languages first, since the saved state can select another language.
     * dorestart is passed to ParseGameData.
     */
    public boolean PrepareGame(boolean dorestart) {
        boolean result = false;
        if (musicon && (Assets.music[0] != null)) {
            Assets.music[0].pause();
            gameWorld.SetMusic(0);
        }

        if (soundon) {
            if ((Assets.music[1] != null)) {
                if (Assets.music[1].playing()) {
                    Assets.music[1].stop();
                }
            }
            if ((Assets.music[2] != null)) {
                if (Assets.music[2].playing()) {
                    Assets.music[2].stop();
                }
            }
        }

        if (Assets.LoadGameData(game)) {
            gameWorld.ParseGameData(Assets.gamedef, dorestart);
            // SetLanguage(0, "") returns the current code. "--" means no story language file is
            // loaded, and the UI code "**" is read from file "00".
            String lng = gameWorld.SetLanguage(0,"");
            if (!"--".equals(lng)) gameWorld.SetLanguage(1, Assets.LoadLangData(game,lng));
            lng = gameWorld.SetUILanguage(0,"");
            if (lng.equals("**")) lng = "00";
            gameWorld.SetUILanguage(1, Assets.LoadUILangData(game, lng));

            // The state file is named by the active slot, for example "2_gmstate.txt".
            String xstate = Assets.LoadSavedGame(game, Assets.InAssets + "_gmstate.txt");
            if (gameWorld.ParseGameDataX(xstate)) {
                lng = gameWorld.SetLanguage(0,"");
                if (!"--".equals(lng)) gameWorld.SetLanguage(1, Assets.LoadLangData(game,lng));
                lng = gameWorld.SetUILanguage(0,"");
                if (lng.equals("**")) lng = "00";
                gameWorld.SetUILanguage(1, Assets.LoadUILangData(game, lng));
                gameWorld.ImportState(xstate);
            }

            // A restart request in a non-zero slot reloads slot 0 through a second call. That call
            // sees slot 0 and returns true at once, so the recursion is one level deep.
            if (gameWorld.SystemRestart(false)) {
                if (Assets.InAssets == 0) return true;
                Assets.InAssets = 0;
                PrepareGame(false);
            }
            tooktime = true;
            result = true;
        }
        return result;
    }

    /**
     * Handles the menu key, touches and dropping a held item, then advances the world, slowing it
     * during a fade.
     */
    private void updateRunning(List<Input.TouchEvent> touchEvents, List<Input.KeyEvent> keyEvents, float dTime) {

        int lenk = keyEvents.size();
        for(int j = 0; j < lenk; j++) {
            Input.KeyEvent event = keyEvents.get(j);
            // In room Assets.nomenu, the menu key and the menu button are disabled.
            if (Assets.nomenu == gameWorld.GetGameRoomPS()-100) continue;
            if(event.type == Input.KeyEvent.KEY_DOWN) {
                if (event.keyCode == Input.KeyEvent.KEYCODE_MENU) {
                    if (gameWorld.MenuInterrupt()) {
                        state = GameState.Menu;
                        menuwidth = 0;
                        menutick = 0;
                        help = false;
                        if (!menugover) spcimg = false;
                        textshow = "";
                        lngsw = 0;
                    }
                }
            }

        }

        int len = touchEvents.size();
        for (int i = 0; i < len; i++) {
            Input.TouchEvent event = touchEvents.get(i);
            // Releasing a finger while an item is held applies the item at that point, unless the
            // world is uninterruptible; then MaybeDeleteItem runs and the hold ends.
            if (!gameWorld.UnInterruptible() && event.type == Input.TouchEvent.TOUCH_UP && activeitem != -1) {
                gameWorld.UserTouch(event.x, event.y, activeitem);
                gameWorld.MaybeDeleteItem(activeitem);
                activeitem = -1;
            }
            if(event.type == Input.TouchEvent.TOUCH_DOWN) {
                // The menu tab is the strip x < 46, 620 < y < 710, matching menu_left drawn at (0,
                // 620).
                if ((Assets.nomenu != gameWorld.GetGameRoomPS()-100) && event.x < 46 && event.y < 710 && event.y > 620) {
                    if (gameWorld.MenuInterrupt()) {
                        state = GameState.Menu;
                        menuwidth = 0;
                        menutick = 0;
                        help = false;
                        if (!menugover) spcimg = false;
                        textshow = "";
                        lngsw = 0;
                    }

                    // Opening the menu, or even being refused, skips the other events and the
                    // world update for this frame.
                    return;
                }
                // -1 marks a touch with no item in hand.
                gameWorld.UserTouch(event.x, event.y, -1);
            }
        }

        // update game state
        if (fadein == 0) {
            gameWorld.update(dTime);
            // A fade request starts at 63. fadetime 0 makes the first step happen at once.
            if (gameWorld.FadeIn()) {
                fadein = 63;
                fadetime = 0;
                fadedelta = 0;
            }
        }
        else {
            fadedelta += dTime;
            if (fadein % 2 == 0) gameWorld.update(dTime);
            fadetime -= dTime;
            if (fadetime < 0) {
                fadetime = 0.15f;
                // Every 0.15 s the alpha steps 63, 127, 191, 255, and the world is frozen while
                // the value is odd. Past 255 it becomes 192 and the world catches up with the time
                // it missed. It then clears through 128 and 64 to 0, updating normally.
                if (fadein % 2 == 1) fadein += 64; else fadein -= 64;
                if (fadein > 255) {
                    fadein = 192;
                    gameWorld.update(fadedelta);
                }
            }
        }

        // A location change frees cached images and cancels any drag.
        if (gameWorld.WasNewLocation()) {
            activeitem = -1;
            Assets.DisposeAll();
        }

    }

    /**
     * With no question, the menu key closes a fully open menu; a pending answer is resolved first
     * and ends the frame. Taps are read only while menuopen is set. They handle answer boxes,
     * closing by tapping outside, the button row, browser links and item pick-up, combining or
     * reading.
     */
    private void updateMenu(List<Input.TouchEvent> touchEvents, List<Input.KeyEvent> keyEvents, float dTime) {
        if (question == 0) {
            int lenk = keyEvents.size();
            for (int j = 0; j < lenk; j++) {
                Input.KeyEvent event = keyEvents.get(j);
                if (event.type == Input.KeyEvent.KEY_DOWN) {
                    if ((event.keyCode == Input.KeyEvent.KEYCODE_MENU) && menuopen) {
                        state = GameState.Running;
                        menuopen = false;
                    }
                }
            }
        }
        else if (answer > 0) {
            SolveQuestion();
            return;
        }

        // With InitSpc(2) true the menu takes no input, and with InitSpc(1) false every touch is
        // ignored.
        if (InitSpc(2)) return;
        int len;
        if (InitSpc(1)) len = touchEvents.size(); else len = 0;
        for(int i = 0; i < len; i++) {
            Input.TouchEvent event = touchEvents.get(i);

            if (menuopen) {
                if (question > 0) {
                    // Answer boxes are 300 px wide on y 241 to 349: x 21 to 320 gives 1, x 321 to
                    // 620 gives 2, and x 621 to 920 gives 3, but only when answer3 is set. They
                    // sit under the texts drawn at x 120, 420 and 720.
                    if (event.x > 20 && event.x <= 320 && event.y < 350 && event.y > 240) answer = 1;
                    else if (event.x > 320 && event.x <= 620 && event.y < 350 && event.y > 240) answer = 2;
                    else if (!answer3.equals("") && event.x > 620 && event.x <= 920 && event.y < 350 && event.y > 240) answer = 3;

                    // Only the first event is looked at while a question is shown, even if it
                    // missed every box.
                    return;
                }

                // A touch right of the panel, above its top edge or below y 710 closes the menu.
                // With one row the top edge is y 500.
                if (event.x > MENU_BACKG_WIDTH || event.y < (ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB+100 || event.y > 710) {
                    state = GameState.Running;
                    menuopen = false;
                    return;
                }
                if (event.type == Input.TouchEvent.TOUCH_UP) {
                    // An item released on the bar either shows its own text, when dropped on
                    // itself, or is combined with the item under the finger. The text kind 99 is
                    // then prepared for display.
                    if ((activeitem != -1) && (event.y > (ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB+ITEMS_LIST_Y)) {
                        if ((event.y <= 700) && (event.x <= MENU_BACKG_WIDTH)) {
                            // Converts a drop point into an item index on an 11-column grid of
                            // 100-pixel cells. For example, x 250 and y 530 with one row gives
                            // (230/100) + (10/100)*11 = 2.
                            int numitem = (event.x-ITEMS_LIST_X)/ITEMS_LIST_WHB + ((event.y-((ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB+ITEMS_LIST_Y))/ITEMS_LIST_WHB)*ITEMS_LIST_NUMX;
                            gmitem = gameWorld.GetItemObj(numitem);
                            if (gmitem[0] != -1) {
                                if (activeitem == numitem) {
                                    textshow = gameWorld.GetItemText(activeitem);
                                    if (!textshow.equals("")) gameWorld.PrepareText(99,textshow);
                                    gamerefr = true;
                                    activeitem = -1;
                                }
                                else {
                                    textshow = gameWorld.CombineItems(activeitem, numitem);
                                    if (!textshow.equals("")) gameWorld.PrepareText(99,textshow);
                                    gamerefr = true;
                                    activeitem = -1;
                                }
                            }
                            else activeitem = -1;
                        }
                    }
                }
                else if (event.type == Input.TouchEvent.TOUCH_DOWN) {
                    // Button row, y 616 to 700: close x 21 to 108, help 109 to 181, music 182 to
                    // 296, sound 297 to 396, language 397 to 496, restart 497 to 595, then buttons
                    // that depend on appType.
                    if (event.y > 615 && event.y <= 700 && event.x <= MENU_BACKG_WIDTH) {
                        if ((event.x > 20) && (event.x <= 108)) {
                            // menutick is 100000 when the menu finishes opening and drops by dTime
                            // each frame, so close is ignored for about one second after that.
                            if (!(menutick > 99999)) {
                                state = GameState.Running;
                                menuopen = false;
                            }
                            return;
                        }
                        else if ((event.x > 108) && (event.x <= 181)) {
                            // Help cannot be toggled in a menu opened by the world's pause.
                            if (!menugover) {
                                if (help) {
                                    help = false;
                                    gamerefr = true;
                                    return;
                                }
                                else {
                                    help = true;
                                    spcimg = false;
                                }
                            }
                            return;
                        }
                        else if ((event.x > 181) && (event.x <= 296)) {
                            // Turning music on reloads the world's current track only if a music
                            // player already exists; track 0 just pauses it.
                            if (musicon) {
                                musicon = false;
                                if ((Assets.music[0] != null)) {
                                    Assets.music[0].pause();
                                }
                            }
                            else {
                                musicon = true;
                                if (Assets.music[0] != null) {
                                    newmusic = gameWorld.GetMusic(0);
                                    actmusic = newmusic;
                                    if (actmusic != 0) {
                                        Assets.music[0] = Assets.GetMusic(game, actmusic);
                                        if ((Assets.music[0] != null)) {
                                            Assets.music[0].setVolume(0.2f);
                                            Assets.music[0].play();
                                            Assets.music[0].setLoop(true);
                                        }
                                    }
                                    else Assets.music[0].pause();
                                }
                            }
                            return;
                        }
                        else if ((event.x > 296) && (event.x <= 396)) {
                            if (soundon) {
                                soundon = false;
                                if ((Assets.music[1] != null)) {
                                    if (Assets.music[1].playing()) {
                                        Assets.music[1].stop();
                                    }
                                }
                                if ((Assets.music[2] != null)) {
                                    if (Assets.music[2].playing()) {
                                        Assets.music[2].stop();
                                    }
                                }
                            }
                            else {
                                soundon = true;
                            }
                            return;
                        }
                        else if ((event.x > 396) && (event.x <= 496)) {
                            // The language change itself happens in LangSwitch, run from
                            // drawMenuUI while lngsw is above 0.
                            lngsw = LNGSW_TIME;
                            help = false;
                            spcimg = false;
                            gamerefr = true;
                            return;
                        }
                        else if ((event.x > 496) && (event.x <= 595)) {
                            // Question 1: answer 1 restarts without the saved state, and answer 3
                            // ("(!)") clears gameWorld.uninter.
                            myquestion = gameWorld.GetUIText(6);
                            answer1 = gameWorld.GetUIText(4);
                            answer2 = gameWorld.GetUIText(5);
                            answer3 = "(!)";
                            question = 1;
                            answer = 0;
                            return;
                        }
                        else if (Assets.appType == 0) {
                            // The browse buttons save the active slot's state first and remember
                            // the target slot, so a link that comes back goes to question 3.
                            if (event.x > 645 && event.x <= 764) {
                                // browse games for slot 1
                                Assets.saveTextFile(game, Assets.InAssets + "_gmstate.txt", gameWorld.ExportState(false));
                                loadslot = 1;
                                String lngnow = gameWorld.SetUILanguage(0, "");
                                // The page gets the game number and the UI language code as query
                                // parameters.
                                game.LaunchBrowser(Assets.GetwwwGames(lngnow)+"?m000gm="+Assets.gameNumber+"&m000lng="+lngnow);
                                menugover = false;
                                return;
                            }
                            else if (event.x > 764 && event.x <= 856) {
                                // menu Load 1
                                if ((havegames % 2 == 1) && (Assets.InAssets != 1)) {
                                    Assets.saveTextFile(game, Assets.InAssets + "_gmstate.txt", gameWorld.ExportState(false));
                                    Assets.DisposeAll();
                                    Assets.InAssets = 1;
                                    PrepareGame(false);
                                    state = GameState.Running;
                                    menuopen = false;
                                    menugover = false;
                                }
                                return;
                            }
                            else if (event.x > 856 && event.x <= 957) {
                                // browse games for slot 2
                                Assets.saveTextFile(game, Assets.InAssets + "_gmstate.txt", gameWorld.ExportState(false));
                                loadslot = 2;
                                String lngnow = gameWorld.SetUILanguage(0, "");
                                game.LaunchBrowser(Assets.GetwwwGames(lngnow)+"?m000gm="+Assets.gameNumber+"&m000lng="+lngnow);
                                menugover = false;
                                return;
                            }
                            else if (event.x > 957 && event.x <= 1053) {
                                // menu Load 2
                                if ((havegames > 1) && (Assets.InAssets != 2)) {
                                    Assets.saveTextFile(game, Assets.InAssets + "_gmstate.txt", gameWorld.ExportState(false));
                                    Assets.DisposeAll();
                                    Assets.InAssets = 2;
                                    PrepareGame(false);
                                    state = GameState.Running;
                                    menuopen = false;
                                    menugover = false;
                                }
                                return;
                            }
                        }
                        else if (Assets.appType == 1) {
                            // appType 1 offers a page for the current room (shown only with
                            // superhelp) and a fixed external page.
                            if (Assets.superhelp && event.x > 595 && event.x <= 825) {
                                String lngnow = gameWorld.SetUILanguage(0, "");
                                game.LaunchBrowser(Assets.GetwwwGame(lngnow)+"?m000gm="+Assets.gameNumber+"&m000lng="+lngnow+
                                        "&m000loc="+gameWorld.GetGameRoomPS());
                                return;
                            }
                            else if (event.x > 825 && event.x <= 1140) {
                                game.LaunchBrowser("http://www.portal.example/modules/link-from-android.php");
                                return;
                            }
                        }
                    }
                    // While help is shown, the rest of the panel ignores taps.
                    if (help) return;
                    // Tapping the special picture opens the game page with location 99999.
                    if (spcimg && event.y > ITEMS_LIST_Y && event.y <= 640 && event.x <= MENU_BACKG_WIDTH) {
                        String lngnow = gameWorld.SetUILanguage(0, "");
                        game.LaunchBrowser(Assets.GetwwwGame(lngnow)+"?m000gm="+Assets.gameNumber+"&m000lng="+lngnow+
                                "&m000loc=99999");
                        return;
                    }
                    gmitem = gameWorld.GetItemObj(0);
                    // GetItemObj(0)[0] == -1 means an empty inventory; tapping the placeholder
                    // line opens the game page.
                    if (gmitem[0] == -1 && event.y > 300 && event.y < 400 && event.x > 100 && event.x <= 1000) {
                        String lngnow = gameWorld.SetUILanguage(0, "");
                        game.LaunchBrowser(Assets.GetwwwGame(lngnow)+"?m000gm="+Assets.gameNumber+"&m000lng="+lngnow);
                        return;
                    }

                    textshow = "";

                    // Touch down on the bar picks up the item under the finger. With 2 rows the
                    // first row starts at y 420, so x 330, y 530 gives 3 + 1*11 = 14.
                    if ((event.y > (ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB+ITEMS_LIST_Y) && (event.y <= 640) && (event.x <= MENU_BACKG_WIDTH)) {
                        int numitem = (event.x-ITEMS_LIST_X)/ITEMS_LIST_WHB + ((event.y-(ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB-ITEMS_LIST_Y)/ITEMS_LIST_WHB)*ITEMS_LIST_NUMX;
                        gmitem = gameWorld.GetItemObj(numitem);
                        if (gmitem[0] != -1) {
                            activeitem = numitem;
                            activept = event.pointer;
                        }
                    }
                }
            } // end of if menuopen
        }

        // if dragged
        if (activeitem != -1 && game.getInput().touchDown(activept)) {
            activex = game.getInput().getTouchX(activept);
            activey = game.getInput().getTouchY(activept);
            if (activex > MENU_BACKG_WIDTH || activey < (ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB+ITEMS_LIST_Y) {
                state = GameState.Running;
                menuopen = false;
            }
        }
    }

    /**
     * The download screen replaces everything. Otherwise Running draws the world and the held
     * item, and Menu draws the panel over the last frame.
     */
    @Override
    public void present(float dTime) {
        if (state == GameState.Download) {
            drawDownload();
        }
        else {
            if (state == GameState.Running) {
                drawWorld(gameWorld);
                drawRunningUI();
            }

            if (state == GameState.Menu) drawMenuUI(dTime);
        }

    }

    /**
     * Draws the panel at full size, then the question and up to three answers above the boxes
     * tested in updateMenu.
     */
    public void ShowQuestion() {
        Graphics g = game.getGraphics();
        drawMenuBackg(g, MENU_BACKG_WIDTH, ITEMS_LIST_NUMY);
        g.drawText(myquestion,20,200);
        g.drawText(answer1,120,300);
        g.drawText(answer2,420,300);
        if (!answer3.equals("")) g.drawText(answer3,720,300);
    }

    /**
     * Acts on the tapped answer, then clears question. Every branch asks for a world repaint
     * behind the menu.
     */
    public void SolveQuestion() {
        gamerefr = true;
        switch(question) {
            case 1:
                answer3 = "";
                if (answer == 1) {
                    gameWorld.DontLoadSaved();
                    PrepareGame(true);
                    state = GameState.Running;
                    menuopen = false;
                    question = 0;
                    menugover = false;
                }
                else {
                    if (answer == 3) gameWorld.uninter = false;
                    question = 0;
                }
                break;
            // Answers 1 and 2 choose the slot and start the download at once; 3 cancels.
            case 2:
                answer3 = "";
                if (answer == 3) question = 0;
                else {
                    loadslot = answer;
                    question = 0;
                    LoadGameNet();
                }
                break;
            // Any answer other than 1 forgets the chosen slot, so the next link asks again.
            case 3:
                if (answer == 1) {
                    question = 0;
                    LoadGameNet();
                }
                else {
                    question = 0;
                    loadslot = 0;
                }
                break;
            // Both notices close the menu on any answer.
            case 4: question = 0; menuopen = false; state = GameState.Running; break;
            case 5: question = 0; menuopen = false; state = GameState.Running; break;
        }
    }

    /**
     * Shows "X" until the file list arrives, then "n <text> total" and the growing dwldata
     * counter.
     */
    private void drawDownload() {
        Graphics g = game.getGraphics();
        drawMenuBackg(g, MENU_BACKG_WIDTH, ITEMS_LIST_NUMY);
        g.setMenuTexts(true);
        if (loadfile == -1) g.drawText(gameWorld.GetUIText(7)+": X ",20, 200);
        else {
            g.drawText(gameWorld.GetUIText(7)+": "+(loadfile+1)+" "+gameWorld.GetUIText(15)+" "+loadfilelast, 20, 200);
            g.drawText("("+dwldata+" kB)", 20, 260);
        }
        g.setMenuTexts(false);
    }

    /**
     * Updates music and sound effects, then draws the background and merges three depth-ordered
     * lists. The hero is a single entry; objects and animations are chains where field [0] gives
     * the next index and 0 ends them. Field [9] is the depth. After all lists run out, the text
     * overlay, fade and menu tab are drawn.
     */
    private void drawWorld(GameWorld gameWorld) {
        Graphics g = game.getGraphics();
        newmusic = gameWorld.GetMusic(0);
        // On a track change the old one is cleared, the new id is loaded and played looping at
        // volume 0.2 if music is on; id 0 just pauses.
        if (newmusic != actmusic) {
            if ((Assets.music[0] != null)) {
                if (Assets.music[0].playing()) Assets.music[0].clear();
            }

            actmusic = newmusic;
            if (actmusic == 0) {
                if (musicon && (Assets.music[0] != null)) {
                    Assets.music[0].pause();
                }
            }
            else {
                Assets.music[0] = Assets.GetMusic(game, actmusic);
                if ((Assets.music[0] != null)) {
                    if (musicon) {
                        Assets.music[0].setVolume(0.2f);
                        Assets.music[0].play();
                        Assets.music[0].setLoop(true);
                    }
                }
            }
        }

        // Any non-zero effect id from GetMusic(1) or GetMusic(2) is loaded and played in the same
        // frame, at full volume.
        int sound = gameWorld.GetMusic(1);
        if ((sound != 0) && soundon) {
            Assets.music[1] = Assets.GetMusic(game, sound);
            if ((Assets.music[1] != null)) {
                Assets.music[1].setVolume(1.0f);
                Assets.music[1].play();
            }
        }
        sound = gameWorld.GetMusic(2);
        if ((sound != 0) && soundon) {
            Assets.music[2] = Assets.GetMusic(game, sound);
            if ((Assets.music[2] != null)) {
                Assets.music[2].setVolume(1.0f);
                Assets.music[2].play();
            }
        }

        g.drawPixelmap(Assets.GetImage(game,1,gameWorld.GetBackground()), 0, 0);

        gwitem[0] = gameWorld.GetGameHeroObject(false);
        gwitem[1] = gameWorld.GetGameObject(0);
        gwitem[2] = gameWorld.GetGameAnimObj(0);

        // draw hero, objects and animations ordered by depth
        while(true) {
         int lowestz;
         int num;
         // The first list still holding an entry seeds the search; -1 in [0] marks a finished
         // list.
         if (gwitem[0][0] != -1) {
             lowestz = gwitem[0][9];
             num = 0;
         }
         else {
             if (gwitem[1][0] != -1) {
                 lowestz = gwitem[1][9];
                 num = 1;
             }
             else {
                 if (gwitem[2][0] != -1) {
                     lowestz = gwitem[2][9];
                     num = 2;
                 }
                 else {
                    // When every list is drawn, text records of kind 1 to 4 are drawn over the
                    // scene.
                    gmitem = gameWorld.DtShowText();
                    if (gmitem[0] != -1) gtitem = gameWorld.GetShowText();
                    if (gmitem[0] > 0 && gmitem[0] < 5) g.drawTextEx(gtitem,gmitem[0],gmitem[1]);

                    // The rectangle covers the whole 1280x720 area, with fadein as alpha. 255
                    // gives opaque black.
                    if (fadein != 0) g.drawRect(0,0,1281,721, fadein<<24);

                    // In the room matching Assets.nomenu the tab is replaced by two UI texts.
                    if (Assets.nomenu != gameWorld.GetGameRoomPS()-100) {
                        g.drawPixelmap(Assets.menu_left,0, 620);
                    }
                    else {
                        g.setMenuTexts(true);
                        g.setMenuTextSz(1.4f);
                        g.drawText(gameWorld.GetUIText(22), 20, 60);
                        g.drawText(gameWorld.GetUIText(23), 20, 130);
                        g.setMenuTexts(false);
                        g.setMenuTextSz(1.0f);
                    }

                    return;
                 }
             }
         }

         // Picks the smallest depth among the remaining heads. The comparison is strict, so on
         // equal depth the hero comes before objects and objects before animations.
         for (int index = num+1; index < 3; index++) {
             if (gwitem[index][0] != -1) {
                 if (lowestz > gwitem[index][9]) {
                     lowestz = gwitem[index][9];
                     num = index;
                 }
             }
         }
         // With [2] == 0 and [10] above 99, the whole image is drawn at ([3], [4]). Otherwise the
         // source rectangle [5] to [8] is drawn with [10] as the last argument.
         if (gwitem[num][2] == 0) {
             if (gwitem[num][10] > 99) g.drawPixelmap(Assets.GetImage(game, 2, gwitem[num][1]), gwitem[num][3], gwitem[num][4]);
             else g.drawPixelmap(Assets.GetImage(game, 2, gwitem[num][1]), gwitem[num][3], gwitem[num][4], gwitem[num][5],gwitem[num][6],gwitem[num][7],gwitem[num][8],gwitem[num][10]);
         }
         else g.drawPixelmap(Assets.GetImage(game, 2, gwitem[num][1]), gwitem[num][3], gwitem[num][4], gwitem[num][5],gwitem[num][6],gwitem[num][7],gwitem[num][8],gwitem[num][10]);
         // The list just drawn advances: the hero ends after one entry, and the chains follow [0]
         // until it is 0.
         switch(num) {
             case 0:
                 gwitem[0][0] = -1;
                 break;
             case 1:
                 if ((gwitem[1][0]) != 0) gwitem[1] = gameWorld.GetGameObject(gwitem[1][0]);
                 else gwitem[1][0] = -1;
                 break;
             case 2:
                 if ((gwitem[2][0]) != 0) gwitem[2] = gameWorld.GetGameAnimObj(gwitem[2][0]);
                 else gwitem[2][0] = -1;
                 break;
         }
        } // end of while true

    }

    /**
     * Takes the item the world marks as taken, then draws it centred under the held finger at
     * scale 100. After release it waits dropdelay frames and then lets the world keep or remove
     * it.
     */
    private void drawRunningUI() {
        Graphics g = game.getGraphics();
        if(activeitem == -1) {
            activeitem = gameWorld.ItemTaken();
        }
        if (activeitem != -1) {
            // While the finger is down, the item follows it centred under the touch. dropdelay
            // waits one frame after release, letting the touch-up in updateRunning drop the item
            // first.
            if(game.getInput().touchDown(activept)) {
                dropdelay = 2;
                activex = game.getInput().getTouchX(activept);
                activey = game.getInput().getTouchY(activept);
                gmitem = gameWorld.GetItemObj(activeitem);
                g.drawPixelmap(Assets.GetImage(game, 2, gmitem[1]), activex-gmitem[5]/2, activey-gmitem[6]/2, gmitem[3], gmitem[4], gmitem[5], gmitem[6], 100);
            }
            else {
                if (dropdelay > 0) dropdelay--;
                if (dropdelay == 0) {
                    gameWorld.MaybeDeleteItem(activeitem);
                    activeitem = -1;
                }
            }
        }
    }

    /**
     * Black panel from y (5 - items)*100 + 100 down to y 711, outlined in white on the top, bottom
     * and right edge. With 1 item row it runs from 500 to 711, height 211.
     */
    private void drawMenuBackg(Graphics g, int width, int items) {
        g.drawRect(0, (ITEMS_LIST_NUMY-items)*ITEMS_LIST_WHB+100, width, (items-ITEMS_LIST_NUMY)*ITEMS_LIST_WHB+611, Color.BLACK);
        g.drawLine(0, (ITEMS_LIST_NUMY-items)*ITEMS_LIST_WHB+100, width, (ITEMS_LIST_NUMY-items)*ITEMS_LIST_WHB+100, Color.WHITE);
        g.drawLine(0, 711, width, 711, Color.WHITE);
        g.drawLine(width, (ITEMS_LIST_NUMY-items)*ITEMS_LIST_WHB+100, width, 711, Color.WHITE);
    }

    /**
     * Repaints the world once if asked, and shows a pending question. Otherwise it animates the
     * slide-in, sizes the item rows, and draws buttons, slot marker and music or sound state. Then
     * come help, the special picture, the items or the language switch, followed by any item text.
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
            return;
        }

        // Every 0.02 s the panel widens by 230 until it reaches 1150; menuopen turns on only then.
        menutick -= deltaTime;
        if (menutick <= 0) {
            if (menuwidth < MENU_BACKG_WIDTH) {
                menuwidth += MENU_BACKG_WCHANGE;
                menutick = 0.02f;
            }
            else {
                menutick = 100000;
                menuopen = true;
            }
        }
        gmitem = gameWorld.GetItemObj(-1);
        // GetItemObj(-1)[7] is used as the item count. Rows are rounded up, so 12 items give
        // (11/11) + 1 = 2 rows; 0 items still use 1 row.
        if (gmitem[7] > 0) mnitems = ((gmitem[7]-1) / ITEMS_LIST_NUMX) + 1;
        else mnitems = 1;
        if ((Assets.appType == 0) && (havegames == 0)) mnitems = ITEMS_LIST_NUMY;
        if (help) mnitems = ITEMS_LIST_NUMY;
        if (spcimg) mnitems = ITEMS_LIST_NUMY;

        drawMenuBackg(g, menuwidth, mnitems);
        g.drawPixelmap(Assets.menu_left,menuwidth-2, 620);

        if (Assets.appType == 0) {
            // The button strip is drawn at menuwidth - 1130, so it slides in with the panel. The
            // small marker under the load buttons shows the active slot.
            g.drawPixelmap(Assets.menubuttons,menuwidth-1130, 630, 0,0,1028,72);
            if (Assets.InAssets == 1) g.drawPixelmap(Assets.menubuttons,menuwidth-473, 664, 692,63,16,4);
            else if (Assets.InAssets == 2) g.drawPixelmap(Assets.menubuttons,menuwidth-276, 664, 692,63,17,4);
        }
        else if (Assets.appType == 1) {
            g.drawPixelmap(Assets.menubuttons,menuwidth-1130, 630, 0,0,560,72);
            if (Assets.superhelp) g.drawPixelmap(Assets.menubuttons, menuwidth - 545, 630, 646, 0, 206, 72);
            g.drawPixelmap(Assets.menugames, menuwidth-320, 615, 0,0,299,91);
        }

        // With music or sound disabled, the button is covered in black. When only switched off, an
        // overlay marks it.
        if (Assets.nomusic) g.drawRect(menuwidth-940, 630, 104, 72, Color.BLACK); // hide music button
        else if (!musicon) g.drawPixelmap(Assets.menubuttons, menuwidth-956, 630, 1148, 0, 42,72);
        if (Assets.nosound) g.drawRect(menuwidth-820, 630, 105, 72, Color.BLACK); // hide sound button
        else if (!soundon) g.drawPixelmap(Assets.menubuttons, menuwidth-845, 630, 1148, 0, 42,72);

        if (help) {
            ShowHelp();
        }
        else {
            if (spcimg) {
                g.drawPixelmap(Assets.GetMoreGames(game), menuwidth - MENU_BACKG_WIDTH, 100, 0, 0, 1148, 512);
                g.drawText(gameWorld.GetUIText(21),menuwidth-1135,570);
            }
            else {
                if (lngsw == 0) {
                    int num = 0;
                    int x = ITEMS_LIST_X;
                    int y = (ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB+ITEMS_LIST_Y;

                    // With no items, appType 0 and no downloaded games, a prompt fills the panel
                    // and drawing stops; otherwise a "no items" line appears unless noitems is
                    // set.
                    if (gmitem[0] == -1) {
                        if ((Assets.appType == 0) && (havegames == 0)) {
                            if (menuopen) {
                                gameWorld.PrepareText(101,gameWorld.GetUIText(12));
                                gmitem = gameWorld.DtShowText();
                                gtitem = gameWorld.GetShowText();
                                g.drawTextEx(gtitem, 100, gmitem[1]);
                            }
                            g.setMenuTexts(false);
                            return;
                        }
                        else if (!Assets.noitems) g.drawText(gameWorld.GetUIText(8),menuwidth-1130,y+60);
                    }

                    // The record from GetItemObj(-1) is drawn as item 0, and the loop then fetches
                    // items 1, 2 and on.
                    gmitemR[0] = -1;
                    while(gmitem[0] != -1) {
                        int zoom = 10;
                        try {
                            // Scale fits the larger side into 90 px: 180x90 gives 50, and 60x40
                            // gives 150, capped to 100. A side of 0 throws and keeps the default
                            // 10.
                            if (gmitem[5] >= gmitem[6]) zoom = 9000 / gmitem[5]; else zoom = 9000 / gmitem[6];
                        }
                        catch (ArithmeticException e) {}
                        if (zoom > 100) zoom = 100;

                        // The held item is left out of its cell and drawn under the finger after
                        // the loop, so it stays on top.
                        if (num != activeitem) g.drawPixelmap(Assets.GetImage(game, 2, gmitem[1]), x-MENU_BACKG_WIDTH+menuwidth, y, gmitem[3], gmitem[4], gmitem[5], gmitem[6], zoom);
                        else {
                            if(game.getInput().touchDown(activept)) {
                                gmitemR = gmitem;
                            }
                        }
                        x += ITEMS_LIST_WHB;
                        // Cells start at x 20, 120 … 1020, which is 11 per row. Drawing stops once
                        // a row would start below y 600.
                        if (x > 1050) {
                            x = ITEMS_LIST_X;
                            y += ITEMS_LIST_WHB;
                            if (y > 600) break;
                        }
                        num++;
                        gmitem = gameWorld.GetItemObj(num);
                    } // end of while

                    if(gmitemR[0] != -1) {
                        activex = game.getInput().getTouchX(activept);
                        activey = game.getInput().getTouchY(activept);
                        g.drawPixelmap(Assets.GetImage(game, 2, gmitemR[1]), activex-gmitemR[5]/2, activey-gmitemR[6]/2, gmitemR[3], gmitemR[4], gmitemR[5], gmitemR[6], 100);
                        // Dragging the item above the panel top closes the menu and hands the drop
                        // to the running world.
                        if (activey-gmitemR[6]/2 < (ITEMS_LIST_NUMY-mnitems)*ITEMS_LIST_WHB+100) {
                            state = GameState.Running;
                            menuopen = false;
                        }
                    }
                }
                else LangSwitch(deltaTime);

            }
        }
        // Help text is drawn as kind 100 and item text as kind 1, the latter with menu text
        // styling turned off first.
        if (!textshow.equals("") || help) {
            if (!help) g.setMenuTexts(false);
            gmitem = gameWorld.DtShowText();
            gtitem = gameWorld.GetShowText();
            if (help) g.drawTextEx(gtitem, 100, gmitem[1]);
            else g.drawTextEx(gtitem, 1, gmitem[1]);
        }
        g.setMenuTexts(false);
    }

    /**
     * Prepares help text 19 when the game has no items and text 9 otherwise; drawMenuUI draws it.
     */
    private void ShowHelp() {
        if (Assets.noitems) {
            gameWorld.PrepareText(100,gameWorld.GetUIText(19));
        }
        else gameWorld.PrepareText(100,gameWorld.GetUIText(9));
    }

    /**
     * On its first call, with lngsw exactly LNGSW_TIME, it switches to the next language and
     * reloads the story and UI texts. It shows the returned name, then counts down dtime. Taking
     * 0.01 off right away keeps the switch from running twice.
     */
    private void LangSwitch(float dtime) {
        Graphics g = game.getGraphics();
        if (lngsw == LNGSW_TIME) {
            lngshown = gameWorld.ChangeLanguage("");
            String lng = gameWorld.SetLanguage(0, "");
            if (!lng.equals("--")) gameWorld.SetLanguage(1, Assets.LoadLangData(game, lng));
            lng = gameWorld.SetUILanguage(0,"");
            if (lng.equals("**")) lng = "00";
            gameWorld.SetUILanguage(1, Assets.LoadUILangData(game, lng));

            lngsw -= 0.01;
        }
        // Names under 16 characters are drawn at x 450, longer ones at x 50.
        if (lngshown.length() < 16) g.drawText(lngshown, 450, 570);
        else g.drawText(lngshown, 50, 570);
        lngsw -= dtime;
        if (lngsw <= 0) {
            lngsw = 0;
            // A menu opened by the world's pause goes back to the special picture when the name
            // disappears.
            if (menugover) spcimg = true;
        }
    }

    /**
     * Stops music and effects, then saves the settings and, when InitSpc(1) holds, the active
     * slot's state.
     */
    @Override
    public void pause() {
        if (musicon && (Assets.music[0] != null)) {
            Assets.music[0].pause();
        }
        if (soundon) {
            if ((Assets.music[1] != null)) {
                if (Assets.music[1].playing()) {
                    Assets.music[1].stop();
                }
            }
            if ((Assets.music[2] != null)) {
                if (Assets.music[2].playing()) {
                    Assets.music[2].stop();
                }
            }
        }
        SaveAppState();
        if (InitSpc(1)) Assets.saveTextFile(game, Assets.InAssets + "_gmstate.txt", gameWorld.ExportState(false));
    }

    /**
     * Writes "slot,havegames,music,sound," with 1 or 0 flags, in the order the constructor reads
     * them back.
     */
    public void SaveAppState() {
		String settings = "";
		settings += Integer.toString(Assets.InAssets)+",";
		settings += Integer.toString(havegames)+",";
		if (musicon) settings += "1,"; else settings += "0,";
		if (soundon) settings += "1,"; else settings += "0,";
		Assets.saveTextFile(game, "gmsettgs.txt", settings);
    }

    /**
     * Music restarts only if a track was active; effects are not restarted.
     */
    @Override
    public void resume() {
        // restart music here
        if (musicon && (Assets.music[0] != null)) {
            if (actmusic != 0) {
                Assets.music[0].setVolume(0.2f);
                Assets.music[0].play();
                Assets.music[0].setLoop(true);
            }
        }
    }

    @Override
    public void dispose() {
    }

    /**
     * True only when fifteen fixed characters match at indexes 11 to 25 of Assets.GetwwwGame("cs")
     * for slot 1, or of GetwwwGame("wqx") for any other value. A string shorter than 26 characters
     * throws StringIndexOutOfBoundsException.
     */
    private boolean InitSpc(int slot) {
        String text;
        if (slot == 1) text = Assets.GetwwwGame("cs"); else text = Assets.GetwwwGame("wqx");
        return (text.charAt(16) == 't'
                && text.charAt(11) == 'g'
                && text.charAt(23) == 'o'
                && text.charAt(15) == 's'
                && text.charAt(13) == 'm'
                && text.charAt(18) == 'l'
                && text.charAt(21) == '.'
                && text.charAt(22) == 'c'
                && text.charAt(20) == 's'
                && text.charAt(14) == 'e'
                && text.charAt(12) == 'a'
                && text.charAt(24) == 'm'
                && text.charAt(25) == '/'
                && text.charAt(17) == 'y'
                && text.charAt(19) == 'u'
        );
    }

    /**
     * Falls back to slot 0, opens the menu and reloads the game.
     */
    public void univException() {
        Assets.InAssets = 0;
        state = GameState.Menu;
        PrepareGame(false);
    }
    
}
