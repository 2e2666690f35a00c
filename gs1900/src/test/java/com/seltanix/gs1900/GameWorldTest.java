/*
 * Checks GameWorld by making the same calls GameScreen makes. Each test builds a new world from
 * the TestGame definition, parses it and loads the language texts, and can also import a saved
 * state. It then drives the world with taps and fixed update steps and checks the hero position,
 * the shown text, the items and the exported state. The default locale is set to English for every
 * test and put back afterwards. The chest and useKeyOnDoor helpers replay the walk-and-action
 * sequences that later tests start from.
 */
package com.seltanix.gs1900;

import static org.junit.Assert.*;

import com.seltanix.testgame.TestGame;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** GameWorld driven through its public API with the test definition of TestGame. */
public class GameWorldTest {
	/**
	 * This is the exact export right after a start with no save, and the restart test compares
	 * against it.
	 */
	static final String FRESH = "en,1,1,0,0,1,0,1,0,1,0.5,0";
	/**
	 * Captured when the test instance is made, before setUp changes the default, so tearDown can
	 * put it back.
	 */
	final Locale locale = Locale.getDefault();
	GameWorld w;

	@Before
	public void setUp() {
		// Pins the default locale so results do not depend on the machine running the tests.
		Locale.setDefault(Locale.ENGLISH);
		start(TestGame.build(), "");
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	void start(String def, String saved) {
		w = new GameWorld(TestGame.D1, TestGame.D2, TestGame.D3, TestGame.D4);
		prepare(def, false, saved);
	}

	/** As GameScreen.PrepareGame after decoding. */
	void prepare(String def, boolean restart, String saved) {
		// The -1 limit keeps trailing empty fields, which split would otherwise drop. The divider
		// is also read as a regex.
		w.ParseGameData(def.split(TestGame.D1, -1), restart);
		lang();
		// The state is imported only when ParseGameDataX accepts the save. The texts are loaded
		// again first.
		if (w.ParseGameDataX(saved)) {
			lang();
			w.ImportState(saved);
		}
	}

	void lang() {
		// A "--" answer skips the second call, so no German text file is passed in.
		if (!w.SetLanguage(0, "").equals("--")) w.SetLanguage(1, TestGame.de());
		w.SetUILanguage(0, "");
		w.SetUILanguage(1, TestGame.ui());
	}

	/**
	 * Each frame advances 0.05 s of game time, so run(20) is one second and run(60) is three.
	 */
	void run(int frames) {
		while (frames-- > 0) w.update(0.05f);
	}

	void tap(int x, int y) {
		// Passes -1 where item uses pass an item index.
		w.UserTouch(x, y, -1);
	}

	String text() {
		// A -1 in the first slot of DtShowText means no text is showing, and null is returned.
		return w.DtShowText()[0] == -1 ? null : w.GetShowText()[0];
	}

	/** Taps the chest, waits for its text, dismisses it; returns the text. */
	String chest() {
		// Three seconds is enough to walk to the chest and show its text. The tap at (100, 100)
		// then dismisses it.
		tap(600, 400);
		run(60);
		String t = text();
		tap(100, 100);
		run(2);
		return t;
	}

	void useKeyOnDoor() {
		chest();
		// The key has to be tied to the ribbon before item 0 opens the door at (1150, 300).
		w.CombineItems(0, 1);
		w.UserTouch(1150, 300, 0);
		run(20);
	}

	@Test
	public void tapWalksToHotspotThenRunsItsAction() {
		assertEquals(1, w.GetGameObject(0)[1]);
		tap(600, 400);
		run(10);
		// After 0.5 s the hero is somewhere between 180 and 880, where it stops.
		int x = w.GetGameHeroObject(false)[3];
		assertTrue(x > 180 && x < 880);
		assertNull(text());
		run(40);
		assertEquals(880, w.GetGameHeroObject(false)[3]);
		assertEquals("A key and a ribbon!", text());
		assertEquals(1, w.DtShowText()[1]);
		tap(100, 100);
		run(1);
		assertNull(text());
		assertEquals(1, w.ItemTaken());
		assertEquals(2, w.GetItemObj(1)[0]);
		assertEquals(-1, w.GetGameObject(0)[0]);
		assertTrue(w.ExportState(false).startsWith("en,1,2,0,2,1,2,1,1,"));
	}

	@Test
	public void itemsCombineAndWorkOnlyWhereTaken() {
		chest();
		assertEquals("A small key", w.GetItemText(0));
		// Uses item 1 on the door. The text then takes one second before the tap dismisses it.
		w.UserTouch(1150, 300, 1);
		run(1);
		assertEquals("Nothing happens.", text());
		run(20);
		tap(100, 100);
		assertEquals("I tie the key to the ribbon.", w.CombineItems(0, 1));
		assertEquals(3, w.GetItemObj(0)[0]);
		assertEquals(1, w.GetItemObj(0)[7]);
		w.UserTouch(1150, 300, 0);
		run(1);
		assertEquals("The key fits!", text());
		assertEquals(0, w.GetItemObj(0)[7]);
	}

	@Test
	public void locationChangeRunsEntryAction() {
		useKeyOnDoor();
		tap(100, 100);
		run(1);
		assertEquals(2, w.GetBackground());
		assertEquals(1, w.GetMusic(0));
		assertEquals("Welcome to room two!", text());
		run(20);
		tap(100, 100);
		run(1);
		assertEquals("en,2,1,1,0,1,1,0", w.ExportState(false));
	}

	@Test
	public void animationLoopsWithTime() {
		// Frame 4 still shows after 0.3 s and changes to 5 by 0.7 s. By 1.2 s it is back to 4, so
		// the animation loops.
		assertEquals(4, w.GetGameAnimObj(0)[1]);
		run(6);
		assertEquals(4, w.GetGameAnimObj(0)[1]);
		run(8);
		assertEquals(5, w.GetGameAnimObj(0)[1]);
		run(10);
		assertEquals(4, w.GetGameAnimObj(0)[1]);
	}

	@Test
	public void changeLanguageCyclesAndTextsComeFromLanguageFile() {
		assertEquals("Deutsch", w.ChangeLanguage(""));
		lang();
		assertEquals("Ein Schluessel und ein Band!", chest());
		assertEquals("Ein kleiner Schluessel", w.GetItemText(0));
		assertEquals("Nichts passiert.", w.GetItemAcText(1));
		assertEquals("Ich binde den Schluessel an das Band.", w.CombineItems(0, 1));
		assertEquals("English", w.ChangeLanguage(""));
		lang();
		assertEquals("Key on a ribbon", w.GetItemText(0));
		// Removing the German entry from the definition leaves no other language to cycle to.
		start(TestGame.build().replace(TestGame.D3 + "de", ""), "");
		assertEquals("No other language", w.ChangeLanguage(""));
	}

	@Test
	public void exportImportRestoresState() {
		chest();
		// Waits up to 20 frames for anim frame 5, so the save holds a frame that is not the
		// starting one and the import must restore it.
		for (int i = 0; i < 20 && w.GetGameAnimObj(0)[1] != 5; i++) run(1);
		String s = w.ExportState(false);
		assertTrue(s.startsWith("en,1,2,0,2,1,2,1,1,2,"));
		start(TestGame.build(), s);
		assertEquals(s, w.ExportState(false));
		assertEquals(5, w.GetGameAnimObj(0)[1]);
		assertEquals(880, w.GetGameHeroObject(false)[3]);
		assertEquals(-1, w.GetGameObject(0)[0]);
		// A save string alone is enough to put the world in room 2.
		start(TestGame.build(), "en,2,1,1,0,1,1,0");
		assertEquals(2, w.GetBackground());
	}

	@Test
	public void restartIgnoresSaveAndBackgroundZeroAsksRestart() {
		chest();
		String s = w.ExportState(false);
		w.DontLoadSaved();
		// With DontLoadSaved and restart set, the save is ignored and the export matches FRESH.
		prepare(TestGame.build(), true, s);
		assertEquals(FRESH, w.ExportState(false));
		assertFalse(w.SystemRestart(false));
		String d1 = TestGame.D1, d2 = TestGame.D2;
		// Changes the 1 that follows the first divider to 0. SystemRestart then returns true once,
		// and false on the next call.
		start(TestGame.build().replace(d1 + 1 + d2 + 0 + d2, d1 + 0 + d2 + 0 + d2), "");
		assertTrue(w.SystemRestart(false));
		assertFalse(w.SystemRestart(false));
	}

	@Test
	public void tapWhileTextWaitsOnlyDismissesIt() {
		tap(600, 400);
		run(60);
		// This tap only dismisses the chest text, so the hero stays at 880 and item 0 keeps its
		// value.
		tap(1150, 300);
		assertNull(text());
		run(20);
		assertNull(text());
		assertEquals(880, w.GetGameHeroObject(false)[3]);
		assertEquals(2, w.GetItemObj(0)[7]);
	}

	@Test
	public void uiTextPastTheEndIsDashes() {
		assertEquals("That does not work.", w.GetUIText(11));
		assertEquals("---", w.GetUIText(24));
	}

	@Test
	public void heroFrameSetsFlag() {
		// With build(1, 7) the exported state carries 7 in the field where FRESH has 0.
		start(TestGame.build(1, 7), "");
		tap(100, 100);
		run(1);
		assertTrue(w.ExportState(false).startsWith("en,1,1,0,0,1,7,"));
	}

	@Test
	public void fullInventoryDropsNewItem() {
		// After 56 additions, item 0 reads 55 and ItemTaken reads 54, so the last item was
		// dropped.
		for (int i = 0; i < 56; i++) w.AddItem(1);
		assertEquals(55, w.GetItemObj(0)[7]);
		assertEquals(54, w.ItemTaken());
	}

	@Test
	public void changeLocationWithPoseMinusOneSkipsOnlyThatStep() {
		String d4 = TestGame.D4;
		// door: step 30 with pose -1, then an END instead of the ELSE, so "It is locked." follows
		start(TestGame.build().replace("The key fits!" + d4 + 1, "The key fits!" + d4 + -1)
			.replace(4 + d4 + 2 + d4 + 1, 4 + d4 + 2 + d4 + 0), "");
		useKeyOnDoor();
		tap(100, 100);
		run(1);
		assertEquals(1, w.GetBackground());
		assertEquals("It is locked.", text());
	}

	@Test
	public void saveWithMoreFlagsThanDefinedStartsInRoomOne() {
		// The world starts in room 1 with anim frame 4, as if no save had been given.
		start(TestGame.build(), "en,2,1,1,0,2,1,1,0");
		run(1);
		assertEquals(1, w.GetBackground());
		assertEquals(4, w.GetGameAnimObj(0)[1]);
	}
}
