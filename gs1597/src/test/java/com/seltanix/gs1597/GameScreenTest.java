package com.seltanix.gs1597;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static com.seltanix.gs1597.Harness.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.seltanix.androidgames.framework.Pixelmap;
import com.seltanix.testgame.TestGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GameScreen behind the site check, driven through the framework: events in, frame buffer out. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    static final GameScreen.GameState RUNNING = GameScreen.GameState.Running, MENU = GameScreen.GameState.Menu;
    Harness h;
    GameScreen gs;
    GameWorld w;

    @Before
    public void setUp() throws Exception {
        h = new Harness(new Intent());
        gs = h.gs;
        w = h.w;
        h.frames(50);
    }

    @Test
    public void sceneIsDrawnInDepthOrderWithAnimationAndMenuCorner() {
        h.color(BG, 640, 300);
        h.color(PNG[2], 210, 530); // hero (z 5) over the glint (z 1)
        h.color(PNG[0], 228, 505); // glint
        h.color(PNG[3], 248, 525); // animation over the glint (equal z)
        h.frames(600);
        h.color(PNG[4], 248, 525); // its next frame
        assertFalse(near(BG, h.px(22, 665))); // menu button
    }

    @Test
    public void tapRunsActionAndGivenItemFollowsFingerToDrop() {
        h.tap(600, 400); // chest: walk to point 2, then text and items
        h.frames(500);
        int x = w.GetGameHeroObject(false)[3];
        assertTrue(x > 180 && x < 860);
        h.color(PNG[2], x + 20, 560);
        h.frames(2500);
        assertEquals("A key and a ribbon!", w.GetShowText()[0]);
        h.color(0xfff0f0d4, 30, 30); // speech box
        h.touch(ACTION_DOWN, 400, 200); // dismisses it: the chest gives key and ribbon
        h.frames(50);
        h.color(PNG[5], 400, 200); // the ribbon under the finger
        h.touch(ACTION_MOVE, 900, 250);
        h.frames(50);
        h.color(PNG[5], 900, 250);
        h.color(BG, 400, 200);
        h.touch(ACTION_UP, 1150, 300); // on the door
        h.frames(300);
        assertEquals(-1, gs.activeitem);
        h.color(BG, 900, 250);
        assertEquals("The key fits!", w.GetShowText()[0]);
    }

    @Test
    public void menuOpensByKeyOrCornerSlidesInAndListsInventoryAndHelp() {
        for (int i = 0; i < 12; i++) w.AddItem(1 + i % 2);
        h.frames(100);
        h.key(82);
        h.frames(20);
        assertEquals(MENU, gs.state);
        h.color(BLACK, 180, 480);
        h.color(BG, 1000, 480); // still sliding
        h.frames(200);
        assertTrue(gs.menuopen);
        h.color(BLACK, 1000, 480);
        h.color(BG, 600, 390); // two item rows: panel from 400
        h.color(PNG[1], 44, 444); // key
        h.color(PNG[5], 144, 444); // ribbon
        h.color(PNG[5], 44, 544); // 12th item, second row
        h.key(82);
        h.frames(20);
        assertEquals(RUNNING, gs.state);
        h.tap(22, 665);
        h.frames(20);
        assertEquals(MENU, gs.state);
        gs.help = true; // the help button is a menu touch
        h.frames(200);
        assertEquals("Help", w.GetShowText()[0]);
        h.color(BLACK, 600, 150); // help uses all five rows
    }

    @Test
    public void worldPauseShowsExtraPageAndRestartQuestionIsSolved() throws Exception {
        h.tap(900, 600); // floor right: PauseNow
        h.frames(200);
        assertEquals(MENU, gs.state);
        assertTrue(gs.spcimg && gs.menugover);
        int more = BitmapFactory.decodeStream(h.activity.getAssets().open("moregames.jpg")).getPixel(574, 256);
        h.color(more, 574, 356);
        // what the restart button's touch sets
        gs.myquestion = w.GetUIText(6);
        gs.answer1 = w.GetUIText(4);
        gs.answer2 = w.GetUIText(5);
        gs.answer3 = "(!)";
        gs.question = 1;
        h.frames(50);
        h.color(BLACK, 574, 356);
        gs.answer = 1;
        h.frames(50);
        assertEquals(RUNNING, gs.state);
        assertEquals(0, gs.question);
        assertFalse(gs.menuopen || gs.menugover);
        assertFalse(w.loadsaved); // DontLoadSaved reached the world
    }

    @Test
    public void languageSwitchLoadsNextLanguageOnce() {
        w.AddItem(1);
        h.key(82);
        h.frames(200);
        gs.lngsw = GameScreen.LNGSW_TIME; // what the language button sets
        h.frames(50);
        assertEquals("Deutsch", gs.lngshown);
        assertEquals("Ein kleiner Schluessel", w.GetItemText(0)); // 1_de.txt as game texts
        assertEquals("Ein Schluessel und ein Band!", w.GetUIText(0)); // and as UI texts
        for (int i = 0; i < 3; i++) { // loaded once, not on every frame
            h.frames(16);
            assertEquals("de", w.SetLanguage(0, ""));
        }
        h.frames(2100);
        assertEquals(0, gs.lngsw, 0);
    }

    @Test
    public void pauseSavesSettingsThatNewScreenReadsBack() throws Exception {
        gs.havegames = 3;
        gs.musicon = false;
        Assets.InAssets = 2;
        h.controller.pause();
        assertEquals("2,3,0,1,", h.read("gmsettgs.txt"));
        GameScreen next = new GameScreen(h.activity);
        assertEquals(3, next.havegames);
        assertFalse(next.musicon);
        assertTrue(next.soundon);
        assertEquals(2, Assets.InAssets);
    }

    @Test
    public void worldMusicAndSoundsPlayAsSwitchesAllow() {
        gs.musicon = false;
        h.tap(300, 600); // floor left: fade, sound 2, music 1
        h.frames(100);
        assertTrue(Color.red(h.px(640, 300)) < 0x70); // fading
        h.frames(1200);
        h.color(BG, 640, 300);
        assertTrue(Assets.music[1].playing()); // 12.mid
        assertFalse(Assets.music[0].playing()); // 11.ogg, music off
        gs.musicon = true;
        h.controller.pause();
        h.controller.resume();
        assertTrue(Assets.music[0].playing());
        h.controller.pause();
        assertFalse(Assets.music[0].playing());
        h.controller.resume();
        gs.soundon = false;
        h.tap(300, 600); // sound 2 again, now on channel 2
        h.frames(1300);
        assertNull(Assets.music[2]);
    }

    @Test
    public void assetsFilesImagesAndMusicBySlot() {
        Assets.saveTextFile(h.activity, "x.txt", "a,b");
        assertEquals("a,b", Assets.LoadSavedGame(h.activity, "x.txt"));
        assertEquals("", Assets.LoadSavedGame(h.activity, "none.txt"));
        assertEquals(TestGame.de(), Assets.LoadLangData(h.activity, "de"));
        assertEquals(TestGame.ui(), Assets.LoadUILangData(h.activity, "en"));
        Pixelmap bg = Assets.scrs[0];
        assertNotNull(bg);
        assertSame(bg, Assets.GetImage(h.activity, 1, 1));
        assertNotNull(Assets.itms[0]);
        w.ImportState("en,2,1,0,0,1,1,0"); // a new location: room 2
        h.frames(50);
        assertNull(Assets.scrs[0]);
        assertNull(Assets.itms[0]);
        h.color(0xff404080, 640, 300);
        assertNotNull(Assets.GetMusic(h.activity, 1)); // 11.ogg
        assertNotNull(Assets.GetMusic(h.activity, 2)); // 12.mid
    }
}
