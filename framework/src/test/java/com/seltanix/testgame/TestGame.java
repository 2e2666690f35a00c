package com.seltanix.testgame;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

/**
 * The minimal game definition of gamedef-format.md §10 (test data only): room 1 with two path
 * points, floor, chest and door hotspots, a glint shown while flag 1 <= 0, a looping 2-frame
 * animation; items 1 + 2 combine to 3, which opens the door to room 2 (music 1, welcome text).
 * Default language en, translation de ({@link #de()}), UI texts ({@link #ui()}).
 */
public final class TestGame {
	/**
	 * The same bytes as Assets.DIVIDER1 to DIVIDER4: D1 joins sections, D2 rows, D3 cells, D4
	 * steps.
	 */
	public static final String D1 = "\u0011", D2 = "\u0012", D3 = "\u0013", D4 = "\u0014";

	private TestGame() {
	}

	static String cells(Object... c) { return join(D3, c); }
	static String steps(Object... s) { return join(D4, s); }
	static String rows(Object... r) { return join(D2, r); }
	/**
	 * n zero rows: zeros(3) is "0", D2, "0", D2, "0".
	 */
	static String zeros(int n) { return String.join(D2, Collections.nCopies(n, "0")); }

	private static String join(String d, Object... v) {
		// Numbers become their decimal text: cells(4, 5) is "4", D3, "5".
		return Arrays.stream(v).map(String::valueOf).collect(Collectors.joining(d));
	}

	/** The definition as Assets.LoadGameData would decode it (sections joined by D1). */
	public static String build() {
		// Flag 0 with value 0.
		return build(0, 0);
	}

	/** The same, with the hero's standing frame setting flag {@code flag} to {@code value} (s8 r12/r11). */
	public static String build(int flag, int value) {
		String c00 = cells(0, 0);
		// The last four rows run in parallel: their third and fourth cells have 9 and 8 steps, and
		// a step's text sits at the same index as its other values.
		String loc1 = rows(1, 0, 1, 0, 600, 380, 0, -1, 1, 100, 0,
			cells(4, 5), c00, cells(100, 100), cells(100, 100), cells(1, 1), cells(1, 2),
			c00, c00, c00, c00, c00, c00, cells(50, 50), cells(1, 1), cells(100, 100), 4, 0,
			cells(1, 2), cells(200, 900), cells(600, 600), c00, cells(5, 5), cells(100, 100),
			1, 2, 2, 2, 700, cells(1, 2, 3, 4),
			cells(0, 641, 570, 1100), cells(500, 500, 350, 150), cells(640, 639, 90, 150), cells(220, 220, 90, 300),
			cells(25, 25, steps(25, 3, 31, 24, 24, 21, 7, 31, 7), steps(2, 25, 36, 31, 30, 7, 31, 7)),
			cells(1, 2, steps(2, 1, 0, 1, 2, 1, 1, 1, 0), steps(3, 2, 3, 4, 2, 1, 2, 0)),
			cells(0, 0, steps(0, 0, 0, 0, 0, 1, 0, 0, 0), steps(0, 0, 0, 0, 1, 0, 0, 0)),
			cells(0, 0, steps(0, 0, "A key and a ribbon!", 0, 0, 0, 0, "The chest is empty.", 0),
				steps(0, 0, 0, "The key fits!", 1, 0, "It is locked.", 0)),
			0);
		// 27 zero entries in a row, then the room's own values; its last four rows run in parallel
		// with 2 steps each.
		String loc2 = rows(2, zeros(27), 1, 640, 600, 0, 5, 100, zeros(5), 10000, zeros(4),
			steps(37, 31), steps(1, 3), steps(0, 0), steps(0, "Welcome to room two!"), 0);
		// LoadGameData sizes the images from the last cells of sections 1 and 2: cells(1, 2) gives
		// 2 screens, cells(1, 2, 3, 4, 5, 6) 6 items.
		return String.join(D1,
			rows(cells(1, 1, 1, 0), cells(1, 1, 1, 1), cells("en", "English", 5, "de")),
			cells(1, 2),
			cells(1, 2, 3, 4, 5, 6),
			rows(cells(60, 48, 40, 32, 32, 48), cells(40, 48, 80, 64, 64, 48)),
			zeros(6),
			rows(loc1, loc2),
			"0",
			rows(cells(1, 2, 3), cells(2, 6, 2), cells(0, 0, 0),
				cells("I can't use the key here.", "Nothing happens.", "Maybe it opens the door."),
				cells("A small key", "A red ribbon", "Key on a ribbon")),
			rows(c00, cells(3, 3), c00, c00, c00, cells(1, 2), cells(1, 1), cells(20, 20), cells(80, 80),
				c00, c00, cells(value, 0), cells(flag, 0), cells(100, 5)),
			rows(1, 2, 3, 0, 3, "I tie the key to the ribbon."));
	}

	/** de.txt: 5 action texts, 3 use texts, 3 item names, 1 combination text. */
	public static String de() {
		// One translation for each English text of build(): 5 + 3 + 3 + 1 = 12 cells.
		return cells("Ein Schluessel und ein Band!", "Die Truhe ist leer.", "Sie ist verschlossen.",
			"Willkommen im zweiten Raum!", "Der Schluessel passt!",
			"Hier passt der Schluessel nicht.", "Nichts passiert.", "Vielleicht oeffnet er die Tuer.",
			"Ein kleiner Schluessel", "Ein rotes Band", "Schluessel am Band",
			"Ich binde den Schluessel an das Band.");
	}

	/** UI texts (24 entries, indexes as in gamedef-format.md §6). */
	public static String ui() {
		// Position is the index, so entries must not move; repeated texts such as "OK" and "-"
		// still have their own index.
		return cells("Slot?", "Slot", "Cancel", "Overwrite?", "Yes", "No", "Restart?", "Loading",
			"No items", "Help", "No other language", "That does not work.", "No games", "Done",
			"OK", "of", "Error", "OK", "-", "Help!", "-", "More games", "Title", "Subtitle");
	}
}
