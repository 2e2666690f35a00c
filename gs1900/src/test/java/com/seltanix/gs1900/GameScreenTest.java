package com.seltanix.gs1900;

import static com.seltanix.gs1900.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.view.MotionEvent;

import com.seltanix.androidgames.framework.Pixelmap;
import com.seltanix.androidgames.framework.SndMusic;
import com.seltanix.gs1900.GameScreen.GameState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** GameScreen behind the site check, driven through the real framework. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    /**
     * The fields are refreshed before each test from a new Harness, so no test sees another's
     * world or screen.
     */
    Harness h;
    GameScreen s;
    GameWorld w;

    @Before
    public void start() throws IOException {
        h = new Harness(new Intent()).install();
        s = h.screen;
        w = h.world;
        // One 50 ms frame draws the installed world before the first check.
        h.frames(50);
    }

    @Test
    public void sceneDrawsLayersInDepthOrderAndStepsAnimation() {
        assertTrue(h.shows(JPG[0], 1000, 200));
        assertTrue(h.shows(PNG[2], 200, 560)); // hero at point 1
        assertTrue(h.shows(PNG[0], 630, 400)); // glint, z 1
        assertTrue(h.shows(PNG[3], 116, 132)); // animation frame 1
        // At heroz 0 the glint (z 1) is drawn over the hero, so the glint wins at 400 and the hero
        // only shows above it at 370.
        w.herox = 630; // the hero over the glint, below its z
        w.heroy = 440;
        w.heroz = 0;
        h.frames(50);
        assertTrue(h.shows(PNG[0], 630, 400));
        assertTrue(h.shows(PNG[2], 630, 370));
        // A z above the glint's puts the hero in front at the same point.
        w.heroz = 5;
        h.frames(50);
        assertTrue(h.shows(PNG[2], 630, 400));
        h.frames(500);
        assertTrue(h.shows(PNG[4], 116, 132)); // frame 2 after 0.5 s
    }

    @Test
    public void speechBoxFadeAndMenuCorner() throws IOException {
        Bitmap corner = BitmapFactory.decodeStream(h.activity.getAssets().open("menuleft.png"));
        // The corner is checked against the asset's own pixel rather than a fixed colour, so any
        // change to menuleft.png still matches.
        assertTrue(near(corner.getPixel(10, 40), h.pixel(10, 660)));
        assertTrue(h.shows(JPG[0], 600, 40));
        h.tap(1150, 300); // the door without the key
        assertEquals("It is locked.", w.GetShowText()[0]);
        assertTrue(h.shows(0xffe0e0e3, 600, 40)); // box 1, top left
        w.fadein = true; // step 40: the test game has none
        h.frames(20);
        // Fading darkens the blue background, so its blue channel drops from 255 to below 200.
        assertTrue((h.pixel(1000, 200) & 255) < 200);
        h.frames(1500);
        assertEquals(0, s.fadein);
        assertTrue(h.shows(JPG[0], 1000, 200));
    }

    @Test
    public void tapOnHotspotWalksHeroAndRunsTheAction() {
        h.tap(615, 395); // chest: walk to point 2, text, items 1 and 2, flag 1 = 1
        h.frames(500);
        // After 500 ms the hero has left point 1 but has not yet reached point 2.
        assertTrue(h.shows(JPG[0], 200, 560));
        assertFalse(h.shows(PNG[2], 900, 560));
        h.frames(2000);
        assertTrue(h.shows(PNG[2], 900, 560));
        assertEquals("A key and a ribbon!", w.GetShowText()[0]);
        h.tap(300, 300); // dismisses the text, the action goes on
        assertEquals(2, w.GetItemObj(-1)[7]);
        assertTrue(h.shows(JPG[0], 630, 400)); // glint hidden by flag 1
    }

    @Test
    public void givenItemFollowsFingerAndDropsOnScene() {
        h.tap(615, 395);
        h.frames(2500);
        h.touch(MotionEvent.ACTION_DOWN, 300, 300); // dismisses the text; the finger stays
        h.frames(50);
        assertTrue(h.shows(PNG[5], 300, 300)); // the ribbon at the finger
        h.touch(MotionEvent.ACTION_MOVE, 450, 250);
        h.frames(50);
        assertTrue(h.shows(PNG[5], 450, 250));
        assertTrue(h.shows(JPG[0], 300, 300));
        h.touch(MotionEvent.ACTION_UP, 450, 250);
        h.frames(50);
        // Releasing the finger ends the drag whatever it landed on.
        assertEquals(-1, s.activeitem);
        assertEquals(450, w.xtap); // the drop reached the world there
        assertTrue(h.shows(JPG[0], 450, 250));

        w.AddItem(3); // what the menu would combine (menu drops are touches behind InitSpc(1))
        h.touch(MotionEvent.ACTION_DOWN, 700, 300);
        h.frames(50);
        h.touch(MotionEvent.ACTION_MOVE, 1150, 300);
        h.touch(MotionEvent.ACTION_UP, 1150, 300); // on the door: it takes item 3
        h.frames(500);
        assertEquals("The key fits!", w.GetShowText()[0]);
        h.tap(300, 300);
        h.frames(50);
        assertTrue(h.shows(JPG[1], 1000, 200)); // room 2
        assertNull(Assets.scrs[0]); // disposed with the new location
        assertEquals(STARTED, state(h.player("1_1.ogg"))); // its entry music
    }

    @Test
    public void menuOpensByKeyAndCornerSlidesInListsItemsAndHelp() {
        w.AddItem(1);
        w.AddItem(2);
        h.frames(50);
        // 82 is KeyEvent.KEYCODE_MENU; after 20 ms the panel has only covered the left side.
        h.key(82);
        h.frames(20);
        assertEquals(GameState.Menu, s.state);
        assertTrue(h.shows(BLACK, 100, 600));
        assertTrue(h.shows(JPG[0], 1000, 600)); // still sliding in
        h.frames(200);
        assertTrue(s.menuopen);
        assertTrue(h.shows(BLACK, 1000, 600));
        assertTrue(h.shows(PNG[1], 44, 544)); // key, then ribbon in row 1
        assertTrue(h.shows(PNG[5], 144, 544));
        assertTrue(h.shows(JPG[0], 600, 300)); // one row: the panel starts at 500
        // The same key closes the menu again.
        h.key(82);
        h.frames(50);
        assertEquals(GameState.Running, s.state);
        h.tap(20, 665); // the corner button
        h.frames(200);
        assertTrue(s.menuopen);
        s.help = true; // the help button is a menu touch (InitSpc(1))
        h.frames(50);
        assertEquals("Help", w.GetShowText()[0]);
        assertTrue(h.shows(BLACK, 1000, 300)); // help takes five rows
    }

    @Test
    public void pauseRequestShowsExtraImagePage() throws IOException {
        w.dopause = true; // step 35: the test game has none
        h.frames(300);
        assertEquals(GameState.Menu, s.state);
        assertTrue(s.spcimg);
        Bitmap page = BitmapFactory.decodeStream(h.activity.getAssets().open("moregames.jpg"));
        // Page row 200 is compared with frame row 300 at four points across the width, using
        // near() to absorb JPEG loss.
        for (int x = 100; x < 1100; x += 300)
            assertTrue(near(page.getPixel(x, 200), h.pixel(x, 300)));
    }

    @Test
    public void restartQuestionAnsweredThroughSolveQuestion() {
        h.key(82);
        h.frames(200);
        s.myquestion = s.answer1 = s.answer2 = s.answer3 = "?"; // as the restart button (a menu
        s.question = 1; // touch, behind InitSpc(1)) sets them
        // Answer 3 must clear this and close the question without leaving the menu.
        w.uninter = true;
        h.frames(50);
        assertTrue(h.shows(BLACK, 1000, 300)); // the question panel
        s.answer = 3;
        h.frames(50);
        assertFalse(w.uninter);
        assertEquals(0, s.question);
        assertEquals(GameState.Menu, s.state);
        // Answer 1 is the restart answer.
        s.question = 1;
        s.answer = 1;
        h.frames(50);
        assertFalse(w.loadsaved); // DontLoadSaved, then PrepareGame(true)
        assertFalse(s.menuopen);
        assertEquals(GameState.Running, s.state);
    }

    @Test
    public void languageSwitchLoadsNextLanguageFiles() {
        w.AddItem(1);
        h.key(82);
        h.frames(200);
        s.lngsw = GameScreen.LNGSW_TIME; // the language button is a menu touch (InitSpc(1))
        h.frames(50);
        assertEquals("Deutsch", s.lngshown);
        assertEquals("Ein kleiner Schluessel", w.GetItemText(0));
        assertEquals("Ein Schluessel und ein Band!", w.GetUIText(0)); // UI texts of de: the same 1_de.txt
    }

    @Test
    public void pauseSavesSettingsNewScreenReadsThemResumeRestartsMusic() {
        w.SetMusic(1);
        h.frames(50);
        MediaPlayer music = h.player("1_1.ogg");
        // Pausing writes gmsettgs.txt, and a new screen reads havegames and the switches back from
        // it.
        s.havegames = 3;
        s.soundon = false;
        h.controller.pause();
        assertEquals(PAUSED, state(music));
        assertEquals("1,3,1,0,", Assets.LoadSavedGame(h.activity, "gmsettgs.txt"));
        h.controller.resume();
        assertEquals(STARTED, state(music));
        Assets.InAssets = 0;
        Assets.music = new SndMusic[3]; // as LoadingScreen does before it makes the screen
        GameScreen again = new GameScreen(h.activity);
        assertEquals(1, Assets.InAssets);
        assertEquals(3, again.havegames);
        assertTrue(again.musicon);
        assertFalse(again.soundon);
    }

    @Test
    public void musicAndSoundsPlayAsTheSwitchesAllow() {
        w.SetMusic(1);
        h.frames(50);
        MediaPlayer music = h.player("1_1.ogg");
        assertEquals(STARTED, state(music));
        assertTrue(music.isLooping());
        w.newsound[0] = 3; // step 38: the test game has none
        h.frames(50);
        assertEquals(STARTED, state(h.player("1_3.ogg")));
        // With sound off, no player is made for a new sound.
        int made = h.players.size();
        s.soundon = false; // the switches are menu touches (InitSpc(1))
        w.newsound[1] = 3;
        h.frames(50);
        assertEquals(made, h.players.size());
        s.musicon = false;
        w.SetMusic(3);
        h.frames(50);
        // With music off, the new music is prepared but never started.
        assertEquals(PREPARED, state(h.player("1_3.ogg")));
    }

    @Test
    public void assetsCacheImagesAndPickMusicByNumber() {
        Pixelmap hero = Assets.GetImage(h.activity, 2, 3);
        assertSame(hero, Assets.GetImage(h.activity, 2, 3));
        assertNull(Assets.GetImage(h.activity, 1, 3)); // above the cache size
        // After disposal the cache is empty, so the same request makes a new Pixelmap.
        Assets.DisposeAll();
        assertNull(Assets.itms[2]);
        assertNotSame(hero, Assets.GetImage(h.activity, 2, 3));
        assertNotNull(Assets.GetMusic(h.activity, 2));
        // Music 2 maps to 1_2.mid, and it is the player made last.
        assertSame(h.players.get(h.players.size() - 1), h.player("1_2.mid"));
    }
}
