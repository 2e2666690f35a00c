/*
 * Starts MainActivity under Robolectric. Media players get the bytes of the file they play as
 * their data source, and every created player is recorded. The constructor idles 100 ms of looper
 * time so the loading screen can make the GameScreen. install then writes slot 1's images,
 * language files and music into the app's files dir. It also gives the screen a world built from
 * the test game, with the Assets fields filled in as loading would leave them. Tests call install
 * first and then use tap, touch and key to drive the game, and pixel, shows, player and state to
 * check it.
 */
package com.seltanix.gs1900;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.*;

import com.seltanix.androidgames.framework.Pixelmap;
import com.seltanix.testgame.TestGame;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.*;

/** The started app, with the test game put behind the site check, driven through its render view. */
final class Harness {
    // colours of images 1..6 (glint, key, hero, anim frames 1 and 2, ribbon), backgrounds 1 and 2
    static final int[] PNG = {0xffff0000, 0xff00ff00, 0xffffff00, 0xff00ffff, 0xffff00ff, 0xffff8800};
    static final int[] JPG = {0xff0000ff, 0xff808080};
    /**
     * W[n - 1] and H[n - 1] give the size of image 1_n.png.
     */
    static final int[] W = {60, 48, 40, 32, 32, 48}, H = {40, 48, 80, 64, 64, 48}; // section 3
    static final int BLACK = 0xff000000;

    /**
     * The create listener fills this in creation order, so a later match in player() is a newer
     * player.
     */
    final List<MediaPlayer> players = new ArrayList<>();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final View view;
    final GameScreen screen;
    GameWorld world;

    Harness(Intent intent) {
        // a player's data source is the content of the file it plays
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            // At most 64 bytes are read from offset 0. That covers the music files, which hold
            // only their own names.
            ByteBuffer bytes = ByteBuffer.allocate(64);
            try {
                new FileInputStream(fd).getChannel().read(bytes, 0);
            } catch (IOException e) {
                return "?";
            }
            // position() is the number of bytes read, so unused buffer space is not part of the
            // string.
            return new String(bytes.array(), 0, bytes.position());
        });
        // Every medium reports a duration of 600000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Cleared before the activity starts. install sets it to 1 once the Assets fields are
        // filled.
        Assets.InAssets = 0;
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The render view is the first child of the content frame.
        view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        frames(100); // LoadingScreen makes the GameScreen
        screen = (GameScreen) activity.getCurrentScreen();
    }

    /** Slot 1's content files, then a world with the test game as PrepareGame makes it after decoding. */
    Harness install() throws IOException {
        for (int n = 1; n <= 6; n++) image("1_" + n + ".png", W[n - 1], H[n - 1], PNG[n - 1]);
        // The backgrounds are 1280 by 720, the frame size that touch and pixel scale from.
        for (int n = 1; n <= 2; n++) image("1_" + n + ".jpg", 1280, 720, JPG[n - 1]);
        write("1_de.txt", TestGame.de());
        write("1_en.txt", TestGame.ui());
        // Each file holds its own name, so player("1_1.ogg") can find the player that opened it.
        for (String music : new String[] {"1_1.ogg", "1_2.mid", "1_3.ogg"}) write(music, music);

        world = new GameWorld(Assets.DIVIDER1, Assets.DIVIDER2, Assets.DIVIDER3, Assets.DIVIDER4);
        screen.gameWorld = world;
        Assets.InAssets = 1;
        Assets.gamedef = TestGame.build().split(TestGame.D1, -1);
        // These counts match the two jpg and six png files written above. The arrays are left
        // empty.
        Assets.scmaxval = 2;
        Assets.scrs = new Pixelmap[2];
        Assets.pnmaxval = 6;
        Assets.itms = new Pixelmap[6];
        // Follows GameWorldTest.prepare but reads the texts and the save from the written files.
        // No state is imported.
        world.ParseGameData(Assets.gamedef, false);
        String lng = world.SetLanguage(0, "");
        if (!lng.equals("--")) world.SetLanguage(1, Assets.LoadLangData(activity, lng));
        world.SetUILanguage(1, Assets.LoadUILangData(activity, world.SetUILanguage(0, "")));
        world.ParseGameDataX(Assets.LoadSavedGame(activity, "1_gmstate.txt"));
        screen.state = GameScreen.GameState.Running;
        return this;
    }

    File file(String name) {
        return new File(activity.getFilesDir(), name);
    }

    void image(String name, int w, int h, int color) throws IOException {
        Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            image.compress(name.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    void write(String name, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    void frames(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A touch at frame point (x, y), in view coordinates. */
    void touch(int action, int x, int y) {
        // Scales frame coordinates to view pixels. For example, x 600 in a 640-pixel-wide view
        // becomes 300.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                x * view.getWidth() / 1280f, y * view.getHeight() / 720f, 0));
    }

    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // Idling 50 ms lets the render loop take up the touch.
        frames(50);
    }

    void key(int code) {
        // Sends only ACTION_DOWN.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** What the view shows at frame point (x, y). */
    int pixel(int x, int y) {
        // Redraws the whole view into a new bitmap on every call.
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        return shown.getPixel(x * view.getWidth() / 1280, y * view.getHeight() / 720);
    }

    boolean shows(int color, int x, int y) {
        return near(color, pixel(x, y));
    }

    /**
     * Compares alpha, red, green and blue separately, allowing 40 per channel for JPEG and scaling
     * error. For example, 0xff808080 and 0xff8a7a80 differ by 10, 6 and 0, so they count as near.
     */
    static boolean near(int a, int b) {
        for (int shift = 0; shift < 32; shift += 8)
            if (Math.abs((a >> shift & 255) - (b >> shift & 255)) > 40) return false;
        return true;
    }

    /** The last player made for a file with this content. */
    MediaPlayer player(String content) {
        MediaPlayer found = null;
        for (MediaPlayer p : players)
            if (DataSource.toDataSource(content).equals(shadowOf(p).getDataSource())) found = p;
        return found;
    }

    static ShadowMediaPlayer.State state(MediaPlayer player) {
        return shadowOf(player).getState();
    }
}
