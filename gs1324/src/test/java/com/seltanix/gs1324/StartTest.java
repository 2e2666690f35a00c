/*
 * Builds MainActivity with no intent, runs its main looper for one second and checks that the app
 * reaches GameScreen with its menu images loaded, no GameWorld built and the activity not
 * finishing. It then draws the render view into a bitmap and writes it as target/start.png, a path
 * relative to the test run's working directory.
 */
package com.seltanix.gs1324;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.time.Duration;

/** Starts the game as Android does and runs its frames; also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startReachesGameScreenAndStaysUp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second of looper time covers the start flow and many frames after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Current screen: " + activity.getCurrentScreen().getClass().getName());
        assertSame(GameScreen.class, activity.getCurrentScreen().getClass());
        // All three menu image fields must be set by the time the screen is up.
        assertTrue(Assets.menubuttons != null && Assets.menu_left != null && Assets.menugames != null);
        // the site check stays in force: no world is built, and the frames land in univException
        assertNull(((GameScreen) activity.getCurrentScreen()).gameWorld);
        assertFalse(activity.isFinishing());

        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shown.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
