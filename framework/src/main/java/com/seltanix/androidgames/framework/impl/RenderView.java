package com.seltanix.androidgames.framework.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.seltanix.androidgames.framework.Screen;

/**
 * Runs the game loop on the main thread, a frame about every 16 ms while resumed: update, then
 * present, then the frame buffer drawn scaled to the view.
 */
public class RenderView extends View implements Runnable {
    static final long FRAME_MS = 16;

    final MainGameIm game;
    final Bitmap frameBuffer;
    /**
     * Frames run on the main thread, the same one that calls the input listeners.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final Rect dst = new Rect();
    boolean running;
    long lastTime;

    public RenderView(MainGameIm game, Bitmap frameBuffer) {
        super(game);
        this.game = game;
        this.frameBuffer = frameBuffer;
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    public void resume() {
        running = true;
        // Restarting the clock keeps the paused time out of the first deltaTime.
        lastTime = SystemClock.uptimeMillis();
        // Removing first keeps a second resume from starting a second loop.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void pause() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // Drops a run that is already under way or queued when pause comes.
        if (!running) return;
        long now = SystemClock.uptimeMillis();
        // In seconds: a 16 ms gap gives 0.016.
        float deltaTime = (now - lastTime) / 1000.0f;
        boolean loaded = false;
        try {
            loaded = game.screen.update(deltaTime);
            game.screen.present(deltaTime);
        } catch (Exception e) {
            // The failed frame still is drawn and the next one scheduled, so one exception does
            // not stop the loop.
            game.screen.univException();
        }
        // The time of a frame that did heavy loading is not game time.
        lastTime = loaded ? SystemClock.uptimeMillis() : now;
        invalidate();
        // Counted from the end of this frame, so a frame takes 16 ms plus its own time.
        handler.postDelayed(this, FRAME_MS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stretched over the whole view; the aspect ratio is not kept.
        dst.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(frameBuffer, null, dst, null);
    }
}
