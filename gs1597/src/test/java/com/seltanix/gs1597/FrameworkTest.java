/*
 * Runs the framework inside the app's MainActivity with ProbeScreen set as the screen, so tests
 * see which screen calls the loop makes and which input it hands over. Frames come from idling the
 * Robolectric main looper. Touches go to the render view in view pixels and must arrive in 1280 x
 * 720 frame coordinates, and drawing into the frame buffer is read back from the view after
 * scaling. The tests cover update-then-present order, loading time left out of delta, exceptions
 * routed to univException, the intent query, browser launch and pause, resume and dispose across
 * the lifecycle.
 */
package com.seltanix.gs1597;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.seltanix.androidgames.framework.Game;
import com.seltanix.androidgames.framework.Input;
import com.seltanix.androidgames.framework.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The framework as the game's own MainActivity runs it. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {
    /**
     * Records each call, delta, touch and key in order; load and fail let a test make the next
     * update act like a long load or throw.
     */
    static class ProbeScreen extends Screen {
        final List<String> calls = new ArrayList<>();
        final List<Float> deltas = new ArrayList<>();
        final List<Input.TouchEvent> touches = new ArrayList<>();
        final List<Input.KeyEvent> keys = new ArrayList<>();
        boolean load, fail;

        ProbeScreen(Game game) {
            super(game);
        }

        @Override
        public boolean update(float deltaTime) {
            calls.add("update");
            deltas.add(deltaTime);
            // Collects the events handed over in this frame; the input test expects none left in
            // the input afterwards.
            touches.addAll(game.getInput().getTouchEvents());
            keys.addAll(game.getInput().getKeyEvents());
            if (fail) throw new IllegalStateException("probe");
            if (load) {
                load = false;
                // Moves the clock 5 s ahead and returns true; the following deltas must still stay
                // under 0.05 s.
                SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 5000);
                return true;
            }
            return false;
        }

        @Override
        public void present(float deltaTime) {
            calls.add("present");
            // Blue left half and green right half of the 1280-wide frame, checked through the
            // scaled view.
            game.getGraphics().drawRect(0, 0, 640, 720, 0xff0000ff);
            game.getGraphics().drawRect(640, 0, 640, 720, 0xff00ff00);
        }

        @Override
        public void pause() {
            calls.add("pause");
        }

        @Override
        public void resume() {
            calls.add("resume");
        }

        @Override
        public void dispose() {
            calls.add("dispose");
        }

        @Override
        public void univException() {
            calls.add("univException");
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    ProbeScreen probe;

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        probe = new ProbeScreen(activity);
        // From here the loop drives the probe, whose first recorded call is resume.
        activity.setScreen(probe);
    }

    private void frames(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View renderView() {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void loopRunsUpdateThenPresentAndSkipsLoadingTime() {
        start(new Intent());
        frames(100);
        assertEquals("resume", probe.calls.get(0));
        assertEquals("update", probe.calls.get(1));
        assertEquals("present", probe.calls.get(2));
        // 100 ms of looper time must yield at least five frames.
        assertTrue(probe.deltas.size() >= 5);
        probe.load = true;
        probe.deltas.clear();
        frames(40);
        for (float delta : probe.deltas) assertTrue("delta " + delta, delta < 0.05f);
    }

    @Test
    public void exceptionInUpdateReachesUnivException() {
        start(new Intent());
        // An update that throws: univException is called, present is never reached and the
        // activity keeps running.
        probe.fail = true;
        frames(50);
        assertTrue(probe.calls.contains("univException"));
        assertFalse(probe.calls.contains("present"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void touchesAndKeysArriveInFrameCoordinates() {
        start(new Intent());
        View view = renderView();
        float w = view.getWidth(), h = view.getHeight();
        // Half width and a quarter height map to frame (640, 180).
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w / 2, h / 4, 0));
        // touchDown is true straight after dispatch, before any frame has run.
        assertTrue(activity.getInput().touchDown(0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, w / 4, h / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, w / 4, h / 2, 0));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, 82));
        frames(20);
        // Down, move and up arrive as three events in the next update.
        assertEquals(3, probe.touches.size());
        Input.TouchEvent down = probe.touches.get(0);
        assertEquals(Input.TouchEvent.TOUCH_DOWN, down.type);
        assertEquals(640, down.x, 1);
        assertEquals(180, down.y, 1);
        assertEquals(Input.TouchEvent.TOUCH_DRAGGED, probe.touches.get(1).type);
        assertEquals(Input.TouchEvent.TOUCH_UP, probe.touches.get(2).type);
        // Half the view's height maps to frame y 360.
        assertEquals(360, probe.touches.get(2).y, 1);
        assertFalse(activity.getInput().touchDown(0));
        assertEquals(1, probe.keys.size());
        assertEquals(Input.KeyEvent.KEY_DOWN, probe.keys.get(0).type);
        assertEquals(82, probe.keys.get(0).keyCode);
        assertTrue(activity.getInput().getTouchEvents().isEmpty());
    }

    @Test
    public void drawingLandsInFrameBufferShownScaled() {
        start(new Intent());
        frames(20);
        View view = renderView();
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // Exact colours are expected: the quarter-width point falls in the blue half, the
        // three-quarter point in the green half.
        assertEquals(0xff0000ff, shown.getPixel(view.getWidth() / 4, view.getHeight() / 2));
        assertEquals(0xff00ff00, shown.getPixel(view.getWidth() * 3 / 4, view.getHeight() / 2));
    }

    @Test
    public void lifecycleIntentQueryAndBrowser() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("gs://open?a=7&b=x")));
        // GetIntentQ returns the link's query once and an empty string afterwards.
        assertEquals("a=7&b=x", activity.GetIntentQ());
        assertEquals("", activity.GetIntentQ());
        activity.LaunchBrowser("http://localhost/page");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost/page", browser.getDataString());
        probe.calls.clear();
        controller.pause();
        // Everything recorded during controller.pause() must be the single pause call.
        int frames = probe.calls.size();
        frames(100);
        assertEquals(List.of("pause"), probe.calls.subList(0, frames));
        controller.resume();
        frames(20);
        assertTrue(probe.calls.contains("update"));
        // The activity is finished and then run down to destroy, after which the probe must have
        // seen dispose.
        activity.finish();
        controller.pause().stop().destroy();
        assertTrue(probe.calls.contains("dispose"));
    }
}
