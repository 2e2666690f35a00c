/*
 * Starts the real MainActivity under Robolectric with a given intent and waits until a GameScreen
 * is current. It then writes slot 1's files into the app's files directory, with images sized from
 * definition section 3, two backgrounds, language texts and zero-filled audio. After that it gives
 * the screen a GameWorld parsed from DEF, loads its languages as the game does and sets the screen
 * Running. The helpers send touches and keys in 1280x720 frame coordinates, and they draw the view
 * back at that size to compare pixel colours within a tolerance.
 */
package com.seltanix.gs1597;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.seltanix.androidgames.framework.Pixelmap;
import com.seltanix.testgame.TestGame;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The started app with a test world behind the site check, as PrepareGame would set it up. */
class Harness {
    /**
     * The same dividers TestGame uses, so the DEF replacements match its text exactly.
     */
    static final String D1 = TestGame.D1, D2 = TestGame.D2, D3 = TestGame.D3, D4 = TestGame.D4;
    /** Colours of n.png (index n-1) and of the backgrounds. */
    static final int[] PNG = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xffff00ff, 0xff00ffff};
    /**
     * BG fills 1.jpg, and 2.jpg gets its own colour below.
     */
    static final int BG = 0xff808080, BLACK = 0xff000000;
    /** TestGame with the glint (z 1) at 200,500 and the animation (z 1) at 236,510 beside the hero
     * (z 5, 180..220 x 520..600); floor left runs fade, sound 2, music 1; floor right pauses; the
     * door takes the ribbon (item 2). */
    static final String DEF = TestGame.build()
            .replace(D2 + 600 + D2 + 380 + D2, D2 + 200 + D2 + 500 + D2)
            .replace(D2 + 100 + D3 + 100 + D2 + 100 + D3 + 100 + D2, D2 + 236 + D3 + 236 + D2 + 510 + D3 + 510 + D2)
            .replace(300 + D2 + 25 + D3 + 25 + D3, 300 + D2 + 40 + D4 + 38 + D4 + 37 + D3 + 35 + D3)
            .replace(D2 + 1 + D3 + 2 + D3 + 2 + D4, D2 + 0 + D4 + 2 + D4 + 1 + D3 + 0 + D3 + 2 + D4)
            .replace(D2 + 0 + D3 + 0 + D3 + 0 + D4, D2 + 0 + D4 + 0 + D4 + 0 + D3 + 0 + D3 + 0 + D4)
            .replace(D3 + 3 + D4 + 2 + D4 + 3 + D4, D3 + 2 + D4 + 2 + D4 + 3 + D4);

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final GameScreen gs;
    final GameWorld w;
    /**
     * Directory where every slot file is written with the "1_" prefix.
     */
    final File dir;

    Harness(Intent intent) throws IOException {
        // Robolectric's shadow player rejects data sources it has no info for. This provider
        // reports 10000 ms for each source with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Held at 0 while the activity starts; it becomes 1 only after slot 1's files have been
        // written.
        Assets.InAssets = 0;
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Idles at most ten rounds of 16 ms. If no GameScreen shows up, the cast below fails with
        // ClassCastException.
        for (int i = 0; i < 10 && !(activity.getCurrentScreen() instanceof GameScreen); i++) frames(16);
        gs = (GameScreen) activity.getCurrentScreen();
        dir = activity.getFilesDir();
        // content of slot 1: backgrounds, images sized as section 3, texts, music 1 and sound 2
        String[] sizes = DEF.split(D1)[3].split(D2);
        for (int n = 1; n <= 6; n++) {
            // Image n takes cell n-1 of the first row of section 3 as its width and of the second
            // row as its height, so 3.png uses the third cell of each.
            image(n + ".png", Integer.parseInt(sizes[0].split(D3)[n - 1]),
                    Integer.parseInt(sizes[1].split(D3)[n - 1]), PNG[n - 1]);
        }
        image("1.jpg", 1280, 720, BG);
        image("2.jpg", 1280, 720, 0xff404080);
        write("1_de.txt", TestGame.de().getBytes(StandardCharsets.UTF_8));
        write("1_en.txt", TestGame.ui().getBytes(StandardCharsets.UTF_8));
        // The audio files only need to exist, because the provider above supplies their duration.
        write("1_1.ogg", new byte[64]);
        write("1_2.mid", new byte[64]);
        Assets.InAssets = 1;
        // The world is also assigned to gs.gameWorld, so the screen and the tests work on the same
        // object.
        w = gs.gameWorld = new GameWorld(Assets.DIVIDER1, Assets.DIVIDER2, Assets.DIVIDER3, Assets.DIVIDER4);
        Assets.gamedef = DEF.split(D1, -1);
        // The last cells of sections 1 and 2 give the sizes of the background and image caches.
        Assets.scmaxval = last(1);
        Assets.scrs = new Pixelmap[Assets.scmaxval];
        Assets.pnmaxval = last(2);
        Assets.itms = new Pixelmap[Assets.pnmaxval];
        w.ParseGameData(Assets.gamedef, false);
        String lng = w.SetLanguage(0, "");
        if (!"--".equals(lng)) w.SetLanguage(1, Assets.LoadLangData(activity, lng));
        w.SetUILanguage(1, Assets.LoadUILangData(activity, w.SetUILanguage(0, "")));
        w.ParseGameDataX(""); // no saved state
        gs.state = GameScreen.GameState.Running; // as after a PrepareGame that loaded
    }

    /**
     * Parses the last D3 cell of a section; a non-numeric cell throws NumberFormatException.
     */
    static int last(int section) {
        String[] cells = Assets.gamedef[section].split(D3);
        return Integer.parseInt(cells[cells.length - 1]);
    }

    void image(String name, int width, int height, int color) throws IOException {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "1_" + name))) {
            // PNG or JPEG at quality 100. JPEG can shift colours slightly, which near() allows
            // for.
            b.compress(name.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    void write(String name, byte[] data) throws IOException {
        Files.write(new File(dir, name).toPath(), data);
    }

    String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    void frames(int ms) {
        // Advances the main looper's fake clock by ms and runs whatever falls due, such as frames
        // and posted tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    View view() {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A touch at frame coordinates, sent to the render view in its own coordinates. */
    void touch(int action, int x, int y) {
        View v = view();
        // Scales frame coordinates to the view. On a 640-wide view x = 600 becomes 300.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * v.getWidth() / 1280f, y * v.getHeight() / 720f, 0));
    }

    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void key(int code) {
        // Sends only ACTION_DOWN, with no matching key-up.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
    }

    /** The pixel the view shows at frame coordinates (the view drawn back at frame size). */
    int px(int x, int y) {
        View v = view();
        Bitmap shot = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(shot);
        // Scaling the canvas makes the view fill 1280x720, so getPixel works in frame coordinates.
        c.scale(1280f / v.getWidth(), 720f / v.getHeight());
        v.draw(c);
        return shot.getPixel(x, y);
    }

    static boolean near(int a, int b) {
        // Each colour channel must differ by at most 19; alpha is ignored.
        return Math.abs(Color.red(a) - Color.red(b)) < 20 && Math.abs(Color.green(a) - Color.green(b)) < 20
                && Math.abs(Color.blue(a) - Color.blue(b)) < 20;
    }

    void color(int expected, int x, int y) {
        int p = px(x, y);
        // The failure message gives both colours in hex and the position.
        assertTrue(String.format("%08x at %d,%d, expected %08x", p, x, y, expected), near(expected, p));
    }
}
