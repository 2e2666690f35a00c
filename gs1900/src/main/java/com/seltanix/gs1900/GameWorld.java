/*
 * Runs a scripted point-and-click adventure from a text definition. ParseGameData splits that
 * definition into the int tables of gameDef and into string tables for action scripts, item texts
 * and combination texts, and it picks a language. ParseGameDataX then either restores a saved
 * state string or enters the start location. After that, update(deltaTime) is called each frame:
 * it runs the current action script, walks or animates the hero and steps the location animations,
 * while UserTouch turns taps and dropped inventory items into an action or a facing change. Every
 * method shares the flag row gameDef[6][0], the inventory, the hero's waypoint state and the
 * action cursor doaction, stepaction and waitnextaction.
 */
package com.seltanix.gs1900;

import java.util.Arrays;
import java.util.Locale;

public class GameWorld {
	/**
	 * UI strings for the current language, split from SetUILanguage data by DIVIDER3. GetUIText
	 * returns "Error GD." while this is null and "---" for an index past its end.
	 */
	String[] alluitxts;
	/**
	 * Translated game texts, used whenever langnow differs from deflang. The layout is numaatexts
	 * action texts, then one action text per item, then one name per item, then one text per
	 * combination. With numaatexts 100 and 20 items, item id 5 has its action text at 104 and its
	 * name at 124, and combination 0 has its text at 140.
	 */
	String[] alltxts;
	/**
	 * Ten sections of integer tables: each section is split into rows by DIVIDER2 and each row
	 * into cells by DIVIDER3. Section 5 holds the locations as consecutive LOC_DATA_ROWS-row
	 * blocks, so location n starts at row (n-1)*LOC_DATA_ROWS. Row 0 of section 6 is the flag
	 * array that scripts, animations and saved states read and write.
	 */
	int[][][] gameDef;
	/**
	 * Default-language item texts from section 7. Row 0 (definition row 3) is the text shown when
	 * an item is used and row 1 (row 4) is the item name; both are indexed by item id minus 1.
	 */
	String[][] itemtexts;
	/**
	 * Action scripts per location, indexed [location-1][r][action][step]. For r, 0 holds the step
	 * types, 1 and 2 hold the first two parameters, and 3 holds a third parameter or the
	 * default-language text; each cell is split by DIVIDER4 into one string per step.
	 */
	String[][][][] gameDefStr;
	/**
	 * Default-language result texts for combinations, one per column of section 9, row 5.
	 */
	String[] combinetexts;
	/**
	 * Language code in use. Comparing it with deflang decides whether texts come from the
	 * definition itself or from alltxts.
	 */
	String langnow;
	String deflang;
	String[] langs;
	String deflangnm;
	/**
	 * Count of action texts at the start of alltxts, read from section 0, row 2, column 2; item
	 * and combination texts are located after them.
	 */
	int numaatexts;
	/**
	 * Set by ImportState while NewLocationX replays animation steps, so that AnimNextStep restores
	 * timers without adding the sprite flag changes a second time.
	 */
	boolean justloaded = false;
	/**
	 * Time since the last tap that dismissed a text. While a text is shown, taps that come less
	 * than 0.6 after it are ignored.
	 */
	float tapdelay = 0;
	/**
	 * Slot 0 holds the direction code of the text to show: 1 to 4 from script steps, 100 after a
	 * language change, -1 for none. Slot 1 holds the text's row count.
	 */
	int[] showtext = new int[2];
	/**
	 * Up to 10 wrapped rows, filled by PrepareText.
	 */
	String[] printtext = new String[10];
	/**
	 * Inventory as item ids. Only the first numitems entries are valid, and their order is kept
	 * when one is removed.
	 */
	int[] items = new int[MAX_ITEMS];
	/**
	 * Slot of the most recently added item until ItemTaken reads it; -1 otherwise.
	 */
	int lastnewitem = -1;
	/**
	 * Raised by ItemTaken. While it is set, the next touch carrying an item during a shown text is
	 * swallowed, and update handles a pending item use without showing its text, acting only on a
	 * "#@#" marker.
	 */
	boolean itemjusttaken = false;
	int numitems = 0;
	/**
	 * Inventory slot (not id) of the item being applied, or -1 when the tap carries none.
	 */
	int useditem = -1;
	/**
	 * Cached hero record from GetGameHeroObject, used for hit tests and facing. Slots [3] and [4]
	 * are the top-left corner; [7] and [8] are the unscaled width and height, which callers
	 * multiply by herosize/100.
	 */
	int[] heroobj = new int[11];
	/**
	 * True when the running action was entered by dropping an item on the hero, so that UserAction
	 * releases useditem after running it.
	 */
	boolean gheroaction = false;
	/**
	 * Direction the hero should turn to, -1 for none. The values are 0 and 1 for taps left and
	 * right of the hero, and 2 and 3 for taps at smaller and larger y. update turns it into
	 * animation gameDef[0][1][herosee] and clears it.
	 */
	int herosee = -1;
	int musicnow = 0;
	/**
	 * Two sound slots, filled alternately by script step 38; GetMusic clears each slot as it reads
	 * it.
	 */
	int[] newsound = new int[2];
	boolean firstsnd = true;
	/**
	 * What the running action waits for. 0 means nothing, 1 a walk (step 25, or steps 27/29
	 * waiting for one), 2 a flag value (step 26), 3 a hero animation (step 27) and 4 a shown text
	 * to be tapped away. UserAction runs no steps while it is 1 or 3.
	 */
	int waitnextaction;
	/**
	 * Index of the running action in the current location, or -1 when none. update keeps calling
	 * UserAction while it is set.
	 */
	int doaction;
	/**
	 * Cleared by DontLoadSaved so that the next ParseGameDataX starts fresh once; ParseGameDataX
	 * sets it again.
	 */
	boolean loadsaved = true;
	boolean restart = false;
	boolean fadein = false;
	/**
	 * Toggled by script step 39. While it is set, taps are ignored and ExportState(false) returns
	 * the last snapshot.
	 */
	public boolean uninter = false;
	boolean newloc = false;
	/**
	 * True while UserAction is executing steps, so that a save taken mid-script returns remstate
	 * instead of a half-applied state.
	 */
	boolean inaction = false;
	boolean dopause;
	/**
	 * Last state string captured by RememberState.
	 */
	String remstate;
	// objects
	int numobjects;
	// actions
	int numactions;
	// anims
	int numanimspr;
	int numanims;
	/**
	 * Current step per location animation, 1-based, indexed by animation number minus 1.
	 */
	int[] animsteps;
	int[] animmax;
	/**
	 * Flag number (1-based) to set to 1 the next time this animation moves on. It is left behind
	 * by a sprite whose flag change amount is 0.
	 */
	int[] animspset;
	/**
	 * True while a back-and-forth animation is playing backwards.
	 */
	boolean[] animback;
	/**
	 * Cycles counted so far, starting at 1, compared with the repetition limit in row
	 * LOC_DATA_ANMS2 + 1 (0 means endless).
	 */
	int[] animrep;
	/**
	 * Time left before the next step. 100000 means the timer still has to be taken from the
	 * current sprite or a flag gate is closed; 99999 means the animation has stopped. update
	 * counts down only other values.
	 */
	float[] animticks;
	// hero anims
	int gnumanimspr;
	int gnumanims;
	/**
	 * Highest step of each hero animation, indexed by animation number minus 1.
	 */
	int[] ganimmax;
	float ganimtick;
	// paths
	int numpaths;
	int numpathp;
	/**
	 * Dijkstra work arrays over the waypoints of the current location, sized by numpathp. They
	 * hold the cost so far (50000 means unreached), a visited mark, the previous waypoint and the
	 * index of the way used to arrive.
	 */
	int[] wplength;
	boolean[] wpwasthere;
	int[] wplastp;
	int[] wplastw;
	/**
	 * Waypoint the hero is walking to now, or 0 when standing; like all waypoint numbers here it
	 * is 1-based.
	 */
	int nextpoint;
	/**
	 * Final waypoint of the current walk, or 0 when none.
	 */
	int targetpoint;
	/**
	 * 2 or 3, chosen from the direction of the current segment. It selects row LOC_DATA_PATHW + 2
	 * or + 3 of the way, which holds the walk animation.
	 */
	int herodirect;
	/**
	 * Standing direction for when the walk ends, an index into gameDef[0][1]. A mainly horizontal
	 * segment gives 0 or 1 (towards smaller or larger x); a mainly vertical one gives 2 or 3
	 * (towards smaller or larger y).
	 */
	int herodirect2;
	float tickTime = 0;
	float tick = TICK_INITIAL;

	/**
	 * Index of the next step to run in the current action's script.
	 */
	int stepaction;
	/**
	 * Number of steps in the current action, which is the length of its type row.
	 */
	int lenaction;
	/**
	 * Slope dx/dy of the current segment, or 10000 when dy is 0. |ykoef| >= 1 marks a mainly
	 * horizontal segment, whose progress is then measured in x.
	 */
	float ykoef;
	int herostep;
	float herox;
	float heroy;
	/**
	 * Hero scale in percent, interpolated along a segment. Sprite anchors and sizes are multiplied
	 * by herosize/100.
	 */
	int herosize;
	/**
	 * Hero depth value copied into record slot 9 and interpolated like herosize.
	 */
	int heroz;
	/**
	 * Walk target requested while a segment was still being walked. HeroNextStep re-plans to it at
	 * the next waypoint.
	 */
	int wnextpoint;
	/**
	 * Waypoint the hero stands on or last passed, 1-based.
	 */
	int heropoint;
	/**
	 * heroanimate lets update advance the hero animation while the hero stands. heroXanimate marks
	 * an animation started by a waypoint or by a script placement, and it keeps update from
	 * turning the hero on a tap.
	 */
	boolean heroanimate;
	boolean heroXanimate;
	int heroanim;
	int gameroom;
	boolean herohidden;
	/**
	 * Per-frame movement, taken from the anchor difference of two consecutive walk frames.
	 */
	int difx;
	int dify;
	/**
	 * Set by script step 30 after entering another location, and cleared at the start of each
	 * UserAction run.
	 */
	boolean newroom;
	int intrem;
	/**
	 * True while the location's entry action (id 10000) is pending or running. It is saved as the
	 * last field of the state string.
	 */
	boolean defaultact;
	int ytap;
	int xtap;
	/**
	 * Time since the last touch or activity. Once it passes gameDef[0][0][3], update starts the
	 * idle animation gameDef[0][1][3].
	 */
	float inactiveuser;
	int rowlength;

	final static float TICK_INITIAL = 0.5f;
	final static float TICK_DECREMENT = 0.05f;

	/**
	 * Row offsets inside a location block for objects, animation sprites, animation modes with
	 * repeat limits, waypoints, ways between waypoints, and actions. Row 0 of a block holds the
	 * background.
	 */
	final static int LOC_DATA_OBJS = 1;
	final static int LOC_DATA_ANMS = 10;
	final static int LOC_DATA_ANMS2 = 26;
	final static int LOC_DATA_PATHP = 28;
	final static int LOC_DATA_PATHW = 34;
	final static int LOC_DATA_ACTA = 39;
	final static int LOC_DATA_ROWS = 49;

	/**
	 * Inventory capacity; AddItem drops any item beyond it.
	 */
	final static int MAX_ITEMS = 55;
	/**
	 * Characters per text row; PrepareText halves it for Chinese.
	 */
	final static int ROW_LENGTH = 34;
	/**
	 * Number of per-item text blocks (action text and name) that come before the combination texts
	 * in alltxts.
	 */
	final static int ITEMSDTSTR = 2;

	/**
	 * Separators: DIVIDER2 splits a section into rows, DIVIDER3 splits rows and language data into
	 * cells, and DIVIDER4 splits a script cell into steps.
	 */
	String DIVIDER1;
	String DIVIDER2;
	String DIVIDER3;
	String DIVIDER4;

	public GameWorld(String div1, String div2, String div3, String div4) {
		DIVIDER1 = div1;
		DIVIDER2 = div2;
		DIVIDER3 = div3;
		DIVIDER4 = div4;

	}

	public int GetGameRoomPS() {
		return gameroom + 100;
	}

	/**
	 * Must run before any other call, with at least ten section strings. Each cell becomes an int,
	 * with an empty cell giving 0; splitting with limit -1 keeps trailing empty cells, so column
	 * counts stay aligned. Some rows are kept as strings and their int rows stay zero: section 0
	 * row 2, rows LOC_DATA_ACTA + 5 to + 8 of every location, section 7 rows 3 and 4, and section
	 * 9 row 5. With dorestart true the language choice is skipped and langnow stays as it is.
	 */
	public void ParseGameData(String[] gameDefStrings, boolean dorestart) {
		gameDef = new int[10][][];
		langs = null;

		for (int a = 0; a < 10; a++) {
			String[] tmpstr;
			tmpstr = gameDefStrings[a].split(DIVIDER2, -1);
			gameDef[a] = new int[tmpstr.length][];

			// location data: LOC_DATA_ROWS rows per location
			if (a == 5)
				gameDefStr = new String[tmpstr.length / LOC_DATA_ROWS][][][];

			for (int b = 0; b < tmpstr.length; b++) {

				int rowInGroup = b % LOC_DATA_ROWS;
				int groupIndex = b / LOC_DATA_ROWS;
				String[] tmpstr2;
				tmpstr2 = tmpstr[b].split(DIVIDER3, -1);
				gameDef[a][b] = new int[tmpstr2.length];

				if (a == 7 && b == 3) {
					itemtexts = new String[2][tmpstr2.length];
				}

				if (a == 9 && b == 5) {
					combinetexts = new String[tmpstr2.length];
				}

				// Script arrays are sized by the type row. Rows + 6 to + 8 of the same block are
				// written by the same column index, so they must not be wider.
				if (a == 5 && rowInGroup == LOC_DATA_ACTA + 5)
					gameDefStr[groupIndex] = new String[4][tmpstr2.length][];

				for (int c = 0; c < tmpstr2.length; c++) {
					// Section 0 row 2 holds the default language code, its display name,
					// numaatexts, and then the codes of the other languages.
					if (a == 0 && b == 2) {
						switch (c) {
						case 0:
							deflang = tmpstr2[c];
							break;
						case 1:
							deflangnm = tmpstr2[c];
							break;
						case 2:
							numaatexts = Integer.parseInt(tmpstr2[c]);
							if (tmpstr2.length > 3)
								langs = new String[tmpstr2.length - 3];
							break;
						default:
							langs[c - 3] = tmpstr2[c];
						}
					} else if (a == 5 && rowInGroup >= LOC_DATA_ACTA + 5
							&& rowInGroup <= LOC_DATA_ACTA + 8)
						gameDefStr[groupIndex][rowInGroup - LOC_DATA_ACTA - 5][c] = tmpstr2[c]
								.split(DIVIDER4, -1);
					else if (a == 7 && b >= 3 && b <= 4)
						itemtexts[b - 3][c] = tmpstr2[c];
					else if (a == 9 && b == 5)
						combinetexts[c] = tmpstr2[c];
					else if (!tmpstr2[c].equals(""))
						gameDef[a][b][c] = Integer.parseInt(tmpstr2[c]);
					else
						gameDef[a][b][c] = 0;
				}
			}
		}

		// A background id of 0 in the first location raises the restart flag.
		if (gameDef[5][0][0] == 0)
			SystemRestart(true);
		// The device language is chosen if it is the default or is listed. Otherwise "en" is
		// chosen when listed, else the default. A listed "en" is only a fallback: the loop keeps
		// looking for an exact match.
		if (!dorestart) {
			String andlang = Locale.getDefault().getLanguage();
			if (andlang.equals(deflang))
				langnow = deflang;
			else {
				langnow = "";
				if (langs != null) {
					for (int a = 0; a < langs.length; a++) {
						if (langs[a].equals(andlang)) {
							langnow = andlang;
							break;
						} else if (langs[a].equals("en"))
							langnow = "en";
					}
				}
				if (langnow.equals(""))
					langnow = deflang;
			}
		}
		// hero anims
		gnumanimspr = gameDef[8][1].length;
		if (gnumanimspr == 1 && gameDef[8][1][0] == 0)
			gnumanimspr = 0;
		gnumanims = 0;
		for (int a = 0; a < gnumanimspr; a++) {
			if (gameDef[8][5][a] > gnumanims)
				gnumanims = gameDef[8][5][a];
		}

		ganimmax = new int[gnumanims];
		Arrays.fill(ganimmax, 0);

		// ganimmax[n-1] ends as the largest step listed for animation n; for example, steps 1, 2
		// and 3 for animation 2 give ganimmax[1] = 3.
		for (int a = 0; a < gnumanimspr; a++) {
			if (ganimmax[gameDef[8][5][a] - 1] < gameDef[8][6][a])
				ganimmax[gameDef[8][5][a] - 1] = gameDef[8][6][a];
		}
		newsound[0] = 0;
		newsound[1] = 0;

		// Section 0 row 0 holds the start location, the start waypoint, a 1-based index into row 1
		// for the first animation, and the idle delay.
		heropoint = gameDef[0][0][1];
		heroanim = gameDef[0][1][gameDef[0][0][2] - 1];
		herostep = 1;
		heroanimate = false;
		heroXanimate = false;
		herohidden = false;
		dopause = false;
		numitems = 0;
	}

	/**
	 * Second half of loading. A non-empty saved state is imported unless DontLoadSaved was called;
	 * otherwise the start location gameDef[0][0][0] is entered together with its entry action. The
	 * result is ImportState's, which is true only when the save switched langnow and restored
	 * nothing else.
	 */
	public boolean ParseGameDataX(String gameSaved) {
		boolean retval = false;
		if (!(gameSaved.equals("")) && loadsaved)
			retval = ImportState(gameSaved);
		else
			NewLocation(gameDef[0][0][0], true);
		loadsaved = true;
		return retval;
	}

	/**
	 * With sw true, raises the restart request and returns false. With sw false, returns whether a
	 * request was pending and clears it, so each request is read only once.
	 */
	public boolean SystemRestart(boolean sw) {
		boolean retval;

		if (sw) {
			restart = true;
			retval = false;
		} else {
			retval = restart;
			restart = false;
		}

		return retval;
	}

	public String GetUIText(int num) {
		if (alluitxts == null)
			return "Error GD.";
		else if (alluitxts.length > num)
			return alluitxts[num];
		else
			return "---";
	}

	/**
	 * A language code sets langnow and is returned; "--" selects the default. An empty argument
	 * cycles default, langs[0], langs[1] and so on back to the default, and returns the new
	 * language's own name from Locale (deflangnm for the default). With no other languages it
	 * returns UI text 10 and changes nothing.
	 */
	public String ChangeLanguage(String lng) {

		if (!(lng.equals(""))) {
			if (lng.equals("--"))
				langnow = deflang;
			else
				langnow = lng;
		} else {
			if (langs == null)
				lng = GetUIText(10);
			else {
				// A shown text stops blocking the script, and showtext[0] becomes 100.
				if (waitnextaction == 4)
					waitnextaction = 0;
				showtext[0] = 100;
				Locale loclang;
				// cycle to the next available language
				if (!langnow.equals(deflang)) {
					for (int a = 0; a < langs.length; a++) {
						if (langs[a].equals(langnow)) {
							if (a + 1 < langs.length)
								langnow = langs[a + 1];
							else
								langnow = deflang;
							break;
						}
					}
				} else
					langnow = langs[0];

				if (!langnow.equals(deflang) || deflangnm.equals(""))
					loclang = new Locale(langnow);
				else
					return deflangnm;

				return loclang.getDisplayLanguage(loclang);

			}
		}
		return lng;
	}

	/**
	 * Returns "--" when the default language is active, since nothing needs loading then. With sw
	 * 0 it returns the code whose texts should be loaded; otherwise it stores the given data as
	 * alltxts.
	 */
	public String SetLanguage(int sw, String lngdata) {

		if (langnow.equals(deflang))
			return "--";
		else if (sw == 0)
			return langnow;
		else {
			alltxts = lngdata.split(DIVIDER3, -1);
			return "ok";
		}

	}

	/**
	 * Works like SetLanguage for the UI texts, which are loaded for the default language too.
	 */
	public String SetUILanguage(int sw, String lngdata) {

		if (sw == 0)
			return langnow;
		else {
			alluitxts = lngdata.split(DIVIDER3, -1);
			return "ok";
		}

	}

	public void DontLoadSaved() {
		loadsaved = false;
	}

	/**
	 * Row 0 of the current location block; column 0 is the background id.
	 */
	public int GetBackground() {
		return gameDef[5][(gameroom - 1) * LOC_DATA_ROWS][0];
	}

	/**
	 * While a script text is shown and the script is not uninterruptible, clears the text, lets
	 * the script go on, and returns false. In every other case it returns true and changes
	 * nothing.
	 */
	public boolean MenuInterrupt() {
		if (uninter || waitnextaction != 4)
			return true;
		showtext[0] = -1;
		waitnextaction = 0;
		return false;
	}

	/**
	 * Handles a tap at (x, y); item is an inventory slot or -1. A shown text is handled first,
	 * then the hero is tested as the target of an item, then the facing direction is set, and
	 * finally the current location's actions are tested.
	 */
	public void UserTouch(int x, int y, int item) {
		inactiveuser = 0;
		// While a text blocks the script, an item touch just after an item was taken is swallowed
		// and taps within 0.6 of the last accepted one are ignored; otherwise the text is
		// dismissed. A plain tap, or any tap while an action runs, stops there. An item dropped
		// with no action running goes on to be used.
		if (waitnextaction == 4) {
			if (!(item == -1) && itemjusttaken) {
				itemjusttaken = false;
				tapdelay = 0;
				return;
			}
			if (tapdelay < 0.6)
				return;
			tapdelay = 0;
			showtext[0] = -1;
			waitnextaction = 0;
			if (item == -1 || doaction != -1)
				return;
		}

		if (uninter)
			return;
		if (herohidden)
			return;
		useditem = item;
		// Refreshes the cached hero rectangle; the hit tests below scale its width and height by
		// herosize/100.
		heroobj = GetGameHeroObject(true);
		// item used on the hero triggers the location's default action
		if ((!(item == -1)) && (!(heroobj[0] == -1)) && (x >= heroobj[3])
				&& (x <= heroobj[3] + heroobj[7] * herosize / 100)
				&& (y >= heroobj[4])
				&& (y <= heroobj[4] + heroobj[8] * herosize / 100)
				&& (numactions > 0)
				&& (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ACTA][numactions - 1] == 10000)
				&& !gameDefStr[gameroom - 1][0][numactions - 1][0]
						.equals("0")) {
			// The entry action runs from the step after the first type-2 step naming the dropped
			// item. For example, steps [2, 21, ...] with item 7 in parameter 1 start at step 1
			// when item 7 is dropped on the hero.
			int xlenaction = gameDefStr[gameroom - 1][0][numactions - 1].length;
			for (int a = 0; a < xlenaction; a++) {
				if ((Integer
						.parseInt(gameDefStr[gameroom - 1][0][numactions - 1][a]) == 2)
						&& (items[useditem] == Integer
								.parseInt(gameDefStr[gameroom - 1][1][numactions - 1][a]))) {
					doaction = numactions - 1;
					stepaction = a + 1;
					waitnextaction = 0;
					lenaction = xlenaction;
					gheroaction = true;
					return;
				}
			}
		}
		// Kept so that HeroNextStep can turn the hero towards this point when a walk ends.
		xtap = x;
		ytap = y;
		// A tap left of the box gives 0 and a tap right of it gives 1, unless the tap is further
		// off vertically than horizontally, which gives 2 (smaller y) or 3. With the box at x
		// 100..150 and y 200..300, a tap at (80, 120) is 20 off horizontally and 80 vertically, so
		// herosee becomes 2. A tap inside the box gives -1.
		if (x < heroobj[3]) {
			herosee = 0;
			if (y < heroobj[4]) {
				if (heroobj[3] - x < heroobj[4] - y)
					herosee = 2;
			} else if (y > heroobj[4] + heroobj[8] * herosize / 100) {
				if (heroobj[3] - x < (y - heroobj[4] - heroobj[8] * herosize
						/ 100))
					herosee = 3;
			}
		} else if (x > heroobj[3] + heroobj[7] * herosize / 100) {
			herosee = 1;
			if (y < heroobj[4]) {
				if (x - heroobj[3] - heroobj[7] * herosize / 100 < heroobj[4]
						- y)
					herosee = 2;
			} else if (y > heroobj[4] + heroobj[8] * herosize / 100) {
				if (x - heroobj[3] - heroobj[7] * herosize / 100 < (y
						- heroobj[4] - heroobj[8] * herosize / 100))
					herosee = 3;
			}
		} else if (y < heroobj[4])
			herosee = 2;
		else if (y > heroobj[4] + heroobj[8] * herosize / 100)
			herosee = 3;
		else
			herosee = -1;

		// The first action whose rectangle holds the tap, whose steps are not "0" and whose check
		// passes takes over; otherwise the last one matched stays selected. The same tap on an
		// action that is already running is ignored.
		for (int a = 0; a < numactions; a++) {
			// Rows LOC_DATA_ACTA + 1 to + 4 hold the tap rectangle as x, y, width and height. Id
			// 10000 marks the entry action, which taps never select.
			if ((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ACTA][a] != 10000)
					&& (x >= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ACTA + 1][a])
					&& (x <= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ACTA + 1][a]
							+ gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ACTA + 3][a])
					&& (y >= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ACTA + 2][a])
					&& (y <= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ACTA + 2][a]
							+ gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ACTA + 4][a])) 
			{
				if (!gameDefStr[gameroom - 1][0][a][0].equals("0")) {
					if (doaction == a && item == -1)
						return;
					doaction = a;
					stepaction = 0;
					// A running script hero animation (wait 3) is cut off to the idle animation,
					// and a running walk (wait 1) is shortened to end at the waypoint it is
					// heading for.
					if (waitnextaction == 3) {
						heroanim = gameDef[0][1][3];
						herostep = 1;
						heroanimate = true;
						ganimtick = 0;
					}
					if (waitnextaction == 1) {
						targetpoint = nextpoint;
					}
					waitnextaction = 0;
					gheroaction = false;
					lenaction = gameDefStr[gameroom - 1][0][a].length;
					// With sw false, the check accepts the action at its first step that is not a
					// failed condition. If the check fails, the loop goes on to the next rectangle
					// with doaction still set.
					if (UserActionCheck(false))
						return;
				}
			}
		}
	}

	/**
	 * Builds the hero's record from the section 8 sprite matching heroanim and herostep. Slots [3]
	 * and [4] are the position minus the anchor scaled by herosize: herox 400, anchor 50 and size
	 * 80 give 360. Slots [5] to [8] come from section 4 rows 2 to 5 for an image with a frame, or
	 * are 0, 0 plus section 3 rows 0 and 1 otherwise. [0] is -1 when the hero is hidden or no
	 * sprite matches. With sw false and size at least 100, the frame-0 lookup is skipped and [5]
	 * to [8] stay 0.
	 */
	public int[] GetGameHeroObject(boolean sw) {
		int[] retval = new int[11];

		if (!herohidden) {
			retval[0] = 0;
			for (int a = 0; a < gnumanimspr; a++) {
				if (gameDef[8][5][a] == heroanim
						&& gameDef[8][6][a] == herostep) {
					retval[1] = gameDef[8][1][a];
					retval[2] = gameDef[8][2][a];
					retval[3] = Math.round(herox) - gameDef[8][7][a]
							* herosize / 100;
					retval[4] = Math.round(heroy) - gameDef[8][8][a]
							* herosize / 100;
					retval[9] = heroz;
					retval[10] = herosize;
					if (gameDef[8][2][a] != 0) {
						for (int b = 0; b < gameDef[4][0].length; b++) {
							if (gameDef[4][0][b] == retval[1]
									&& gameDef[4][1][b] == retval[2]) {
								retval[5] = gameDef[4][2][b];
								retval[6] = gameDef[4][3][b];
								retval[7] = gameDef[4][4][b];
								retval[8] = gameDef[4][5][b];
								break;
							}
						}
					} else if (!((herosize >= 100) && (!sw))) {
						for (int aa = 0; aa < gameDef[2][0].length; aa++) {
							if (gameDef[2][0][aa] == retval[1]) {
								retval[5] = 0;
								retval[6] = 0;
								retval[7] = gameDef[3][0][aa];
								retval[8] = gameDef[3][1][aa];
								break;
							}
						}
					}
					return retval;
				}
			}
		}
		retval[0] = -1;
		return retval;

	}

	/**
	 * Returns the record of the first visible object at or after index num, in the same layout as
	 * the hero record. Its [0] is the index to ask for next, 0 after the last object, and -1 when
	 * nothing is left to show. An object is visible when its flag gate passes: row + 6 is a signed
	 * flag number and row + 5 is a threshold.
	 */
	public int[] GetGameObject(int num) {
		int[] retval = new int[11];
		boolean flagOK;
		int nflag;

		if (!(numobjects == 0)) {
			do {
				flagOK = true;
				// index of the next object, 0 after the last one
				if (numobjects > num + 1)
					retval[0] = num + 1;
				else
					retval[0] = 0;
				// With flag number n > 0 and a threshold over 10000, flag n must equal the
				// threshold minus 11000 (11003 needs 3). With n > 0 and a smaller threshold, flag
				// n must be above it. With n < 0, flag -n must be at most the threshold. An n of 0
				// means the object is always visible.
				nflag = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_OBJS + 6][num];
				if (nflag != 0) {
					if (nflag > 0) {
						if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_OBJS + 5][num] > 10000) {
							if (gameDef[6][0][nflag - 1] != gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_OBJS + 5][num] - 11000)
								flagOK = false;
						} else if (gameDef[6][0][nflag - 1] <= gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + LOC_DATA_OBJS + 5][num])
							flagOK = false;
					} else if (gameDef[6][0][nflag * -1 - 1] > gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + LOC_DATA_OBJS + 5][num])
						flagOK = false;
				}
				if (!flagOK)
					num = retval[0];
			} while (!flagOK && retval[0] != 0);
			// Every remaining object failed its gate.
			if (!flagOK) {
				retval[0] = -1;
				return retval;
			}

			retval[1] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_OBJS + 1][num];
			// An image id of 0 marks an empty object row.
			if (retval[1] == 0) {
				retval[0] = -1;
				return retval;
			}
			retval[2] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_OBJS + 2][num];
			retval[3] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_OBJS + 3][num];
			retval[4] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_OBJS + 4][num];
			retval[9] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_OBJS + 7][num];
			retval[10] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_OBJS + 8][num];

			if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_OBJS + 2][num] != 0) {
				for (int a = 0; a < gameDef[4][0].length; a++) {
					if (gameDef[4][0][a] == retval[1]
							&& gameDef[4][1][a] == retval[2]) {
						retval[5] = gameDef[4][2][a];
						retval[6] = gameDef[4][3][a];
						retval[7] = gameDef[4][4][a];
						retval[8] = gameDef[4][5][a];
						break;
					}
				}
			} else {
				for (int a = 0; a < gameDef[2][0].length; a++) {
					if (gameDef[2][0][a] == retval[1]) {
						retval[5] = 0;
						retval[6] = 0;
						retval[7] = gameDef[3][0][a];
						retval[8] = gameDef[3][1][a];
						break;
					}
				}
			}
		} else
			retval[0] = -1;
		return retval;
	}

	/**
	 * With 0, reads the current music. With 1 or 2, reads a sound slot and clears it, so each
	 * sound is reported once.
	 */
	public int GetMusic(int num) {
		if (num == 0)
			return musicnow;
		else {
			int tmpsnd = newsound[num - 1];
			newsound[num - 1] = 0;
			return tmpsnd;
		}
	}

	public void SetMusic(int num) {
		musicnow = num;
	}

	/**
	 * Record for inventory slot num: [0] is the item id and [1] and [2] the image and frame from
	 * section 7 rows 1 and 2. [3] to [6] are the same four values as [5] to [8] of an object
	 * record, and [7] is the item count. A num of -1 reads slot 0 and clears itemjusttaken. [0] is
	 * -1 past the end or when an id has no section 7 entry.
	 */
	public int[] GetItemObj(int num) {

		int retval[] = new int[8];

		if (num == -1) {
			itemjusttaken = false;
			num = 0;
		}

		retval[7] = numitems;

		try {
			if (num < numitems) {
				retval[0] = items[num];
				retval[1] = gameDef[7][1][items[num] - 1];
				retval[2] = gameDef[7][2][items[num] - 1];
				if (retval[2] == 0) {
					for (int a = 0; a < gameDef[2][0].length; a++) {
						if (gameDef[2][0][a] == retval[1]) {
							retval[3] = 0;
							retval[4] = 0;
							retval[5] = gameDef[3][0][a];
							retval[6] = gameDef[3][1][a];
							break;
						}
					}
				} else {
					for (int a = 0; a < gameDef[4][0].length; a++) {
						if (gameDef[4][0][a] == retval[1]
								&& gameDef[4][1][a] == retval[2]) {
							retval[3] = gameDef[4][2][a];
							retval[4] = gameDef[4][3][a];
							retval[5] = gameDef[4][4][a];
							retval[6] = gameDef[4][5][a];
							break;
						}
					}
				}
			} else
				retval[0] = -1;
		} catch (ArrayIndexOutOfBoundsException e) {
			retval[0] = -1;
		}
		return retval;
	}

	/**
	 * Works like GetGameObject for animation sprites, but a sprite is visible only when its step
	 * (row LOC_DATA_ANMS + 6) equals the current step of its animation (row + 5). Depth and size
	 * come from rows + 14 and + 15.
	 */
	public int[] GetGameAnimObj(int num) {
		int[] retval = new int[11];
		boolean flagOK;

		if (!(animsteps.length == 0)) {
			do {
				flagOK = true;
				// index of the next sprite, 0 after the last one
				if (numanimspr > num + 1)
					retval[0] = num + 1;
				else
					retval[0] = 0;
				if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS + 6][num] != animsteps[gameDef[5][(gameroom
						- 1)
						* LOC_DATA_ROWS
						+ LOC_DATA_ANMS + 5][num] - 1]) {
					flagOK = false;
					num = retval[0];
				}
			} while (!flagOK && retval[0] != 0);

			if (!flagOK) {
				retval[0] = -1;
				return retval;
			}

			retval[1] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS + 1][num];
			if (retval[1] == 0) {
				retval[0] = -1;
				return retval;
			}
			retval[2] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS + 2][num];
			retval[3] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS + 3][num];
			retval[4] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS + 4][num];
			retval[9] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS + 14][num];
			retval[10] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS + 15][num];

			if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS + 2][num] != 0) {
				for (int a = 0; a < gameDef[4][0].length; a++) {
					if (gameDef[4][0][a] == retval[1]
							&& gameDef[4][1][a] == retval[2]) {
						retval[5] = gameDef[4][2][a];
						retval[6] = gameDef[4][3][a];
						retval[7] = gameDef[4][4][a];
						retval[8] = gameDef[4][5][a];
						break;
					}
				}
			} else {
				for (int a = 0; a < gameDef[2][0].length; a++) {
					if (gameDef[2][0][a] == retval[1]) {
						retval[5] = 0;
						retval[6] = 0;
						retval[7] = gameDef[3][0][a];
						retval[8] = gameDef[3][1][a];
						break;
					}
				}
			}
		} else
			retval[0] = -1;
		return retval;
	}

	/**
	 * item1 and item2 are inventory slots, and a section 9 column matches their ids in either
	 * order. Row 4 decides which listed inputs are removed (1 the first, 2 the second, 3 both),
	 * rows 2 and 3 add up to two results, and the column's text is returned. An empty string means
	 * no combination exists and nothing changed.
	 */
	public String CombineItems(int item1, int item2) {

		for (int a = 0; a < gameDef[9][1].length; a++) {
			if (((gameDef[9][0][a] == items[item1]) && (gameDef[9][1][a] == items[item2]))
					|| ((gameDef[9][0][a] == items[item2]) && (gameDef[9][1][a] == items[item1]))) {
				if (gameDef[9][4][a] == 1)
					DeleteItem(gameDef[9][0][a]);
				else if (gameDef[9][4][a] == 2)
					DeleteItem(gameDef[9][1][a]);
				else if (gameDef[9][4][a] == 3) {
					DeleteItem(gameDef[9][0][a]);
					DeleteItem(gameDef[9][1][a]);
				}

				if (gameDef[9][2][a] != 0)
					AddItem(gameDef[9][2][a]);
				if (gameDef[9][3][a] != 0)
					AddItem(gameDef[9][3][a]);

				if (langnow.equals(deflang))
					return combinetexts[a];
				else
					try {
						// Combination texts follow the numaatexts action texts and ITEMSDTSTR
						// blocks of per-item texts.
						return alltxts[numaatexts
								+ itemtexts[1].length * ITEMSDTSTR
								+ a];
					} catch (ArrayIndexOutOfBoundsException e) {
						return "--";
					}

			}
		}
		return "";
	}

	/**
	 * Name of the item in slot item. In another language it sits after the action texts and the
	 * item action texts.
	 */
	public String GetItemText(int item) {
		if (langnow.equals(deflang))
			return itemtexts[1][items[item] - 1];
		else
			try {
				return alltxts[numaatexts
						+ itemtexts[1].length
						+ items[item] - 1];
			} catch (ArrayIndexOutOfBoundsException e) {
				return "--";
			}
	}

	/**
	 * Action text of the item in slot item, or UI text 11 when the definition has none. Texts
	 * starting with "#@#" are markers, so they are returned untranslated.
	 */
	public String GetItemAcText(int item) {
		if (itemtexts[0][items[item] - 1].equals(""))
			return GetUIText(11);
		else if (langnow.equals(deflang))
			return itemtexts[0][items[item] - 1];
		else if (itemtexts[0][items[item] - 1].startsWith("#@#"))
			return itemtexts[0][items[item] - 1];
		else
			try {
				return alltxts[numaatexts
						+ items[item] - 1];
			} catch (Throwable e) {
				return "--";
			}
	}

	// texts starting with "#@#" set the given flag and consume the item
	public void MaybeDeleteItem(int item) {

		// item is a slot. A marker "#@#12" sets gameDef[6][0][11] to 1 when that flag exists. A
		// suffix that is not a number sets nothing, but the item is removed either way.
		if (GetItemAcText(item).startsWith("#@#")) {
			try {
				int flgindex = Integer.parseInt(GetItemAcText(item).substring(3));
				if (flgindex > 0)
					if (gameDef[6][0].length > flgindex - 1)
						gameDef[6][0][flgindex - 1] = 1;
			} catch (NumberFormatException e) {
			}
			DeleteItem(items[item]);
		}
	}

	/**
	 * Removes the first slot holding this id and shifts later slots down. An id of 0, or one not
	 * held, changes nothing, and only one copy goes when several are held.
	 */
	public void DeleteItem(int item) {
		if (item != 0) {
			boolean found = false;
			for (int a = 0; a < numitems; a++) {
				if (found)
					items[a - 1] = items[a];
				else if (items[a] == item)
					found = true;
			}
			if (found)
				numitems--;
		}
	}

	/**
	 * Appends an id; duplicates are allowed. When the inventory is full the id is dropped,
	 * numitems stays at MAX_ITEMS, and lastnewitem is left unchanged.
	 */
	public void AddItem(int item) {
		if (numitems < MAX_ITEMS)
			items[numitems] = item;
		numitems++;
		if (numitems > MAX_ITEMS)
			numitems = MAX_ITEMS;
		else
			lastnewitem = numitems - 1;
	}

	/**
	 * Reports the slot of a new item only once, or -1 if there is none; a report raises
	 * itemjusttaken.
	 */
	public int ItemTaken() {
		int remlitem = lastnewitem;
		lastnewitem = -1;
		if (!(remlitem == -1))
			itemjusttaken = true;
		return remlitem;
	}

	/**
	 * Returns the live array, so later PrepareText calls change what a caller holds; GetShowText
	 * below does the same.
	 */
	public int[] DtShowText() {
		return showtext;
	}

	public String[] GetShowText() {
		return printtext;
	}

	/**
	 * Makes location the current one and resets per-location state from its block: the counts of
	 * objects, sprites, actions and waypoints, fresh animation arrays, the entry action, and the
	 * hero's placement on heropoint. heropoint carries over from before. With sw true NewLocationX
	 * follows at once; ImportState passes false so that it can restore animation state first.
	 */
	private void NewLocation(int location, boolean sw) {
		gameroom = location;

		// objects in the location
		numobjects = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_OBJS + 1].length;
		// A row holding a single 0 stands for an empty list.
		if (numobjects == 1 && gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_OBJS + 1][0] == 0)
			numobjects = 0;

		// anims in the location
		numanimspr = gameDef[5][(gameroom - 1)
				* LOC_DATA_ROWS + LOC_DATA_ANMS + 1].length;
		if (numanimspr == 1
				&& (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS + 1][0]) == 0)
			numanimspr = 0;
		// numanims is the largest animation number used by any sprite, so animation arrays are
		// indexed by number minus 1.
		numanims = 0;
		for (int a = 0; a < numanimspr; a++) {
			if ((gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_ANMS + 5][a]) > numanims)
				numanims = gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_ANMS + 5][a];
		}

		animsteps = new int[numanims];
		// Steps and repeat counts start at 1, and timers at 100000 so that the first AnimNextStep
		// takes the delay from the sprite.
		Arrays.fill(animsteps, 1);
		animmax = new int[numanims];
		animspset = new int[numanims];
		Arrays.fill(animmax, 0);
		Arrays.fill(animspset, 0);
		animback = new boolean[numanims];
		Arrays.fill(animback, false);
		animrep = new int[numanims];
		Arrays.fill(animrep, 1);
		animticks = new float[numanims];
		Arrays.fill(animticks, 100000);

		for (int a = 0; a < numanimspr; a++) {
			if (animmax[gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_ANMS + 5][a] - 1] < (gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_ANMS + 6][a]))
				animmax[gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_ANMS + 5][a] - 1] = gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_ANMS + 6][a];
		}

		// actions in the location
		numactions = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ACTA].length;
		doaction = -1;
		defaultact = false;
		if (numactions == 1 && gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ACTA][0] == 0)
			numactions = 0;

		// the last action with id 10000 runs on entering the location
		if (numactions > 0) {
			if ((gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_ACTA][numactions - 1] == 10000)
					&& !gameDefStr[gameroom - 1][0][numactions - 1][0].equals("0")) {
				doaction = numactions - 1;
				stepaction = 0;
				waitnextaction = 0;
				lenaction = gameDefStr[gameroom - 1][0][numactions - 1].length;
				defaultact = true;
			}
		}

		numpaths = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_PATHW].length;

		numpathp = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_PATHP].length;

		if (!(numpathp == 0)) {
			wplength = new int[numpathp];
			wpwasthere = new boolean[numpathp];
			wplastp = new int[numpathp];
			wplastw = new int[numpathp];
		}
		nextpoint = 0;
		wnextpoint = 0;
		// A heropoint beyond this location's waypoints raises the index exception, and the hero is
		// then put on waypoint 1.
		try {
			herox = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_PATHP
					+ 1][heropoint - 1];
		} catch (ArrayIndexOutOfBoundsException e) {
			heropoint = 1;
			herox = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_PATHP
					+ 1][heropoint - 1];
		}
		heroy = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_PATHP
				+ 2][heropoint - 1];
		herosize = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_PATHP
				+ 5][heropoint - 1];
		heroz = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_PATHP
				+ 4][heropoint - 1];
		// Row LOC_DATA_PATHP + 3 gives an animation to play while standing on the waypoint.
		if (!(gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_PATHP
				+ 3][heropoint - 1] == 0)) {
			heroanim = gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 3][heropoint - 1];
			heroanimate = true;
			heroXanimate = true;
			ganimtick = 0;
		}

		uninter = false;
		showtext[0] = -1;
		if (sw)
			NewLocationX();
	}

	/**
	 * Second half of entering a location. It runs the entry action's first steps, refreshes every
	 * animation's timer and flag state without advancing it, and raises newloc for WasNewLocation.
	 */
	private void NewLocationX() {
		if (doaction != -1)
			UserAction();
		for (int a = 0; a < numanims; a++)
			AnimNextStep(a, 0);
		justloaded = false;
		useditem = -1;
		inactiveuser = 0;
		newloc = true;

	}

	/**
	 * Reports a location change only once.
	 */
	public boolean WasNewLocation() {
		boolean xnloc = newloc;
		newloc = false;
		return xnloc;
	}

	/**
	 * With sw 1, advances animation numanim (0-based) by one step; with sw 0, only reevaluates the
	 * current step. It then finds the sprite of that step to set the timer, check the gate and
	 * apply the flag change. Mode bits in row LOC_DATA_ANMS2: 4 loops, 8 plays back and forth, 16
	 * restarts at step 2, and 32 turns or restarts one step early. Bit 2 parks a stopped animation
	 * one step past its last, and bit 1 gives step 0 while a step-1 gate is closed.
	 */
	private void AnimNextStep(int numanim, int sw) {

		// A flag left pending by the previous step is set now, as the animation leaves that step.
		if (!(animspset[numanim] == 0)) {
			gameDef[6][0][animspset[numanim] - 1] = 1;
			animspset[numanim] = 0;
		}
		if (sw == 1) {
			if (animmax[numanim] > 1) {
				// bit 8: back-and-forth animation
				if ((gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim] & 8) == 8) {
					// With animmax 4 and no other bits, the steps run 1 2 3 4 3 2 1 2 and so on.
					// Going back ends below step 2 (below 3 with bit 16); going forward turns
					// after 4 back to 3.
					if (animback[numanim]) {
						animsteps[numanim]--;
						if (animsteps[numanim] < ((gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS
								+ LOC_DATA_ANMS2][numanim] & 16) / 16 + 2)) {
							if (!(gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_ANMS2 + 1][numanim] == 0)
									&& (gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS + LOC_DATA_ANMS2 + 1][numanim] <= animrep[numanim])) {
								if (animsteps[numanim] < 1)
									if ((gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS
											+ LOC_DATA_ANMS2][numanim] & 2) != 2) {
										animsteps[numanim]++;
										sw = 0;
										animticks[numanim] = 99999;
									}
							} else {
								animsteps[numanim] = ((gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim] & 16) / 16) + 1;
								if (animsteps[numanim] > animmax[numanim])
									animsteps[numanim] = 1;
								animback[numanim] = false;
								animrep[numanim]++;
							}
						}
					} else {
						animsteps[numanim]++;
						if (animsteps[numanim] > animmax[numanim]
								- ((gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim] & 32) / 32)) {
							if (gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_ANMS2 + 1][numanim] != 0
									&& gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS + LOC_DATA_ANMS2 + 1][numanim] <= animrep[numanim]) {
								if (animsteps[numanim] > animmax[numanim]) {
									if ((gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS
											+ LOC_DATA_ANMS2][numanim] & 2) != 2)
										animsteps[numanim]--;
									sw = 0;
									animticks[numanim] = 99999;
								}
							} else {
								animsteps[numanim] = animmax[numanim]
										- 1
										- ((gameDef[5][(gameroom - 1)
												* LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim] & 32) / 32);
								if (animsteps[numanim] < 1)
									animsteps[numanim] = 1;
								animback[numanim] = true;
								animrep[numanim]++;
							}
						}
					}
				} else {
					animsteps[numanim]++;

					if (animsteps[numanim] > animmax[numanim]
							- ((gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim] & 32) / 32)) {
						// bit 4: looping animation
						if ((gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim] & 4) == 4) {
							// Repetition limit, with 0 meaning endless. With limit 2, the first
							// wrap finds animrep 1 and restarts; the second finds 2 and stops the
							// animation with timer 99999.
							if (gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_ANMS2 + 1][numanim] != 0
									&& gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS + LOC_DATA_ANMS2 + 1][numanim] <= animrep[numanim]) {
								if (animsteps[numanim] > animmax[numanim]) {
									if ((gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS
											+ LOC_DATA_ANMS2][numanim] & 2) != 2)
										animsteps[numanim]--;
									sw = 0;
									animticks[numanim] = 99999;
								}
							} else {
								animsteps[numanim] = (gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim] & 16) / 16 + 1;
								if (animsteps[numanim] > animmax[numanim])
									animsteps[numanim] = 1;
								animrep[numanim]++;
							}

						} else if (animsteps[numanim] > animmax[numanim]) {
							if ((gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim] & 2) != 2)
								animsteps[numanim]--;
							sw = 0;
							animticks[numanim] = 99999;
						}
					}
				}
			}
		}
		// Step 0, set below for a closed gate with bit 1, lasts only until the next call.
		if (animsteps[numanim] == 0)
			animsteps[numanim] = 1;

		for (int a = 0; a < numanimspr; a++) {
			if (gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_ANMS + 5][a] == numanim + 1) {
				if (gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_ANMS + 6][a] == animsteps[numanim]) {
					// Flag gate of the sprite (rows + 10 and + 9, as in GetGameObject but without
					// the 11000 form), checked only while playing forward. A closed gate parks the
					// timer at 100000, so update reevaluates it every frame until it opens.
					if (!animback[numanim]
							&& gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_ANMS + 10][a] != 0) {
						int nflag = gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + LOC_DATA_ANMS + 10][a];
						int nrflag;
						if (nflag > 0) {
							nrflag = nflag - 1;
							if (gameDef[6][0][nflag - 1] <= gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_ANMS + 9][a])
								nflag = 0;
						} else {
							nrflag = nflag * -1 - 1;
							if (gameDef[6][0][nflag
									* -1 - 1] > gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_ANMS + 9][a])
								nflag = 0;
						}
						if (nflag != 0) {
							if (animticks[numanim] == 100000 || sw == 1)
								animticks[numanim] = gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + LOC_DATA_ANMS + 13][a] / 100.0f;
						} else {
							animticks[numanim] = 100000;
							if (animsteps[numanim] == 1) {
								// On step 1, a gate flag at -100 or lower jumps the animation to
								// its last step and stops it.
								if (gameDef[6][0][nrflag] <= -100) {
									animsteps[numanim] = animmax[numanim];
									if ((gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS
											+ LOC_DATA_ANMS2][numanim] & 2) == 2)
										animsteps[numanim]++;
									a = 0;
									sw = 0;
									animticks[numanim] = 99999;
									continue;
								} else if ((gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS
										+ LOC_DATA_ANMS2][numanim] & 1) == 1)
									animsteps[numanim] = 0;
							}
						}

					} else if (animticks[numanim] == 100000 || sw == 1)
						animticks[numanim] = gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + LOC_DATA_ANMS + 13][a] / 100.0f;

					// On a forward step, the flag named by a positive row + 12 gets row + 11
					// added, or with an amount of 0 is set to 1 when the step is left. Backward
					// steps use a negative number the same way. This is skipped while a save is
					// restored, because the saved flags already hold these changes.
					if (!justloaded) {
						if (animticks[numanim] != 100000 && animticks[numanim] != 99999) {
							if (!animback[numanim]
									&& gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS + LOC_DATA_ANMS + 12][a] > 0) {
								if (gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + LOC_DATA_ANMS + 11][a] != 0) {
									gameDef[6][0][gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS + LOC_DATA_ANMS + 12][a] - 1] += gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS + LOC_DATA_ANMS + 11][a];
								} else
									animspset[numanim] = gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS + LOC_DATA_ANMS + 12][a];
							} else if (animback[numanim]
									&& gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS + LOC_DATA_ANMS + 12][a] < 0) {
								if (gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + LOC_DATA_ANMS + 11][a] != 0)
									gameDef[6][0][gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS
											+ LOC_DATA_ANMS + 12][a] * -1 - 1] += gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS + LOC_DATA_ANMS + 11][a];
								else
									animspset[numanim] = gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS + LOC_DATA_ANMS + 12][a] * -1;

							}
						}
					}
					break;
				}
			}
		}
	}

	// finds the shortest path over the way points and starts walking
	private void GoToPoint(int numpoint) {
		int actpoint;

		// While a segment is being walked, the new target is only queued in wnextpoint (or cleared
		// if it is the current target), and HeroNextStep re-plans at the next waypoint. If the
		// hero already stands on the target, only a walk wait is released.
		if (!(nextpoint == 0)) {
			if (!(targetpoint == numpoint))
				wnextpoint = numpoint;
			else
				wnextpoint = 0;
		} else if (heropoint == numpoint) {
			if (waitnextaction == 1)
				waitnextaction = 0;
		} else {
			// Dijkstra from heropoint. Ways (rows LOC_DATA_PATHW and + 1 for the ends, + 4 for the
			// cost) work in both directions, and 50000 stands for unreached. Each of numpathp
			// rounds relaxes the ways at actpoint and then picks the nearest unvisited waypoint.
			Arrays.fill(wpwasthere, false);
			wpwasthere[heropoint - 1] = true;
			Arrays.fill(wplength, 50000);
			wplength[heropoint - 1] = 0;
			actpoint = heropoint;
			for (int b = 0; b < numpathp; b++) {
				for (int a = 0; a < numpaths; a++) {
					if (gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + LOC_DATA_PATHW][a] == actpoint) {
						if (wplength[actpoint - 1]
								+ gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + LOC_DATA_PATHW + 4][a] < wplength[gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + LOC_DATA_PATHW + 1][a] - 1]) {
							wplength[gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_PATHW + 1][a] - 1] = wplength[actpoint - 1]
									+ gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS + LOC_DATA_PATHW + 4][a];
							wplastp[gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_PATHW + 1][a] - 1] = gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_PATHW][a];
							wplastw[gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_PATHW + 1][a] - 1] = a;
						}
					} else if (gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + LOC_DATA_PATHW + 1][a] == actpoint) {
						if (wplength[actpoint
								- 1]
								+ gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + LOC_DATA_PATHW + 4][a] < wplength[gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + LOC_DATA_PATHW][a] - 1]) {
							wplength[gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_PATHW][a] - 1] = wplength[actpoint
									- 1]
									+ gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS + LOC_DATA_PATHW + 4][a];
							wplastp[gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_PATHW][a] - 1] = gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_PATHW + 1][a];
							wplastw[gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_PATHW][a] - 1] = a;
						}
					}
				}
				wpwasthere[actpoint - 1] = true;
				int min = 50000;
				for (int a = 0; a < numpathp; a++) {
					if (min > wplength[a] && !wpwasthere[a]) {
						min = wplength[a];
						actpoint = a + 1;
					}
				}
			}

			// Back-tracking wplastp from the target finds the first waypoint after heropoint. For
			// a path 1, 4, 7 from 1 to 7, the loop visits 7 and then 4, leaving nextpoint at 4.
			int backpoint = numpoint;
			if (wplength[numpoint - 1] == 50000) { // unreachable
				nextpoint = 0;
				targetpoint = 0;
				if (waitnextaction == 1)
					waitnextaction = 0;
			} else {
				targetpoint = numpoint;

				do {
					nextpoint = backpoint;
					backpoint = wplastp[backpoint - 1];
				} while (backpoint != heropoint);

				// herodirect is 2 towards larger x (or equal x and larger y) and 3 otherwise. It
				// picks the walk animation row of the way used to reach nextpoint.
				if (gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][nextpoint - 1] > gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][heropoint - 1])
					herodirect = 2;
				else if (gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][nextpoint - 1] < gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][heropoint - 1])
					herodirect = 3;
				else if (gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][nextpoint - 1] > gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][heropoint - 1])
					herodirect = 2;
				else
					herodirect = 3;

				heroanim = (gameDef[5][herodirect + LOC_DATA_PATHW + (gameroom - 1)
						* LOC_DATA_ROWS][wplastw[nextpoint - 1]]);
				herostep = 0;

				// A ykoef of 10000 marks a segment with no change in y, which avoids dividing by
				// zero.
				if (gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][nextpoint - 1]
						- gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][heropoint - 1] == 0)
					ykoef = 10000;
				else
					ykoef = (float) (gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][nextpoint - 1] - gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][heropoint - 1])
							/ (gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][nextpoint - 1] - gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][heropoint - 1]);

				if (Math.abs(ykoef) >= 1) {
					if (gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][nextpoint - 1] > gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][heropoint - 1])
						herodirect2 = 1;
					else
						herodirect2 = 0;
				} else {
					if (gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][nextpoint - 1] > gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][heropoint - 1])
						herodirect2 = 3;
					else
						herodirect2 = 2;
				}

				// The first frame step moves the hero at once.
				HeroNextStep();
			}
		}
	}

	/**
	 * Advances a standing hero animation, looping after its last step. Reaching the last step
	 * releases a script waiting on it (wait 3). The new sprite's delay becomes the timer, and when
	 * row 12 names a flag, that flag is set to row 11's value.
	 */
	private void HeroNextAnimStep() {
		if (ganimmax.length >= heroanim) {
			herostep++;
			if (herostep >= ganimmax[heroanim - 1]) {
				if (waitnextaction == 3)
					waitnextaction = 0;
				if (herostep > ganimmax[heroanim - 1])
					herostep = 1;
			}
			for (int a = 0; a < gnumanimspr; a++) {
				if (gameDef[8][5][a] == heroanim
						&& gameDef[8][6][a] == herostep) {
					ganimtick = gameDef[8][13][a] / 100.0f;
					if (gameDef[8][12][a] != 0)
						gameDef[6][0][gameDef[8][12][a] - 1] = gameDef[8][11][a];
				}
			}
		}
	}

	/**
	 * Moves the walking hero one frame along the segment from heropoint to nextpoint. On reaching
	 * nextpoint it stops, re-plans, or starts the next segment.
	 */
	private void HeroNextStep() {
		// A walk animation with several steps cycles through steps 2 to max, so step 1 is only its
		// start. The move is the change in anchor plus offset from the previous sprite to this
		// one. Heroes at size 25, 50 or 75 or less move 40, 60 or 80 percent of it, unless that
		// rounds x to 0; for example, difx 5 at size 40 becomes 3.
		if (!(ganimmax[heroanim - 1] == 1)) {
			herostep++;
			if (herostep > ganimmax[heroanim - 1])
				herostep = 2;
			for (int a = 0; a < gnumanimspr; a++) {
				if (gameDef[8][5][a] == heroanim
						&& gameDef[8][6][a] == herostep) {
					ganimtick = gameDef[8][13][a] / 100.0f;
					if (herostep > 1 && a > 0) {
						// movement between two frames, scaled by hero size
						difx = ((gameDef[8][7][a] + gameDef[8][3][a])
								- gameDef[8][7][a - 1] - gameDef[8][3][a - 1]);
						dify = ((gameDef[8][8][a] + gameDef[8][4][a])
								- gameDef[8][8][a - 1] - gameDef[8][4][a - 1]);
						if (herosize <= 25) {
							if ((Math.abs(difx * 40 / 100) > 0)) {
								difx = (difx * 40 / 100);
								dify = (dify * 40 / 100);
							}
						} else if (herosize <= 50) {
							if ((Math.abs(difx * 60 / 100) > 0)) {
								difx = (difx * 60 / 100);
								dify = (dify * 60 / 100);
							}
						} else if (herosize <= 75)
							if ((Math.abs(difx * 80 / 100) > 0)) {
								difx = (difx * 80 / 100);
								dify = (dify * 80 / 100);
							}
						// The larger of difx and dify drives the move along the segment's slope.
						// When the segment's main axis is the other one, the step length
						// sqrt(difx² + dify²) is used along that axis instead, signed towards
						// nextpoint.
						if (Math.abs(difx) > Math.abs(dify)) {

							if (ykoef < 10000) {
								if (Math.abs(ykoef) > 1) {
									heroy += difx / ykoef;
									herox += difx;
								} else {
									double difspc = Math.sqrt(difx * difx
											+ dify * dify);
									if (gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][nextpoint
											- 1] < gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][heropoint - 1])
										difspc *= -1;
									heroy += difspc;
									herox += ykoef * difspc;
								}
							} else
								herox += difx;
						} else {
							if (Math.abs(ykoef) < 1) {
								herox += dify * ykoef;
								heroy += dify;
							} else {
								double difspc = Math.sqrt(difx * difx
										+ dify * dify);
								if (gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][nextpoint - 1] < gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][heropoint - 1])
									difspc *= -1;
								herox += difspc;
								heroy += difspc / ykoef;
							}
						}
					}
					break;
				}
			}
		} else {
			// A one-step walk animation moves 20 units per frame along the main axis, and 20
			// scaled by the slope along the other axis.
			herostep = 1;
			if (gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][nextpoint - 1] > gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][heropoint - 1]) {
				if (Math.abs(ykoef) < 1)
					herox += 20 * Math.abs(ykoef);
				else
					herox += 20;
			} else if (gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][nextpoint - 1] < gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][heropoint - 1]) {
				if (Math.abs(ykoef) < 1)
					herox -= 20 * Math.abs(ykoef);
				else
					herox -= 20;
			}
			if (gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][nextpoint - 1] > gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][heropoint - 1]) {
				if (Math.abs(ykoef) >= 1)
					heroy += 20 / Math.abs(ykoef);
				else
					heroy += 20;
			} else if (gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][nextpoint - 1] < gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][heropoint - 1]) {
				if (Math.abs(ykoef) >= 1)
					heroy -= 20 / Math.abs(ykoef);
				else
					heroy -= 20;
			}

			for (int a = 0; a < gnumanimspr; a++) {
				if (gameDef[8][5][a] == heroanim
						&& gameDef[8][6][a] == herostep) {
					ganimtick = gameDef[8][13][a] / 100.0f;
				}
			}
		}
		float partpath;
		boolean finished = false;

		// partpath is the segment length divided by the remaining distance on the main axis, and
		// depth and size become next - (next - start) / partpath. From x 100 to 300 with herox at
		// 250, partpath is 200/50 = 4, so a size going from 60 to 100 becomes 100 - 40/4 = 90.
		// finished is set once nextpoint is reached or passed.
		if (Math.abs(ykoef) >= 1) {
			partpath = (float) (gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][nextpoint - 1] - gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][heropoint - 1])
					/ (gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][nextpoint - 1] - herox);

			if (gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][nextpoint - 1] >= gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][heropoint - 1]) {
				if (herox >= gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][nextpoint - 1])
					finished = true;
			} else if (herox <= gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][nextpoint - 1])
				finished = true;

		} else {
			partpath = (float) (gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][nextpoint - 1] - gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][heropoint - 1])
					/ (gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][nextpoint - 1] - heroy);

			if (gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][nextpoint - 1] >= gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][heropoint - 1]) {
				if (heroy >= gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][nextpoint - 1])
					finished = true;
			} else if (heroy <= gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][nextpoint - 1])
				finished = true;

		}

		// avoid division by zero
		if (partpath == 0)
			partpath = 0.0001f;
		heroz = Math
				.round(gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 4][nextpoint - 1]
						- ((gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + LOC_DATA_PATHP + 4][nextpoint - 1] - gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + LOC_DATA_PATHP + 4][heropoint - 1]) / partpath));
		herosize = Math
				.round(gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 5][nextpoint - 1]
						- ((gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + LOC_DATA_PATHP + 5][nextpoint - 1] - gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + LOC_DATA_PATHP + 5][heropoint - 1]) / partpath));

		// Snaps the hero to the waypoint and, unless the walk is redirected or over, picks the
		// following waypoint. Waypoints at the same position as the current one are passed over
		// within this loop.
		if (finished) {
			do {
				herox = gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][nextpoint - 1];
				heroy = gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][nextpoint - 1];
				herosize = gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 5][nextpoint - 1];
				heroz = gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 4][nextpoint - 1];
				heropoint = nextpoint;
				// A queued new target restarts path finding from this waypoint.
				if (!(wnextpoint == 0)) {
					if (!(wnextpoint == heropoint)) {
						int tmpp = wnextpoint;
						nextpoint = 0;
						wnextpoint = 0;
						GoToPoint(tmpp);
						return;
					} else
						targetpoint = heropoint;
				}
				heroanimate = false;
				heroXanimate = false;
				// At the target, the hero plays the waypoint's animation if it has one. Otherwise
				// it stands facing herodirect2 and, when no action runs, turns towards the tap
				// kept in xtap and ytap.
				if (heropoint == targetpoint) {
					nextpoint = 0;
					targetpoint = 0;
					if (!(gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + LOC_DATA_PATHP + 3][heropoint - 1] == 0)) {
						heroanim = gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + LOC_DATA_PATHP + 3][heropoint - 1];
						heroanimate = true;
						heroXanimate = true;
						ganimtick = 0;
					} else {
						heroanim = gameDef[0][1][herodirect2];
						herostep = 1;
						heroobj = GetGameHeroObject(true);
						// turn the hero towards the tapped point
						if (xtap < heroobj[3]) {
							herosee = 0;
							if (ytap < heroobj[4]) {
								if (heroobj[3] - xtap < heroobj[4] - ytap)
									herosee = 2;
							} else if (ytap > heroobj[4] + heroobj[8]
									* herosize / 100) {
								if (heroobj[3] - xtap < (ytap - heroobj[4]
										- heroobj[8] * herosize / 100))
									herosee = 3;
							}
						} else if (xtap > heroobj[3] + heroobj[7] * herosize
								/ 100) {
							herosee = 1;
							if (ytap < heroobj[4]) {
								if (xtap - heroobj[3] - heroobj[7]
										* herosize / 100 < heroobj[4] - ytap)
									herosee = 2;
							} else if (ytap > heroobj[4] + heroobj[8]
									* herosize / 100) {
								if (xtap - heroobj[3] - heroobj[7] * herosize
										/ 100 < (ytap - heroobj[4] - heroobj[8]
										* herosize / 100))
									herosee = 3;
							}
						} else if (ytap < heroobj[4])
							herosee = 2;
						else if (ytap > heroobj[4] + heroobj[8] * herosize
								/ 100)
							herosee = 3;
						else
							herosee = -1;

						if (!(herosee == -1) && doaction == -1) {
							heroanim = gameDef[0][1][herosee];
							heroanimate = false;
							herosee = -1;
						}
					}
					herostep = 1;
					if (waitnextaction == 1)
						waitnextaction = 0;
					return;
				}

				// wplastp still holds the last Dijkstra result and heropoint lies on that path, so
				// back-tracking from targetpoint gives the next waypoint.
				int backpoint = targetpoint;
				do {
					nextpoint = backpoint;
					backpoint = wplastp[backpoint - 1];
				} while (backpoint != heropoint);
				if (gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][nextpoint - 1] == gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][heropoint - 1]
						&& gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][nextpoint - 1] == gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][heropoint - 1])
					heropoint = nextpoint;
				else
					finished = false;

			} while (finished);

			if (gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][nextpoint - 1] > gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][heropoint - 1])
				herodirect = 2;
			else if (gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][nextpoint - 1] < gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][heropoint - 1])
				herodirect = 3;
			else if (gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][nextpoint - 1] > gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][heropoint - 1])
				herodirect = 2;
			else
				herodirect = 3;

			// A step beyond the new animation's range restarts at 2, or at 1 for a single-step
			// animation.
			heroanim = (gameDef[5][herodirect + LOC_DATA_PATHW + (gameroom - 1)
					* LOC_DATA_ROWS][wplastw[nextpoint - 1]]);
			if (herostep > ganimmax[heroanim - 1])
				if (ganimmax[heroanim - 1] > 1)
					herostep = 2;
				else
					herostep = 1;

			if (gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][nextpoint - 1]
					- gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][heropoint - 1] == 0)
				ykoef = 10000;
			else
				ykoef = (float) (gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][nextpoint - 1] - gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][heropoint - 1])
						/ (gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][nextpoint - 1] - gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][heropoint - 1]);

			if (Math.abs(ykoef) >= 1) {
				if (gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][nextpoint - 1] > gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][heropoint - 1])
					herodirect2 = 1;
				else
					herodirect2 = 0;
			} else {
				if (gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][nextpoint - 1] > gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][heropoint - 1])
					herodirect2 = 3;
				else
					herodirect2 = 2;
			}
		}
	}

	/**
	 * Dry run of the current action's steps that decides whether it reacts. Conditions 3 to 6
	 * compare the flag in parameter 1 with parameter 2: they fall through when true, and a failed
	 * one skips its block. Types 1 and 2 accept the action only if the used item matches. Other
	 * steps accept it when sw is false and are passed over when sw is true. Reaching the end gives
	 * false.
	 */
	private boolean UserActionCheck(boolean sw) {
		boolean flagok = true;
		int numcond;

		for (int ax = 0; ax < lenaction; ax++) {
			switch (Integer
					.parseInt(gameDefStr[gameroom - 1][0][doaction][ax])) {
			case 1:
			case 2:
				if (!(useditem == -1)
						&& items[useditem] == Integer
								.parseInt(gameDefStr[gameroom - 1][1][doaction][ax]))
					return flagok;
				break;
			case 3:
				if (gameDef[6][0][Integer
						.parseInt(gameDefStr[gameroom - 1][1][doaction][ax]) - 1] == Integer
						.parseInt(gameDefStr[gameroom - 1][2][doaction][ax]))
					continue;
				break;
			case 4:
				if (gameDef[6][0][Integer
						.parseInt(gameDefStr[gameroom - 1][1][doaction][ax]) - 1] > Integer
						.parseInt(gameDefStr[gameroom - 1][2][doaction][ax]))
					continue;
				break;
			case 5:
				if (gameDef[6][0][Integer
						.parseInt(gameDefStr[gameroom - 1][1][doaction][ax]) - 1] < Integer
						.parseInt(gameDefStr[gameroom - 1][2][doaction][ax]))
					continue;
				break;
			case 6:
				if (gameDef[6][0][Integer
						.parseInt(gameDefStr[gameroom - 1][1][doaction][ax]) - 1] != Integer
						.parseInt(gameDefStr[gameroom - 1][2][doaction][ax]))
					continue;
				break;
			case 7:
				// Type 7 with parameter 1 starts an else branch. When it is reached from the true
				// branch, it is skipped up to its closing 7, counting nested conditions; if the
				// script ends first, the check fails.
				if (Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][ax]) == 1) {
					int xnumcond = 1;
					while (true) {
						ax++;
						if (lenaction > ax) {
							if (Integer.parseInt(gameDefStr[gameroom - 1][0][doaction][ax]) == 7) {
								if (xnumcond != 1
										|| Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][ax]) != 1)
									xnumcond--;
							} else if (Integer.parseInt(gameDefStr[gameroom - 1][0][doaction][ax]) < 7)
								xnumcond++;
							if (lenaction > ax && xnumcond > 0)
								continue;
						}
						if (xnumcond != 0)
							return false;
						break;
					}
				}
				break;

			// Type 41 jumps to the action whose id is in parameter 1. A negative id means the
			// entry action 10000. A jump to the same action, or an id of 10000 or more that is not
			// found, gives false; a smaller id that is not found is taken as an action index.
			// doaction and lenaction are restored before returning, so the caller's state is
			// unchanged.
			case 41:
				// check the called action instead
				int xxdoaction = doaction;
				doaction = Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][ax]);
				if (doaction < 0) {
					doaction = 10000;
				}
				for (int cxa = 0; cxa < numactions; cxa++) {
					if (gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + LOC_DATA_ACTA][cxa] == doaction) {
						doaction = cxa;
						break;
					}
				}
				if ((xxdoaction != doaction) && (doaction < 10000)) {
					lenaction = gameDefStr[gameroom - 1][0][doaction].length;
					flagok = UserActionCheck(sw);
				} else {
					flagok = false;
				}
				doaction = xxdoaction;
				lenaction = gameDefStr[gameroom - 1][0][doaction].length;
				return flagok;

			default:
				if (!sw)
					return flagok;
				continue;
			}
			// skip to the end of the failed condition block
			numcond = 1;
			// Each condition opens a level and each type 7 closes one. For steps [3, 21, 7, 22], a
			// failed flag test stops on the 7, and the for loop then moves on to the 22.
			do {
				ax++;
				if (!(lenaction > ax))
					break;
				if (Integer
						.parseInt(gameDefStr[gameroom - 1][0][doaction][ax]) == 7)
					numcond--;
				else if (Integer
						.parseInt(gameDefStr[gameroom - 1][0][doaction][ax]) < 7)
					numcond++;
			} while ((lenaction > ax) && (numcond > 0));
		}
		return false;
	}

	/**
	 * Executes steps of action doaction from stepaction until the script ends, a step sets
	 * waitnextaction, or step 40 raises fadein. update calls it again each frame while doaction is
	 * set. A malformed number or an index out of range ends the action.
	 */
	private void UserAction() {
		boolean flagok;
		boolean xuseditem;
		boolean heroaction = false;
		int numcond;

		if (!(waitnextaction == 1) && !(waitnextaction == 3)) {
			if (!(lenaction > stepaction)) {
				doaction = -1;
				herohidden = false;
				return;
			} else {

				xuseditem = false;
				// A used item must be accepted by the check, otherwise the action is dropped. With
				// a text shown and no item, nothing runs until the text is dismissed.
				if (!(useditem == -1) && !UserActionCheck(true))
					doaction = -1;
				else if (waitnextaction == 4 && useditem == -1)
					;
				else {
					newroom = false;
					try {
						// The state before these steps is what ExportState(false) returns while
						// inaction is set.
						RememberState(false);
						inaction = true;
						do {
							flagok = true;

							switch (Integer
									.parseInt(gameDefStr[gameroom - 1][0][doaction][stepaction])) {

							case 1: // has item
								flagok = false;
								// When the held item is also the item in use, that use counts as
								// handled, so no item text follows.
								for (int a = 0; a < numitems; a++) {
									if (items[a] == Integer.parseInt(
											gameDefStr[gameroom - 1][1][doaction][stepaction])) {
										flagok = true;
										if (!(useditem == -1)
												&& items[useditem] == Integer.parseInt(
														gameDefStr[gameroom - 1][1][doaction][stepaction]))
											xuseditem = true;
										break;
									}
								}
								break;

							case 2: // item used
								if (useditem == -1)
									flagok = false;
								else if (items[useditem] == Integer.parseInt(
										gameDefStr[gameroom - 1][1][doaction][stepaction]))
									xuseditem = true;
								else
									flagok = false;
								break;

							case 3: // flag equals
								if (gameDef[6][0][Integer.parseInt(
										gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] != Integer.parseInt(
										gameDefStr[gameroom - 1][2][doaction][stepaction]))
									flagok = false;
								break;

							case 4: // flag greater
								if (!(gameDef[6][0][Integer.parseInt(
										gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] > Integer.parseInt(
										gameDefStr[gameroom - 1][2][doaction][stepaction])))
									flagok = false;
								break;

							case 5: // flag less
								if (!(gameDef[6][0][Integer.parseInt(
										gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] < Integer.parseInt(
										gameDefStr[gameroom - 1][2][doaction][stepaction])))
									flagok = false;
								break;

							case 6: // flag not equal
								if (gameDef[6][0][Integer.parseInt(
										gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] == Integer.parseInt(
										gameDefStr[gameroom - 1][2][doaction][stepaction]))
									flagok = false;
								break;

							case 7: // end of condition or else branch
								// This is the same else skipping as in UserActionCheck. The loop
								// leaves stepaction on the closing 7, and the stepaction++ below
								// moves past it; an unclosed else ends the action.
								if (Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) == 1) {
									int xnumcond = 1;
									while (true) {
										stepaction++;
										if (lenaction > stepaction) {
											if (Integer.parseInt(gameDefStr[gameroom - 1][0][doaction][stepaction]) == 7) {
												if (xnumcond != 1
														|| Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) != 1)
													xnumcond--;
											} else if (Integer.parseInt(gameDefStr[gameroom - 1][0][doaction][stepaction]) < 7)
												xnumcond++;
											if (lenaction > stepaction && xnumcond > 0)
												continue;
										}
										if (xnumcond != 0)
											stepaction = lenaction;
										break;
									}
								}
								break;

							case 21: // set flag
								gameDef[6][0][Integer.parseInt(
										gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] 
										=   Integer.parseInt(
										gameDefStr[gameroom - 1][2][doaction][stepaction]);
								break;

							case 22: // add to flag
								gameDef[6][0][Integer.parseInt(
										gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] += Integer
										.parseInt(
										gameDefStr[gameroom - 1][2][doaction][stepaction]);
								break;

							case 23: // subtract from flag
								gameDef[6][0][Integer.parseInt(
										gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] -= Integer
										.parseInt(
										gameDefStr[gameroom - 1][2][doaction][stepaction]);
								break;

							case 24: // take item
								AddItem(Integer.parseInt(
								gameDefStr[gameroom - 1][1][doaction][stepaction]));
								break;

							case 25: // walk to point
								// Walking keeps waitnextaction at 1, which pauses the script until
								// HeroNextStep arrives. If the hero already stands there,
								// GoToPoint resets it to 0 and the script goes on.
								waitnextaction = 1;
								wnextpoint = 0;
								GoToPoint(Integer.parseInt(
								gameDefStr[gameroom - 1][1][doaction][stepaction]));
								if (newroom) {
									inaction = false;
									return;
								}
								if (waitnextaction == 1)
									heroaction = true;
								break;

							case 26: // wait until flag equals
								if (gameDef[6][0][Integer.parseInt(
										gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] != Integer.parseInt(
										gameDefStr[gameroom - 1][2][doaction][stepaction])) {
									// Stepping back makes the same step run again on the next
									// frame, until the flag matches.
									waitnextaction = 2;
									stepaction--;

								} else
									waitnextaction = 0;
								break;

							case 27: // hero animation
								// Waits for a walk to end without advancing, so this step is
								// retried.
								if (!(nextpoint == 0)) {
									waitnextaction = 1;
									inaction = false;
									return;
								}
								intrem = heroanim;
								heroanim = (Integer.parseInt(
										gameDefStr[gameroom - 1][1][doaction][stepaction]));
								// -1 keeps the current animation.
								if (heroanim == -1) {
									heroanim = intrem;
								} else {
									herostep = 1;
									heroanimate = true;
									ganimtick = 0;
									waitnextaction = 3;
									heroaction = true;
								}
								break;

							case 28: // hide hero
								herohidden = true;
								heroaction = true;
								break;

							case 29: // place hero at point
								if (!(nextpoint == 0)) {
									waitnextaction = 1;
									inaction = false;
									return;
								}
								// Parameter 1 is the waypoint, with 0 keeping the hero where he
								// is. Parameter 2 is a 1-based index into gameDef[0][1], used when
								// the waypoint has no animation of its own.
								if (!(Integer.parseInt(
								gameDefStr[gameroom - 1][1][doaction][stepaction]) == 0)) {
									heropoint = (Integer.parseInt(
											gameDefStr[gameroom - 1][1][doaction][stepaction]));
									try {
										herox = gameDef[5][(gameroom - 1)
												* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][heropoint - 1];
									} catch (ArrayIndexOutOfBoundsException e) {
										heropoint = 1;
										herox = gameDef[5][(gameroom - 1)
												* LOC_DATA_ROWS + LOC_DATA_PATHP + 1][heropoint - 1];
									}
									heroy = gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS + LOC_DATA_PATHP + 2][heropoint - 1];
									herosize = gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS + LOC_DATA_PATHP + 5][heropoint - 1];
									heroz = gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS + LOC_DATA_PATHP + 4][heropoint - 1];
									if (!(gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS + LOC_DATA_PATHP + 3][heropoint - 1] == 0)) {
										heroanim = gameDef[5][(gameroom - 1)
												* LOC_DATA_ROWS + LOC_DATA_PATHP + 3][heropoint - 1];
										heroanimate = true;
										heroXanimate = true;
										ganimtick = 0;
									} else
										heroanim = (gameDef[0][1][Integer.parseInt(
												gameDefStr[gameroom - 1][2][doaction][stepaction]) - 1]);
								}
								herohidden = false;
								heroaction = true;
								break;

							case 30: // go to another location
								// Parameter 2 is the arrival waypoint, parameter 3 the 1-based
								// standing animation, and parameter 1 the location. -1 in
								// parameter 2 changes nothing. -1 in parameter 3 keeps the
								// animation, but heropoint stays changed. -1 in parameter 1 sets
								// waypoint and animation without a location change.
								intrem = heropoint;
								heropoint = (Integer.parseInt(
								gameDefStr[gameroom - 1][2][doaction][stepaction]));
								if (heropoint == -1) {
									heropoint = intrem;
								} else {
									intrem = heroanim;
									heroanim = Integer.parseInt(gameDefStr[gameroom - 1][3][doaction][stepaction]);
									if (!(heroanim == -1)) {
										heroanim = gameDef[0][1][heroanim - 1];
										herostep = 1;
										heroanimate = false;
										heroXanimate = false;
										herohidden = false;
										intrem = (Integer.parseInt(
												gameDefStr[gameroom - 1][1][doaction][stepaction]));
										if (!(intrem == -1)) {
											// Entering the location replaces doaction with its
											// entry action, which may already have run its first
											// steps. The new state is snapshotted and this script
											// stops.
											NewLocation(intrem, true);
											newroom = true;
											herosee = -1;
											inaction = false;
											RememberState(true);
											return;
										}
									} else
										heroanim = intrem;
								}

								break;

							// Steps 31 to 34 show a text with direction code 1 to 4. The default
							// language uses parameter 3, other languages use alltxts at parameter
							// 1, and "--" appears when that is out of range. PrepareText sets wait
							// 4, which stops this loop until a tap.
							case 31:
								if (langnow.equals(deflang))
									PrepareText(1,
											gameDefStr[gameroom - 1][3][doaction][stepaction]);
								else
									try {
										PrepareText(1,
												alltxts[Integer.parseInt(
												gameDefStr[gameroom - 1][1][doaction][stepaction])]);
									} catch (ArrayIndexOutOfBoundsException e) {
										PrepareText(1, "--");
									}
								break;

							case 32:
								if (langnow.equals(deflang))
									PrepareText(2,
											gameDefStr[gameroom - 1][3][doaction][stepaction]);
								else
									try {
										PrepareText(2,
												alltxts[Integer.parseInt(
												gameDefStr[gameroom - 1][1][doaction][stepaction])]);
									} catch (ArrayIndexOutOfBoundsException e) {
										PrepareText(2, "--");
									}
								break;

							case 33:
								if (langnow.equals(deflang))
									PrepareText(3,
											gameDefStr[gameroom - 1][3][doaction][stepaction]);
								else
									try {
										PrepareText(3,
												alltxts[Integer.parseInt(
												gameDefStr[gameroom - 1][1][doaction][stepaction])]);
									} catch (ArrayIndexOutOfBoundsException e) {
										PrepareText(3, "--");
									}
								break;

							case 34:
								if (langnow.equals(deflang))
									PrepareText(4,
											gameDefStr[gameroom - 1][3][doaction][stepaction]);
								else
									try {
										PrepareText(4,
												alltxts[Integer.parseInt(
												gameDefStr[gameroom - 1][1][doaction][stepaction])]);
									} catch (ArrayIndexOutOfBoundsException e) {
										PrepareText(4, "--");
									}
								break;

							case 35: // pause
								// The state is snapshotted before dopause is raised for PauseNow.
								RememberState(true);
								dopause = true;
								break;

							case 36: // delete item
								DeleteItem(Integer.parseInt(
								gameDefStr[gameroom - 1][1][doaction][stepaction]));
								break;

							case 37: // music
								musicnow = Integer.parseInt(
								gameDefStr[gameroom - 1][1][doaction][stepaction]);
								break;

							case 38: // sound, alternating between two slots
								if (firstsnd) {
									newsound[0] = Integer.parseInt(
									gameDefStr[gameroom - 1][1][doaction][stepaction]);
									firstsnd = false;
								} else {
									newsound[1] = Integer.parseInt(
									gameDefStr[gameroom - 1][1][doaction][stepaction]);
									firstsnd = true;
								}
								break;

							case 39: // toggle uninterruptible mode
								// Entering the mode keeps the pre-script snapshot, because
								// inaction makes ExportState(false) return remstate. Leaving the
								// mode also clears the entry-action mark.
								if (uninter) {
									uninter = false;
									defaultact = false;
								} else {
									RememberState(false);
									uninter = true;
								}

								break;

							case 40:
								// Ends this run of steps; FadeIn reports the flag and clears it.
								fadein = true;
								break;

							// Jumps into another action from its first step. If the target is
							// this action, or an id of 10000 or more that is not found, the current
							// action ends.
							case 41: // continue with another action
								// A found target starts from its first step on the next call, and
								// this run ends here.
								int xxdoaction = doaction;
								doaction = Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]);
								if (doaction < 0) {
									doaction = 10000;
								}
								for (int cxa = 0; cxa < numactions; cxa++) {
									if (gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS + LOC_DATA_ACTA][cxa] == doaction) {
										doaction = cxa;
										break;
									}
								}
								if ((xxdoaction != doaction) && (doaction < 10000)) {
									stepaction = 0;
									lenaction = gameDefStr[gameroom - 1][0][doaction].length;
									inaction = false;
									return;
								} else {
									doaction = xxdoaction;
									stepaction = lenaction;
								}
								break;
							}

							// a failed condition skips to the end of its block
							if (!flagok) {
								numcond = 1;
								do {
									stepaction++;
									if (!(lenaction > stepaction))
										break;
									if (Integer.parseInt(gameDefStr[gameroom - 1][0][doaction][stepaction]) == 7)
										numcond--;
									else if (Integer.parseInt(gameDefStr[gameroom - 1][0][doaction][stepaction]) < 7)
										numcond++;

								} while ((lenaction > stepaction) && (numcond > 0));
							}
							stepaction++;
						} while ((lenaction > stepaction) && (waitnextaction == 0) && !fadein);
					} catch (NumberFormatException  | ArrayIndexOutOfBoundsException e) {
						stepaction = lenaction;
					}

					// The used item is released after an action started on the hero, or after a
					// step matched it. Otherwise it stays, and update shows the item's own text
					// once no action runs.
					if (!(useditem == -1) && gheroaction)
						useditem = -1;
					if (!(useditem == -1) && xuseditem)
						useditem = -1;

					inaction = false;
					// When the script is done, the action is cleared and a hidden hero is shown
					// again.
					if (!(lenaction > stepaction)) {
						doaction = -1;
						herohidden = false;
						defaultact = false;
					}
					// Moving the hero from a script cancels a pending tap facing.
					if (heroaction)
						herosee = -1;
				}
			}
		}
	}

	public boolean UnInterruptible() {
		return uninter;
	}

	/**
	 * Reports step 40's request once, then clears it.
	 */
	public boolean FadeIn() {
		boolean retval = false;

		if (fadein) {
			fadein = false;
			retval = true;
		}

		return retval;
	}

	/**
	 * Reports step 35's pause request once, then clears it.
	 */
	public boolean PauseNow() {
		boolean retval = dopause;
		dopause = false;
		return retval;
	}

	/**
	 * Stores a snapshot. With sw false during a script or an uninterruptible sequence, this only
	 * stores the existing snapshot again.
	 */
	public void RememberState(boolean sw) {
		remstate = ExportState(sw);
	}

	/**
	 * Serialises the state as comma-separated fields: language, location, waypoint, music, item
	 * count and ids, flag count and flags, four fields per animation (step, back 0/1, repeats,
	 * timer), and the entry-action mark. For example, "en,3,2,1,2,5,9,..." is location 3, waypoint
	 * 2, music 1, with items 5 and 9. While uninterruptible or inside a script, with sw false, the
	 * last snapshot is returned instead.
	 */
	public String ExportState(boolean sw) {
		if ((uninter || inaction) && !sw)
			return remstate;
		else {
			String state = "";

			state = state + langnow + ",";
			state = state + gameroom + ",";
			state = state + heropoint + ",";
			state = state + musicnow + ",";

			state = state + numitems + ",";
			for (int a = 0; a < numitems; a++)
				state = state + items[a] + ",";

			try {
				int numflgs = gameDef[6][0].length;
				state = state + numflgs + ",";
				for (int a = 0; a < numflgs; a++)
					state = state + gameDef[6][0][a] + ",";

				for (int a = 0; a < numanims; a++) {
					int xbool;
					if (animback[a])
						xbool = 1;
					else
						xbool = 0;

					state = state + animsteps[a] + "," + xbool + ","
							+ animrep[a] + "," + animticks[a] + ",";
				}
				if (defaultact)
					state = state + "1";
				else
					state = state + "0";

				return state;
			} catch (NullPointerException e) {
				// Returned when no game data has been parsed yet.
				return "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1";
			}
		}
	}

	/**
	 * Reverses ExportState. A different saved language only switches langnow and returns true,
	 * restoring nothing else. A save with more flags than the definition restarts at location 1,
	 * waypoint 1, with no items. Otherwise the flags are restored, and the location is rebuilt
	 * without running its entry action. Then the animation state is taken from the save, and the
	 * entry action is dropped if the save marks it 0.
	 */
	public boolean ImportState(String state) {

		String[] statear = state.split(",", -1);

		if (!langnow.equals(statear[0])) {
			// saved in another language: switch and report it
			langnow = statear[0];
			return true;
		} else {
			gameroom = Integer.parseInt(statear[1]);
			heropoint = Integer.parseInt(statear[2]);
			musicnow = Integer.parseInt(statear[3]);
			int a;
			numitems = Integer.parseInt(statear[4]);
			for (a = 0; a < numitems; a++)
				items[a] = Integer.parseInt(statear[a + 5]);

			// The flag count follows the items; with 2 items it is field 7.
			int numflgs = Integer.parseInt(statear[numitems + 5]);
			if (gameDef[6][0].length < numflgs) {
				gameroom = 1;
				heropoint = 1;
				numitems = 0;
				NewLocation(gameroom, true);
				return false;
			} else {
				for (a = 0; a < numflgs; a++)
					gameDef[6][0][a] = Integer.parseInt(statear[numitems + 6 + a]);

				NewLocation(gameroom, false);

				for (a = 0; a < numanims; a++) {
					animsteps[a] = Integer.parseInt(statear[numitems + 6 + numflgs + a * 4]);
					if (Integer.parseInt(statear[numitems + 6 + numflgs + a * 4 + 1]) == 0)
						animback[a] = false;
					else
						animback[a] = true;
					animrep[a] = Integer.parseInt(statear[numitems + 6 + numflgs + a * 4 + 2]);
					animticks[a] = Float.parseFloat(statear[numitems + 6 + numflgs + a * 4 + 3]);
				}
				if (Integer.parseInt(statear[numitems + 6 + numflgs + numanims * 4]) == 0) {
					doaction = -1;
					defaultact = false;
				}

				justloaded = true;
				NewLocationX();
			}
		}

		return false;
	}

	// splits the text into at most 10 rows; "@$@" forces a line break
	public void PrepareText(int dir, String text) {

		// Words are split on single spaces. A one-character word that is not punctuation is joined
		// to the next word, so it never ends a row.
		String[] textar = text.split(" ");
		String space = "";
		int rowlen = 0;
		int numrows = 0;
		printtext[numrows] = "";

		for (int a = 0; a < textar.length; a++) {
			if ((textar[a].length() < 2) && (a + 1 < textar.length)
					&& !textar[a].equals(".") && !textar[a].equals(",")
					&& !textar[a].equals(";") && !textar[a].equals(":")
					&& !textar[a].equals("?") && !textar[a].equals("!")
					&& !textar[a].equals("%") && !textar[a + 1].equals("@$@"))
				textar[a + 1] = textar[a] + " " + textar[a + 1];
			else {
				// Chinese rows hold 17 characters and others 34.
				if (langnow.equals("zh"))
					rowlength = ROW_LENGTH / 2;
				else
					rowlength = ROW_LENGTH;

				// A word that would bring the row (spaces not counted) to rowlength or beyond
				// starts a new row, unless the row is empty. "@$@" always starts a new row, taking
				// the word after it as the row's start.
				if ((textar[a].length() + rowlen >= rowlength && rowlen != 0)
						|| textar[a].equals("@$@")) {
					numrows++;
					if (numrows <= 9) {
						if (textar[a].equals("@$@")) {
							if (a + 1 < textar.length) {
								a++;
								printtext[numrows] = textar[a];
								rowlen = textar[a].length();
							} else {
								printtext[numrows] = "";
								rowlen = 0;
							}
						} else {
							printtext[numrows] = textar[a];
							rowlen = textar[a].length();
						}
					} else
						break;
				} else {
					rowlen += textar[a].length();
					printtext[numrows] += space + textar[a];
					space = " ";
				}
				// A row grown longer than rowlength + 2 by one long word is cut at rowlength, or
				// two characters later if the character at rowlength + 1 is a space. The rest is
				// put back as the current word for a new row.
				if (rowlen > rowlength + 2) {
					int corr;
					if (printtext[numrows].substring(rowlength + 1,
							rowlength + 2).equals(" "))
						corr = 2;
					else
						corr = 0;

					textar[a] = printtext[numrows].substring(rowlength + corr);
					printtext[numrows] = printtext[numrows].substring(0,
							rowlength + corr);
					a--;
					numrows++;
					if (numrows <= 9) {
						printtext[numrows] = "";
						rowlen = 0;
						space = "";
					} else
						break;
				}
			}
		}

		// showtext[1] ends as the number of rows used, and a text needing more than 10 rows is cut
		// at 10. Codes below 99 pause the script until a tap, and 100 releases such a pause.
		showtext[0] = dir;
		if (numrows < 10)
			numrows++;
		showtext[1] = numrows;
		if (dir < 99)
			waitnextaction = 4;
		else if (dir == 100) {
			if (waitnextaction == 4)
				waitnextaction = 0;
		}
	}

	/**
	 * Per-frame step, in this order: the script, then hero facing, then a pending item use, then
	 * the hero's walk, animation or idle, then the location animation timers. deltaTime is also
	 * added to tapdelay and tickTime.
	 */
	public void update(float deltaTime) {

		if (doaction != -1) {
			UserAction();
			inactiveuser = 0;
		}

		// Facing from a tap is dropped while walking or during a waypoint or script animation.
		// Facing 3 shows the pose without animating.
		if (!(nextpoint == 0))
			herosee = -1;
		if (heroXanimate)
			herosee = -1;
		if (herosee != -1) {
			heroanim = gameDef[0][1][herosee];
			herostep = 1;
			if (herosee == 3)
				heroanimate = false;
			else {
				heroanimate = true;
				ganimtick = 0;
			}
			herosee = -1;
		}

		// An item use that no action took up shows the item's own text, except for "#@#" markers.
		// Right after an item was taken, it only applies a "#@#" marker, the same way
		// MaybeDeleteItem does.
		if (!(useditem == -1) && doaction == -1 && !itemjusttaken) {
			if (!GetItemAcText(useditem).startsWith("#@#"))
				PrepareText(1, GetItemAcText(useditem));
			useditem = -1;
		} else if (!(useditem == -1) && doaction == -1 && itemjusttaken) {
			itemjusttaken = false;
			if (GetItemAcText(useditem).length() > 2) {
				if (GetItemAcText(useditem).substring(0, 3).equals("#@#")) {
					try {
						int flgindex = Integer.parseInt(GetItemAcText(useditem).substring(3));
						if (flgindex > 0)
							if (gameDef[6][0].length > flgindex - 1)
								gameDef[6][0][flgindex - 1] = 1;
					} catch (NumberFormatException e) {
					}
					DeleteItem(items[useditem]);
				}
			}
			useditem = -1;
		}

		// A hero at (0, 0) is not animated.
		if ((herox == 0) && (heroy == 0))
			heroanimate = false;
		if (!(nextpoint == 0)) {
			inactiveuser = 0;
			ganimtick -= deltaTime;
			if (ganimtick <= 0)
				HeroNextStep();
		} else if (heroanimate) {
			// A sprite delay giving a timer of 15000 or more ends the hero animation instead of
			// timing it.
			if (ganimtick >= 15000) {
				heroanimate = false;
				heroXanimate = false;
			} else {
				ganimtick -= deltaTime;
				if (ganimtick <= 0)
					HeroNextAnimStep();
			}
		}
		// idle animation after a period of inactivity
		else if (gameDef[0][0][3] != 0) {
			inactiveuser += deltaTime;
			if (inactiveuser > gameDef[0][0][3]) {
				heroanim = gameDef[0][1][3];
				herostep = 1;
				heroanimate = true;
				ganimtick = 0;
			}
		}

		// Running timers count down and step their animation when they reach 0. Stopped (99999)
		// and waiting (100000) animations are skipped here.
		for (int a = 0; a < numanims; a++)
			if (animticks[a] != 100000 &&  animticks[a] != 99999){
				animticks[a] -= deltaTime;
				if (animticks[a] <= 0)
					AnimNextStep(a, 1);
			}

		// Waiting animations are reevaluated every frame, so a gate that opens starts them.
		for (int a = 0; a < numanims; a++) {
			if (animticks[a] == 100000)
				AnimNextStep(a, 0);
		}

		tickTime += deltaTime;
		tapdelay += deltaTime;

	}

}
