/*
 * Gathers the view's touch and key callbacks into two lists, plus per-pointer state that the game
 * loop reads. Touch positions are scaled from view pixels into the 1280x720 frame before they are
 * stored. Each get*Events call hands over the whole list collected so far and starts a new one, so
 * every event is seen once. All callbacks and getters are synchronized on this object, so a list
 * swap never interleaves with an append.
 */
package com.seltanix.androidgames.framework.impl;

import android.view.MotionEvent;
import android.view.View;

import com.seltanix.androidgames.framework.Input;

import java.util.ArrayList;
import java.util.List;

/** Queues the view's touches, scaled to the frame, and its keys. */
public class InputIm implements Input, View.OnTouchListener, View.OnKeyListener {
    /**
     * Pointer ids of 10 or more are dropped, and the getters accept only ids 0 to 9.
     */
    static final int MAX_POINTERS = 10;

    final int frameWidth, frameHeight;
    final boolean[] down = new boolean[MAX_POINTERS];
    final int[] touchX = new int[MAX_POINTERS];
    final int[] touchY = new int[MAX_POINTERS];
    List<TouchEvent> touchEvents = new ArrayList<>();
    List<KeyEvent> keyEvents = new ArrayList<>();

    public InputIm(View view, int frameWidth, int frameHeight) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // Registers itself on the view at construction; the view has to have focus to deliver key
        // events.
        view.setOnTouchListener(this);
        view.setOnKeyListener(this);
    }

    @Override
    public synchronized boolean onTouch(View v, MotionEvent event) {
        // The scale is worked out per event from the view's current size: on a 1920-wide view
        // scaleX is 1280 / 1920 = 0.667, so x 960 becomes 640.
        float scaleX = (float) frameWidth / v.getWidth();
        float scaleY = (float) frameHeight / v.getHeight();
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            // Down and up events carry only the pointer at the action index, while a move reports
            // every pointer, each as its own drag event.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                addTouch(TouchEvent.TOUCH_DOWN, event.getPointerId(index), event.getX(index) * scaleX, event.getY(index) * scaleY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            // A cancelled gesture counts as a release, so the pointer is not left marked down.
            case MotionEvent.ACTION_CANCEL:
                addTouch(TouchEvent.TOUCH_UP, event.getPointerId(index), event.getX(index) * scaleX, event.getY(index) * scaleY);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    addTouch(TouchEvent.TOUCH_DRAGGED, event.getPointerId(i), event.getX(i) * scaleX, event.getY(i) * scaleY);
                }
                break;
        }
        // Returning true claims the gesture, so the view keeps receiving its later events.
        return true;
    }

    private void addTouch(int type, int pointer, float x, float y) {
        if (pointer >= MAX_POINTERS) return;
        TouchEvent touch = new TouchEvent();
        touch.type = type;
        touch.pointer = pointer;
        // The position is truncated, not rounded.
        touch.x = (int) x;
        touch.y = (int) y;
        // Down and drag mark the pointer down and up clears it; the last position stays readable
        // after the release.
        down[pointer] = type != TouchEvent.TOUCH_UP;
        touchX[pointer] = touch.x;
        touchY[pointer] = touch.y;
        touchEvents.add(touch);
    }

    @Override
    public synchronized boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
        int action = event.getAction();
        // Actions other than down and up are not queued.
        if (action != android.view.KeyEvent.ACTION_DOWN && action != android.view.KeyEvent.ACTION_UP) return false;
        KeyEvent key = new KeyEvent();
        key.type = (action == android.view.KeyEvent.ACTION_DOWN) ? KeyEvent.KEY_DOWN : KeyEvent.KEY_UP;
        key.keyCode = keyCode;
        keyEvents.add(key);
        // Returning false lets the key go on to normal handling after it is queued.
        return false;
    }

    @Override
    public synchronized boolean touchDown(int pointer) {
        return down[pointer];
    }

    @Override
    public synchronized int getTouchX(int pointer) {
        return touchX[pointer];
    }

    @Override
    public synchronized int getTouchY(int pointer) {
        return touchY[pointer];
    }

    @Override
    public synchronized List<TouchEvent> getTouchEvents() {
        // The caller keeps the returned list, and new events go to a fresh one.
        List<TouchEvent> events = touchEvents;
        touchEvents = new ArrayList<>();
        return events;
    }

    @Override
    public synchronized List<KeyEvent> getKeyEvents() {
        List<KeyEvent> events = keyEvents;
        keyEvents = new ArrayList<>();
        return events;
    }
}
