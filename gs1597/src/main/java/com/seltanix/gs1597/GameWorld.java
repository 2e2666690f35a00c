/*
 * Runs a table-driven point-and-click game: ParseGameData splits ten delimited section strings
 * into the integer grid gameDef and the per-location action scripts in gameDefStr, and
 * ParseGameDataX then either restores a saved state string or enters the first location. Taps
 * arrive through UserTouch, which starts hotspot actions or item use. Each call to update runs the
 * current action script, walks the hero along a shortest path, and steps hero and scene
 * animations. The flag row gameDef[6][0], the items list and the hero fields are shared by all of
 * these paths. Results are exposed through getters, and the one-shot ones (FadeIn, PauseNow,
 * WasNewLocation, ItemTaken, GetMusic) clear their value when read.
 */
package com.seltanix.gs1597;

import java.util.Arrays;
import java.util.Locale;

public class GameWorld {

	final static float TICK_INITIAL = 0.5f;
	final static float TICK_DECREMENT = 0.05f;

	/**
	 * Characters allowed per text row in PrepareText, before spaces are counted; halved to 17 when
	 * the current language is "zh".
	 */
	final static int ROW_LENGTH = 34;
	/**
	 * Capacity of items; AddItem caps numitems at this value.
	 */
	final static int MAX_ITEMS = 55;
	/**
	 * Number of per-item text blocks (action text, then name) that alltxts holds between the
	 * action texts and the combination texts.
	 */
	final static int ITEMSDTSTR = 2;

	/**
	 * Row offsets inside one location's block in gameDef[5]. Location n starts at row (n - 1) *
	 * LOC_DATA_ROWS, so with 49 rows per block location 3 starts at row 98. Other rows of the
	 * block are addressed by literal offsets elsewhere, such as 29 to 33 for path point x, y,
	 * animation, z and size.
	 */
	final static int LOC_DATA_OBJS = 1;
	final static int LOC_DATA_ANMS = 11 - 1;
	final static int LOC_DATA_PATHP = 29 - 1;
	final static int LOC_DATA_PATHW = 35 - 1;
	/**
	 * Row of action ids. The four rows after it (40 to 43) hold hotspot x, y, width and height,
	 * and rows +5 to +8 are parsed into gameDefStr instead of gameDef.
	 */
	final static int LOC_DATA_ACTA = 40 - 1;
	final static int LOC_DATA_ANMS2 = 27 - 1;
	/**
	 * Rows per location block; ParseGameData sizes gameDefStr as the section-5 row count divided
	 * by this.
	 */
	final static int LOC_DATA_ROWS = 50 - 1;

	/**
	 * gameroom and heropoint are 1-based; nextpoint is the path point the hero is walking toward,
	 * and 0 means not walking.
	 */
	int gameroom;
	int nextpoint;
	int heropoint;

	/**
	 * justloaded stops AnimNextStep from changing flags while a saved state is being restored;
	 * defaultact marks that the running action is the one started automatically on entering the
	 * location.
	 */
	boolean justloaded = false, defaultact;

	int numobjects, numanimspr, gnumanimspr, numanims, gnumanims;
	int numactions, doaction, numpathp, numpaths;

	/**
	 * stepaction indexes the running script in gameDefStr, lenaction is that script's step count,
	 * and numaatexts counts the action texts at the start of alltxts.
	 */
	int stepaction, lenaction, numaatexts, rowlength;
	/**
	 * ykoef is dx/dy of the current walk segment, or 10000 when the segment has no y change.
	 */
	float heroy, herox, ykoef;
	/**
	 * targetpoint is the final walk destination; wnextpoint holds a destination requested while
	 * already walking, taken up on reaching the next point.
	 */
	int targetpoint, intrem, wnextpoint, heroanim, herosize, herostep;
	/**
	 * herodirect (2 or 3) picks which path row gives the walk animation; herodirect2 indexes
	 * gameDef[0][1] for the standing pose on arrival; xtap and ytap keep the last tap so the hero
	 * can face it after walking.
	 */
	int herodirect, herodirect2, difx, dify, heroz, xtap, ytap;

	/**
	 * Accumulates deltaTime since a shown text was last dismissed; UserTouch ignores dismissing
	 * taps until it reaches 0.6.
	 */
	float tapdelay = 0;

	boolean heroanimate, heroXanimate, herohidden;

	/**
	 * Per scene animation arrays are indexed by animation number minus one and rebuilt in
	 * NewLocation; the wp arrays hold path-search distance, predecessor point and predecessor path
	 * index per point.
	 */
	int[] animsteps, animmax, wplength, wplastp, wplastw, animrep;
	int[] ganimmax, animspset;
	/**
	 * Item ids (1-based into section 7) in inventory order; only the first numitems entries are
	 * meaningful.
	 */
	int[] items = new int[MAX_ITEMS];
	/**
	 * Last hero box from GetGameHeroObject, used for tap hit tests and for choosing which way the
	 * hero faces.
	 */
	int[] heroobj = new int[11];

	/**
	 * Time left before each animation steps. The value 100000 means waiting on a flag, and update
	 * re-checks it every frame; 99999 means halted until something resets it.
	 */
	float[] animticks;

	boolean[] animback, wpwasthere;
	/**
	 * Each is cleared when read, by FadeIn, SystemRestart(false) and WasNewLocation respectively.
	 */
	boolean fadein = false, restart = false, newloc = false;
	/**
	 * inaction is true while UserAction runs a script, so ExportState returns the earlier snapshot
	 * instead of a half-applied state.
	 */
	boolean inaction = false, newroom;
	/**
	 * Toggled by script opcode 39; while set, taps are ignored and MenuInterrupt will not dismiss
	 * text.
	 */
	public boolean uninter = false;
	/**
	 * Idle time compared with gameDef[0][0][3] to start the idle hero animation; reset by taps,
	 * actions and walking.
	 */
	float inactiveuser;

	/**
	 * deflang is the language whose texts are embedded in the game data; any other langnow reads
	 * texts from alltxts.
	 */
	String deflang, deflangnm, langnow;

	String[] langs, alltxts, alluitxts, combinetexts;

	/**
	 * Indexed as gameDef[section][row][column]; empty cells parse to 0.
	 */
	int[][][] gameDef;
	/**
	 * Indexed as gameDefStr[location - 1][row 0..3][action][step]: row 0 holds script opcodes,
	 * rows 1 to 3 their parameters, and every step is a string parsed on use.
	 */
	String[][][][] gameDefStr;
	/**
	 * itemtexts[0] holds item action texts and itemtexts[1] item names, both in the default
	 * language, indexed by item id minus one.
	 */
	String[][] itemtexts;

	/**
	 * loadsaved is cleared by DontLoadSaved for a single ParseGameDataX call; remstate holds the
	 * last snapshot from RememberState.
	 */
	boolean dopause, loadsaved = true;
	String remstate;

	/**
	 * showtext[0] is the text mode passed to PrepareText (-1 hides it) and showtext[1] the row
	 * count; printtext holds up to ten rows.
	 */
	int[] showtext = new int[2];
	String[] printtext = new String[10];

	/**
	 * useditem is an index into items or -1. waitnextaction pauses scripts: 0 runs them, 1 waits
	 * for walking, 2 waits for a flag, 3 waits for a hero animation, and 4 waits for a shown text
	 * to be tapped away.
	 */
	int lastnewitem = -1, numitems = 0, useditem = -1, waitnextaction;
	/**
	 * gheroaction is set when an item dropped on the hero started the default action, so
	 * UserAction clears useditem afterwards.
	 */
	boolean gheroaction = false, itemjusttaken = false;

	/**
	 * herosee is a pending facing index into gameDef[0][1] applied by update; -1 means none.
	 */
	int herosee = -1, musicnow = 0;
	/**
	 * Opcode 38 fills these two sound slots in turn, as firstsnd alternates; GetMusic(1) or
	 * GetMusic(2) reads and clears a slot.
	 */
	int[] newsound = new int[2];
	boolean firstsnd = true;

	/**
	 * Time until the hero's next frame; frame times in section 8 row 13 are divided by 100.
	 */
	float ganimtick;
	float tickTime = 0f;
	float tick = TICK_INITIAL;

	/**
	 * DIVIDER2 separates rows of a section, DIVIDER3 separates cells of a row and the entries of
	 * text lists, and DIVIDER4 splits script cells into steps.
	 */
	String DIVIDER1, DIVIDER2, DIVIDER3, DIVIDER4;

	public GameWorld(String div1, String div2, String div3, String div4) {
		this.DIVIDER1 = div1;
		this.DIVIDER2 = div2;
		this.DIVIDER3 = div3;
		this.DIVIDER4 = div4;
	}

	/**
	 * Returns the location number offset by 100, so location 3 gives 103.
	 */
	public int GetGameRoomPS() {
		return (gameroom + 100);
	}

	/**
	 * Expects at least ten section strings, since sections 0 to 9 are read unconditionally. It
	 * rebuilds gameDef, and when dorestart is false it also picks the language. Script rows and
	 * text rows are stored as strings; every other cell must be empty or an integer, or parseInt
	 * throws. Hero position is not set here, because NewLocation does that later.
	 */
	public void ParseGameData(String[] gameDefStrings, boolean dorestart) {

		int a, b, c;
		gameDef = new int[10][][];
		langs = null;

		for (a = 0; a < 10; a++) {
			// The -1 limit keeps trailing empty cells, so rows keep their column count even when
			// their last values are blank.
			String[] tmpstr = gameDefStrings[a].split(DIVIDER2, -1);
			gameDef[a] = new int[tmpstr.length][];
			if (a == 5) {
				// Only whole blocks of LOC_DATA_ROWS rows get a slot, so a trailing partial block
				// has no script storage.
				gameDefStr = new String[(tmpstr.length / LOC_DATA_ROWS)][][][];
			}
			for (b = 0; b < tmpstr.length; b++) {
				int rowInGroup = b % LOC_DATA_ROWS;
				int groupIndex = b / LOC_DATA_ROWS;
				String[] tmpstr2 = tmpstr[b].split(DIVIDER3, -1);
				gameDef[a][b] = new int[tmpstr2.length];

				// Both item text rows are sized from row 3, which assumes row 4 has no more cells.
				if (a == 7 && b == 3) {
					itemtexts = new String[2][tmpstr2.length];
				}
				if (a == 9 && b == 5) {
					combinetexts = new String[tmpstr2.length];
				}
				// The first script row of each location (offset 44) allocates that location's four
				// script rows.
				if (a == 5 && rowInGroup == LOC_DATA_ACTA + 5) {
					gameDefStr[groupIndex] = new String[4][tmpstr2.length][];
				}
				for (c = 0; c < tmpstr2.length; c++) {
					// first section is game config and language data
					if (a == 0 && b == 2) {
						// Row 2 of section 0 holds the default language code, its display name,
						// the action-text count and then any extra language codes, which fill
						// langs.
						switch (c) {
						case 0: {
							deflang = tmpstr2[c];
							break;
						}
						case 1: {
							deflangnm = tmpstr2[c];
							break;
						}
						case 2: {
							numaatexts = Integer.parseInt(tmpstr2[c]);
							if (tmpstr2.length > 3)
								langs = new String[tmpstr2.length - 3];
							break;
						}
						default: {
							langs[c - 3] = tmpstr2[c];
						}
						}
					} else {
						// Script cells split into step arrays; the matching gameDef row keeps
						// zeros because the else branch is skipped.
						if (a == 5 && rowInGroup >= LOC_DATA_ACTA + 5 && rowInGroup <= LOC_DATA_ACTA + 8) {
							gameDefStr[groupIndex][rowInGroup - LOC_DATA_ACTA - 5][c] = tmpstr2[c]
									.split(DIVIDER4, -1);
						} else if (a == 7 && b >= 3 && b <= 4) {
							itemtexts[b - 3][c] = tmpstr2[c];
						} else if (a == 9 && b == 5) {
							combinetexts[c] = tmpstr2[c];
						} else {
							// An empty cell and "0" both become 0, which lets an all-empty row
							// read as a single 0 cell.
							if (!tmpstr2[c].equals(""))
								gameDef[a][b][c] = Integer
										.parseInt(tmpstr2[c]);
							else
								gameDef[a][b][c] = 0;
						}
					}
				}
			}
		}

		// A background id of 0 in the first location requests a restart.
		if (gameDef[5][0][0] == 0) {
			SystemRestart(true);
		}

		// Language is chosen only on the first parse, so a restart keeps the player's current
		// language.
		if (!dorestart) {
			// select language
			String andlang = Locale.getDefault().getLanguage();
			if (andlang.equals(deflang)) {
				langnow = deflang;
			} else {
				// A match anywhere in langs wins. Otherwise "en" is used if it is listed, and
				// failing that deflang. Because the loop only stops on an exact match, a later
				// exact match still replaces an earlier "en".
				langnow = "";
				if (langs != null)
					for (a = 0; a < langs.length; a++) {
						if (langs[a].equals(andlang)) {
							langnow = andlang;
							break;
						}
						if (langs[a].equals("en")) {
							langnow = "en";
						}
					}
				if (langnow.equals("")) {
					langnow = deflang;
				}
			}
		}

		// animation data
		gnumanimspr = gameDef[8][1].length;
		// A row holding one 0 means no entries; the same rule is applied to objects, scene
		// animations and actions in NewLocation.
		if (gnumanimspr == 1 && gameDef[8][1][0] == 0) {
			gnumanimspr = 0;
		}
		// ganimmax[id - 1] ends up as the highest step of each global animation id; sprite rows
		// with (id 2, step 1) and (id 2, step 4) give ganimmax[1] = 4.
		gnumanims = 0;
		for (a = 0; a < gnumanimspr; a++) {
			if (gameDef[8][5][a] > gnumanims) {
				gnumanims = gameDef[8][5][a];
			}
		}
		ganimmax = new int[gnumanims];
		Arrays.fill(ganimmax, 0);
		for (a = 0; a < gnumanimspr; a++) {
			if (ganimmax[gameDef[8][5][a] - 1] < gameDef[8][6][a]) {
				ganimmax[gameDef[8][5][a] - 1] = gameDef[8][6][a];
			}
		}

		newsound[0] = 0;
		newsound[1] = 0;

		// gameDef[0][0][2] is a 1-based index into the hero animation row gameDef[0][1].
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
	 * Restores the saved state when one is given and loading was not suppressed; otherwise it
	 * enters the first location with its default action. Returns ImportState's result, which is
	 * true only when the saved language differs, and false for a new game. The suppression from
	 * DontLoadSaved lasts for this single call.
	 */
	public boolean ParseGameDataX(String gameSaved)
	{
		boolean retval = false;
		if (!gameSaved.equals("") && loadsaved) {
			retval = ImportState(gameSaved); // import state
		} else
			NewLocation(gameDef[0][0][0], true); // load the first
													// location
		loadsaved = true;
		return retval;
	}

	/**
	 * With sw true, records a restart request and returns false; with sw false, returns the
	 * pending request and clears it.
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

	/**
	 * Returns "Error GD." before SetUILanguage has loaded texts, and "---" for an index beyond the
	 * list.
	 */
	public String GetUIText(int num) {
		if (alluitxts == null) {
			return "Error GD.";
		} else if (alluitxts.length > num) {
			return alluitxts[num];
		} else {
			return "---";
		}
	}

	/**
	 * A non-empty lng sets the language directly, with "--" meaning the default. An empty lng
	 * cycles deflang, langs[0], langs[1] and so on, back to deflang. For example, with deflang
	 * "en" and langs {"de","fr"} the order is en, de, fr, en. It returns a display name, taken
	 * from deflangnm for the default when that is set, or otherwise from Locale in the language
	 * itself. Without extra languages it returns UI text 10.
	 */
	public String ChangeLanguage(String lng) {
		if (!lng.equals("")) {
			if (lng.equals("--")) {
				langnow = deflang;
			} else {
				langnow = lng;
			}
		} else {
			if (langs == null) {
				lng = GetUIText(10);
			} else {
				if (waitnextaction == 4) {
					waitnextaction = 0;
				}
				// Mode 100 marks that a language notice is showing, and it also releases a pending
				// tap wait.
				showtext[0] = 100;

				if (!langnow.equals(deflang)) {
					for (int a = 0; a < langs.length; a++) {
						if (langs[a].equals(langnow)) {
							if ((a + 1) < langs.length) {
								langnow = langs[a + 1];
							} else {
								langnow = deflang;
							}
							break;
						}
					}
				} else {
					langnow = langs[0];
				}
				if (langnow.equals(deflang) && !deflangnm.equals("")) {
					lng = deflangnm;
				} else {
					Locale loclang = new Locale(langnow);
					lng = loclang.getDisplayLanguage(loclang);
				}
			}
		}
		return lng;
	}

	/**
	 * With the default language active it always returns "--", as embedded texts need no loading.
	 * Otherwise sw 0 returns the language code to load, and any other sw splits lngdata into
	 * alltxts.
	 */
	public String SetLanguage(int sw, String lngdata) {
		String retval;
		if (langnow.equals(deflang)) {
			retval = "--";
		} else {
			if (sw == 0) {
				retval = langnow;
			} else {
				alltxts = lngdata.split(DIVIDER3, -1);
				retval = "ok";
			}
		}
		return retval;
	}

	/**
	 * Same protocol as SetLanguage, for UI texts, but it loads even for the default language.
	 */
	public String SetUILanguage(int sw, String lngdata) {
		String retval;
		if (sw == 0) {
			retval = langnow;
		} else {
			alluitxts = lngdata.split(DIVIDER3, -1);
			retval = "ok";
		}
		return retval;
	}

	public void DontLoadSaved() {
		loadsaved = false;
	}

	public int GetBackground() {
		// The background id is the first cell of the location block's first row.
		return gameDef[5][(gameroom - 1) * LOC_DATA_ROWS][0];
	}

	/**
	 * Returns false only when it dismissed a waiting text; otherwise true, leaving the text and
	 * script state unchanged.
	 */
	public boolean MenuInterrupt() {
		boolean retval = true;
		if (!uninter && waitnextaction == 4) {
			showtext[0] = -1;
			waitnextaction = 0;
			retval = false;
		}
		return retval;
	}

	/**
	 * Handles a tap at (x, y), with item as an inventory index or -1. It first deals with any text
	 * that is showing. Next it checks for an item dropped on the hero, then turns the hero toward
	 * the tap, then hit-tests hotspots to start an action. The hero box is scaled by herosize
	 * percent, so a 60-wide frame at size 50 spans 30.
	 */
	public void UserTouch(int x, int y, int item) {
		inactiveuser = 0;

		if (waitnextaction == 4) {
			// The first item tap after ItemTaken is swallowed, so taking an item does not also
			// dismiss the text it raised.
			if (item != -1 && itemjusttaken) {
				itemjusttaken = false;
				tapdelay = 0;
				return;
			} else if (tapdelay < 0.6) {
				return;
			}
			tapdelay = 0;
			showtext[0] = -1;
			waitnextaction = 0;
			// A plain tap only dismisses the text. An item tap with no action running goes on to
			// use the item.
			if (item == -1 || doaction != -1) {
				return;
			}
		}

		if (uninter || herohidden)
			return;
		int a;

		// item used first
		useditem = item;
		// Passing true fills the box size even for frame 0 at full size, which the hit test below
		// needs.
		heroobj = GetGameHeroObject(true);
		if (item != -1 && heroobj[0] != -1 && x >= heroobj[3]
				&& x <= heroobj[3] + (heroobj[7] * herosize / 100)
				&& y >= heroobj[4]
				&& y <= heroobj[4] + (heroobj[8] * herosize / 100)) {
			// Applies only when the location's last action carries id 10000 and has a script. The
			// hero-item match jumps into that script just after the opcode 2 step that names the
			// item.
			if (numactions > 0
					&& gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
							+ LOC_DATA_ACTA][numactions - 1] == 10000
					&& !gameDefStr[gameroom - 1][0][numactions - 1][0]
							.equals("0")) {
				int xlenaction = gameDefStr[gameroom - 1][0][numactions - 1].length;
				for (int q = 0; q < xlenaction; q++) {
					if (Integer
							.parseInt(gameDefStr[gameroom - 1][0][numactions - 1][q]) == 2
							&& items[useditem] == Integer
									.parseInt(gameDefStr[gameroom - 1][1][numactions - 1][q])) {
						doaction = numactions - 1;
						stepaction = q + 1;
						waitnextaction = 0;
						lenaction = xlenaction;
						gheroaction = true;
						return;
					}
				}
			}
		}

		// Facing rules: herosee becomes 0 when the tap is left of the box and 1 when it is right
		// of it, but 2 (above) or 3 (below) when the vertical distance is larger; a tap inside the
		// box gives -1.
		xtap = x;
		ytap = y;
		if (x < heroobj[3]) {
			herosee = 0;
			if (y < heroobj[4]) {
				if ((heroobj[3] - x) < (heroobj[4] - y)) {
					herosee = 2;
				}
			} else {
				if (y > heroobj[4] + (heroobj[8] * herosize / 100)) {
					if ((heroobj[3] - x) < (y - heroobj[4] - (heroobj[8]
							* herosize / 100))) {
						herosee = 3;
					}
				}
			}
		} else {
			if (x > heroobj[3] + (heroobj[7] * herosize / 100)) {
				herosee = 1;
				if (y < heroobj[4]) {
					if ((x - heroobj[3] - (heroobj[7] * herosize / 100)) < (heroobj[4] - y)) {
						herosee = 2;
					}
				} else {
					if (y > heroobj[4] + (heroobj[8] * herosize / 100)) {
						if ((x - heroobj[3] - (heroobj[7] * herosize / 100)) < (y
								- heroobj[4] - (heroobj[8] * herosize / 100))) {
							herosee = 3;
						}
					}
				}
			} else {
				if (y < heroobj[4]) {
					herosee = 2;
				} else {
					if (y > heroobj[4] + (heroobj[8] * herosize / 100)) {
						herosee = 3;
					} else {
						herosee = -1;
					}
				}
			}
		}

		for (a = 0; a < numactions; a++) {
			// Actions with id 10000 have no hotspot and are never started by a tap.
			if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ACTA][a] == 10000)
				continue;
			if (x >= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
					+ 40][a]
					&& x <= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
							+ 40][a]
							+ gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
									+ 42][a]
					&& y >= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
							+ 41][a]
					&& y <= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
							+ 41][a]
							+ gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
									+ 43][a]) {
				// A script whose first step is "0" marks a hotspot with nothing to do.
				if (!gameDefStr[gameroom - 1][0][a][0].equals("0")) {
					// Tapping the running action again without an item is ignored, so its progress
					// is not reset.
					if (doaction != a || item != -1) {
						doaction = a;
						stepaction = 0;
						// Interrupting a hero animation switches to pose gameDef[0][1][3].
						// Interrupting a walk shortens the target to the next point, so the hero
						// stops there.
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
						// A passing check stops the scan. Otherwise a later overlapping hotspot
						// may replace doaction, and the last one assigned is run by update.
						if (UserActionCheck(false)) {
							break;
						}
					} else {
						return;
					}
				}
			}
		}
	}

	/**
	 * Fills an 11-slot draw record for the hero. The slots are: 0 for found or -1, sprite, frame,
	 * top-left x and y, frame source x, y, width and height, then z and size. The top-left corner
	 * is the hero position minus the sprite anchor scaled by size. With herox 200, anchor 40 and
	 * size 50 it gives 180. When the current animation step has no sprite row, slot 0 is -1.
	 */
	public int[] GetGameHeroObject(boolean sw) {
		int[] retval = new int[11];
		int a, b;
		if (herohidden) {
			retval[0] = -1;
			return retval;
		}
		retval[0] = 0;
		// find point
		for (a = 0; a < gnumanimspr; a++)
			if (gameDef[8][5][a] == heroanim && gameDef[8][6][a] == herostep)
				break;
		if (a >= gnumanimspr) {
			retval[0] = -1;
			return retval;
		}

		retval[1] = gameDef[8][1][a];
		retval[2] = gameDef[8][2][a];
		retval[3] = Math.round(herox) - gameDef[8][7][a] * herosize / 100;
		retval[4] = Math.round(heroy) - gameDef[8][8][a] * herosize / 100;
		retval[9] = heroz;
		retval[10] = herosize;

		// A non-zero frame takes its source rectangle from section 4 by matching sprite and frame.
		if (gameDef[8][2][a] != 0) {
			for (b = 0; b < gameDef[4][0].length; b++)
				if (gameDef[4][0][b] == retval[1]
						&& gameDef[4][1][b] == retval[2]) {
					retval[5] = gameDef[4][2][b];
					retval[6] = gameDef[4][3][b];
					retval[7] = gameDef[4][4][b];
					retval[8] = gameDef[4][5][b];
					break;
				}
			return retval;
		}
		// For frame 0 the whole image size comes from sections 2 and 3, but only when scaled down
		// or asked for; otherwise slots 5 to 8 stay 0.
		if (herosize < 100 || sw) {
			for (b = 0; b < gameDef[2][0].length; b++)
				if (gameDef[2][0][b] == retval[1]) {
					retval[5] = 0;
					retval[6] = 0;
					retval[7] = gameDef[3][0][b];
					retval[8] = gameDef[3][1][b];
					break;
				}
		}
		return retval;
	}

	/**
	 * Returns the draw record for object num, with slot 0 set to the next index to ask for, where
	 * 0 means the list wrapped. Objects that fail their flag test are skipped forward until one
	 * passes or the list wraps. If the list wraps first, or the sprite is 0, slot 0 is -1.
	 */
	public int[] GetGameObject(int num) {
		int[] retval = new int[11];
		int nflag;
		if (numobjects == 0) {
			retval[0] = -1;
			return retval;
		}
		boolean flagOK;
		do {
			flagOK = true;
			// find next point
			if (numobjects > (num + 1))
				retval[0] = num + 1;
			else
				retval[0] = 0;
			nflag = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 7][num];
			// The flag test uses flag index row 7 and threshold row 6. A positive index requires
			// the flag to be greater than the threshold, or, for a threshold above 10000, equal to
			// threshold minus 11000; a threshold of 11003 needs the flag to equal 3. A negative
			// index requires the flag to be at most the threshold.
			if (nflag != 0) {
				if (nflag > 0) {
					if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
							+ 6][num] > 10000) {
						if (gameDef[6][0][nflag - 1] != (gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + 6][num] - 11000))
							flagOK = false;
					} else {
						if (gameDef[6][0][nflag - 1] <= gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + 6][num])
							flagOK = false;
					}
				} else {
					if (gameDef[6][0][nflag * -1 - 1] > gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + 6][num])
						flagOK = false;
				}
			}
			if (!flagOK)
				num = retval[0];
		} while (!flagOK && retval[0] != 0);
		if (!flagOK) {
			retval[0] = -1;
			return retval;
		}

		retval[1] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 2][num];
		if (retval[1] == 0) {
			retval[0] = -1;
			return retval;
		}
		retval[2] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ 3][num];
		retval[3] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ 4][num];
		retval[4] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ 5][num];
		retval[9] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ 8][num];
		retval[10] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ 9][num];

		// Frame rectangle lookup works as in GetGameHeroObject, except that frame-0 objects always
		// get their full image size.
		if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ 3][num] != 0) {
			int b;
			for (b = 0; b < gameDef[4][0].length; b++)
				if (gameDef[4][0][b] == retval[1]
						&& gameDef[4][1][b] == retval[2]) {
					retval[5] = gameDef[4][2][b];
					retval[6] = gameDef[4][3][b];
					retval[7] = gameDef[4][4][b];
					retval[8] = gameDef[4][5][b];
					break;
				}
		} else {
			int b;
			for (b = 0; b < gameDef[2][0].length; b++)
				if (gameDef[2][0][b] == retval[1]) {
					retval[5] = 0;
					retval[6] = 0;
					retval[7] = gameDef[3][0][b];
					retval[8] = gameDef[3][1][b];
					break;
				}
		}
		return retval;
	}

	/**
	 * Argument 0 returns the current music without clearing it; 1 and 2 return a pending sound
	 * slot and reset it to 0.
	 */
	public int GetMusic(int num) {
		// music
		int retval;
		if (num == 0) {
			retval = musicnow;
		} else {
			retval = newsound[num - 1];
			newsound[num - 1] = 0;
		}
		return retval;
	}

	public void SetMusic(int num) {
		musicnow = num;
	}

	/**
	 * Returns an 8-slot record for inventory slot num: item id, sprite, frame, source x, y, width
	 * and height, and in slot 7 the item count. Slot 0 is -1 past the end or for an id outside
	 * section 7. Passing -1 reads slot 0 and clears itemjusttaken.
	 */
	public int[] GetItemObj(int num) {
		int[] retval = new int[8];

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
					int b;
					for (b = 0; b < gameDef[2][0].length; b++)
						if (gameDef[2][0][b] == retval[1]) {
							retval[3] = 0;
							retval[4] = 0;
							retval[5] = gameDef[3][0][b];
							retval[6] = gameDef[3][1][b];
							break;
						}
				} else {
					int b;
					for (b = 0; b < gameDef[4][0].length; b++)
						if (gameDef[4][0][b] == retval[1]
								&& gameDef[4][1][b] == retval[2]) {
							retval[3] = gameDef[4][2][b];
							retval[4] = gameDef[4][3][b];
							retval[5] = gameDef[4][4][b];
							retval[6] = gameDef[4][5][b];
							break;
						}
				}
			} else {
				retval[0] = -1;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			retval[0] = -1;
		}
		return retval;
	}

	/**
	 * Returns the draw record for scene animation sprite num in the GetGameObject format. A sprite
	 * row is shown only when its step (row 16) equals the current step of its animation (row 15),
	 * and non-matching rows are skipped forward until the list wraps.
	 */
	public int[] GetGameAnimObj(int num) {
		int[] retval = new int[11];
		if (animsteps.length == 0) {
			retval[0] = -1;
			return retval;
		}
		boolean flagOK;
		do {
			flagOK = true;
			// find next point
			if (numanimspr > (num + 1))
				retval[0] = num + 1;
			else
				retval[0] = 0;
			if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
					+ 16][num] != animsteps[gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + 15][num] - 1]) {
				flagOK = false;
				num = retval[0];
			}
		} while (!flagOK && retval[0] != 0);
		if (!flagOK) {
			retval[0] = -1;
			return retval;
		}

		retval[1] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ 11][num];
		if (retval[1] == 0) {
			retval[0] = -1;
			return retval;
		}
		retval[2] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ 12][num];
		retval[3] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ 13][num];
		retval[4] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ 14][num];
		retval[9] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ 24][num];
		retval[10] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ 25][num];

		if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ 12][num] != 0) {
			int b;
			for (b = 0; b < gameDef[4][0].length; b++)
				if (gameDef[4][0][b] == retval[1]
						&& gameDef[4][1][b] == retval[2]) {
					retval[5] = gameDef[4][2][b];
					retval[6] = gameDef[4][3][b];
					retval[7] = gameDef[4][4][b];
					retval[8] = gameDef[4][5][b];
					break;
				}
		} else {
			int b;
			for (b = 0; b < gameDef[2][0].length; b++)
				if (gameDef[2][0][b] == retval[1]) {
					retval[5] = 0;
					retval[6] = 0;
					retval[7] = gameDef[3][0][b];
					retval[8] = gameDef[3][1][b];
					break;
				}
		}
		return retval;
	}

	/**
	 * Matches the two inventory slots against section 9 in either order. Row 4 picks which inputs
	 * to remove: 1 the first, 2 the second, 3 both. Rows 2 and 3 name up to two items to add.
	 * Returns the combination text, "--" when a translated text is missing, or "" when no pair
	 * matches.
	 */
	public String CombineItems(int item1, int item2) {
		int a = 0;
		while (a < gameDef[9][1].length) {
			if ((gameDef[9][0][a] == items[item1] && gameDef[9][1][a] == items[item2])
					|| (gameDef[9][0][a] == items[item2] && gameDef[9][1][a] == items[item1])) {
				if (gameDef[9][4][a] == 1) {
					DeleteItem(gameDef[9][0][a]);
				} else if (gameDef[9][4][a] == 2) {
					DeleteItem(gameDef[9][1][a]);
				} else if (gameDef[9][4][a] == 3) {
					DeleteItem(gameDef[9][0][a]);
					DeleteItem(gameDef[9][1][a]);
				}
				if (gameDef[9][2][a] != 0) {
					AddItem(gameDef[9][2][a]);
				}
				if (gameDef[9][3][a] != 0) {
					AddItem(gameDef[9][3][a]);
				}
				if (langnow.equals(deflang)) {
					return combinetexts[a];
				} else {
					try {
						// alltxts layout: numaatexts action texts, then the item action texts and
						// item names (itemtexts[1].length each), then combination texts. For
						// example, with 100 action texts and 20 items, combination 0 sits at 100 +
						// 20 * 2 = 140.
						return alltxts[numaatexts + itemtexts[1].length * ITEMSDTSTR + a];
					} catch (ArrayIndexOutOfBoundsException e) {
						return "--";
					}
				}
			}
			a++;
		}
		return "";
	}

	/**
	 * In a translation, names follow the action texts and the item action texts; with 100 action
	 * texts and 20 items, item 5's name sits at 100 + 20 + 4 = 124.
	 */
	public String GetItemText(int item) {
		if (langnow.equals(deflang)) {
			return itemtexts[1][items[item] - 1];
		} else {
			try {
				return alltxts[numaatexts + itemtexts[1].length + items[item] - 1];
			} catch (ArrayIndexOutOfBoundsException e) {
				return "--";
			}
		}
	}

	/**
	 * An empty action text falls back to UI text 11. Texts starting with "#@#" are returned
	 * untranslated, because callers parse the flag number after that prefix.
	 */
	public String GetItemAcText(int item) {
		if (itemtexts[0][items[item] - 1].equals("")) {
			return GetUIText(11);
		} else if (langnow.equals(deflang)) {
			return itemtexts[0][items[item] - 1];
		} else if (itemtexts[0][items[item] - 1].startsWith("#@#")) {
			return itemtexts[0][items[item] - 1];
		} else {
			try {
				return alltxts[numaatexts + items[item] - 1];
			} catch (Throwable e) {
				return "--";
			}
		}
	}

	/**
	 * For a "#@#N" action text, sets flag N to 1 when N is in range, then removes the item; a
	 * non-numeric N skips the flag but still removes it.
	 */
	public void MaybeDeleteItem(int item) {
		if (GetItemAcText(item).startsWith("#@#")) {
			try {
				int flgindex = Integer.parseInt(GetItemAcText(item).substring(
						3));
				if (flgindex > 0 && gameDef[6][0].length > flgindex - 1)
					gameDef[6][0][flgindex - 1] = 1;
			} catch (NumberFormatException e) {
				// nothing
			}
			DeleteItem(items[item]);
		}
	}

	/**
	 * Takes an item id, not a slot. It removes the first matching slot and shifts later entries
	 * down one place; id 0 and absent ids change nothing.
	 */
	public void DeleteItem(int item) {
		if (item == 0)
			return;

		boolean found = false;
		for (int a = 0; a < numitems; a++) {
			if (found) {
				items[a - 1] = items[a];
			} else if (items[a] == item) {
				found = true;
			}
		}
		if (found)
			numitems--;
	}

	/**
	 * With 3 items held, AddItem(9) stores 9 in slot 3, sets numitems to 4 and records slot 3 for
	 * ItemTaken. When full, the count stays at 55 and lastnewitem keeps its old value.
	 */
	public void AddItem(int item) {
		// A full list stores nothing more.
		if (numitems < MAX_ITEMS) {
			items[numitems] = item;
		}
		numitems++;
		if (numitems > MAX_ITEMS) {
			numitems = MAX_ITEMS;
		} else {
			lastnewitem = numitems - 1;
		}
	}

	/**
	 * Returns the slot of the newest item once, then -1, and arms itemjusttaken so the next item
	 * tap is treated as part of taking it.
	 */
	public int ItemTaken() {
		int remlitem = lastnewitem;
		lastnewitem = -1;
		if (remlitem != -1) {
			itemjusttaken = true;
		}
		return remlitem;
	}

	/**
	 * Returns the live array, so later PrepareText calls change what the caller holds.
	 */
	public int[] DtShowText() {
		return showtext;
	}

	public String[] GetShowText() {
		return printtext;
	}

	/**
	 * Switches to a location. It counts the location's objects, animations and actions, resets
	 * scene animation state, arms the default action if there is one, and places the hero on
	 * heropoint. The hero's pose is kept unless the point has its own animation. With sw true it
	 * also runs NewLocationX; ImportState passes false so it can overwrite animation state first.
	 */
	private void NewLocation(int location, boolean sw) {
		int a;

		gameroom = location;

		numobjects = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ 2].length;
		if (numobjects == 1 && gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ 2][0] == 0) {
			numobjects = 0;
		}

		numanimspr = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 11].length;
		if (numanimspr == 1 && gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ 11][0] == 0) {
			numanimspr = 0;
		}

		numanims = 0;
		for (a = 0; a < numanimspr; a++) {
			if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
					+ 15][a] > numanims) {
				numanims = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
						+ 15][a];
			}
		}

		// Every animation starts at step 1 and waiting (100000); NewLocationX's first AnimNextStep
		// then sets real tick times.
		animsteps = new int[numanims];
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
		Arrays.fill(animticks, 100000f);

		// animmax[n - 1] becomes the highest step among the sprite rows of animation n.
		for (a = 0; a < numanimspr; a++) {
			if (animmax[gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
					+ 15][a] - 1] < gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + 16][a]) {
				animmax[gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
						+ 15][a] - 1] = gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + 16][a];
			}
		}

		numactions = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ LOC_DATA_ACTA].length;
		doaction = -1;
		defaultact = false;
		if (numactions == 1 && gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ LOC_DATA_ACTA][0] == 0) {
			numactions = 0;
		}
		// A last action with id 10000 and a script starts automatically from step 0.
		if (numactions > 0
				&& gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ACTA][numactions - 1] == 10000
				&& !gameDefStr[gameroom - 1][0][numactions - 1][0].equals("0")) {
			doaction = numactions - 1;
			stepaction = 0;
			waitnextaction = 0;
			lenaction = gameDefStr[gameroom - 1][0][numactions - 1].length;
			defaultact = true;
		}

		// pathfinding
		numpaths = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_PATHW].length;
		numpathp = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_PATHP].length;
		// Path arrays are reallocated only for locations with points; otherwise the previous
		// arrays stay.
		if (numpathp != 0) {
			wplength = new int[numpathp];
			wpwasthere = new boolean[numpathp];
			wplastp = new int[numpathp];
			wplastw = new int[numpathp];
		}
		nextpoint = 0;
		wnextpoint = 0;
		// A heropoint missing in this location falls back to point 1.
		try {
			herox = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][heropoint - 1];
		} catch (ArrayIndexOutOfBoundsException e) {
			heropoint = 1;
			herox = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][heropoint - 1];
		}
		heroy = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][heropoint - 1];
		herosize = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 33][heropoint - 1];
		heroz = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 32][heropoint - 1];
		// A point with its own animation (row 31) plays it at once and suppresses tap facing while
		// it runs.
		if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 31][heropoint - 1] != 0) {
			heroanim = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 31][heropoint - 1];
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
	 * Runs the default action's first batch of steps, then evaluates every scene animation at its
	 * current step without advancing it. Clearing justloaded afterwards lets later steps change
	 * flags again.
	 */
	private void NewLocationX() {
		if (doaction != -1)
			UserAction();
		int a;
		for (a = 0; a < numanims; a++)
			AnimNextStep(a, 0);
		justloaded = false;
		useditem = -1;
		inactiveuser = 0;

		newloc = true;
	}

	/**
	 * Reports a location change once, then clears it.
	 */
	public boolean WasNewLocation() {
		boolean xnloc = newloc;
		newloc = false;
		return xnloc;
	}

	/**
	 * Advances scene animation numanim when sw is 1, or only re-evaluates its current step when sw
	 * is 0. It then finds the sprite row for the new step to set the next tick and apply that
	 * row's flag gate and flag effects. Mode bits come from row 26: 8 plays forward then backward,
	 * 4 loops, 16 makes loops restart at step 2, 32 ends one step early, 2 lets a halted animation
	 * stay past its last step, and 1 is used when the flag gate blocks step 1.
	 */
	private void AnimNextStep(int numanim, int sw) {
		// A flag deferred by the previous step is set to 1 now, when the animation moves on.
		if (animspset[numanim] != 0) {
			gameDef[6][0][animspset[numanim] - 1] = 1;
			animspset[numanim] = 0;
		}
		if (sw == 1 && animmax[numanim] > 1) {
			if ((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
					+ LOC_DATA_ANMS2][numanim] & 8) == 8) {
				// Going backward, the lower turning step is 2, or 3 with bit 16. Once the repeat
				// limit in row 27 is reached (non-zero and at most animrep), the run ends;
				// otherwise it turns forward at step 1 or 2 and counts one more repeat.
				if (animback[numanim] == true) {
					animsteps[numanim]--;
					if (animsteps[numanim] < ((gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim] & 16) / 16 + 2)) {
						if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
								+ 27][numanim] != 0
								&& gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
										+ 27][numanim] <= animrep[numanim]) {
							if (animsteps[numanim] < 1
									&& (gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim] & 2) != 2) {
								animsteps[numanim]++;
								sw = 0;
								animticks[numanim] = 99999f;
							}
						} else {
							animsteps[numanim] = (gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim] & 16)
									/ 16 + 1;
							if (animsteps[numanim] > animmax[numanim]) {
								animsteps[numanim] = 1;
							}
							animback[numanim] = false;
							animrep[numanim]++;
						}
					}
				} else {
					// Going forward, the upper turning step is animmax, or animmax - 1 with bit
					// 32. With animmax 5 and bit 32 clear, stepping to 6 turns back at step 4
					// unless the repeat limit is reached, in which case the animation halts on
					// step 5 (or 6 with bit 2).
					animsteps[numanim]++;
					if (animsteps[numanim] > animmax[numanim]
							- ((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
									+ LOC_DATA_ANMS2][numanim] & 32) / 32)) {
						if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
								+ 27][numanim] != 0
								&& gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
										+ 27][numanim] <= animrep[numanim]) {
							if (animsteps[numanim] > animmax[numanim]) {
								if ((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
										+ LOC_DATA_ANMS2][numanim] & 2) != 2) {
									animsteps[numanim]--;
								}
								sw = 0;
								animticks[numanim] = 99999f;
							}
						} else {
							animsteps[numanim] = animmax[numanim]
									- 1
									- ((gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim] & 32) / 32);
							if (animsteps[numanim] < 1) {
								animsteps[numanim] = 1;
							}
							animback[numanim] = true;
							animrep[numanim]++;
						}
					}
				}
			} else {
				// Without ping-pong, bit 4 restarts at step 1 or 2 until the repeat limit is
				// reached. Without bit 4, the animation halts after its last step.
				animsteps[numanim]++;
				if (animsteps[numanim] > animmax[numanim]
						- ((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
								+ LOC_DATA_ANMS2][numanim] & 32) / 32)) {
					if ((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
							+ LOC_DATA_ANMS2][numanim] & 4) == 4) {
						if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
								+ 27][numanim] != 0
								&& gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
										+ 27][numanim] <= animrep[numanim]) {
							if (animsteps[numanim] > animmax[numanim]) {
								if ((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
										+ LOC_DATA_ANMS2][numanim] & 2) != 2) {
									animsteps[numanim]--;
								}
								sw = 0;
								animticks[numanim] = 99999f;
							}
						} else {
							animsteps[numanim] = (gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim] & 16)
									/ 16 + 1;
							if (animsteps[numanim] > animmax[numanim]) {
								animsteps[numanim] = 1;
							}
							animrep[numanim]++;
						}
					} else if (animsteps[numanim] > animmax[numanim]) {
						if ((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
								+ LOC_DATA_ANMS2][numanim] & 2) != 2) {
							animsteps[numanim]--;
						}
						sw = 0;
						animticks[numanim] = 99999f;
					}
				}
			}
		}
		// Step 0, set below for blocked animations with bit 1, is turned back into step 1 before
		// the row lookup.
		if (animsteps[numanim] == 0)
			animsteps[numanim] = 1;

		int a;

		for (a = 0; a < numanimspr; a++) {
			if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
					+ 15][a] == numanim + 1
					&& gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
							+ 16][a] == animsteps[numanim]) {
				// Only forward steps check the flag gate. Flag index row 20 and threshold row 19
				// work like GetGameObject's test: a positive index needs the flag above the
				// threshold, a negative one needs it at most the threshold.
				if (animback[numanim] == false
						&& gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
								+ 20][a] != 0) {
					int nflag = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
							+ 20][a];
					int nrflag;

					if (nflag > 0) {
						nrflag = nflag - 1;
						if (gameDef[6][0][nflag - 1] <= gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + 19][a]) {
							nflag = 0;
						}
					} else {
						nrflag = nflag * -1 - 1;
						if (gameDef[6][0][nflag * -1 - 1] > gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + 19][a]) {
							nflag = 0;
						}
					}
					if (nflag != 0) {
						// The tick is reloaded only after a real step (sw 1) or when leaving the
						// waiting state, so a sw 0 re-check keeps a running countdown.
						if (animticks[numanim] == 100000f || sw == 1) {
							animticks[numanim] = gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + 23][a] / 100f;
						}
					} else {
						// A blocked gate leaves the animation waiting, and update re-checks it
						// every frame.
						animticks[numanim] = 100000f;
						if (animsteps[numanim] == 1) {
							// On step 1, a gating flag at -100 or below jumps to the last step,
							// past it with bit 2, halts the animation and resets the loop counter
							// before continuing the row scan.
							if (gameDef[6][0][nrflag] <= -100) {
								animsteps[numanim] = animmax[numanim];
								if ((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
										+ LOC_DATA_ANMS2][numanim] & 2) == 2) {
									animsteps[numanim]++;
								}
								a = 0;
								sw = 0;
								animticks[numanim] = 99999f;
								continue;
							} else {
								if ((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
										+ LOC_DATA_ANMS2][numanim] & 1) == 1) {
									animsteps[numanim] = 0;
								}
							}
						}
					}
				} else {
					if (animticks[numanim] == 100000f || sw == 1) {
						animticks[numanim] = gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + 23][a] / 100f;
					}
				}
				// Flag effects apply only while ticking. Forward steps use a positive target flag
				// (row 22) and backward steps a negative one. A non-zero amount in row 21 is added
				// at once; an amount of 0 defers setting the flag to 1 until the next step.
				if (!justloaded) {
					if (animticks[numanim] != 100000f
							&& animticks[numanim] != 99999f) {
						if (animback[numanim] == false
								&& gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
										+ 22][a] > 0) {
							if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
									+ 21][a] != 0) {
								gameDef[6][0][gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + 22][a] - 1] += gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + 21][a];
							} else {
								animspset[numanim] = gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + 22][a];
							}
						} else if (animback[numanim] == true
								&& gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
										+ 22][a] < 0) {
							if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
									+ 21][a] != 0) {
								gameDef[6][0][gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + 22][a]
										* -1 - 1] += gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + 21][a];
							} else {
								animspset[numanim] = gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + 22][a] * -1;
							}
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Starts a walk to path point numpoint. While already walking, it only records the request, or
	 * cancels it when it equals the current target. Otherwise it runs a shortest-path search over
	 * the location's paths, picks the first hop, sets direction and walk animation, and takes the
	 * first step. An unreachable target leaves the hero idle and releases a walk wait.
	 */
	private void GoToPoint(int numpoint) {
		if (nextpoint != 0) {
			if (targetpoint != numpoint) {
				wnextpoint = numpoint;
			} else {
				wnextpoint = 0;
			}
		} else {
			if (heropoint == numpoint) {
				if (waitnextaction == 1)
					waitnextaction = 0;
			} else {
				int a, b, actpoint, min;
				Arrays.fill(wpwasthere, false);
				wpwasthere[heropoint - 1] = true;
				Arrays.fill(wplength, 50000);
				wplength[heropoint - 1] = 0;
				actpoint = heropoint;
				// Dijkstra-style search, with 50000 standing in for unreached. Paths run from row
				// 34 to row 35 with cost row 38 and are followed in both directions. wplastp and
				// wplastw record each point's predecessor and path index.
				for (b = 0; b < numpathp; b++) {
					for (a = 0; a < numpaths; a++) {
						if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
								+ LOC_DATA_PATHW][a] == actpoint) {
							if ((wplength[actpoint - 1] + gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + 38][a]) < wplength[gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + 35][a] - 1]) {
								wplength[gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + 35][a] - 1] = wplength[actpoint - 1]
										+ gameDef[5][(gameroom - 1)
												* LOC_DATA_ROWS
												+ 38][a];
								wplastp[gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
										+ 35][a] - 1] = gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + LOC_DATA_PATHW][a];
								wplastw[gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
										+ 35][a] - 1] = a;
							}
						} else if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
								+ 35][a] == actpoint) {
							if ((wplength[actpoint - 1] + gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + 38][a]) < wplength[gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_PATHW][a] - 1]) {
								wplength[gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
										+ LOC_DATA_PATHW][a] - 1] = wplength[actpoint - 1]
										+ gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
												+ 38][a];
								wplastp[gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
										+ LOC_DATA_PATHW][a] - 1] = gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + 35][a];
								wplastw[gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
										+ LOC_DATA_PATHW][a] - 1] = a;
							}
						}
					}

					wpwasthere[actpoint - 1] = true;
					min = 50000;
					for (a = 0; a < numpathp; a++) {
						if (min > wplength[a] && !wpwasthere[a]) {
							min = wplength[a];
							actpoint = a + 1;
						}
					}
				}
				// Backtracking from the target stops at the point after heropoint. With paths 1-2
				// cost 5, 2-3 cost 4 and 1-3 cost 12, a walk from 1 to 3 gives wplastp[2] = 2 and
				// wplastp[1] = 1, so nextpoint is 2.
				int backpoint = numpoint;
				if (wplength[numpoint - 1] == 50000) {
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
					// herodirect is 2 when the next point has a greater x, or an equal x and a
					// greater y; otherwise it is 3. It selects path row 36 or 37 as the walk
					// animation.
					if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
							+ 29][nextpoint - 1] > gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + 29][heropoint - 1]) {
						herodirect = 2;
					} else {
						if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
								+ 29][nextpoint - 1] < gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + 29][heropoint - 1]) {
							herodirect = 3;
						} else {
							if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
									+ 30][nextpoint - 1] > gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + 30][heropoint - 1]) {
								herodirect = 2;
							} else {
								herodirect = 3;
							}
						}
					}
					heroanim = gameDef[5][herodirect + LOC_DATA_PATHW
							+ (gameroom - 1) * LOC_DATA_ROWS][wplastw[nextpoint - 1]];
					herostep = 0;
					// set koef
					if ((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
							+ 30][nextpoint - 1] - gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + 30][heropoint - 1]) == 0) {
						// A segment from (100, 200) to (160, 220) gives ykoef 60 / 20 = 3, so
						// movement is x-driven and herodirect2 is 1. A flat segment is marked
						// 10000.
						ykoef = 10000f;
					} else {
						ykoef = (float) (gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + 29][nextpoint - 1] - gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + 29][heropoint - 1])
								/ (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
										+ 30][nextpoint - 1] - gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + 30][heropoint - 1]);
					}
					// herodirect2 stores the arrival pose as an index into gameDef[0][1]: 0 or 1
					// for x-driven segments toward smaller or greater x, and 2 or 3 for y-driven
					// ones toward smaller or greater y.
					if (Math.abs(ykoef) >= 1) {
						if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
								+ 29][nextpoint - 1] > gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + 29][heropoint - 1]) {
							herodirect2 = 1;
						} else {
							herodirect2 = 0;
						}
					} else {
						if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
								+ 30][nextpoint - 1] > gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + 30][heropoint - 1]) {
							herodirect2 = 3;
						} else {
							herodirect2 = 2;
						}
					}
					HeroNextStep();
				}
			}
		}
	}

	/**
	 * Advances a standing (non-walking) hero animation by one frame and wraps past the last frame
	 * to 1. Reaching the last frame releases a script waiting on opcode 27. Each sprite row
	 * matching the new frame sets the next frame time and may write row 11's value into flag row
	 * 12.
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

			// set next tick
			for (int a = 0; a < gnumanimspr; a++)
				if (gameDef[8][5][a] == heroanim
						&& gameDef[8][6][a] == herostep) {
					ganimtick = gameDef[8][13][a] / 100f;
					if (gameDef[8][12][a] != 0) {
						gameDef[6][0][gameDef[8][12][a] - 1] = gameDef[8][11][a];
					}
				}
		}
	}

	/**
	 * Moves the walking hero one frame along the segment from heropoint to nextpoint. It then
	 * updates z and size by progress and handles arrival, either by continuing to the next hop or
	 * by settling in a pose. Multi-frame walk animations cycle through frames 2 to max;
	 * single-frame ones move a fixed 20 units per tick on the larger axis.
	 */
	private void HeroNextStep() {
		if (ganimmax[heroanim - 1] != 1) {
			herostep++;
			if (herostep > ganimmax[heroanim - 1]) {
				herostep = 2;
			}

			// set next tick
			for (int a = 0; a < gnumanimspr; a++)
				if (gameDef[8][5][a] == heroanim
						&& gameDef[8][6][a] == herostep) {
					ganimtick = gameDef[8][13][a] / 100f;
					// The step distance is the change in anchor plus offset between this sprite
					// row and the previous row of section 8, which relies on walk frames being
					// stored in consecutive rows.
					if (herostep > 1 && a > 0) {
						// calculate next difx and dify
						difx = gameDef[8][7][a] + gameDef[8][3][a]
								- gameDef[8][7][a - 1] - gameDef[8][3][a - 1];
						dify = gameDef[8][8][a] + gameDef[8][4][a]
								- gameDef[8][8][a - 1] - gameDef[8][4][a - 1];
						// Smaller heroes take shorter steps: 40% at size 25 or less, 60% at 50 or
						// less, 80% at 75 or less. A difx of 12 at size 40 becomes 7. Scaling is
						// skipped when it would round the x step to 0.
						if (herosize <= 25) {
							if (Math.abs(difx * 40 / 100) > 0) {
								difx = difx * 40 / 100;
								dify = dify * 40 / 100;
							}
						} else if (herosize <= 50) {
							if (Math.abs(difx * 60 / 100) > 0) {
								difx = difx * 60 / 100;
								dify = dify * 60 / 100;
							}
						} else if (herosize <= 75) {
							if (Math.abs(difx * 80 / 100) > 0) {
								difx = difx * 80 / 100;
								dify = dify * 80 / 100;
							}
						}
						// The frame's larger component drives movement along the segment, and
						// ykoef gives the other axis, so the hero stays on the line between the
						// two points.
						if (Math.abs(difx) > Math.abs(dify)) {
							if (ykoef < 10000f) { // if not perpendicular
								if (Math.abs(ykoef) > 1) { // if more pixels of
															// x
									heroy = heroy + difx / ykoef;
									herox = herox + difx;
								} else {
									double difspc = Math
											.sqrt(difx * difx + dify * dify);
									if (gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS
											+ 30][nextpoint - 1] < gameDef[5][(gameroom - 1)
											* LOC_DATA_ROWS
											+ 30][heropoint - 1]) {
										difspc *= -1;
									}
									heroy = (float) (heroy + difspc);
									herox = (float) (herox + ykoef * difspc);
								}
							} else {
								herox = herox + difx;
							}
						} else { // more pixels y
							if (Math.abs(ykoef) < 1) {
								herox = herox + dify * ykoef;
								heroy = heroy + dify;
							} else { // if more pixels of x
								double difspc = Math
										.sqrt(difx * difx + dify * dify);
								if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
										+ 29][nextpoint - 1] < gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + 29][heropoint - 1]) {
									difspc *= -1;
								}
								herox = (float) (herox + difspc);
								heroy = (float) (heroy + difspc / ykoef);
							}
						}
					}
					break;
				}
		} else { // single frame
			// With one frame, the larger axis moves 20 and the other 20 scaled by the slope; for
			// ykoef 2 that is x 20 and y 10.
			herostep = 1;
			if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][nextpoint - 1] > gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + 29][heropoint - 1]) {
				if (Math.abs(ykoef) < 1) {
					herox += 20 * Math.abs(ykoef);
				} else {
					herox += 20;
				}
			} else if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
					+ 29][nextpoint - 1] < gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + 29][heropoint - 1]) {
				if (Math.abs(ykoef) < 1) {
					herox -= 20 * Math.abs(ykoef);
				} else {
					herox -= 20;
				}
			}
			if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
					+ 30][nextpoint - 1] > gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + 30][heropoint - 1]) {
				if (Math.abs(ykoef) >= 1) {
					heroy += 20 / Math.abs(ykoef);
				} else {
					heroy += 20;
				}
			} else if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
					+ 30][nextpoint - 1] < gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + 30][heropoint - 1]) {
				if (Math.abs(ykoef) >= 1) {
					heroy -= 20 / Math.abs(ykoef);
				} else {
					heroy -= 20;
				}
			}

			// set next tick
			for (int a = 0; a < gnumanimspr; a++)
				if (gameDef[8][5][a] == heroanim
						&& gameDef[8][6][a] == herostep) {
					ganimtick = gameDef[8][13][a] / 100f;
				}
		}
		// Arrival is tested on the segment's dominant axis by passing the next point's coordinate.
		boolean finished = false;
		float partpath;
		if (Math.abs(ykoef) >= 1) { // x path
			partpath = (float) (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
					+ 29][nextpoint - 1] - gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + 29][heropoint - 1])
					/ (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
							+ 29][nextpoint - 1] - herox);
			if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
					+ 29][nextpoint - 1] >= gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + 29][heropoint - 1]) {
				if (herox >= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
						+ 29][nextpoint - 1]) {
					finished = true;
				}
			} else {
				if (herox <= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
						+ 29][nextpoint - 1]) {
					finished = true;
				}
			}
		} else {
			partpath = (float) (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
					+ 30][nextpoint - 1] - gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + 30][heropoint - 1])
					/ (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
							+ 30][nextpoint - 1] - heroy);
			if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
					+ 30][nextpoint - 1] >= gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + 30][heropoint - 1]) {
				if (heroy >= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
						+ 30][nextpoint - 1]) {
					finished = true;
				}
			} else {
				if (heroy <= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
						+ 30][nextpoint - 1]) {
					finished = true;
				}
			}
		}
		// partpath is total segment length over the remaining length. It would be 0 for a
		// zero-length segment, so a small value is used instead.
		if (partpath == 0)
			partpath = 0.0001f;
		// z and size are interpolated by progress. With 25 of 100 units left, partpath is 4, so
		// sizes 50 to 100 give 100 - 50 / 4 = 87.5, rounded to 88.
		heroz = Math.round(gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ 32][nextpoint - 1]
				- (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
						+ 32][nextpoint - 1] - gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + 32][heropoint - 1]) / partpath);
		herosize = Math.round(gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ 33][nextpoint - 1]
				- (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
						+ 33][nextpoint - 1] - gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + 33][heropoint - 1])
						/ partpath);
		// Snaps to the reached point. Points that share coordinates with the following hop are
		// passed through within the same call.
		if (finished) {
			int backpoint;
			do {
				herox = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
						+ 29][nextpoint - 1];
				heroy = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
						+ 30][nextpoint - 1];
				herosize = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
						+ 33][nextpoint - 1];
				heroz = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
						+ 32][nextpoint - 1];

				heropoint = nextpoint;
				// A destination queued during the walk restarts pathfinding from the point just
				// reached.
				if (wnextpoint != 0) {
					if (wnextpoint != heropoint) {
						int tmpp = wnextpoint;
						nextpoint = 0;
						wnextpoint = 0;
						GoToPoint(tmpp);
						return;
					} else {
						targetpoint = heropoint;
					}
				}
				heroanimate = false;
				heroXanimate = false;
				// On arrival, the hero plays the point's own animation if it has one. Otherwise
				// the hero takes the segment's arrival pose, turned toward the last tap by the
				// same rules as UserTouch, unless an action is running.
				if (heropoint == targetpoint) { // target reached
					nextpoint = 0;
					targetpoint = 0;
					if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
							+ 31][heropoint - 1] != 0) {
						heroanim = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
								+ 31][heropoint - 1];
						heroanimate = true;
						heroXanimate = true;
						ganimtick = 0;
					} else {
						heroanim = gameDef[0][1][herodirect2];
						herostep = 1;
						heroobj = GetGameHeroObject(true);
						if (xtap < heroobj[3]) {
							herosee = 0;
							if (ytap < heroobj[4]) {
								if ((heroobj[3] - xtap) < (heroobj[4] - ytap)) {
									herosee = 2;
								}
							} else {
								if (ytap > heroobj[4]
										+ (heroobj[8] * herosize / 100)) {
									if ((heroobj[3] - xtap) < (ytap
											- heroobj[4] - (heroobj[8]
											* herosize / 100))) {
										herosee = 3;
									}
								}
							}
						} else {
							if (xtap > heroobj[3]
									+ (heroobj[7] * herosize / 100)) {
								herosee = 1;
								if (ytap < heroobj[4]) {
									if ((xtap - heroobj[3] - (heroobj[7]
											* herosize / 100)) < (heroobj[4] - ytap)) {
										herosee = 2;
									}
								} else {
									if (ytap > heroobj[4]
											+ (heroobj[8] * herosize / 100)) {
										if ((xtap - heroobj[3] - (heroobj[7]
												* herosize / 100)) < (ytap
												- heroobj[4] - (heroobj[8]
												* herosize / 100))) {
											herosee = 3;
										}
									}
								}
							} else {
								if (ytap < heroobj[4]) {
									herosee = 2;
								} else {
									if (ytap > heroobj[4]
											+ (heroobj[8] * herosize / 100)) {
										herosee = 3;
									} else {
										herosee = -1;
									}
								}
							}
						}
						if (herosee != -1 && doaction == -1) {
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
				// new cycle
				// find which point
				backpoint = targetpoint;
				// Finds the next hop toward targetpoint from the stored predecessors, so no new
				// search is needed.
				do {
					nextpoint = backpoint;
					backpoint = wplastp[backpoint - 1];
				} while (backpoint != heropoint);
				if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
						+ 29][nextpoint - 1] == gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + 29][heropoint - 1] && gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + 30][nextpoint - 1] == gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + 30][heropoint - 1]) {
					heropoint = nextpoint;
				} else {
					finished = false;
				}
			} while (finished);

			// set direction
			if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
					+ 29][nextpoint - 1] > gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + 29][heropoint - 1]) {
				herodirect = 2;
			} else {
				if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
						+ 29][nextpoint - 1] < gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + 29][heropoint - 1]) {
					herodirect = 3;
				} else {
					if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
							+ 30][nextpoint - 1] > gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + 30][heropoint - 1]) {
						herodirect = 2;
					} else {
						herodirect = 3;
					}
				}
			}
			heroanim = gameDef[5][herodirect + LOC_DATA_PATHW
					+ (gameroom - 1) * LOC_DATA_ROWS][wplastw[nextpoint - 1]];
			// The new walk animation may have fewer frames than the current frame number, so the
			// frame is pulled back into range.
			if (herostep > ganimmax[heroanim - 1]) {
				if (ganimmax[heroanim - 1] > 1) {
					herostep = 2;
				} else {
					herostep = 1;
				}
			}
			if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][nextpoint - 1]
					- gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
							+ 30][heropoint - 1] == 0) {
				ykoef = 10000f;
			} else {
				ykoef = (float) (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
						+ 29][nextpoint - 1] - gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + 29][heropoint - 1])
						/ (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
								+ 30][nextpoint - 1] - gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + 30][heropoint - 1]);
			}
			if (Math.abs(ykoef) >= 1) {
				if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
						+ 29][nextpoint - 1] > gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + 29][heropoint - 1]) {
					herodirect2 = 1;
				} else
					herodirect2 = 0;
			} else {
				if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
						+ 30][nextpoint - 1] > gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + 30][heropoint - 1]) {
					herodirect2 = 3;
				} else {
					herodirect2 = 2;
				}
			}
		}
	}

	/**
	 * Scans the current script without running it, jumping over failed condition blocks, to decide
	 * whether it should start. Opcodes 1 and 2 succeed only when the used item matches their
	 * parameter. Any other command step succeeds at once when sw is false and is passed over when
	 * sw is true, so with sw true only a used-item match (possibly through opcode 41) makes it
	 * return true.
	 */
	private boolean UserActionCheck(boolean sw) {
		int ax, cxa, xxdoaction, xnumcond, numcond;
		boolean flagok = true;
		for (ax = 0; ax < lenaction; ax++) {
			switch (Integer.parseInt(gameDefStr[gameroom - 1][0][doaction][ax])) {
			case 1: // if item is in inventory
			case 2: {// if item is used on
				if (useditem != -1 && items[useditem] == Integer
						.parseInt(gameDefStr[gameroom - 1][1][doaction][ax])) {
					return flagok;
				}
				break;
			}
			case 3: { // if is flag equal to
				if (gameDef[6][0][Integer
						.parseInt(gameDefStr[gameroom - 1][1][doaction][ax]) - 1] == Integer
						.parseInt(gameDefStr[gameroom - 1][2][doaction][ax])) {
					continue;
				}
				break;
			}
			case 4: { // if is flag more then
				if (gameDef[6][0][Integer
						.parseInt(gameDefStr[gameroom - 1][1][doaction][ax]) - 1] > Integer
						.parseInt(gameDefStr[gameroom - 1][2][doaction][ax])) {
					continue;
				}
				break;
			}
			case 5: { // if is flag less then
				if (gameDef[6][0][Integer
						.parseInt(gameDefStr[gameroom - 1][1][doaction][ax]) - 1] < Integer
						.parseInt(gameDefStr[gameroom - 1][2][doaction][ax])) {
					continue;
				}
				break;
			}
			case 6: { // if is flag different then
				if (gameDef[6][0][Integer
						.parseInt(gameDefStr[gameroom - 1][1][doaction][ax]) - 1] != Integer
						.parseInt(gameDefStr[gameroom - 1][2][doaction][ax])) {
					continue;
				}
				break;
			}
			// An else marker with parameter 1 reached in the flow skips to the marker closing its
			// block. If that marker is missing, the check fails.
			case 7: {// else
				if (Integer
						.parseInt(gameDefStr[gameroom - 1][1][doaction][ax]) == 1) {
					xnumcond = 1;
					do {
						ax++;
						if (lenaction > ax) {
							if (Integer
									.parseInt(gameDefStr[gameroom - 1][0][doaction][ax]) == 7) {
								if (xnumcond != 1 || Integer
										.parseInt(gameDefStr[gameroom - 1][1][doaction][ax]) != 1) {
									xnumcond--;
								}
							} else {
								if (Integer
										.parseInt(gameDefStr[gameroom - 1][0][doaction][ax]) < 7) {
									xnumcond++;
								}
							}
						} else {
							break;
						}
					} while (lenaction > ax && xnumcond > 0);
					if (xnumcond != 0) {
						return false;
					}
				}
				break;
			}
			// Checks the referenced action instead, then restores doaction and lenaction. An
			// unmatched or self-referencing target fails.
			case 41: {// run another action
				xxdoaction = doaction;
				doaction = Integer
						.parseInt(gameDefStr[gameroom - 1][1][doaction][ax]);
				if (doaction < 0) {
					doaction = 10000;
				}
				for (cxa = 0; cxa < numactions; cxa++) {
					if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
							+ LOC_DATA_ACTA][cxa] == doaction) {
						doaction = cxa;
						break;
					}
				}
				if (xxdoaction != doaction && doaction < 10000) {
					lenaction = gameDefStr[gameroom - 1][0][doaction].length;
					flagok = UserActionCheck(sw);
				} else {
					flagok = false;
				}
				doaction = xxdoaction;
				lenaction = gameDefStr[gameroom - 1][0][doaction].length;
				return flagok;
			}
			default: {
				if (!sw) {
					return flagok;
				} else {
					continue;
				}
			}
			}
			// skip to the matching else
			numcond = 1;
			// A counter starting at 1 rises for each nested condition (opcodes below 7) and falls
			// at each else marker, so the skip stops at the marker for this condition. For 3, 1
			// the skip passes the 3, the first 7 closes it, and the second 7 stops the skip.
			do {
				ax++;
				if (lenaction > ax) {
					if (Integer
							.parseInt(gameDefStr[gameroom - 1][0][doaction][ax]) == 7) {
						numcond--;
					} else {
						if (Integer
								.parseInt(gameDefStr[gameroom - 1][0][doaction][ax]) < 7) {
							numcond++;
						}
					}
				} else {
					break;
				}
			} while (lenaction > ax && numcond > 0);
		}
		// Reaching the end without a qualifying step fails.
		return false;
	}

	/**
	 * Runs the current action's script from stepaction until it ends, a step sets waitnextaction,
	 * or a fade is requested. Conditions 1 to 6 either continue or skip to their else marker, and
	 * command opcodes change game state. update calls it every frame while doaction is set, so
	 * waiting steps resume later. A malformed step ends the action.
	 */
	private void UserAction() {
		if (waitnextaction == 1 || waitnextaction == 3) {
			return;
		} else if (lenaction <= stepaction) {
			doaction = -1;
			herohidden = false;
		} else {
			int a, xxdoaction, numcond, xnumcond, cxa;
			boolean flagok, xuseditem = false, heroaction;

			if (useditem != -1) {
				// With an item in hand, an action whose script never uses that item is dropped, so
				// update shows the item's own text instead.
				if (!UserActionCheck(true)) {
					doaction = -1;
					return;
				}
			} else {
				if (waitnextaction == 4) {
					return;
				}
			}
			heroaction = false;
			newroom = false;
			try {
				// The snapshot is taken before inaction is set, so unless uninter is on, a save
				// during the action restores the state before this batch.
				RememberState(false); // remember state
				inaction = true;
				do {
					flagok = true;
					switch (Integer
							.parseInt(gameDefStr[gameroom - 1][0][doaction][stepaction])) {
					// The cases fall through on purpose. A failed test sets flagok false, the
					// following cases do nothing while it is false, and case 6 then skips to the
					// matching else. A test that passes breaks out and goes to the next step.
					case 1: { // if item is in inventory
						flagok = false;
						for (a = 0; a < numitems; a++) {
							if (items[a] == Integer
									.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction])) {
								flagok = true;
								if (useditem != -1) {
									if (items[useditem] == Integer
											.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction])) {
										xuseditem = true;
									}
								}
								break;
							}
						}
						if (flagok) {
							break;
						}
					}
					case 2: { // if item is used on
						if (flagok) {
							if (useditem == -1) {
								flagok = false;
							} else {
								if (items[useditem] == Integer
										.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction])) {
									xuseditem = true;
									break;
								}
								flagok = false;
							}
						}
					}
					case 3: { // if is flag equal to
						if (flagok) {
							if (gameDef[6][0][Integer
									.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] == Integer
									.parseInt(gameDefStr[gameroom - 1][2][doaction][stepaction])) {
								break;
							} else {
								flagok = false;
							}
						}
					}
					case 4: { // if is flag more then
						if (flagok) {
							if (gameDef[6][0][Integer
									.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] > Integer
									.parseInt(gameDefStr[gameroom - 1][2][doaction][stepaction])) {
								break;
							} else {
								flagok = false;
							}
						}
					}
					case 5: { // if is flag less then
						if (flagok) {
							if (gameDef[6][0][Integer
									.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] < Integer
									.parseInt(gameDefStr[gameroom - 1][2][doaction][stepaction])) {
								break;
							} else {
								flagok = false;
							}
						}
					}
					case 6: { // if is flag different then
						if (!flagok || gameDef[6][0][Integer
								.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] == Integer
								.parseInt(gameDefStr[gameroom - 1][2][doaction][stepaction])) {
							// skip to the matching else
							numcond = 1;
							do {
								stepaction++;
								if (lenaction > stepaction) {
									if (Integer
											.parseInt(gameDefStr[gameroom - 1][0][doaction][stepaction]) == 7) {
										numcond--;
									} else {
										if (Integer
												.parseInt(gameDefStr[gameroom - 1][0][doaction][stepaction]) < 7) {
											numcond++;
										}
									}
								} else {
									break;
								}
							} while (lenaction > stepaction && numcond > 0);
						}
						break;
					}
					// The same forward skip as in UserActionCheck; when no closing marker exists
					// the action ends.
					case 7: {// else
						if (Integer
								.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) == 1) {
							xnumcond = 1;
							do {
								stepaction++;
								if (lenaction > stepaction) {
									if (Integer
											.parseInt(gameDefStr[gameroom - 1][0][doaction][stepaction]) == 7) {
										if (xnumcond != 1 || Integer
												.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) != 1) {
											xnumcond--;
										}
									} else {
										if (Integer
												.parseInt(gameDefStr[gameroom - 1][0][doaction][stepaction]) < 7) {
											xnumcond++;
										}
									}
								} else {
									break;
								}
							} while (lenaction > stepaction && xnumcond > 0);
							if (xnumcond != 0) {
								stepaction = lenaction;
							}
						}
						break;
					}
					case 21: { // flag set to
						gameDef[6][0][Integer
								.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] = Integer
								.parseInt(gameDefStr[gameroom - 1][2][doaction][stepaction]);
						break;
					}
					case 22: { // flag add
						gameDef[6][0][Integer
								.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] += Integer
								.parseInt(gameDefStr[gameroom - 1][2][doaction][stepaction]);
						break;
					}
					case 23: { // flag remove
						gameDef[6][0][Integer
								.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] -= Integer
								.parseInt(gameDefStr[gameroom - 1][2][doaction][stepaction]);
						break;
					}
					case 24: { // give item
						AddItem(Integer
								.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]));
						break;
					}
					// A walk that actually starts keeps waitnextaction at 1, and the script
					// resumes when arrival sets it to 0; walking to the current point continues at
					// once.
					case 25: { // go to point
						waitnextaction = 1;
						wnextpoint = 0;
						GoToPoint(Integer
								.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]));
						if (newroom) {
							inaction = false;
							return;
						}
						if (waitnextaction == 1) {
							heroaction = true;
						}
						break;
					}
					// Decrementing stepaction makes the loop's increment land on this step again,
					// so the flag is re-tested on each update.
					case 26: { // wait for flag
						if (gameDef[6][0][Integer
								.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] != Integer
								.parseInt(gameDefStr[gameroom - 1][2][doaction][stepaction])) {
							waitnextaction = 2;
							stepaction--;
						} else {
							waitnextaction = 0;
						}
						break;
					}
					// Toggles the uninterruptible mode; entering it first stores a snapshot, which
					// saves will return until it is turned off.
					case 39: {
						if (uninter) {
							uninter = false;
							defaultact = false;
						} else {
							RememberState(false);
							uninter = true;
						}
						break;
					}
					// While walking, the step is retried without advancing until the walk ends; a
					// parameter of -1 leaves the animation unchanged.
					case 27: { // wait for animation
						if (nextpoint != 0) {
							waitnextaction = 1;
							inaction = false;
							return;
						}
						intrem = heroanim;
						heroanim = Integer
								.parseInt(gameDefStr[gameroom -
										1][1][doaction][stepaction]);
						if (heroanim == -1) {
							heroanim = intrem;
							break;
						}
						herostep = 1;
						heroanimate = true;
						ganimtick = 0;
						waitnextaction = 3;
						heroaction = true;
						break;
					}
					case 36: { // delete item
						DeleteItem(Integer
								.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]));
						break;
					}
					case 37: { // music
						musicnow = Integer
								.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]);
						break;
					}
					// Parameters are location, hero point and pose index, and -1 in the point or
					// pose ends the step without moving. Entering a new location replaces this
					// action with that location's default action and forces a snapshot of the new
					// state.
					case 30: { // move to location
						intrem = heropoint;
						heropoint = Integer
								.parseInt(gameDefStr[gameroom - 1][2][doaction][stepaction]);
						if (heropoint == -1) {
							heropoint = intrem;
							break;
						}
						intrem = heroanim;
						heroanim = Integer
								.parseInt(gameDefStr[gameroom - 1][3][doaction][stepaction]);
						if (heroanim == -1) {
							heroanim = intrem;
							break;
						}
						heroanim = gameDef[0][1][heroanim - 1];
						herostep = 1;
						heroanimate = false;
						heroXanimate = false;
						herohidden = false;
						intrem = Integer
								.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]);
						if (intrem != -1) {
							NewLocation(intrem, true);
							newroom = true;
							herosee = -1;
							inaction = false;
							RememberState(true);
							return;
						}
						break;
					}
					// Opcodes 31 to 34 show text in modes 1 to 4. The default language uses the
					// text in parameter row 3, and other languages use the alltxts index in row 1.
					// PrepareText's tap wait then stops the loop.
					case 31: { // dtext element
						if (langnow.equals(deflang)) {
							PrepareText(
									1,
									gameDefStr[gameroom - 1][3][doaction][stepaction]);
						} else {
							try {
								PrepareText(1,
										alltxts[Integer
												.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction])]);
							} catch (ArrayIndexOutOfBoundsException e) {
								PrepareText(1, "--");
							}
						}
						break;
					}
					case 32: {
						if (langnow.equals(deflang)) {
							PrepareText(
									2,
									gameDefStr[gameroom - 1][3][doaction][stepaction]);
						} else {
							try {
								PrepareText(2,
										alltxts[Integer
												.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction])]);
							} catch (ArrayIndexOutOfBoundsException e) {
								PrepareText(2, "--");
							}
						}
						break;
					}
					case 33: { // dtext element
						if (langnow.equals(deflang)) {
							PrepareText(
									3,
									gameDefStr[gameroom - 1][3][doaction][stepaction]);
						} else {
							try {
								PrepareText(3,
										alltxts[Integer
												.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction])]);
							} catch (ArrayIndexOutOfBoundsException e) {
								PrepareText(3, "--");
							}
						}
						break;
					}
					case 34: { // dtext element
						if (langnow.equals(deflang)) {
							PrepareText(
									4,
									gameDefStr[gameroom - 1][3][doaction][stepaction]);
						} else {
							try {
								PrepareText(4,
										alltxts[Integer
												.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction])]);
							} catch (ArrayIndexOutOfBoundsException e) {
								PrepareText(4, "--");
							}
						}
						break;
					}
					case 28: { // hide hero
						herohidden = true;
						heroaction = true;
						break;
					}
					// While walking, the step is retried later. Point 0 only unhides the hero; an
					// out-of-range point falls back to point 1.
					case 29: { // set hero position
						if (nextpoint != 0) {
							waitnextaction = 1;
							inaction = false;
							return;
						}
						if (Integer
								.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) != 0) {
							heropoint = Integer
									.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]);
							try {
								herox = gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + 29][heropoint - 1];
							} catch (ArrayIndexOutOfBoundsException e) {
								heropoint = 1;
								herox = gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + 29][heropoint - 1];
							}
							heroy = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
									+ 30][heropoint - 1];
							herosize = gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + 33][heropoint - 1];
							heroz = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
									+ 32][heropoint - 1];
							if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
									+ 31][heropoint - 1] != 0) {
								heroanim = gameDef[5][(gameroom - 1)
										* LOC_DATA_ROWS + 31][heropoint - 1];
								heroanimate = true;
								heroXanimate = true;
								ganimtick = 0;
							} else {
								heroanim = gameDef[0][1][Integer
										.parseInt(gameDefStr[gameroom -
												1][2][doaction][stepaction]) - 1];
							}
						}
						herohidden = false;
						heroaction = true;
						break;
					}
					// Sounds alternate between the two slots, so two sound steps in one batch are
					// both delivered.
					case 38: {
						if (firstsnd) {
							newsound[0] = Integer
									.parseInt(gameDefStr[gameroom -
											1][1][doaction][stepaction]);
							firstsnd = false;
						} else {
							newsound[1] = Integer
									.parseInt(gameDefStr[gameroom -
											1][1][doaction][stepaction]);
							firstsnd = true;
						}
						break;
					}
					case 40: { // fade in
						fadein = true;
						break;
					}
					// Forces a snapshot even mid-action, then raises the pause flag read by
					// PauseNow.
					case 35: { // remember state and pause
						RememberState(true);
						dopause = true;
						break;
					}
					// A negative id selects the default action. A different action that exists
					// restarts from its step 0 on the next update; otherwise this action ends.
					case 41: {// run another action
						xxdoaction = doaction;
						doaction = Integer
								.parseInt(gameDefStr[gameroom -
										1][1][doaction][stepaction]);
						if (doaction < 0) {
							doaction = 10000;
						}
						for (cxa = 0; cxa < numactions; cxa++) {
							if (gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_ACTA][cxa] == doaction) {
								doaction = cxa;
								break;
							}
						}
						if (xxdoaction != doaction && doaction < 10000) {
							stepaction = 0;
							lenaction = gameDefStr[gameroom - 1][0][doaction].length;
							inaction = false;
							return;
						} else {
							stepaction = lenaction;
						}
						break;
					}
					}
					stepaction++;
				} while (lenaction > stepaction && waitnextaction == 0
						&& !fadein); // do commands
			} catch (NumberFormatException e) {
				stepaction = lenaction;
			} catch (ArrayIndexOutOfBoundsException e) {
				stepaction = lenaction;
			}

			// The used item is released when the hero-item shortcut started the action, or when a
			// condition in this batch named it.
			if (useditem != -1) {
				if (gheroaction) {
					useditem = -1;
				}
			}
			if (useditem != -1) {
				if (xuseditem) {
					useditem = -1;
				}
			}

			inaction = false;

			// On completion the hero is shown again and the default-action flag is cleared.
			if (lenaction <= stepaction) {
				doaction = -1;
				herohidden = false;
				defaultact = false;
			}

			if (heroaction) {
				herosee = -1;
			}
		}
	}

	public boolean UnInterruptible() {
		return uninter;
	}

	public boolean FadeIn() {
		boolean retval = false;
		if (fadein) {
			fadein = false;
			retval = true;
		}
		return retval;
	}

	public boolean PauseNow()
	{
		boolean retval = dopause;
		dopause = false;
		return retval;
	}

	public void RememberState(boolean sw) {
		remstate = ExportState(sw);
	}

	/**
	 * Builds a comma-separated state: language, location, hero point, music, item count and items,
	 * flag count and flags, then step, backward flag (0 or 1), repeat count and tick for each
	 * scene animation, and finally the default-action flag. For example, "en,2,3,1,2,4,7,2,0,5,"
	 * followed by the animation values and a final 0. During an action or uninterruptible mode,
	 * and unless sw is true, it returns the last snapshot instead.
	 */
	public String ExportState(boolean sw) {
		String state, tmpres;
		if (!uninter && !inaction || sw) {
			int a, numflgs;
			state = "";
			state += langnow + ",";
			state += gameroom + ",";
			state += heropoint + ",";
			state += musicnow + ",";
			state += numitems + ",";
			for (a = 0; a < numitems; a++) {
				state += items[a] + ",";
			}
			// Returned as-is if building the state throws a NullPointerException.
			tmpres = "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1";
			try {
				numflgs = gameDef[6][0].length;
				state += numflgs + ",";
				for (a = 0; a < numflgs; a++) {
					state += gameDef[6][0][a] + ",";
				}
				for (a = 0; a < numanims; a++) {
					int xbool;
					if (animback[a])
						xbool = 1;
					else
						xbool = 0;
					state += animsteps[a] + "," + xbool + "," + animrep[a]
							+ "," + animticks[a] + ",";
				}
				if (defaultact)
					tmpres = state + "1";
				else
					tmpres = state + "0";
			} catch (NullPointerException e) {
				// nothing
			}
		} else {
			tmpres = remstate;
		}
		return tmpres;
	}

	/**
	 * Reads a string from ExportState. A different saved language only sets langnow and returns
	 * true, leaving the rest unread. A save holding more flags than the game data restarts at
	 * location 1. Otherwise the location is rebuilt without running its entry steps, saved
	 * animation values are overlaid, and the entry steps then run without flag effects.
	 */
	public boolean ImportState(String state) {
		boolean retval = true;
		int numflgs;
		String[] statear = state.split(",", -1);
		if (!langnow.equals(statear[0])) {
			langnow = statear[0];
		} else {
			gameroom = Integer.parseInt(statear[1]);
			heropoint = Integer.parseInt(statear[2]);
			musicnow = Integer.parseInt(statear[3]);
			numitems = Integer.parseInt(statear[4]);
			int a;
			for (a = 0; a < numitems; a++) {
				items[a] = Integer.parseInt(statear[a + 5]);
			}
			// The flag count follows the items; with 2 items it is at index 7, the flags start at
			// 8, and animation a begins at 8 + flag count + 4a.
			numflgs = Integer.parseInt(statear[numitems + 5]);
			if (gameDef[6][0].length < numflgs) {
				gameroom = 1;
				heropoint = 1;
				numitems = 0;
				NewLocation(gameroom, true);
				retval = false;
			} else {
				for (a = 0; a < numflgs; a++) {
					gameDef[6][0][a] = Integer
							.parseInt(statear[numitems + 6 + a]);
				}

				// NewLocation arms the default action at step 0, so a save taken during it
				// restarts it, and a saved 0 cancels it below.
				NewLocation(gameroom, false);

				for (a = 0; a < numanims; a++) {
					animsteps[a] = Integer.parseInt(statear[numitems + 6
							+ numflgs + (a) * 4]);
					if (Integer.parseInt(statear[numitems + 6 + numflgs
							+ (a) * 4 + 1]) == 0)
						animback[a] = false;
					else
						animback[a] = true;
					animrep[a] = Integer.parseInt(statear[numitems + 6
							+ numflgs + (a) * 4 + 2]);
					animticks[a] = Float.parseFloat(statear[numitems + 6
							+ numflgs + (a) * 4 + 3]);
				}

				if (Integer.parseInt(statear[numitems + 6 + numflgs
						+ numanims * 4]) == 0) {
					doaction = -1;
					defaultact = false;
				}

				// set variables
				justloaded = true;
				NewLocationX();
				retval = false;
			}
		}
		return retval;
	}

	/**
	 * Wraps text into printtext rows and sets showtext to the mode dir and the row count. Words
	 * shorter than two characters, other than punctuation, are joined to the next word so they
	 * never end a row. The token "@$@" forces a row break. At most ten rows are kept and the rest
	 * is dropped.
	 */
	public void PrepareText(int dir, String text) {

		String space;
		String[] textar;
		int rowlen, numrows;
		textar = text.split(" ");
		space = "";
		rowlen = 0;
		numrows = 0;
		printtext[numrows] = "";
		for (int a = 0; a < textar.length; a++) {
			if (textar[a].length() < 2 && a + 1 < textar.length
					&& !textar[a].equals(".") && !textar[a].equals(",")
					&& !textar[a].equals(";") && !textar[a].equals(":")
					&& !textar[a].equals("?") && !textar[a].equals("!")
					&& !textar[a].equals("%") && !textar[a + 1].equals("@$@")) {
				textar[a + 1] = textar[a] + " " + textar[a + 1];
			} else {
				if (langnow.equals("zh")) {
					rowlength = ROW_LENGTH / 2;
				} else {
					rowlength = ROW_LENGTH;
				}

				// rowlen counts characters without spaces: a row of 30 letters followed by a
				// 6-letter word reaches 36, at least 34, so the word starts a new row.
				if (((textar[a].length() + rowlen) >= rowlength && rowlen != 0)
						|| textar[a].equals("@$@")) {
					if (++numrows > 9) {
						break;
					}
					if (textar[a].equals("@$@")) {
						if (a + 1 < textar.length) {
							printtext[numrows] = textar[++a];
							rowlen = textar[a].length();
						} else {
							printtext[numrows] = "";
							rowlen = 0;
						}
					} else {
						printtext[numrows] = textar[a];
						rowlen = textar[a].length();
					}
				} else {
					rowlen += textar[a].length();
					printtext[numrows] = printtext[numrows] + space + textar[a];
					space = " ";
				}

				// A single unit longer than a row is cut at rowlength, or 2 later when the
				// character at rowlength + 1 is a space. The rest is put back and processed again
				// on the next row; a 40-letter word becomes 34 letters plus 6.
				if (rowlen > rowlength + 2) {
					int corr;
					if (printtext[numrows].substring(rowlength + 1,
							rowlength + 2).equals(" ")) {
						corr = 2;
					} else {
						corr = 0;
					}
					textar[a] = printtext[numrows].substring(rowlength + corr);
					printtext[numrows] = printtext[numrows].substring(0,
							rowlength + corr);
					a--;
					if (++numrows > 9) {
						break;
					}
					printtext[numrows] = "";
					rowlen = 0;
					space = "";
				}
			}
		}
		showtext[0] = dir;
		// numrows holds the last row index, so adding one gives the count, except when the ten-row
		// limit ended the loop.
		if (numrows < 10) {
			numrows += 1;
		}
		showtext[1] = numrows;

		// Modes below 99 make scripts wait for a tap. Mode 100 releases such a wait, and other
		// values leave it unchanged.
		if (dir < 99) {
			waitnextaction = 4;
		} else if (dir == 100) {
			if (waitnextaction == 4) {
				waitnextaction = 0;
			}
		}
	}

	/**
	 * Advances the game by deltaTime. The order is: run the action script, apply pending facing,
	 * resolve a used item no action consumed, move or animate the hero (or start the idle
	 * animation), then tick scene animations. Running the script first lets a step that starts a
	 * walk or animation take effect in the same frame.
	 */
	public void update(float deltaTime) {
		int a;

		if (doaction != -1) {
			UserAction();
			inactiveuser = 0;
		}

		// Walking and point animations override any pending facing.
		if (nextpoint != 0) {
			herosee = -1;
		}

		if (heroXanimate) {
			herosee = -1;
		}

		if (herosee != -1) {
			heroanim = gameDef[0][1][herosee];
			herostep = 1;
			// Facing down (3) shows a still pose; the other directions play their animation from
			// frame 1.
			if (herosee == 3) {
				heroanimate = false;
			} else {
				heroanimate = true;
				ganimtick = 0;
			}
			herosee = -1;
		}

		// An item used with no action to take it shows its action text, unless that text is a
		// "#@#" flag marker.
		if (useditem != -1 && doaction == -1 && !itemjusttaken) {
			if (!GetItemAcText(useditem).startsWith("#@#")) {
				PrepareText(1, GetItemAcText(useditem));
			}
			useditem = -1;
		} else if (useditem != -1 && doaction == -1 && itemjusttaken) {
			// An item tap just after taking an item that carries a "#@#N" text sets flag N to 1
			// and removes the item, as MaybeDeleteItem does.
			itemjusttaken = false;
			if (GetItemAcText(useditem).length() > 2 && GetItemAcText(useditem).substring(0, 3).equals("#@#")) {
				try {
					int flgindex = Integer.parseInt(GetItemAcText(useditem).substring(
							3));
					if (flgindex > 0 && gameDef[6][0].length > flgindex - 1)
						gameDef[6][0][flgindex - 1] = 1;
				} catch (NumberFormatException e) {
					// nothing
				}
				DeleteItem(items[useditem]);
			}
			useditem = -1;
		}

		if (herox == 0 && heroy == 0)
			heroanimate = false;

		// Walking takes priority over a hero animation, which takes priority over the idle timer.
		if (nextpoint != 0) { // go to point
			inactiveuser = 0;
			ganimtick -= deltaTime;
			if (ganimtick <= 0) {
				HeroNextStep();
			}
		} else if (heroanimate) { // animation step
			// A frame time of 15000 or more ends the hero animation instead of counting down.
			if (ganimtick >= 15000) {
				heroanimate = false;
				heroXanimate = false;
			} else {
				ganimtick -= deltaTime;
				if (ganimtick <= 0) {
					HeroNextAnimStep();
				}
			}

		} else if (gameDef[0][0][3] != 0) {
			// The idle animation gameDef[0][1][3] starts once inactiveuser exceeds the configured
			// timeout; a timeout of 0 disables it.
			inactiveuser += deltaTime;
			if (inactiveuser > gameDef[0][0][3]) {
				heroanim = gameDef[0][1][3];
				herostep = 1;
				heroanimate = true;
				ganimtick = 0;
			}
		}

		// Waiting and halted animations do not count down; the rest step when their time runs out.
		for (a = 0; a < numanims; a++) {
			if (animticks[a] != 100000f && animticks[a] != 99999f) {
				animticks[a] -= deltaTime;
				if (animticks[a] <= 0)
					AnimNextStep(a, 1);
			}
		}

		// Animations waiting on a flag are re-checked every frame, including those that just
		// started waiting in the loop above.
		for (a = 0; a < numanims; a++) {
			if (animticks[a] == 100000f) {
				AnimNextStep(a, 0);
			}
		}

		tickTime += deltaTime;
		tapdelay += deltaTime;
	}
}
