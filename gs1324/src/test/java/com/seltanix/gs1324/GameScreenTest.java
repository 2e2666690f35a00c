/*
 * Robolectric tests that run GameScreen on the TestGame definition through the real framework,
 * using Harness. They inject touches and keys, step frames, and then read pixels of the frame
 * buffer against known image colours (BG1, PNG[]) and the screen's and world's fields. Several
 * steps set a field directly to stand for a button press. Setup starts from an empty intent, so
 * there is no link query.
 */
package com.seltanix.gs1324;

import static com.seltanix.gs1324.Harness.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;

import com.seltanix.androidgames.framework.Pixelmap;
import com.seltanix.androidgames.framework.SndMusic;
import com.seltanix.testgame.TestGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

/** GameScreen behind the site check, driven through the real framework. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	static final GameScreen.GameState MENU = GameScreen.GameState.Menu, RUNNING = GameScreen.GameState.Running;
	Harness h;
	GameScreen s;
	GameWorld w;

	@Before
	public void setUp() throws IOException {
		// An intent without data gives GetIntentQ an empty query, so no download question appears.
		h = new Harness(new Intent()).play();
		s = h.screen;
		w = h.world;
	}

	@Test
	public void sceneDrawsLayersInDepthOrderMenuCornerAndFade() {
		h.assertColor(BG1, 1000, 100);
		h.assertColor(PNG[0], 630, 400);
		h.assertColor(PNG[2], 200, 560);
		h.assertColor(PNG[3], 116, 132);
		h.assertColor(0xff1e5abe, 20, 674);
		// After 600 frames the looping animation shows its other image at the same spot.
		h.frames(600);
		h.assertColor(PNG[4], 116, 132);
		// the hero over the glint: drawn after it with a higher z, before it with a lower one
		w.herox = 630;
		w.heroy = 440;
		h.frames(20);
		h.assertColor(PNG[2], 630, 400);
		w.heroz = 0;
		h.frames(20);
		h.assertColor(PNG[0], 630, 400);
		w.fadein = true;
		assertTrue(h.until(() -> s.fadein != 0, 100));
		// A green value between 40 and 120 on the background shows the fade half done.
		int dim = Color.green(h.pixel(1000, 100));
		assertTrue("dimmed " + dim, dim > 40 && dim < 120);
		assertTrue(h.until(() -> s.fadein == 255, 1000));
		h.assertColor(0xff000000, 1000, 100);
		assertTrue(h.until(() -> s.fadein == 0, 1500));
		h.assertColor(BG1, 1000, 100);
	}

	@Test
	public void tapOnChestWalksHeroAndRunsItsAction() {
		h.tap(600, 380);
		h.frames(1000);
		int x = Math.round(w.herox);
		assertTrue("hero at " + x, x > 300 && x < 860);
		// The hero's image sits where it stopped walking and has left its start at x 200.
		h.assertColor(PNG[2], x, 560);
		h.assertColor(BG1, 200, 560);
		assertTrue(h.until(() -> w.DtShowText()[0] == 1, 3000));
		assertEquals("A key and a ribbon!", w.GetShowText()[0]);
		h.assertColor(PNG[2], 900, 560);
		// Pixel (600, 50) lies inside the first speech box, from x 20 to 640, and that box's
		// colour has full red.
		assertTrue(Color.red(h.pixel(600, 50)) > 200);
		// The text is given time to end before the next tap.
		h.frames(700);
		h.tap(300, 100);
		h.frames(100);
		// The chest's action gave two items, and its flag now hides the glint at (630, 400).
		assertEquals(2, w.numitems);
		h.assertColor(BG1, 630, 400);
	}

	@Test
	public void givenItemFollowsFingerAndDropsOnScene() {
		h.tap(600, 380);
		assertTrue(h.until(() -> w.DtShowText()[0] == 1, 3000));
		h.frames(700);
		h.touch(MotionEvent.ACTION_DOWN, 300, 100);
		h.frames(100);
		// A touch down on the inventory's first slot picks up item 1, whose image then follows
		// each move.
		assertEquals(1, s.activeitem);
		h.assertColor(PNG[5], 300, 100);
		h.touch(MotionEvent.ACTION_MOVE, 400, 250);
		h.frames(50);
		h.assertColor(PNG[5], 400, 250);
		h.assertColor(BG1, 300, 100);
		h.touch(MotionEvent.ACTION_UP, 1150, 250);
		h.frames(100);
		// Lifting the finger drops the item, so activeitem returns to -1.
		assertEquals(-1, s.activeitem);
		h.assertColor(BG1, 400, 250);
		// no action takes the ribbon: it stays in the inventory (the key test below has a taker)
		assertEquals(2, w.numitems);
	}

	@Test
	public void keyDroppedOnDoorLeadsToRoomTwoWithItsMusicAndFreesImages() {
		h.touch(MotionEvent.ACTION_DOWN, 300, 100);
		w.AddItem(3);
		h.frames(50);
		h.touch(MotionEvent.ACTION_MOVE, 1150, 250);
		h.frames(50);
		h.assertColor(PNG[1], 1150, 250);
		h.touch(MotionEvent.ACTION_UP, 1150, 250);
		assertTrue(h.until(() -> w.DtShowText()[0] == 1, 3000));
		h.frames(700);
		h.tap(300, 100);
		// The door's action leads to room 2, read back as 102.
		assertTrue(h.until(() -> w.GetGameRoomPS() == 102, 500));
		h.frames(100);
		h.assertColor(BG2, 1000, 100);
		// The first room's background is freed on leaving, while room 2's is loaded.
		assertNull(Assets.scrs[0]);
		assertNotNull(Assets.scrs[1]);
		assertEquals(1, s.actmusic);
		assertTrue(Assets.music[0].playing());
		assertEquals("Welcome to room two!", w.GetShowText()[0]);
	}

	@Test
	public void musicAndSoundsPlayWhenTheWorldAsksAndHonourTheSwitches() {
		w.SetMusic(1);
		// Sound 3 plays on music[1], the first sound channel.
		w.newsound[0] = 3;
		h.frames(50);
		SndMusic music = Assets.music[0];
		assertTrue(music.playing());
		assertTrue(Assets.music[1].playing());
		s.soundon = false;
		w.newsound[1] = 3;
		h.frames(50);
		// With sounds off, the new sound is never loaded.
		assertNull(Assets.music[2]);
		s.musicon = false;
		w.SetMusic(3);
		h.frames(50);
		// With music off, the track change still replaces the player but leaves it silent, and the
		// old track stops.
		assertNotSame(music, Assets.music[0]);
		assertFalse(music.playing());
		assertFalse(Assets.music[0].playing());
	}

	@Test
	public void menuOpensByKeyAndCornerSlidesInAndListsInventoryRows() {
		w.AddItem(1);
		w.AddItem(2);
		h.frames(50);
		// Key code 82 is KEYCODE_MENU.
		h.key(82);
		h.frames(16);
		assertEquals(MENU, s.state);
		// The menu slides in over several frames and counts as open only once menuwidth reaches
		// 1150.
		assertTrue(s.menuwidth < 1150 && !s.menuopen);
		h.frames(300);
		assertTrue(s.menuwidth == 1150 && s.menuopen);
		h.assertColor(PNG[1], 44, 544);
		h.assertColor(PNG[5], 144, 544);
		// The first inventory row darkens y 560 across the width, while y 450 still shows the
		// scene.
		h.assertColor(0xff000000, 1000, 560);
		h.assertColor(BG1, 1000, 450);
		for (int i = 0; i < 10; i++) w.AddItem(1);
		h.frames(50);
		// Twelve items need a second row at y 444, which now covers y 450.
		h.assertColor(0xff000000, 1000, 450);
		h.assertColor(PNG[5], 144, 444);
		h.assertColor(PNG[1], 44, 544);
		// menu touches are dropped (InitSpc(1)): the close button does nothing
		h.tap(60, 650);
		h.frames(50);
		assertEquals(MENU, s.state);
		h.key(82);
		h.frames(50);
		assertEquals(RUNNING, s.state);
		// A tap at the corner opens the menu again.
		h.tap(20, 660);
		h.frames(50);
		assertEquals(MENU, s.state);
	}

	@Test
	public void menuExtraPageHelpAndRestartQuestion() throws IOException {
		w.dopause = true;
		h.frames(300);
		assertTrue(s.state == MENU && s.spcimg && s.menugover && s.menuopen);
		Bitmap more = BitmapFactory.decodeStream(h.activity.getAssets().open("moregames.jpg"));
		int same = 0;
		// Samples 11 x 5 = 55 points; more than 40 must match the extra page image drawn 100
		// pixels lower.
		for (int x = 40; x < 1100; x += 100) {
			for (int y = 40; y < 500; y += 100) if (near(more.getPixel(x, y), h.pixel(x, y + 100))) same++;
		}
		assertTrue("matching points " + same, same > 40);
		s.spcimg = false; // as the help button does
		s.help = true;
		h.frames(50);
		// Style 100 means the text fills the menu panel.
		assertEquals(100, w.DtShowText()[0]);
		assertEquals("Help", w.GetShowText()[0]);
		s.help = false;
		// the restart button's question, answered as its answer buttons would
		s.myquestion = w.GetUIText(6);
		s.answer1 = w.GetUIText(4);
		s.answer2 = w.GetUIText(5);
		s.answer3 = "(!)";
		s.question = 1;
		h.frames(50);
		h.assertColor(0xff000000, 1000, 150);
		w.uninter = true;
		s.answer = 3;
		h.frames(50);
		// The third answer closes the question, lifts uninter and empties the third answer text.
		assertTrue(s.question == 0 && !w.uninter && s.answer3.equals(""));
		s.question = 1;
		s.answer = 1;
		h.frames(50);
		// The first answer restarts the game: the menu closes and no saved game is loaded.
		assertTrue(s.question == 0 && s.state == RUNNING && !s.menuopen && !s.menugover && !w.loadsaved);
	}

	@Test
	public void languageSwitchLoadsTheNextLanguageAndCyclesBack() {
		w.AddItem(1);
		h.key(82);
		h.frames(200);
		// Language switches cycle through the definition's languages, en then de, and back to en.
		s.lngsw = GameScreen.LNGSW_TIME; // as the language button does
		h.frames(50);
		// SetLanguage(0, "") reads back the language now in use.
		assertEquals("de", w.SetLanguage(0, ""));
		assertEquals("Deutsch", s.lngshown);
		assertEquals("Ein kleiner Schluessel", w.GetItemText(0));
		assertTrue(h.until(() -> s.lngsw == 0, 3000));
		s.lngsw = GameScreen.LNGSW_TIME;
		h.frames(50);
		assertEquals("English", s.lngshown);
		assertEquals("A small key", w.GetItemText(0));
	}

	@Test
	public void pauseSavesSettingsResumeRestartsMusicAndNewScreenReadsThemBack() {
		w.SetMusic(1);
		h.frames(50);
		h.controller.pause();
		assertFalse(Assets.music[0].playing());
		// Pausing saves only the settings, not the game state file.
		assertEquals("1,0,1,1,", Assets.LoadSavedGame(h.activity, "gmsettgs.txt"));
		assertFalse(new File(h.activity.getFilesDir(), "1_gmstate.txt").exists());
		h.controller.resume();
		assertTrue(Assets.music[0].playing());
		s.musicon = false;
		s.havegames = 2;
		h.controller.pause();
		// Setting havegames to 2 and musicon to false turns "1,0,1,1," into "1,2,0,1,", so the
		// second value follows havegames and the third follows musicon.
		assertEquals("1,2,0,1,", Assets.LoadSavedGame(h.activity, "gmsettgs.txt"));
		Assets.InAssets = 0;
		// A new screen reads the saved settings back and loads the definition again, which sets
		// InAssets to 1.
		GameScreen again = new GameScreen(h.activity);
		assertEquals(1, Assets.InAssets);
		assertEquals(2, again.havegames);
		assertTrue(!again.musicon && again.soundon);
	}

	@Test
	public void assetsReadTheSlotsFilesAndCacheImages() {
		Assets.saveTextFile(h.activity, "x.txt", "a,b");
		assertEquals("a,b", Assets.LoadSavedGame(h.activity, "x.txt"));
		assertEquals(TestGame.de(), Assets.LoadLangData(h.activity, "de"));
		assertEquals(TestGame.ui(), Assets.LoadUILangData(h.activity, "en"));
		Pixelmap background = Assets.GetImage(h.activity, 1, 1);
		// Images are cached: a second request returns the same object until DisposeAll.
		assertSame(background, Assets.GetImage(h.activity, 1, 1));
		// Kind 2 is items, and item 3 is cached at itms[2]; item 7 does not exist, so the request
		// gives null.
		assertSame(Assets.itms[2], Assets.GetImage(h.activity, 2, 3));
		assertNull(Assets.GetImage(h.activity, 2, 7));
		Assets.DisposeAll();
		assertTrue(Assets.scrs[0] == null && Assets.itms[2] == null);
		assertNotSame(background, Assets.GetImage(h.activity, 1, 1));
		assertNotNull(Assets.GetMusic(h.activity, 1));
		assertNotNull(Assets.GetMusic(h.activity, 2));
		// Music 5 does not exist, so the request gives null.
		assertNull(Assets.GetMusic(h.activity, 5));
		Assets.InAssets = 0;
		// With InAssets 0 the same call returns "", so the German text above was read from the
		// slot.
		assertEquals("", Assets.LoadLangData(h.activity, "de"));
	}
}
