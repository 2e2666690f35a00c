/*
 * Runs a point-and-click adventure scene. It parses delimited game-data strings into integer
 * tables (gameDef) and per-location action-step strings (gameDefStr), then tracks the current
 * location, hero position and walking path, inventory, numeric flags, scene animations and
 * scripted actions. The host calls ParseGameData, then ParseGameDataX to restore a saved state or
 * enter the start location. After that it passes taps to UserTouch and advances time with
 * update(deltaTime), which drives UserAction scripts, HeroNextStep walking, hero animation and
 * AnimNextStep scene animations. Drawables come back through the Get*Obj methods, and one-shot
 * signals such as WasNewLocation, FadeIn, PauseNow and GetMusic reset when read. Flags in
 * gameDef[6][0] are shared by scripts, animations and item texts.
 */
package com.seltanix.gs1324;

import java.util.Arrays;
import java.util.Locale;

public class GameWorld {

	/**
	 * Multiplier on the item-text count when CombineItems indexes translated texts in alltxts. The
	 * translated layout is numaatexts, then one block of item action texts, then one block of item
	 * descriptions, then combine texts.
	 */
	static final int ITEMSDTSTR = 2;
	
	
	static final float TICK_DECREMENT = 0.05f;
	static final float TICK_INITIAL = 1.0f/2;
	/**
	 * Used only as a base for row indices into gameDef[8], the hero animation frame table.
	 * LOC_DATA_ANMS - 9 is row 1 (object resource), -8 is row 2 (sprite number, 0 for a plain
	 * image), -5 is row 5 (animation number), -4 is row 6 (step), and -3/-2 are rows 7/8 (anchor
	 * offsets).
	 */
	static final int LOC_DATA_ANMS = 10;
	// First action row of a Location
	static final int LOC_DATA_ACTA = 39;
	// Animation flags row of a Location
	static final int LOC_DATA_ANMS2 = 26;
	// First path point row of a Location
	static final int LOC_DATA_PATHP = 28;
	// First path row of a Location
	static final int LOC_DATA_PATHW = 34;
	static final int LOC_DATA_OBJS = 1;
	// Rows of data for each Location
	static final int LOC_DATA_ROWS = 49;
	/**
	 * Inventory capacity; AddItem never lets numitems exceed it.
	 */
	static final int MAX_ITEMS = 55;
	/**
	 * Characters per text row in PrepareText; halved to 17 when the current language is "zh".
	 */
	static final int ROW_LENGTH = 34;
	String DIVIDER1;
	String DIVIDER2;
	String DIVIDER3;
	String DIVIDER4;
	
	public GameWorld(String div1, String div2, String div3, String div4) {
		DIVIDER1 = div1;
		DIVIDER2 = div2; // data row divider
		DIVIDER3 = div3; // cell and text divider
		DIVIDER4 = div4; // action parameter divider

	}
	
	/**
	 * Set by ImportState so the animation restart in NewLocationX does not re-apply frame flag
	 * changes that the saved flags already contain; NewLocationX clears it again.
	 */
	boolean justloaded = false;
	/**
	 * Seconds since the last text dismissal or pass-through tap; UserTouch ignores taps on an open
	 * text until it reaches 0.6.
	 */
	float tapdelay = 0;
	/**
	 * [0] is the text box kind (-1 none, 1 to 4 from script steps 31 to 34, 100 for the language
	 * menu); [1] is the number of rows filled in printtext.
	 */
	int[] showtext = new int[2];
	/**
	 * Up to ten wrapped rows written by PrepareText.
	 */
	String[] printtext = new String[10];
	/**
	 * Item numbers held in the inventory, 1-based into the gameDef[7] item rows; only the first
	 * numitems entries are valid.
	 */
	int[] items = new int[MAX_ITEMS];
	/**
	 * Slot index of the most recently added item, handed out once by ItemTaken.
	 */
	int lastnewitem = -1;
	boolean itemjusttaken = false;
	int numitems = 0;
	/**
	 * Inventory slot index, not item number, of the item used in the last tap; -1 when the tap
	 * used no item.
	 */
	int useditem = -1;
	/**
	 * Last result of GetGameHeroObject, used for tap hit tests and facing.
	 */
	int[] heroobj = new int[11];
	boolean gheroaction = false;
	/**
	 * Facing requested by a tap: 0 left, 1 right, 2 up, 3 down, -1 none. update turns it into a
	 * standing animation from gameDef[0][1].
	 */
	int herosee = -1;
	/**
	 * 1-based location number; every gameDef[5] lookup starts at (gameroom - 1) * LOC_DATA_ROWS.
	 */
	int gameroom;
	
	public int GetGameRoomPS() {
		return gameroom + 100;
	}

	int musicnow = 0;
	boolean firstsnd = true;
	boolean heroanimate;
	boolean heroXanimate;
	/**
	 * Set and cleared by script step 39; while set, taps are ignored and MenuInterrupt cannot
	 * close a text.
	 */
	public boolean uninter = false;
	/**
	 * True while UserAction executes steps; ExportState then returns the remembered snapshot
	 * instead of a half-applied state.
	 */
	boolean inaction = false;
	boolean newloc = false;
	boolean newroom;
	/**
	 * Next path point of the current walk, 0 when the hero is not walking.
	 */
	int nextpoint;
	/**
	 * Final path point of the current walk.
	 */
	int targetpoint;
	/**
	 * Target chosen by a tap while a walk was in progress; it is taken up when the hero reaches
	 * the next point.
	 */
	int wnextpoint;
	/**
	 * Shortest-path work arrays, one entry per path point: distance, visited mark, previous point
	 * and the path row used to reach it.
	 */
	int[] wplength;
	boolean[] wpwasthere;
	int[] wplastp;
	int[] wplastw;
	/**
	 * Why the running script waits: 0 not waiting, 1 walking, 2 waiting for a flag, 3 hero
	 * animation, 4 text shown until a tap.
	 */
	int waitnextaction;
	/**
	 * Index into the current location's action list of the running action, -1 when none.
	 */
	int doaction;
	/**
	 * True while the location's default action (id 10000) runs on entry; saved in the state so a
	 * restore can tell whether to rerun it.
	 */
	boolean defaultact;
	/**
	 * Next step to execute in doaction, and that action's step count.
	 */
	int stepaction;
	int lenaction;
	int xtap;
	int ytap;
	/**
	 * Hero position in scene coordinates; kept as floats so fractional walk steps add up.
	 */
	float herox;
	float heroy;
	int heropoint;
	/**
	 * Hero scale in percent, interpolated between path points while walking.
	 */
	int herosize;
	int heroz;
	int herostep;
	int heroanim;
	/**
	 * 2 or 3, choosing path row 36 or 37 as the walking animation for the current segment.
	 */
	int herodirect;
	/**
	 * Standing direction for the end of the walk, an index into gameDef[0][1] with the same
	 * numbering as herosee.
	 */
	int herodirect2;
	boolean herohidden;
	int numobjects;
	/**
	 * Current frame (1-based) of each scene animation, indexed by animation number - 1.
	 */
	int[] animsteps;
	/**
	 * Highest frame number of each scene animation.
	 */
	int[] animmax;
	/**
	 * Flag number to set to 1 on the animation's next step, or 0.
	 */
	int[] animspset;
	/**
	 * True while a ping-pong animation is running backwards.
	 */
	boolean[] animback;
	int[] animrep; // animation repeat
	float[] animticks; // Animation tick (time step in seconds)
	int numanims;
	int numanimspr;
	/**
	 * Seconds left before the next hero frame; a value of 15000 or more makes update stop the hero
	 * animation.
	 */
	float ganimtick;
	/**
	 * Seconds without a tap or walk; drives the idle animation in update.
	 */
	float inactiveuser;
	
	String deflang = null; // Default Language
	String deflangnm = null;
	/**
	 * Index in alltxts where item texts start in a translated language.
	 */
	int numaatexts;
	
	String[] langs = null;
	String langnow;
	
	/**
	 * Count of hero animation frame columns in gameDef[8], number of hero animations, and highest
	 * step of each.
	 */
	int gnumanimspr;
	int gnumanims;
	int[] ganimmax;
	String[] alltxts;
	String[] alluitxts;
	/**
	 * Two sound slots filled alternately by script step 38 and cleared when GetMusic reads them.
	 */
	int[] newsound = new int[2];
	boolean dopause;
	boolean restart = false;
	boolean fadein = false;
	/**
	 * Cleared by DontLoadSaved to make the next ParseGameDataX start fresh.
	 */
	boolean loadsaved = true;
	
	
	// Game data import:
	 int[][][] gameDef;
	 /**
	  * gameDef is indexed [data type 0-9][row][cell]. gameDefStr is indexed [location -
	  * 1][parameter 0-3][action][step], where parameter 0 is the step type and 1 to 3 are its
	  * arguments or text.
	  */
	 String[][][][] gameDefStr;
	 String[][] itemtexts ;
	 String[] combinetexts;
	
	/**
	 * With true it requests a restart. With false it returns whether one was requested and clears
	 * the request, so each request is seen once.
	 */
	public boolean SystemRestart(boolean sw) {
		boolean retval = false;
		if (sw) {
			restart = true;
		} else {
			retval = restart;
			restart = false;
		}
		return retval;
	}
	
	/**
	 * Returns "---" for an index past the loaded UI texts, and "Error GD." before SetUILanguage
	 * has loaded any.
	 */
	public String GetUIText(int num) {
		if (alluitxts != null) {
			if (alluitxts.length > num) {
				return alluitxts[num];
			} else {
				return "---";
			}
		} else {
			return "Error GD.";
		}
	}
	
	/**
	 * A non-empty argument sets the language directly ("--" means the default) and is returned
	 * unchanged. An empty argument with no language list returns UI text 10. Otherwise it cycles
	 * default, langs[0] and so on, back to default, opens the language menu and returns the new
	 * language's display name. Example: langs {de, fr} with langnow fr moves to the default
	 * language.
	 */
	public String ChangeLanguage(String lng) {
		if (lng.equals("") == false) {
			// Set new:
			if (lng.equals("--")) {
				langnow = deflang;
			} else {
				langnow = lng;
			}
		} else if (langs == null) {
			// No other language in game data
			lng = GetUIText(10);
		} else {
			// Change to new:
			if (waitnextaction == 4) {
				// Unclose show text
				waitnextaction = 0;
			}
			// Show lang-menu and
			showtext[0] = 100;
			// change to next lang:
			// first in list
			// or next in list
			// or default at the end
			if (langnow.equals(deflang) == false) {
				for (int a = 0; a < langs.length; a++) {
					if (langs[a].equals(langnow)) {
						if (a + 1 < langs.length) {
							langnow = langs[a + 1];
							break;
						} else {
							langnow = deflang;
							break;
						}
					}
				}
			} else {
				langnow = langs[0];
			}
			if (langnow.equals(deflang) && deflangnm.equals("") == false) {
				lng = deflangnm;
			} else {
				// Display name of the language in that language itself, taken from the platform
				// Locale data.
				Locale loclang = new Locale(langnow);
				lng = loclang.getDisplayLanguage(loclang);
				
			}
		}
		return lng;
	}
	
	public String SetLanguage(int sw, String lngdata) {
		// sw = 0: get current language, else set language texts
		// returns "--" if language is default, "ok" if new texts are set
		String retval = null;
		if (langnow.equals(deflang)) {
			retval = "--";
		} else {
			if (sw == 0) {
				retval = langnow;
			} else {
				// The -1 limit keeps trailing empty texts, so indexes into alltxts stay aligned
				// with the game data.
				alltxts = lngdata.split(DIVIDER3, -1);
				retval = "ok";
			}
		}
		return retval;
	}
	
	public String SetUILanguage(int sw, String lngdata) {
		// sw = 0: get current language, else set UI texts
		String retval = null;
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
		// The background is cell 0 of the first row of the location's block.
		return gameDef[5][(gameroom - 1) * LOC_DATA_ROWS][0];
	}
	
	/**
	 * Returns false when it closed an open text, telling the caller the interrupt was used up;
	 * otherwise it returns true.
	 */
	public boolean MenuInterrupt() {
		boolean retval = true;
		if (uninter == false && waitnextaction == 4) {
			showtext[0] = -1;
			waitnextaction = 0;
			retval = false;
		}
		return retval;
	}
	
	/**
	 * Any touch resets the idle timer. With a text open, a tap within 0.6 seconds is ignored, and
	 * a tap that drops a just-taken item is swallowed. Otherwise the tap closes the text and goes
	 * no further unless it used an item while no action runs. When the hero is visible and
	 * interaction is allowed, an item dropped on the hero starts the default action, and other
	 * taps set facing and pick the hotspot action under the tap.
	 */
	public void UserTouch(int x, int y, int item) {
		inactiveuser = 0;
		if (waitnextaction == 4) {
			if (item != -1 && itemjusttaken) {
				itemjusttaken = false;
				tapdelay = 0;
				return;
			}
			if (tapdelay < 0.6) {
				return;
			}
			tapdelay = 0;
			showtext[0] = -1;
			waitnextaction = 0;
			if (item == -1 || doaction != -1) {
				return;
			}
		}
		if (uninter == false && herohidden == false) {
			useditem = item;
			// An item dropped inside the hero's box, scaled by herosize (width 80 at size 50
			// covers 40 pixels), starts the default action at the step just after its first "item
			// used" step (type 2) that names this item.
			heroobj = GetGameHeroObject(true);
			// item used on the hero: search the default action
			if (item != -1 && heroobj[0] != -1 && x >= heroobj[3] && x <= heroobj[3] + heroobj[7] * herosize / 100
				&& y >= heroobj[4] && y <= heroobj[4] + heroobj[8] * herosize / 100 && numactions > 0
				&& gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ACTA][numactions - 1] == 10000
				&& gameDefStr[gameroom - 1][0][numactions - 1][0].equals("0") == false) {
				int xlenaction = gameDefStr[gameroom - 1][0][numactions - 1].length;
				for (int a = 0; a < xlenaction; a++) {
					if (Integer.parseInt(gameDefStr[gameroom - 1][0][numactions - 1][a]) == 2
						&& items[useditem] == Integer.parseInt(gameDefStr[gameroom - 1][1][numactions - 1][a])) {
						doaction = numactions - 1;
						stepaction = a + 1;
						waitnextaction = 0;
						lenaction = xlenaction;
						gheroaction = true;
						return;
					}
				}
			}
			xtap = x;
			ytap = y;
			// direction
			if (x < heroobj[3]) {
				herosee = 0; // left
				if (y < heroobj[4]) {
					if ((heroobj[3] - x) < (heroobj[4] - y)) {
						herosee = 2;// up
					}
				} else if (y > heroobj[4] + heroobj[8] * herosize / 100) {
					if ((heroobj[3] - x) < y - heroobj[4] - heroobj[8] * herosize / 100) {
						herosee = 3;// down
					}
				}
			} else if (x > heroobj[3] + heroobj[7] * herosize / 100) {
				herosee = 1;// right
				if (y < heroobj[4]) {
					if ((x - heroobj[3] - heroobj[7] * herosize / 100) < (heroobj[4] - y)) {
						herosee = 2;// up
					}
				} else if (y > heroobj[4] + heroobj[8] * herosize / 100) {
					if ((x - heroobj[3] - heroobj[7] * herosize / 100) < y - heroobj[4] - heroobj[8] * herosize / 100) {
						herosee = 3;// down
					}
				}
			} else if (y < heroobj[4]) {
				herosee = 2;// up
			} else if (y > heroobj[4] + heroobj[8] * herosize / 100) {
				herosee = 3;// down
			} else {
				herosee = -1;
			}
			// Hotspots come from rows 40-43 of the action block (x, y, width, height). The default
			// action (id 10000) and actions whose first step type is "0" are never hit.
			for (int a = 0; a < numactions; a++) {
				if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ACTA][a] != 10000
					&& x >= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 40][a]
					&& x <= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 40][a] + gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 42][a]
					&& y >= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 41][a]
					&& y <= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 41][a] + gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 43][a]
					&& gameDefStr[gameroom - 1][0][a][0].equals("0") == false) {
					// Tapping the running action's hotspot again without an item does not restart
					// it.
					if (doaction == a && item == -1) {
						return;
					}
					doaction = a;
					stepaction = 0;
					// Interrupting a hero animation switches to animation gameDef[0][1][3] from
					// its first frame.
					if (waitnextaction == 3) {
						heroanim = gameDef[0][1][3];
						herostep = 1;
						heroanimate = true;
						ganimtick = 0;
					}
					// Interrupting a walk sets the target to the next point, so the hero stops
					// there instead of mid-segment.
					if (waitnextaction == 1) {
						targetpoint = nextpoint;
					}
					waitnextaction = 0;
					gheroaction = false;
					lenaction = gameDefStr[gameroom - 1][0][a].length;
					// The first hotspot whose dry-run check succeeds ends the search. Otherwise
					// later overlapping hotspots are tried, and the last one hit stays in
					// doaction.
					if (UserActionCheck(false)) {
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Slots 1 and 2 are cleared on read, so each sound is reported once; music is only read.
	 */
	public int GetMusic(int num) {
		// num = 0 get music else get 1|2 newsound
		int tmpsnd;
		if (num == 0) {
			tmpsnd = musicnow;
		} else {
			tmpsnd = newsound[num - 1];
			newsound[num - 1] = 0;
		}
		return tmpsnd;
	}
	
	public void SetMusic(int num) {
		musicnow = num;
	}
	
	/**
	 * Each of the ten strings is split by DIVIDER2 into rows and each row by DIVIDER3 into cells.
	 * Most cells become ints, with empty cells as 0. Exceptions: type 0 row 2 holds the language
	 * settings; rows 44-47 of each type-5 location block hold action steps, further split by
	 * DIVIDER4 into gameDefStr; type 7 rows 3-4 hold item texts; type 9 row 5 holds combine texts.
	 * Integer cells of those rows stay 0.
	 */
	public void ParseGameData(String[] gameDefStrings, boolean dorestart) {
		gameDef = new int[10][][];
		langs = null;
		for (int a = 0; a < 10; a++) {
			String[] tmpstr = gameDefStrings[a].split(DIVIDER2, -1);
			gameDef[a] = new int[tmpstr.length][];
			
			if (a == 5) {
				// One entry per full 49-row location block; 98 rows give 2 locations.
				gameDefStr = new String[tmpstr.length / LOC_DATA_ROWS][][][];
			}
			for (int b = 0; b < tmpstr.length; b++) {
				int rowInGroup = b % LOC_DATA_ROWS;
				int groupIndex = b / LOC_DATA_ROWS;
				String[] tmpstr2 = tmpstr[b].split(DIVIDER3, -1);
				gameDef[a][b] = new int[tmpstr2.length];
				// game data, type, row, cell
				if (a == 7 && b == 3) {
					itemtexts = new String[2][tmpstr2.length];
				}
				if (a == 9 && b == 5) {
					combinetexts = new String[tmpstr2.length];
				}
				// Row 44 (LOC_DATA_ACTA + 5) is the first step row, and its cell count fixes the
				// number of actions for all four parameter rows.
				if (a == 5 && (rowInGroup == LOC_DATA_ACTA + 5)) {
					gameDefStr[groupIndex] = new String[4][tmpstr2.length][];
				}
				for (int c = 0; c < tmpstr2.length; c++) {
					if (a == 0 && b == 2) {
						// read default lang and language list
						switch (c) {
						
						case 0:
							deflang = tmpstr2[c];
							break;
						
						case 1:
							deflangnm = tmpstr2[c];
							break;
						
						case 2:
							// The cells after the third are the optional language codes; langs is
							// created only when at least one exists.
							numaatexts = Integer.parseInt(tmpstr2[c]);
							if (tmpstr2.length > 3) {
								langs = new String[tmpstr2.length - 3];
							}
							break;
						default:
							langs[c - 3] = tmpstr2[c];
							
						}
					} else if (a == 5
							   && (rowInGroup >= LOC_DATA_ACTA + 5 && rowInGroup <= LOC_DATA_ACTA + 8)) {
						// Rows 44 to 47 map to parameters 0 to 3: step type, first, second and
						// third argument or text.
						gameDefStr[groupIndex][rowInGroup - LOC_DATA_ACTA
							- 5][c] = tmpstr2[c].split(DIVIDER4, -1);
					
					} else if (a == 7 && (b >= 3 && b <= 4)) {
						itemtexts[b - 3][c] = tmpstr2[c];
						
					} else if (a == 9 && (b == 5)) {
						combinetexts[c] = tmpstr2[c];
					} else {
						if (tmpstr2[c].equals("") == false) {
							gameDef[a][b][c] = Integer.parseInt(tmpstr2[c]);
						} else {
							gameDef[a][b][c] = 0;
						}
					}
				}
			}
		}
		
		// Cell 0 of location 1's first row being 0 raises the restart request.
		if (gameDef[5][0][0] == 0) {
			SystemRestart(true);
		}
		
		// The language is picked only on a first load. The device language is used if it is the
		// default or listed; otherwise "en" if listed; otherwise the default. A later match of the
		// device language overrides an earlier "en".
		if (dorestart == false) {
			String andlang = Locale.getDefault().getLanguage();
			if (andlang.equals(deflang)) {
				langnow = deflang;
			} else {
				langnow = "";
				if (langs != null) {
					for (int a = 0; a < langs.length; a++) {
						if (langs[a].equals(andlang)) {
							langnow = andlang;
							break;
						}
						if (langs[a].equals("en")) {
							langnow = "en";
						}
					}
				}
				if (langnow.equals("")) {
					langnow = deflang;
				}
			}
		}
		
		// A single 0 cell in the object row means the game defines no hero frames.
		gnumanimspr = gameDef[8][LOC_DATA_ANMS - 9].length;
		if (gnumanimspr == 1 && gameDef[8][LOC_DATA_ANMS - 9][0] == 0) {
			gnumanimspr = 0;
		}
		gnumanims = 0;
		// gnumanims is the highest animation number in row 5, and ganimmax[n - 1] is the highest
		// step of animation n. Example: frames (1,1),(1,2),(2,1) give gnumanims 2 and ganimmax
		// {2,1}.
		for (int a = 0; a < gnumanimspr; a++) {
			if (gameDef[8][LOC_DATA_ANMS - 5][a] > gnumanims) {
				gnumanims = gameDef[8][LOC_DATA_ANMS - 5][a];
			}
		}
		ganimmax = new int[gnumanims];
		Arrays.fill(ganimmax, 0);
		for (int a = 0; a < gnumanimspr; a++) {
			if (ganimmax[gameDef[8][LOC_DATA_ANMS - 5][a] - 1] < gameDef[8][LOC_DATA_ANMS - 4][a]) {
				// max of anim hero steps
				ganimmax[gameDef[8][LOC_DATA_ANMS - 5][a] - 1] = gameDef[8][LOC_DATA_ANMS - 4][a];
			}
		}
		
		newsound[0] = 0;
		newsound[1] = 0;
		// start param:
		heropoint = gameDef[0][0][1];
		// Start point and starting animation come from row 0 cells 1-2; gameDef[0][1] lists the
		// standing animations.
		heroanim = gameDef[0][1][gameDef[0][0][2] - 1];
		herostep = 1;
		heroanimate = false;
		heroXanimate = false;
		herohidden = false;
		dopause = false;
		numitems = 0;
	}
	
	/**
	 * Restores the save when one is given and not suppressed by DontLoadSaved; otherwise it enters
	 * start location gameDef[0][0][0]. Returns ImportState's true only when the saved language
	 * differed, in which case langnow has switched and nothing else was restored yet.
	 */
	public boolean ParseGameDataX(String gameSaved) {
		boolean retval = false;
		if (gameSaved.equals("") == false && loadsaved) {
			retval = ImportState(gameSaved);
		} else {
			NewLocation(gameDef[0][0][0], true);
		}
		loadsaved = true;
		return retval;
	}
	
	/**
	 * Returns a hero drawable for the frame matching heroanim/herostep, with [0] 0 when found and
	 * -1 when the hero is hidden or no frame matches. The drawn corner is the position minus the
	 * scaled anchor, for example herox 300, anchor 40, size 50 gives 280. Sprite geometry comes
	 * from gameDef[4] and image size from gameDef[3].
	 */
	public int[] GetGameHeroObject(boolean sw) {
		// Returns objresource, imgresource, x, y, polygon data,
		// width, height, z, size => total 11.
		int[] retval = new int[11];
		if (herohidden == false) {
			retval[0] = 0;
			for (int a = 0; a < gnumanimspr; a++) {
				if (gameDef[8][LOC_DATA_ANMS - 5][a] == heroanim
						&& gameDef[8][LOC_DATA_ANMS - 4][a] == herostep) {
					retval[1] = gameDef[8][LOC_DATA_ANMS - 9][a];
					retval[2] = gameDef[8][LOC_DATA_ANMS - 8][a];
					retval[3] = Math.round(herox) - gameDef[8][LOC_DATA_ANMS - 3][a]
						* herosize / 100;
					retval[4] = Math.round(heroy) - gameDef[8][LOC_DATA_ANMS - 2][a]
						* herosize / 100;
					retval[9] = heroz;
					retval[10] = herosize;
					if (gameDef[8][LOC_DATA_ANMS - 8][a] != 0) {
						// Sprite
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
					} else {
						// For a plain image at full size or larger, callers passing false get the
						// frame without width and height, which stay 0.
						if (herosize >= 100 && sw == false) {
							return retval;
						}
						for (int aa = 0; aa < gameDef[2][0].length; aa++) {
							if (gameDef[2][0][aa] == retval[1]) {
								// Image
								retval[5] = 0;
								retval[6] = 0;
								retval[7] = gameDef[3][0][aa];// Image width
								retval[8] = gameDef[3][1][aa];// Image height
								break;
							}
						}
					}
					return retval;
				}
			}
			retval[0] = -1;
		} else {
			retval[0] = -1;
		}
		return retval;
	}
	
	/**
	 * Works as an iterator: num is the object index and [0] returns the next index to ask for, 0
	 * after the last. Invisible objects are skipped; -1 means nothing more or an unset object.
	 * Visibility: row 7 names a flag and row 6 a threshold. A positive flag with a threshold over
	 * 10000 needs flag == threshold - 11000, otherwise flag > threshold. A negative flag needs
	 * flag <= threshold.
	 */
	public int[] GetGameObject(int num) {
		// Returns objresource, imgresource, x, y, polygon data,
		// width, height, z, size => total 11.
		int[] retval = new int[11];
		if (numobjects != 0) {
			boolean flagOK;
			do {
				flagOK = true;
				if (numobjects > num + 1) {
					retval[0] = num + 1;
				} else {
					retval[0] = 0;// End search for next
				}
				int nflag = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 7][num];// Flag number or 0
				if (nflag != 0) {
					if (nflag > 0) {
						if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 6][num]
							> 10000) {
							if (gameDef[6][0][nflag - 1] != gameDef[5][(gameroom - 1)
								* LOC_DATA_ROWS + 6][num] - 11000) {
								flagOK = false;
							}
						} else if (gameDef[6][0][nflag - 1] 
							<= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 6][num]) {
							flagOK = false;
						}
					} else {
						if (gameDef[6][0][nflag * -1 - 1] > gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + 6][num]) {
							flagOK = false;
						}
					}
				}
				if (flagOK == false) {
					// Moves to the next object and tests it in the same call; when the last one
					// fails, the loop ends with flagOK false.
					num = retval[0]; // Continue for next...
				}
			} while (flagOK == false && retval[0] != 0);
			if (flagOK) {
				retval[1] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 2][num];
				if (retval[1] != 0) {// For unset object
					retval[2] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 3][num];
					retval[3] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 4][num];// X
					retval[4] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 5][num];// Y
					
					retval[9] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 8][num];// Z
					retval[10] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 9][num];
					
					if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 3][num] != 0) {
						// Sprite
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
								// Image
								retval[5] = 0;
								retval[6] = 0;
								retval[7] = gameDef[3][0][a];// Image width
								retval[8] = gameDef[3][1][a];// Image height
								break;
							}
						}
					}
				} else {
					retval[0] = -1;
				}
			} else {
				retval[0] = -1;
			}
		} else {
			retval[0] = -1;
		}
		return retval;
	}
	
	/**
	 * Returns item number, resources, geometry and item count for inventory slot num. num -1 means
	 * slot 0 and also clears itemjusttaken. Item numbers index the 1-based columns of gameDef[7]
	 * rows 1-2, and an out-of-range index yields -1.
	 */
	public int[] GetItemObj(int num) {
		// Returns item, objresource, imgresource, polygon data,
		// width, height, number of items => total 8.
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
					for (int a = 0; a < gameDef[2][0].length; a++) {
						if (gameDef[2][0][a] == retval[1]) {
							// Image
							retval[3] = 0;
							retval[4] = 0;
							retval[5] = gameDef[3][0][a];// Image width
							retval[6] = gameDef[3][1][a];// Image height
							return retval;
						}
					}
				} else {
					// Sprite
					for (int a = 0; a < gameDef[4][0].length; a++) {
						if (gameDef[4][0][a] == retval[1]
							&& gameDef[4][1][a] == retval[2]) {
							retval[3] = gameDef[4][2][a];
							retval[4] = gameDef[4][3][a];
							retval[5] = gameDef[4][4][a];
							retval[6] = gameDef[4][5][a];
							return retval;
						}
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
	
	// Returns objresource, imgresource, x, y, polygon data, width,
	// height, z, size => total 11.
	public int[] GetGameAnimObj(int num) {
		// Same iterator pattern as GetGameObject over the location's animation frames (rows
		// 11-25). A frame is shown only when its step (row 16) equals the current animsteps of its
		// animation (row 15).
		int[] retval = new int[11];
		if (animsteps.length != 0) {
			boolean flagOK;
			do {
				flagOK = true;
				if (numanimspr > num + 1) {
					retval[0] = num + 1;
				} else {
					retval[0] = 0;// End search for next
				}
				if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 16][num] != animsteps[gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + 15][num] - 1]) {
					flagOK = false;
					num = retval[0]; // Continue for next...
				}
			} while (flagOK == false && retval[0] != 0);
			if (flagOK) {
				retval[1] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 11][num];
				if (retval[1] != 0) {// For unset object
					retval[2] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 12][num];
					retval[3] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 13][num];// X
					retval[4] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 14][num];// Y
					
					retval[9] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 24][num];// Z
					retval[10] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 25][num];
					
					if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 12][num] != 0) {
						// Sprite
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
								// Image
								retval[5] = 0;
								retval[6] = 0;
								retval[7] = gameDef[3][0][a];// Image width
								retval[8] = gameDef[3][1][a];// Image height
								break;
							}
						}
					}
				} else {
					retval[0] = -1;
				}
			} else {
				retval[0] = -1;
			}
		} else {
			retval[0] = -1;
		}
		return retval;
	}
	
	// COMBINE ITEMS DATA
	public String CombineItems(int item1, int item2) {
		// item1 and item2 are inventory slots. Each gameDef[9] column is a rule: rows 0-1 are the
		// pair in either order, row 4 removes the first (1), second (2) or both (3), and rows 2-3
		// are items added. Returns the rule's text, or "" when no rule fits. Removal shifts slots
		// before the new items are appended.
		String retval;
		for (int a = 0; a < gameDef[9][1].length; a++) {
			if ((gameDef[9][0][a] == items[item1]
				&& gameDef[9][1][a] == items[item2])
				||
				(gameDef[9][0][a] == items[item2]
					&& gameDef[9][1][a] == items[item1])) {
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
					retval = combinetexts[a];
				} else {
					retval = "--";
					try {
						// Example: numaatexts 10 and 5 items put combine text 0 at alltxts[20].
						retval = alltxts[numaatexts + itemtexts[1].length * ITEMSDTSTR + a];
					} catch (ArrayIndexOutOfBoundsException e) {
					}
				}
				return retval;
			}
		}
		return "";
	}
	
	/**
	 * Item description: itemtexts[1] in the default language, else the second block of translated
	 * item texts; "--" when missing.
	 */
	public String GetItemText(int item) {
		if (langnow.equals(deflang)) {
			return itemtexts[1][items[item] - 1];
		} else {
			String retval = "--";
			try {
				retval = alltxts[numaatexts + itemtexts[1].length + items[item] - 1];
			} catch (ArrayIndexOutOfBoundsException e) {
			}
			return retval;
		}
	}
	
	/**
	 * Text shown when an item is used on nothing. An empty entry falls back to UI text 11, and
	 * texts starting "#@#" are flag commands kept as they are in every language.
	 */
	public String GetItemAcText(int item) {
		String retval;
		if (itemtexts[0][items[item] - 1].equals("")) {
			retval = GetUIText(11);
		} else if (langnow.equals(deflang)) {
			retval = itemtexts[0][items[item] - 1];
		} else {
			if (itemtexts[0][items[item] - 1].startsWith("#@#")) {
				retval = itemtexts[0][items[item] - 1];
			} else {
				retval = "--";
				try {
					retval = alltxts[numaatexts + items[item] - 1];
				} catch (Throwable e) {
				} 
			}
		}
		return retval;
	}
	
	/**
	 * For a "#@#N" text it sets flag N to 1 (when N is in range) and removes the item. Example
	 * "#@#7" sets gameDef[6][0][6].
	 */
	public void MaybeDeleteItem(int item) {
		// delete inventory item via text action
		if (GetItemAcText(item).startsWith("#@#")) {
			try {
				int flgindex = Integer.parseInt(GetItemAcText(item).substring(3));
				if (flgindex > 0 && gameDef[6][0].length > flgindex - 1) {
					gameDef[6][0][flgindex - 1] = 1;
				}
			} catch (NumberFormatException e) {
				// Error in flag
			}
			DeleteItem(items[item]);
		}
	}
	
	/**
	 * Removes the first slot holding that item number and shifts later slots down. Example [4,9,2]
	 * minus 9 gives count 2 with [4,2]; the old last slot is left as is but lies beyond numitems.
	 * Item 0 is ignored.
	 */
	public void DeleteItem(int item) {
		if (item != 0) {
			boolean found = false;
			for (int a = 0; a < numitems; a++) {
				if (found) {
					items[a - 1] = items[a];
				} else if (items[a] == item) {
					found = true;
				}
			}
			if (found) {
				numitems--;
			}
		}
	}
	
	public void AddItem(int item) {
		
		// A full list (MAX_ITEMS) stores nothing more. The clamp below keeps the count, and
		// lastnewitem is left unchanged.
		if (numitems < MAX_ITEMS) {
			items[numitems] = item;
		}
		numitems++;
		if (numitems > MAX_ITEMS) {
			numitems = MAX_ITEMS;
			
		} else {
			// Remembers the new slot for ItemTaken.
			lastnewitem = numitems - 1;
		}
	}
	
	/**
	 * Returns the slot added since the last call, or -1, and clears it. Marking itemjusttaken
	 * makes the next item tap or use be treated as the pick-up gesture.
	 */
	public int ItemTaken() {
		
		int remlitem = lastnewitem;
		lastnewitem = -1;
		if (remlitem != -1) {
			itemjusttaken = true;
		}
		return remlitem;
	}
	
	public int[] DtShowText() {
		return showtext;
	}

	public String[] GetShowText() {
		return printtext;
	}

	/**
	 * rowlength is PrepareText's row width; difx and dify are the hero frame's step offsets; ykoef
	 * is the current segment's slope dx/dy, 10000 when dy is 0.
	 */
	int rowlength;
	int difx, dify;
	float ykoef;
	
	/**
	 * Enters a location. It counts objects, animations, actions, paths and points (a row holding a
	 * single 0 means none), resets all animation state and queues the default action. It then
	 * places the hero at heropoint, falling back to point 1 when that point does not exist. sw
	 * false defers NewLocationX so ImportState can restore animation state first.
	 */
	private void NewLocation(int location, boolean sw) {
		gameroom = location;
		numobjects = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 2].length;
		
		if (numobjects == 1 && gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 2][0] == 0) {
			numobjects = 0;
		}
		numanimspr = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 11].length;
		if (numanimspr == 1 && gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 11][0] == 0) {
			numanimspr = 0;
		}
		numanims = 0;
		for (int a = 0; a < numanimspr; a++) {
			if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 15][a] > numanims) {
				numanims = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
					+ 15][a]; // max of index
			}
		}
		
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
		// 100000 marks an animation waiting to be started; 99999 marks a stopped one.
		Arrays.fill(animticks, 100000.0f);
		for (int a = 0; a < numanimspr; a++) {
			if (animmax[gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 15][a]
				- 1] < gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ 16][a]) {
				// max of anim steps
				animmax[gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 15][a]
					- 1] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 16][a];
			}
			
		}
		// auto continue actions:
		numactions = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ACTA].length;
		doaction = -1;
		defaultact = false;
		
		if (numactions == 1 && gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ACTA][0] == 0) {
			numactions = 0;
		}
		// The last action, when its id is 10000 and its first step is not "0", runs automatically
		// on entry.
		if (numactions > 0
			&& gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ACTA][numactions
			- 1] == 10000
			&& gameDefStr[gameroom - 1][0][numactions
				- 1][0].equals("0") == false) {
			doaction = numactions - 1;
			stepaction = 0;
			waitnextaction = 0;
			lenaction = gameDefStr[gameroom - 1][0][numactions - 1].length;
			defaultact = true;
		}
		numpaths = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_PATHW].length;
		numpathp = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_PATHP].length;
		
		// The path arrays are replaced only when the location has points, so a location without
		// points keeps the previous arrays.
		if (numpathp != 0) {
			wplength = new int[numpathp];
			wpwasthere = new boolean[numpathp];
			wplastp = new int[numpathp];
			wplastw = new int[numpathp];
		}
		nextpoint = 0;
		wnextpoint = 0;
		try {
			herox = gameDef[5][(gameroom - 1)
				* LOC_DATA_ROWS + 29][heropoint - 1];
		} catch (ArrayIndexOutOfBoundsException e) {
			heropoint = 1;
			herox = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][heropoint - 1];
		}
		heroy = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][heropoint - 1];
		herosize = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 33][heropoint
			- 1];
		heroz = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 32][heropoint
			- 1];
		// A point's own animation (row 31) plays on arrival.
		if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 31][heropoint
			- 1] != 0) {
			// heroanim definition initial
			heroanim = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ 31][heropoint - 1];
			heroanimate = true;
			heroXanimate = true;
			ganimtick = 0;
		}
		uninter = false;
		showtext[0] = -1;
		if (sw) {
			NewLocationX();
		}
	}
	
	/**
	 * Runs the pending default action before starting every animation, so flags the action sets
	 * already affect the first frames.
	 */
	private void NewLocationX() {
		if (doaction != -1) {
			UserAction();
		} // new animation on each Location start
		for (int a = 0; a < numanims; a++) {
			AnimNextStep(a, 0);
		}
		justloaded = false;
		useditem = -1;
		inactiveuser = 0;
		newloc = true;
	}
	
	/**
	 * Reports a location entry once and resets.
	 */
	public boolean WasNewLocation() {
		boolean xnloc = newloc;
		newloc = false;
		return xnloc;
	}
	
	/**
	 * Advances scene animation numanim when sw is 1 (its tick ran out); with sw 0 it only
	 * re-evaluates the current frame. Behaviour bits in row 26: 8 ping-pong, 4 loop, 16 restart at
	 * frame 2, 32 end one frame early, 2 leave the step past the last frame on stop, 1 reset to
	 * step 0 when gated off. Row 27 caps repetitions, 0 meaning unlimited.
	 */
	private void AnimNextStep(int numanim, int sw) {
		int a;
		boolean flagOK;
		if (animspset[numanim] != 0) {
			// A flag deferred by the previous frame is set to 1 now.
			gameDef[6][0][animspset[numanim] - 1] = 1;
			animspset[numanim] = 0;
		}
		if (sw == 1 && animmax[numanim] > 1) {
			// Ping-pong example with 4 frames and no other bits: 1,2,3,4,3,2,1,2 and so on; each
			// turn counts one repetition.
			if ((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim]
				& 8) == 8) {
				if (animback[numanim]) {
					animsteps[numanim]--;
					if (animsteps[numanim] < (((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim]
						& 16) / 16) + 2)) {
						if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 27][numanim] == 0
							|| gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
							+ 27][numanim] > animrep[numanim]) {
							animsteps[numanim] = ((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim] & 16) / 16) + 1;
							if (animsteps[numanim] > animmax[numanim]) {
								animsteps[numanim] = 1;
							}
							animback[numanim] = false;
							animrep[numanim]++;
						} else {
							// With the repetition limit reached, stepping below frame 1 stops the
							// animation; unless bit 2 is set it returns to frame 1.
							if (animsteps[numanim] < 1
								&& (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim]
								& 2) != 2) {
								animsteps[numanim]++;
								sw = 0;
								animticks[numanim] = 99999.0f;
							}
						}
					}
				} else {
					animsteps[numanim]++;
					if (animsteps[numanim] > animmax[numanim] - (((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim]
						& 32) / 32))) {
						if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 27][numanim] == 0
							|| gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
							+ 27][numanim] > animrep[numanim]) {
							animsteps[numanim] = animmax[numanim] - 1 - (((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim]
								& 32) / 32));
							if (animsteps[numanim] < 1) {
								animsteps[numanim] = 1;
							}
							animback[numanim] = true;
							animrep[numanim]++;
						} else {
							// Stopping leaves frame max, or max + 1 with bit 2 so no frame matches
							// and nothing is drawn.
							if (animsteps[numanim] > animmax[numanim]) {
								if ((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim]
									& 2) != 2) {
									animsteps[numanim]--;
								}
								sw = 0;
								animticks[numanim] = 99999.0f;
							}
						}
					}
				}
			} else {
				animsteps[numanim]++;
				if (animsteps[numanim] > animmax[numanim] - (((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim]
					& 32) / 32))) {
					// Loop example with 4 frames: 1,2,3,4,1; with bit 16 it restarts at 2.
					if ((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim]
						& 4) == 4) {
						if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 27][numanim] == 0
							|| gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
							+ 27][numanim] > animrep[numanim]) {
							animsteps[numanim] = ((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim] & 16) / 16) + 1;
							if (animsteps[numanim] > animmax[numanim]) {
								animsteps[numanim] = 1;
							}
							animrep[numanim]++;
						} else {
							if (animsteps[numanim] > animmax[numanim]) {
								if ((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim]
									& 2) != 2) {
									animsteps[numanim]--;
								}
								sw = 0;
								animticks[numanim] = 99999.0f;
							}
						}
					} else if (animsteps[numanim] > animmax[numanim]) {
						if ((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim]
							& 2) != 2) {
							animsteps[numanim]--; // Animation stop
													// on last frame
						}
						sw = 0;
						animticks[numanim] = 99999.0f;
					}
				}
			}
		}
		// Step 0, left by the bit-1 reset, counts as frame 1 once the animation is processed
		// again.
		if (animsteps[numanim] == 0) {
			animsteps[numanim] = 1;
		}
		// Finds the frame row for the current step to read its timing and flag effects.
		for (a = 0; a < numanimspr; a++) {
			if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 15][a] == numanim + 1
				&&
				gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 16][a] == animsteps[numanim])
			{// Set tick
				flagOK = true;
				if (animback[numanim] == false
					&& gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 20][a] != 0) {
					// Row 20 gates the frame on a flag compared with row 19: a positive flag runs
					// only while flag > row 19, a negative one only while flag <= row 19. A gated
					// frame waits with tick 100000.
					int nflag = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 20][a];// Flag number or 0
					int nrflag;
					
					if (nflag > 0) {
						nrflag = nflag - 1;
						if (gameDef[6][0][nflag - 1] <= gameDef[5][(gameroom - 1) 
							* LOC_DATA_ROWS + 19][a]) {
							flagOK = false;// tick off
							nflag = 0;
						}
					} else {
						nrflag = nflag * -1 - 1;
						if (gameDef[6][0][nflag * -1 - 1] > gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + 19][a]) {
							flagOK = false;// tick off
							nflag = 0;
						}
					}
					if (nflag == 0) {
						animticks[numanim] = 100000.0f;
						if (animsteps[numanim] == 1) {
							// If the gating flag is -100 or lower while at frame 1, the animation
							// jumps to its last frame and stops, and the frames are scanned again
							// for the new step.
							if (gameDef[6][0][nrflag] <= -100) {
								animsteps[numanim] = animmax[numanim];
								if ((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim]
									& 2) == 2) {
									animsteps[numanim]++;
								}
								a = 0;
								sw = 0;
								animticks[numanim] = 99999.0f;
								continue;
							}
							if ((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ANMS2][numanim]
								& 1) == 1) {
								animsteps[numanim] = 0;
							}
						}
					}
				}
				if (flagOK) {
					// Row 23 gives the frame time in hundredths of a second, so 50 means 0.5 s. It
					// is reloaded on a real step or when the animation was waiting.
					if (animticks[numanim] == 100000.0f || sw == 1) {
						animticks[numanim] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 23][a]
							/ 100f;
					}
				}
				// Frame flag effects run only for a running animation and not during a restore.
				// Row 22 names the flag, positive when moving forward and negative when moving
				// back. Row 21 is added to it, or when row 21 is 0 the flag is set to 1 on the
				// next step.
				if (justloaded == false && animticks[numanim] != 100000.0f
					&& animticks[numanim] != 99999.0f) {
					if (animback[numanim] == false
						&& gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
						+ 22][a] > 0) {
						if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 21][a] != 0) {
							gameDef[6][0][gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
								+ 22][a] - 1] += gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
								+ 21][a];
						} else {
							animspset[numanim] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 22][a];
						}
					} else if (animback[numanim] && gameDef[5][(gameroom - 1)
						* LOC_DATA_ROWS + 22][a] < 0)
					{
						if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 21][a] != 0) {
							gameDef[6][0][gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
								+ 22][a] * -1 - 1] += gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
								+ 21][a];
						} else {
							animspset[numanim] = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 22][a] * -1;
						}
					}
				}
				break;
			}
		}
	}
	
	// Shortest path from the hero point to numpoint
	private void GoToPoint(int numpoint) {
		// Starts a walk to numpoint. During a walk the new target is queued in wnextpoint instead.
		// Otherwise it runs Dijkstra over the location's paths (row 34 from-point, row 35
		// to-point, row 38 length), each path usable both ways, with 50000 meaning unreached. It
		// then sets up the first segment and takes the first step.
		int a;
		if (nextpoint != 0) {
			if (targetpoint != numpoint) {
				wnextpoint = numpoint; // continue after the current path step
			} else {
				wnextpoint = 0;
			}
		} else {
			if (heropoint == numpoint) {
				if (waitnextaction == 1) {
					waitnextaction = 0;
				}
			} else {
				// calculation path for character:
				for (int aa = 0; aa < numpathp; aa++) {
					wpwasthere[aa] = false;
				}
				wpwasthere[heropoint - 1] = true;
				// All distances start at 50000 except the hero's point, which is 0.
				Arrays.fill(wplength, 50000);
				wplength[heropoint - 1] = 0;
				int actpoint = heropoint;
				for (int b = 0; b < numpathp; b++) {
					for (a = 0; a < numpaths; a++) {
						if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_PATHW][a] == actpoint) {
							if (wplength[actpoint - 1]
								+
								gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 38][a] // length
								< wplength[gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS +
									35][a] - 1]) {
								wplength[gameDef[5][(gameroom - 1) 
									* LOC_DATA_ROWS + 35][a] - 1] = wplength[actpoint -
									1] +
									gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 38][a]; // length
								wplastp[gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + 35][a] - 1] = gameDef[5][(gameroom -
									1)
									* LOC_DATA_ROWS + LOC_DATA_PATHW][a];
								wplastw[gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + 35][a] - 1] = a;
							}
						} else if (gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + 35][a] == actpoint)
						{
							if (wplength[actpoint - 1]
								+
								gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 38][a] // length
								< wplength[gameDef[5][(gameroom - 1) 
									* LOC_DATA_ROWS + LOC_DATA_PATHW][a] - 1]) {
								wplength[gameDef[5][(gameroom - 1)
									* LOC_DATA_ROWS + LOC_DATA_PATHW][a] - 1] = wplength[actpoint -
									1] +
									gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 38][a]; // length
								wplastp[gameDef[5][(gameroom - 1) 
									* LOC_DATA_ROWS + LOC_DATA_PATHW][a] - 1] = gameDef[5][(gameroom -
									1)
									* LOC_DATA_ROWS + 35][a];
								wplastw[gameDef[5][(gameroom - 1) 
									* LOC_DATA_ROWS + LOC_DATA_PATHW][a] - 1] = a;
							}
						}
					}
					wpwasthere[actpoint - 1] = true;
					// Picks the closest unvisited point to expand next.
					int min = 50000;
					for (a = 0; a < numpathp; a++) {
						if (min > wplength[a] && wpwasthere[a] == false) {
							min = wplength[a];
							actpoint = a + 1;
						}
					}
				}
				int backpoint = numpoint;
				// An unreachable target cancels the walk and any script wait on it.
				if (wplength[numpoint - 1] == 50000) {
					nextpoint = 0;
					targetpoint = 0;
					if (waitnextaction == 1) {
						waitnextaction = 0;
					}
				} else {
					targetpoint = numpoint;
					// Walks back through wplastp from the target until the predecessor is the
					// hero's point; the last point visited is the first step.
					do {
						nextpoint = backpoint;
						backpoint = wplastp[backpoint - 1];
					} while (backpoint != heropoint);
					// Hero direction
					if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][nextpoint - 1]
						> gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][heropoint - 1])
					{
						// herodirect 2 for larger x (or, with equal x, larger y), else 3; it
						// selects path row 36 or 37 for the walking animation of the path used.
						herodirect = 2;
					} else if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][nextpoint - 1] 
						< gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][heropoint - 1])
					{
						herodirect = 3;
					} else {
						if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][nextpoint - 1]
							> gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][heropoint - 1])
						{
							herodirect = 2;
						} else {
							herodirect = 3;
						}
					}
					heroanim = gameDef[5][herodirect + LOC_DATA_PATHW
						+ (gameroom - 1) * LOC_DATA_ROWS][wplastw[nextpoint - 1]];
					herostep = 0;
					
					if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][nextpoint - 1] -
						gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][heropoint - 1] == 0)
					{
						// ykoef is dx/dy of the segment. Example: from (100,200) to (160,230),
						// ykoef 2 gives a horizontal-major move and standing direction 1 (right).
						ykoef = 10000;
					} else {
						ykoef = ((float) (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][nextpoint - 1]
							- gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + 29][heropoint - 1]))
							/
							((float) (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][nextpoint - 1]
							- gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][heropoint -
							1]));
					}

					if (Math.abs(ykoef) >= 1) {
						if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][nextpoint - 1]
							> gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][heropoint - 1])
						{
							herodirect2 = 1;
						} else {
							herodirect2 = 0;
						}
					} else {
						if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][nextpoint - 1]
							> gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][heropoint - 1])
						{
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
	 * Advances an in-place hero animation. Reaching the last step ends a script wait of type 3 and
	 * wraps to step 1. Each frame loads its time from gameDef[8] row 13 (hundredths) and may set
	 * the flag in row 12 to the value in row 11.
	 */
	private void HeroNextAnimStep() {
		if (ganimmax.length >= heroanim) {
			if (herostep + 1 >= ganimmax[heroanim - 1]) {
				if (waitnextaction == 3) {
					waitnextaction = 0;
				}
				herostep++;
				if (herostep > ganimmax[heroanim - 1]) {
					herostep = 1;
				}
			} else {
				herostep++;
			}
			for (int a = 0; a < gnumanimspr; a++) {
				if (gameDef[8][LOC_DATA_ANMS - 5][a] == heroanim
					&& gameDef[8][LOC_DATA_ANMS - 4][a] == herostep) {
					ganimtick = ((float) gameDef[8][13][a]) / 100;
					if (gameDef[8][12][a] != 0) {
						// character animation step sets a flag
						gameDef[6][0][gameDef[8][12][a] - 1] = gameDef[8][11][a];
					}
				}
			}
		}
	}
	
	/**
	 * Moves the hero one step toward nextpoint, then interpolates depth and size and handles
	 * arrival. On arrival it snaps to the point and either follows a queued target, finishes the
	 * walk, or starts the next segment; zero-length segments are passed in the same call.
	 */
	private void HeroNextStep() {
		// A single-frame animation slides 20 pixels per tick along the major axis, with the minor
		// axis scaled by the slope. Example: ykoef 0.5 moving down-right adds 10 to x and 20 to y.
		if (ganimmax[heroanim - 1] == 1) {
			herostep = 1;// dont animate; go directly
			if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS 
				+ 29][nextpoint - 1] > gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ 29][heropoint - 1])
			{
				if (Math.abs(ykoef) < 1) {
					herox += 20 * (Math.abs(ykoef));
				} else {
					herox += 20;
				}
			} else if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][nextpoint - 1]
				< gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][heropoint - 1])
			{
				if (Math.abs(ykoef) < 1) {
					herox -= 20 * (Math.abs(ykoef));
				} else {
					herox -= 20;
				}
			}
			if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][nextpoint - 1]
				> gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][heropoint - 1])
			{
				if (Math.abs(ykoef) >= 1) {
					heroy += 20 / Math.abs(ykoef);
				} else {
					heroy += 20;
				}
			} else if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][nextpoint
				- 1] < gameDef[5][(gameroom - 1)
				* LOC_DATA_ROWS + 30][heropoint - 1])
			{
				if (Math.abs(ykoef) >= 1) {
					heroy -= 20 / Math.abs(ykoef);
				} else {
					heroy -= 20;
				}
			}
			
			for (int a = 0; a < gnumanimspr; a++) {
				if (gameDef[8][LOC_DATA_ANMS - 5][a] == heroanim
					&& gameDef[8][LOC_DATA_ANMS - 4][a] == herostep) {
					ganimtick = ((float) gameDef[8][13][a])
						/ 100;
				}
			}
		} else {
			// Multi-frame walks cycle steps 2..max; step 1 is used for standing.
			if (herostep + 1 > ganimmax[heroanim - 1]) {
				herostep = 2;
			} else {
				herostep++;
			}
			for (int a = 0; a < gnumanimspr; a++) {
				if (gameDef[8][LOC_DATA_ANMS - 5][a] == heroanim
					&& gameDef[8][LOC_DATA_ANMS - 4][a] == herostep) {
					ganimtick = ((float) gameDef[8][13][a])
						/ 100;
					if (herostep > 1 && a > 0) {
						// The step distance is the difference of anchor plus rows 3/4 between this
						// frame column and the previous one.
						difx = gameDef[8][LOC_DATA_ANMS - 3][a]
							+ gameDef[8][3][a]
							- gameDef[8][LOC_DATA_ANMS - 3][a - 1]
							- gameDef[8][3][a - 1];
						dify = gameDef[8][LOC_DATA_ANMS - 2][a]
							+ gameDef[8][4][a]
							- gameDef[8][LOC_DATA_ANMS - 2][a - 1]
							- gameDef[8][4][a - 1];
						// smaller hero makes shorter steps
						if (herosize <= 25) {
							// Reduces the step to 40, 60 or 80 percent for sizes up to 25, 50 and
							// 75, unless the scaled x step would round to 0.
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
						
						// The larger of the two offsets is laid along the segment direction,
						// through the slope or through the Euclidean length when the slope favours
						// the other axis.
						if (Math.abs(difx) > Math.abs(dify)) {
							if (ykoef < 10000) {
								if (Math.abs(ykoef) > 1) {
									heroy += (difx) / ykoef;
									herox += difx;
								} else {
									double difspc = Math.sqrt(
										(difx * difx) + (dify * dify));
									if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][nextpoint - 1]
										< gameDef[5][(gameroom -
										1)
										* LOC_DATA_ROWS + 30][heropoint - 1])
									{
										difspc *= -1;
									}
									heroy += difspc;
									herox += (ykoef * difspc);
								}
							} else {
								herox += difx;
							}
						} else {
							if (Math.abs(ykoef) < 1) {
								herox += (dify * ykoef);
								heroy += dify;
							} else {
								double difspc = Math.sqrt((difx * difx) + (dify * dify));
								if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][nextpoint - 1]
									< gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][heropoint -
									1])
								{
									difspc *= -1;
								}
								herox += difspc;
								heroy += (difspc / ykoef);
							}
						}
						
					}
					break;
				}
			}
		}
		// partpath is the full segment length divided by the remaining distance along the major
		// axis. Depth and size become next - (next - previous) / partpath. Example: x 100 to 200
		// with herox 150 gives partpath 2, and size 50 to 100 gives 75.
		boolean finished = false;
		float partpath;
		
		if (Math.abs(ykoef) >= 1) {
			if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
				+ 29][nextpoint - 1] >= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][heropoint - 1])
			{
				partpath = 
					((float) (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][nextpoint - 1]
					- gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][heropoint - 1]))
					/ (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
					+ 29][nextpoint - 1] -
					herox);
				if (herox >= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][nextpoint - 1]) {
					finished = true;
				}
			} else {
				partpath = ((float) (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][nextpoint - 1]
					- gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][heropoint - 1]))
					/ 
					(gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][nextpoint - 1] - herox);
				if (herox <= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][nextpoint - 1])
				{
					finished = true;
				}
			}
		} else {
			if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][nextpoint - 1]
				>= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][heropoint - 1])
			{
				partpath = ((float) (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][nextpoint - 1]
					- gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][heropoint - 1]))
					/
					(gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][nextpoint - 1] - heroy);
				if (heroy >= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][nextpoint - 1])
				{
					finished = true;
				}
			} else {
				partpath = ((float) (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][nextpoint - 1]
					- gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][heropoint - 1]))
					/
					(gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][nextpoint - 1] - heroy);
				if (heroy <= gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][nextpoint - 1])
				{
					finished = true;
				}
			}
		}
		// Keeps the divisions below finite.
		if (partpath == 0) {
			partpath = 0.0001f; // anti divide by zero
		}
		heroz = Math.round(gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
			+ 32][nextpoint - 1]
			- ((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 32][nextpoint - 1]
			- gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 32][heropoint - 1])
			/ partpath)
			);
		herosize = Math.round(gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
			+ 33][nextpoint - 1]
			-
			((gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 33][nextpoint - 1]
			- gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 33][heropoint - 1])
			/
			partpath));
		
		if (finished) {
			// Loops only while successive path points share coordinates, passing through them
			// without drawing a step.
			while (true) {
				herox = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
					+ 29][nextpoint - 1];
				heroy = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
					+ 30][nextpoint - 1];
				herosize = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
					+ 33][nextpoint - 1];
				heroz = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
					+ 32][nextpoint - 1];
				heropoint = nextpoint;
				// A target queued during the walk restarts path finding from the point just
				// reached.
				if (wnextpoint != 0) {
					if (wnextpoint != heropoint) {
						// new target was set while walking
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
				
				// At the target the walk ends. The point's own animation plays if it has one;
				// otherwise the hero stands facing the segment direction, then turns toward the
				// tapped spot.
				if (heropoint == targetpoint) {
					nextpoint = 0;
					targetpoint = 0;
					if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 31][heropoint
						- 1] != 0) {
						heroanim = gameDef[5][(gameroom - 1)
							* LOC_DATA_ROWS + 31][heropoint - 1];
						heroanimate = true;
						heroXanimate = true;
						ganimtick = 0;
					} else {
						heroanim = gameDef[0][1][herodirect2];
						herostep = 1;
						heroobj = GetGameHeroObject(true);
						// direction
						if (xtap < heroobj[3]) {
							herosee = 0; // left
							if (ytap < heroobj[4]) {
								if ((heroobj[3] - xtap) < (heroobj[4] - ytap)) {
									herosee = 2;// up
								}
							} else if (ytap > heroobj[4] + heroobj[8] * herosize / 100) {
								if ((heroobj[3] - xtap) < ytap - heroobj[4] - heroobj[8] * herosize / 100) {
									herosee = 3;// down
								}
							}
						} else if (xtap > heroobj[3] + heroobj[7] * herosize / 100) {
							herosee = 1;// right
							if (ytap < heroobj[4]) {
								if ((xtap - heroobj[3] - heroobj[7] * herosize / 100) < (heroobj[4] - ytap)) {
									herosee = 2;// up
								}
							} else if (ytap > heroobj[4] + heroobj[8] * herosize / 100) {
								if (((xtap - heroobj[3] - heroobj[7] * herosize / 100) < ytap - heroobj[4] - heroobj[8] * herosize / 100)) {
									herosee = 3;// down
								}
							}
						} else if (ytap < heroobj[4]) {
							herosee = 2;// up
						} else if (ytap > heroobj[4] + heroobj[8] * herosize / 100) {
							herosee = 3;// down
						} else {
							herosee = -1;
						}
						if (herosee != -1) {
							// With an action pending, herosee is left for update to apply;
							// otherwise the facing animation is set directly.
							if (doaction == -1) {
								heroanim = gameDef[0][1][herosee];
								heroanimate = false;
								herosee = -1;
							}
						}
					}
					herostep = 1;
					if (waitnextaction == 1) {
						waitnextaction = 0;
					}
					return;
				} else {
					// Not at the target yet: the next point is again found by walking back from
					// the target through wplastp.
					int backpoint = targetpoint;
					do {
						nextpoint = backpoint;
						backpoint = wplastp[backpoint - 1];
					} while (backpoint != heropoint);
					
					if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][nextpoint - 1]
						== gameDef[5][(gameroom - 1) * LOC_DATA_ROWS
						+ 29][heropoint - 1] &&
						gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][nextpoint - 1]
						== gameDef[5][(gameroom -
						1)
						* LOC_DATA_ROWS + 30][heropoint - 1])
					{
						heropoint = nextpoint;
					} else {
						finished = false;
					}
					if (finished == false) {
						break;
					}
				}
			}
			if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][nextpoint - 1]
				> gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][heropoint - 1]) {
				herodirect = 2;
			} else if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][nextpoint - 1] 
				< gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][heropoint - 1]) {
				herodirect = 3;
			} else {
				if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][nextpoint - 1] 
					> gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][
					heropoint -
						1]) {
					herodirect = 2;
				} else {
					herodirect = 3;
				}
			}
			heroanim = gameDef[5][herodirect + LOC_DATA_PATHW
				+ (gameroom - 1) * LOC_DATA_ROWS][wplastw[nextpoint - 1]];
			// The new segment's animation may have fewer frames, so the step is clamped.
			if (herostep > ganimmax[heroanim - 1]) {
				if (ganimmax[heroanim - 1] > 1) {
					herostep = 2;
				} else {
					herostep = 1;
				}
			}
			
			if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][nextpoint - 1] -
				gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][heropoint - 1] == 0) {
				ykoef = 10000;
			} else {
				ykoef = ((float) (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS +
					29][nextpoint - 1]
					- gameDef[5][(gameroom - 1)
					* LOC_DATA_ROWS + 29][heropoint - 1]))
					/ ((float) (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS +
					30][nextpoint - 1]
					-
					gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][heropoint - 1])) ;
			}
			if (Math.abs(ykoef) >= 1) {
				if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][nextpoint - 1] 
					> gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][heropoint -
					1]) {
					herodirect2 = 1;
				} else {
					herodirect2 = 0;
				}
			} else {
				if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][nextpoint
					- 1] > gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][heropoint - 1]) {
					herodirect2 = 3;
				} else {
					herodirect2 = 2;
				}
			}
		}
	}
	
	int intrem;
	int numpaths;
	int numpathp;
	
	/**
	 * Dry-runs the conditions of doaction from the start without side effects. Steps 1-2 return
	 * true when they name the used item; steps 3-6 compare a flag for ==, >, < and != and skip
	 * their block when false. Step 7 ends a block. Step 41 checks the called action. With sw false
	 * any effect step reached means true; with sw true effect steps are passed over, so only an
	 * item match or a passing call returns true.
	 */
	private boolean UserActionCheck(boolean sw) {
		boolean flagok = true;
		for (int ax = 0; ax < lenaction; ax++) {
			switch (Integer.parseInt(gameDefStr[gameroom - 1][0][doaction][ax])) {
			case 1:
			case 2:
				if (useditem != -1) {
					if (items[useditem] == Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][ax])) {
						return flagok;
					}
				}
				break;
			case 3:
				if (gameDef[6][0][Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][ax]) - 1]
					== Integer.parseInt(gameDefStr[gameroom - 1][2][doaction][ax])) {
					continue;
				}
				break;
			case 4:
				if (gameDef[6][0][Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][ax]) - 1] > Integer.parseInt(gameDefStr[gameroom - 1][2][doaction][ax])) {
					continue;
				}
				break;
			case 5:
				if (gameDef[6][0][Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][ax]) - 1] <  Integer.parseInt(gameDefStr[gameroom - 1][2][doaction][ax])) {
					continue;
				}
				break;
			case 6:
				if (gameDef[6][0][Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][ax]) - 1] !=  Integer.parseInt(gameDefStr[gameroom - 1][2][doaction][ax])) {
					continue;
				}
				break;
			// A step 7 with argument 1 reached in sequence starts a branch taken only when the
			// previous condition failed, so it is skipped to its matching end; an unbalanced end
			// makes the check fail.
			case 7:
				if (Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][ax]) == 1) {
					int xnumcond = 1;
					while (true) {
						ax++;
						if ((lenaction > ax)) {
							if ((Integer.parseInt(gameDefStr[gameroom - 1][0][doaction][ax]) == 7)) {
								if ((xnumcond == 1 && Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][ax]) == 1) == false) {
									xnumcond--;
								}
							} else {
								if ((Integer.parseInt(gameDefStr[gameroom - 1][0][doaction][ax]) < 7)) {
									xnumcond++;
								}
							}
							if (lenaction > ax && xnumcond > 0) {
								continue;
							}
						}
						break;
					}
					if (xnumcond != 0) {
						return false;
					}
				}
				break;
			// Checks the called action with doaction and lenaction swapped in, then restores both.
			// A negative id stands for 10000, and a call that resolves to itself or to no action
			// fails.
			case 41: {
				// check the called action
				int cxa;
				int xxdoaction = doaction;
				doaction = Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][ax]);
				if (doaction < 0) {
					doaction = 10000;
				}
				for (cxa = 0; cxa < numactions; cxa++) {
					if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ACTA][cxa] == doaction) {
						doaction = cxa;
						break;
					}
				}
				if (xxdoaction == doaction || doaction >= 10000) {
					flagok = false;
				} else {
					lenaction  = gameDefStr[gameroom - 1][0][doaction].length;
					flagok = UserActionCheck(sw);
				}
				doaction = xxdoaction;
				lenaction  = gameDefStr[gameroom - 1][0][doaction].length;
				return flagok;
			}
			default:
				if (sw == false) {
					return flagok;
				}
				continue;
			}
			// skip the steps of the failed condition
			int numcond = 1;
			// Skips to the step 7 that closes the failed condition by counting nested conditions
			// (types below 7) against ends; the loop's increment then moves past it.
			while (true) {
				ax++;
				if ((lenaction > ax)) {
					if ((Integer.parseInt(gameDefStr[gameroom - 1][0][doaction][ax]) == 7)) {
						numcond--;
					} else {
						if ((Integer.parseInt(gameDefStr[gameroom - 1][0][doaction][ax]) < 7)) {
							numcond++;
						}
					}
					if ((lenaction > ax && numcond > 0) == false) {
						break;
					}
				} else {
					break;
				}
			}
		}
		return false;
	}
	
	/**
	 * Actions in the current location, 0 when the action row is a single 0.
	 */
	int numactions;
	
	/**
	 * Executes steps of doaction from stepaction until a wait, a fade, the end or a jump. It does
	 * nothing while walking or animating (waits 1 and 3). An action started with an item must pass
	 * UserActionCheck(true) or is dropped, and an open text blocks it unless an item was used.
	 */
	private void UserAction() {
		int a, cxa, xxdoaction;
		if (waitnextaction == 1 || waitnextaction == 3) {
			return;
		}
		if (lenaction > stepaction) {
			boolean xuseditem = false;
			if (useditem != -1) {
				if (!UserActionCheck(true)) {
					doaction = -1;
					return;
				}
			}
			if (waitnextaction == 4 && useditem == -1) {
				return;
			}
			boolean heroaction = false;
			newroom = false;
			boolean flagok;
			try {
				// Snapshots the state before any step runs, so a save taken mid-action returns
				// this point; inside an uninterruptible sequence the earlier snapshot is kept.
				RememberState(false);
				inaction = true;
				while (true) {
					flagok = true;
					
					// Step rows: parameter 0 is the type and parameters 1-3 its arguments;
					// conditions below 7 set flagok and fall through to the skip logic.
					switch (Integer.parseInt(gameDefStr[gameroom - 1][0][doaction][stepaction])) {
					case 1:// item is in inventory
						flagok = false;
						for (a = 0; a < numitems; a++) {
							if (items[a] == Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction])) {
								flagok = true;
								if (useditem != -1) {
									if (items[useditem] == Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]))	{
										xuseditem = true;
									}
								}
								break;
							}
						}
						break;
					case 2:// item is used
						if (useditem == -1) {
							flagok = false;
						} else {
							if (items[useditem] == Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction])) {
								xuseditem = true;
							} else {
								flagok = false;
							}
						}
						break;
					case 3:
						if ((gameDef[6][0][Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] == Integer.parseInt(gameDefStr[gameroom - 1][2][doaction][stepaction])) == false) {
							flagok = false;
						}
						break;
					case 4:
						if ((gameDef[6][0][Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] > Integer.parseInt(gameDefStr[gameroom - 1][2][doaction][stepaction])) == false) {
							flagok = false;
						}
						break;
					case 5:
						if ((gameDef[6][0][Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] < Integer.parseInt(gameDefStr[gameroom - 1][2][doaction][stepaction])) == false) {
							flagok = false;
						}
						break;
					case 6:
						if ((gameDef[6][0][Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] == Integer.parseInt(gameDefStr[gameroom - 1][2][doaction][stepaction]))) {
							flagok = false;
						}
						break;
					// Reaching an "else" (7 with argument 1) after a passing branch skips it; an
					// unbalanced nesting ends the action.
					case 7:
						if (Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) == 1) {
							int xnumcond = 1;
							while (true) {
								stepaction++;
								if ((lenaction > stepaction)) {
									if ((Integer.parseInt(gameDefStr[gameroom - 1][0][doaction][stepaction]) == 7)) {
										if ((xnumcond == 1 && Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) == 1) == false) {
											xnumcond--;
										}
									} else {
										if ((Integer.parseInt(gameDefStr[gameroom - 1][0][doaction][stepaction]) < 7)) {
											xnumcond++;
										}
									}
									if ((lenaction > stepaction && xnumcond > 0) == false) {
										break;
									}
								} else {
									break;
								}
							}
							if (xnumcond != 0) {
								stepaction = lenaction;
							}
						}
						break;
					
					case 21:// set flag
						gameDef[6][0][Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] = Integer.parseInt(gameDefStr[gameroom - 1][2][doaction][stepaction]);
						break;
					
					case 22:// add to flag
						gameDef[6][0][Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] += Integer.parseInt(gameDefStr[gameroom - 1][2][doaction][stepaction]);
						break;
					
					case 23:// subtract from flag
						gameDef[6][0][Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] -= Integer.parseInt(gameDefStr[gameroom - 1][2][doaction][stepaction]);
						
						break;
					
					case 24:// add item
						AddItem(Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]));
						break;
					
					// The walk's completion is awaited through waitnextaction 1; if the walk led
					// into a new location the action stops there.
					case 25:// hero walks to point
						waitnextaction = 1;
						wnextpoint = 0;
						GoToPoint(Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]));
						if (newroom) {
							inaction = false;
							return;
						}
						if (waitnextaction == 1) {
							heroaction = true;
						}
						break;
					
					// Waiting steps back one, so the same step is tried again on the next update.
					case 26:// wait for flag
						if (gameDef[6][0][Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) - 1] != Integer.parseInt(gameDefStr[gameroom - 1][2][doaction][stepaction])) {
							waitnextaction = 2;
							stepaction--;
						} else {
							waitnextaction = 0;
						}
						break;
					case 27:// hero animation
						// The hero must finish walking first; returning here leaves the step to
						// run again later.
						if (nextpoint != 0) {
							waitnextaction = 1;
							inaction = false;
							return;
						}
						
						intrem = heroanim;
						
						heroanim = Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]);
						// Argument -1 keeps the current animation and goes on.
						if (heroanim == -1) {
							heroanim = intrem;
							break; // NEXT
						} else {
							herostep = 1;
							heroanimate = true;
							ganimtick = 0;
							waitnextaction = 3;
							heroaction = true;
						}
						break;
					
					case 28:// hide hero
						herohidden = true;
						heroaction = true;
						break;
					
					// Argument 1 is the point (0 keeps the position) and argument 2 the 1-based
					// standing animation in gameDef[0][1]; the point's own animation takes
					// precedence.
					case 29:// show hero at point
						if (nextpoint != 0) {
							waitnextaction = 1;
							inaction = false;
							return;
						}
						if (Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]) != 0) {
							heropoint = Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]);
							try {
								herox = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][heropoint - 1];
							} catch (ArrayIndexOutOfBoundsException e) {
								heropoint = 1;
								herox = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 29][heropoint - 1];
							}
							heroy = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 30][heropoint - 1];
							herosize = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 33][heropoint - 1];
							heroz = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 32][heropoint - 1];
							if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 31][heropoint - 1] != 0) {
								heroanim = gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + 31][heropoint - 1];
								heroanimate = true;
								heroXanimate = true;
								ganimtick = 0;
							} else {// neutral anim
								heroanim = gameDef[0][1][Integer.parseInt(gameDefStr[gameroom - 1][2][doaction][stepaction]) - 1];
							}
						}
						herohidden = false;
						heroaction = true;
						break;
					// Arguments: 1 location, 2 entry point, 3 standing animation (1-based). A
					// point or animation of -1 skips the step; a location of -1 keeps the hero in
					// the current location.
					case 30:// change location
						intrem = heropoint;
						heropoint = Integer.parseInt(gameDefStr[gameroom - 1][2][doaction][stepaction]);
						if (heropoint == -1) {
							heropoint = intrem;
							break; // NEXT
						}
						intrem = heroanim;
						heroanim = Integer.parseInt(gameDefStr[gameroom - 1][3][doaction][stepaction]);
						
						if (heroanim == -1) {
							heroanim = intrem;
							break; // NEXT
						}
						heroanim = gameDef[0][1][heroanim - 1];
						herostep = 1;
						heroanimate = false;
						heroXanimate = false;
						herohidden = false;
						
						intrem = Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]);
						if (intrem != -1) {
							NewLocation(intrem, true);
							newroom = true;
							herosee = -1;
							inaction = false;
							// Saves right after entering the new location so a restore starts
							// there.
							RememberState(true);
							return;
						}
						break;
					// Kinds 31-34 show texts 1-4. The default language uses the text in argument
					// 3; other languages use argument 1 as an alltxts index.
					case 31:// hero talks
						if (langnow.equals(deflang)) {
							PrepareText(1, gameDefStr[gameroom - 1][3][doaction][stepaction]);
						} else {
							try {
								PrepareText(1, alltxts[Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction])]);
							} catch (ArrayIndexOutOfBoundsException e) {
								PrepareText(1, "--");
							}
						}
						break;
					case 32:
						if (langnow.equals(deflang)) {
							PrepareText(2, gameDefStr[gameroom - 1][3][doaction][stepaction]);
						} else {
							try {
								PrepareText(2, alltxts[Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction])]);
							} catch (ArrayIndexOutOfBoundsException e) {
								PrepareText(2, "--");
							}
						}
						break;
					case 33:
						if (langnow.equals(deflang)) {
							PrepareText(3, gameDefStr[gameroom - 1][3][doaction][stepaction]);
						} else {
							try {
								PrepareText(3, alltxts[Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction])]);
							} catch (ArrayIndexOutOfBoundsException e) {
								PrepareText(3, "--");
							}
						}
						break;
					case 34:
						if (langnow.equals(deflang)) {
							PrepareText(4, gameDefStr[gameroom - 1][3][doaction][stepaction]);
						} else {
							try {
								PrepareText(4, alltxts[Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction])]);
							} catch (ArrayIndexOutOfBoundsException e) {
								PrepareText(4, "--");
							}
						}
						break;
					case 35:// save state and pause
						RememberState(true);
						dopause = true;
						break;
					case 36:// delete item
						DeleteItem(Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]));
						
						break;
					case 37:// music
						musicnow = Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]);
						break;
					// Alternating slots let two sounds started before the host reads them both be
					// played.
					case 38:// sound
						if (firstsnd) {
							newsound[0] = Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]);
							firstsnd = false;
						} else {
							newsound[1] = Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]);
							firstsnd = true;
						}
						break;
					// Entering the uninterruptible mode snapshots the state first; leaving it also
					// ends the default-action mark.
					case 39:// toggle uninterruptible
						if (uninter) {
							uninter = false;
							defaultact = false;
						} else {
							RememberState(false);
							uninter = true;
						}
						break;
					case 40:// fadein
						fadein = true;
						break;
					// Jumps to the action whose id in the action row equals argument 1; negative
					// means id 10000. Jumping to itself or to no action ends the action; otherwise
					// the new action starts on the next update.
					case 41:// continue with another action
						xxdoaction = doaction;
						doaction = Integer.parseInt(gameDefStr[gameroom - 1][1][doaction][stepaction]);
						if (doaction < 0) {
							doaction = 10000;
						}
						for (cxa = 0; cxa < numactions; cxa++) {
							if (gameDef[5][(gameroom - 1) * LOC_DATA_ROWS + LOC_DATA_ACTA][cxa] == doaction) {
								doaction = cxa;
								break;
							}
						}
						if (xxdoaction == doaction || doaction >= 10000) {
							stepaction = lenaction;
							break;
						} else {
							stepaction = 0;
							lenaction  = gameDefStr[gameroom - 1][0][doaction].length;
							inaction = false;
							return;
						}
					}
					// skip the steps of the failed condition
					if (flagok == false) {
						// Same block skip as in UserActionCheck, moving stepaction to the closing
						// step 7.
						int numcond = 1;
						while (true) {
							stepaction++;
							if ((lenaction > stepaction)) {
								if ((Integer.parseInt(gameDefStr[gameroom - 1][0][doaction][stepaction]) == 7)) {
									numcond--;
								} else {
									if ((Integer.parseInt(gameDefStr[gameroom - 1][0][doaction][stepaction]) < 7)) {
										numcond++;
									}
								}
								if ((lenaction > stepaction && numcond > 0) == false) {
									break;
								}
							} else {
								break;
							}
						}
					}
					
					stepaction++;
					
					// Stops after a step that starts a wait or a fade so the host can show it; the
					// remaining steps run on later updates.
					if (lenaction > stepaction) {
						if (waitnextaction != 0) {
							break;
						}
						if (fadein) {
							break;
						}
					} else {
						break;
					}
					
				}
			} catch (NumberFormatException e) {
				// Error in String...
				stepaction = lenaction;
			} catch (ArrayIndexOutOfBoundsException e) {
				// Malformed step data ends the action instead of failing the frame.
				stepaction = lenaction;
			}
			// The used item counts as consumed once an action on the hero ran or a step matched
			// it; otherwise update shows the item's own text.
			if (useditem != -1) {
				if (gheroaction)
				{
					useditem = -1;
				} else if (xuseditem) {
					useditem = -1;
				}
			}
			inaction = false;
			// A finished action also shows the hero again.
			if (lenaction <= stepaction) {
				doaction = -1;
				herohidden = false;
				defaultact = false;
			}
			if (heroaction) {
				herosee = -1;
			}
		} else {
			doaction = -1;
			herohidden = false;
		}
	}
	
	public boolean UnInterruptible() {
		return uninter;
	}
	
	
	public boolean FadeIn() {
		if (fadein) {
			fadein = false;
			return true;
		} else {
			return false;
		}
	}
	
	public boolean PauseNow() {
		boolean retval = dopause;
		dopause = false;
		return retval;
	}
	
	/**
	 * Snapshot returned by ExportState while an action runs or the sequence is uninterruptible.
	 */
	String remstate;
	
	public void RememberState(boolean sw) {
		remstate = ExportState(sw);
	}
	
	/**
	 * Produces comma-separated text: language, location, point, music, item count, items, flag
	 * count, flags, then four values per animation (step, back 0/1, repetition, tick), and a final
	 * 1/0 for the default action. Example start: "de,2,3,0,1,5,". Before game data exists the
	 * all-ones default is returned.
	 */
	public String ExportState(boolean sw) {
		String state = "";
		// A save requested mid-action returns the snapshot unless sw forces a fresh export.
		if (uninter || inaction) {
			if (sw == false) {
				return remstate;
			}
		}
		state += langnow + ",";
		state += gameroom + ",";
		state += heropoint + ",";
		state += musicnow + ",";
		state += numitems + ",";
		
		int a;
		for (a = 0; a < numitems; a++) {
			state += items[a] + ",";
		}
		String tmpres = "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1";
		try {
			int numflgs = gameDef[6][0].length;
			state += numflgs + ",";
			for (a = 0; a < numflgs; a++) {
				state += gameDef[6][0][a] + ",";
			}
			for (a = 0; a < numanims; a++) {
				state += animsteps[a] + ",";
				int xbool;
				if (animback[a]) {
					xbool = 1;
				} else {
					xbool = 0;
				}
				state += xbool + ",";
				state += animrep[a] + ",";
				state += animticks[a] + ",";
			}
			if (defaultact) {
				tmpres = state + "1";
			} else {
				tmpres = state + "0";
			}
		} catch (NullPointerException e) {
			
		}
		
		return tmpres;
	}
	
	/**
	 * Reads the ExportState format. A language mismatch only switches langnow and returns true so
	 * the caller can load that language's texts and import again. More saved flags than the game
	 * defines restart at location 1 with an empty inventory.
	 */
	public boolean ImportState(String state) {
		String[] statear = state.split(",", -1);
		
		if (langnow.equals(statear[0]) == false) {
			langnow = statear[0];
			return true;
		}
		gameroom = Integer.parseInt(statear[1]);
		heropoint = Integer.parseInt(statear[2]);
		musicnow = Integer.parseInt(statear[3]);
		numitems = Integer.parseInt(statear[4]);
		int a;
		for (a = 0; a < numitems; a++) {
			items[a] = Integer.parseInt(statear[a + 5]);
		}
		int savedflgs = Integer.parseInt(statear[numitems + 5]);
		int numflgs = gameDef[6][0].length;// from current game data
		if (numflgs < savedflgs)
		{
			// saved state does not fit the game data
			gameroom = 1;
			heropoint = 1;
			numitems = 0;
			NewLocation(gameroom, true);
			return false;
		} else {
			for (a = 0; a < savedflgs; a++) {
				gameDef[6][0][a] = Integer.parseInt(statear[numitems + 6 + a]);
			}
			// Location entry is split so animation state can be restored before NewLocationX
			// starts the animations.
			NewLocation(gameroom, false);
			for (a = 0; a < numanims; a++) {
				// Animation fields start at numitems + 6 + savedflgs; with 1 item and 3 flags,
				// animation 0's step is field 10.
				animsteps[a] = Integer.parseInt(statear[numitems + 6 + savedflgs + (a * 4)]);
				if (Integer.parseInt(statear[numitems + 6 + savedflgs + (a * 4) + 1]) == 0) {
					animback[a] = false;
				} else {
					animback[a] = true;
				}
				animrep[a] = Integer.parseInt(statear[numitems + 6 + savedflgs + (a * 4) + 2]);
				animticks[a] = Float.parseFloat(statear[numitems + 6 + savedflgs + (a * 4) + 3]);
			}
			
			// A save taken outside the default action must not rerun it, although NewLocation
			// queued it again.
			if (Integer.parseInt(statear[numitems + 6 + savedflgs + (numanims * 4)]) == 0) {
				doaction = -1;
				defaultact = false;
			}
			
			justloaded = true;
			NewLocationX();
			return false;
		}
	}
	
	float tick = TICK_INITIAL;
	float tickTime = 0;
	
	/**
	 * Word-wraps text into printtext, at most ten rows of rowlength characters. The token "@$@"
	 * forces a new row, one-character words other than punctuation are joined to the next word so
	 * they never end a row, and overlong rows are cut. Kinds below 99 open a text that waits for a
	 * tap; kind 100 (language menu) closes such a wait.
	 */
	public void PrepareText(int dir, String text) {
		String[] textar = text.split(" ");
		if (langnow.equals("zh")) {
			rowlength = ROW_LENGTH / 2;
		} else {
			rowlength = ROW_LENGTH;
		}
		String space = "";
		int numrows = 0;
		int rowlen = 0;
		printtext[numrows] = "";
		for (int a = 0; a < textar.length; a++) {
			if (textar[a].length() < 2
				&& a + 1 < textar.length) {
				if (!textar[a].equals(".") && !textar[a].equals(",")
						&& !textar[a].equals(";") && !textar[a].equals(":")
						&& !textar[a].equals("?") && !textar[a].equals("!")
						&& !textar[a].equals("%")
					&& !textar[a + 1].equals("@$@")) {
					// join a short word with the next one
					textar[a + 1] = textar[a] + " " + textar[a + 1];
					continue;
				}
			}
			// rowlen 0 lets any word start a row, even one longer than the row.
			if ((textar[a].length() + rowlen) < rowlength || rowlen == 0) {
				if (textar[a].equals("@$@") == false) {
					rowlen += textar[a].length();
					printtext[numrows] += space + textar[a];
					space = " ";
				} else {
					numrows++;
					if (numrows > 9) {
						break;
					}
					if (a + 1 < textar.length) {
						a++;
						printtext[numrows] = textar[a];
						rowlen = textar[a].length();
					} else {
						printtext[numrows] = "";
						rowlen = 0;
					}
				}
			} else {
				numrows++;
				if (numrows > 9) {
					break;
				}
				if (textar[a].equals("@$@") == false) {
					printtext[numrows] = textar[a];
					rowlen = textar[a].length();
				} else {
					if (a + 1 < textar.length) {
						a++;
						printtext[numrows] = textar[a];
						rowlen = textar[a].length();
					} else {
						printtext[numrows] = "";
						rowlen = 0;
					}
				}
			}
			// Cuts the row at rowlength, or two characters later when the character at rowlength +
			// 1 is a space. The remainder becomes the current word again, so a 40-character row
			// leaves 6 characters to wrap.
			if (rowlen > rowlength + 2) {// split a too long row
				int corr;
				if (printtext[numrows].substring(rowlength + 1, rowlength + 2).equals(" ")) {
					corr = 2;
				} 
				else {
					corr = 0;
				}
				textar[a] = printtext[numrows].substring(rowlength + corr);
				printtext[numrows] = printtext[numrows].substring(0, rowlength + corr);
				a--;
				numrows++;
				if (numrows > 9) {
					break;
				}
				printtext[numrows] = "";
				rowlen = 0;
				space = "";
			}
		}
		
		showtext[0] = dir;
		// numrows held the last row index; the increment turns it into a count unless the ten-row
		// limit was hit.
		if (numrows < 10) {
			numrows++;
		}
		showtext[1] = numrows;
		if (dir < 99) {
			waitnextaction = 4;
		} else if (dir == 100) {
			if (waitnextaction == 4) {
				waitnextaction = 0;
			}
		}
	}
	
	/**
	 * Per-frame step, in this order: continue the script, apply a pending facing, resolve an item
	 * used without an action, move or animate the hero, count down scene animations, then start
	 * animations waiting at 100000. tapdelay and tickTime accumulate elapsed seconds.
	 */
	public void update(float deltaTime) {
		
		// user auto action
		if (doaction != -1)
		{
			UserAction();
			inactiveuser = 0;
		}
		
		if (nextpoint != 0) {
			herosee = -1;
		}
		if (heroXanimate) {
			herosee = -1;
		}
		if (herosee != -1) {
			heroanim = gameDef[0][1][herosee];
			herostep = 1;
			if (herosee == 3) {
				heroanimate = false;
			} else {
				heroanimate = true;
				ganimtick = 0;
			}
			herosee = -1;
		}
		// An item used with no matching action shows its own text unless that text is a "#@#" flag
		// command.
		if (useditem != -1 && doaction==-1 && itemjusttaken==false) {
			
			if (GetItemAcText(useditem).startsWith("#@#") == false) {
				PrepareText(1, GetItemAcText(useditem));
			}
			useditem = -1;			
			
		} else if (useditem != -1 && doaction==-1 && itemjusttaken) {
			
			// An item just taken and dropped runs its "#@#N" command: flag N becomes 1 and the
			// item is removed.
			itemjusttaken = false;
			if (GetItemAcText(useditem).length() > 2
					&& GetItemAcText(useditem).substring(0, 3).equals("#@#")) {
				try {
					int flgindex = Integer.parseInt(GetItemAcText(useditem).substring(3));
					if (flgindex > 0 && gameDef[6][0].length > flgindex - 1) {
						gameDef[6][0][flgindex - 1] = 1;
					}
				} catch (NumberFormatException e) {
					// Error in flag
				}
				DeleteItem(items[useditem]);
			}
			
			useditem = -1;
			
		}
		
		// A hero at (0,0) is treated as not placed, so it does not animate.
		if (herox == 0 && heroy == 0) {
			heroanimate = false;
		}
		if (nextpoint != 0) {
			inactiveuser = 0;
			ganimtick -= deltaTime;
			if (ganimtick <= 0) {
				HeroNextStep();
			}
		} else {
			if (heroanimate) {
				// A tick of 15000 or more ends the hero animation.
				if (ganimtick >= 15000) {
					heroanimate = false;
					heroXanimate = false;
					
				} else {
					ganimtick -= deltaTime;
					if (ganimtick <= 0) {
						HeroNextAnimStep();
					}
				}
			} else {// idle animation after timeout
				// After gameDef[0][0][3] seconds without input the idle animation gameDef[0][1][3]
				// starts.
				if (gameDef[0][0][3] != 0) {
					inactiveuser += deltaTime;
					if (inactiveuser > gameDef[0][0][3]) {
						heroanim = gameDef[0][1][3];
						herostep = 1;
						heroanimate = true;
						ganimtick = 0;
					}
				}
			}
		}
		
		for (int a = 0; a < numanims; a++) {
			// The sentinels 100000 (waiting) and 99999 (stopped) are not counted down.
			if (animticks[a] != 100000.0f && animticks[a] != 99999.0f) {
				animticks[a] -= deltaTime;
				if (animticks[a] <= 0) {
					AnimNextStep(a, 1);
				}
			}
		}
		
		// A second pass starts animations marked waiting during this frame, so flag changes made
		// above take effect without a one-frame delay.
		for (int a = 0; a < numanims; a++) {
			if (animticks[a] == 100000.0f) {
				AnimNextStep(a, 0);
			}
		}
		
		tickTime += deltaTime;
		tapdelay += deltaTime;
		
	}
	
	
}
