/*
 * Starts MainActivity under Robolectric and, in play, writes the slot 1 content files into the
 * app's files directory. It then sets the Assets fields that loading would set, and builds and
 * prepares a GameWorld on the current GameScreen before setting it to Running. Afterwards tests
 * drive the real frame loop by idling the main looper, send touches through the render view and
 * keys through the activity, and read drawn pixels back. Positions are given in the 1280 x 720
 * frame and scaled to the view's size.
 */
package com.seltanix.gs1324;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.seltanix.androidgames.framework.Pixelmap;
import com.seltanix.testgame.TestGame;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The started app with TestGame put behind the site check in slot 1, driven by frames and input. */
final class Harness {
	/**
	 * Colours of the two JPEG backgrounds; JPEG is lossy, so checks against them go through near.
	 */
	static final int BG1 = 0xff008000, BG2 = 0xff800080;
	/** Colours of 1.png .. 6.png: glint, key, hero, animation frames 1 and 2, ribbon. */
	static final int[] PNG = {0xffff0000, 0xffffff00, 0xff0000ff, 0xff00ffff, 0xffff00ff, 0xffff8000};
	/**
	 * Sizes of 1.png to 6.png, indexed like PNG.
	 */
	static final int[] W = {60, 48, 40, 32, 32, 48}, H = {40, 48, 80, 64, 64, 48};

	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	final GameScreen screen;
	final View view;
	GameWorld world;

	Harness(Intent intent) {
		// Gives every media source a 60000 ms duration with no preparation delay, so Robolectric's
		// player can open the dummy music files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		// Polls in 4 ms steps for up to 500 ms of looper time until the start flow shows
		// GameScreen.
		assertTrue(until(() -> activity.getCurrentScreen() instanceof GameScreen, 500));
		screen = (GameScreen) activity.getCurrentScreen();
		// The first child of the content view is the render view that takes touches and draws
		// frames.
		view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Content files of slot 1, and the world set up as PrepareGame would after decoding. */
	Harness play() throws IOException {
		write("1_1.jpg", image(1280, 720, BG1, Bitmap.CompressFormat.JPEG));
		write("1_2.jpg", image(1280, 720, BG2, Bitmap.CompressFormat.JPEG));
		for (int n = 1; n <= 6; n++) write("1_" + n + ".png", image(W[n - 1], H[n - 1], PNG[n - 1], Bitmap.CompressFormat.PNG));
		write("1_de.txt", TestGame.de().getBytes(StandardCharsets.UTF_8));
		write("1_en.txt", TestGame.ui().getBytes(StandardCharsets.UTF_8));
		// Music files only need to exist; each holds 64 zero bytes.
		for (String music : new String[] {"1_1.ogg", "1_2.mid", "1_3.ogg", "1_5.mid"}) write(music, new byte[64]);
		Assets.InAssets = 1;
		// The world is built with the Assets dividers and put on the screen directly, so the
		// screen never runs its own preparation.
		world = screen.gameWorld = new GameWorld(Assets.DIVIDER1, Assets.DIVIDER2, Assets.DIVIDER3, Assets.DIVIDER4);
		Assets.gamedef = TestGame.build().split(TestGame.D1, -1);
		// Counts and empty arrays matching the two backgrounds and six pictures written above.
		Assets.scmaxval = 2;
		Assets.scrs = new Pixelmap[2];
		Assets.pnmaxval = 6;
		Assets.itms = new Pixelmap[6];
		world.ParseGameData(Assets.gamedef, false);
		String lng = world.SetLanguage(0, "");
		if (!lng.equals("--")) world.SetLanguage(1, Assets.LoadLangData(activity, lng));
		lng = world.SetUILanguage(0, "");
		// A UI language answer of "**" is loaded as "00".
		world.SetUILanguage(1, Assets.LoadUILangData(activity, lng.equals("**") ? "00" : lng));
		world.ParseGameDataX(Assets.LoadSavedGame(activity, "1_gmstate.txt"));
		screen.state = GameScreen.GameState.Running;
		// Gives the Running screen 50 ms of frames before the test acts.
		frames(50);
		return this;
	}

	void write(String name, byte[] data) throws IOException {
		Files.write(new File(activity.getFilesDir(), name).toPath(), data);
	}

	static byte[] image(int w, int h, int color, Bitmap.CompressFormat format) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, 100, out);
		return out.toByteArray();
	}

	void frames(int ms) {
		// Runs whatever the main looper has queued within this much simulated time, including
		// render frames.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	boolean until(BooleanSupplier done, int ms) {
		// The final check is repeated so that a condition reached on the last step still counts.
		for (int t = 0; t < ms && !done.getAsBoolean(); t += 4) frames(4);
		return done.getAsBoolean();
	}

	/** A touch at frame coordinates, sent to the render view in view coordinates. */
	void touch(int action, int x, int y) {
		// Frame coordinates are scaled to the view, e.g. x 640 on a 1920-wide view becomes 960.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
				x * view.getWidth() / 1280f, y * view.getHeight() / 720f, 0));
	}

	void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	/** What the view shows at frame coordinates (x, y). */
	int pixel(int x, int y) {
		Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		// Integer scaling back to view pixels; on a 1920 x 1080 view, frame (640, 360) reads pixel
		// (960, 540).
		return shown.getPixel(x * view.getWidth() / 1280, y * view.getHeight() / 720);
	}

	static boolean near(int a, int b) {
		// Each RGB channel may differ by at most 27, which absorbs JPEG loss and scaling; alpha is
		// ignored.
		return Math.abs(Color.red(a) - Color.red(b)) < 28 && Math.abs(Color.green(a) - Color.green(b)) < 28
				&& Math.abs(Color.blue(a) - Color.blue(b)) < 28;
	}

	void assertColor(int expected, int x, int y) {
		int shown = pixel(x, y);
		// On failure the message gives the frame position and the colour actually shown, in hex.
		assertTrue(String.format("%d,%d: %08x", x, y, shown), near(expected, shown));
	}
}
