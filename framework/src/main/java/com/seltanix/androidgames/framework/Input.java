package com.seltanix.androidgames.framework;

import java.util.List;

/** Touches and keys; coordinates are in the 1280x720 frame. */
public interface Input {
    class TouchEvent {
        public static final int TOUCH_DOWN = 0;
        public static final int TOUCH_UP = 1;
        public static final int TOUCH_DRAGGED = 2;

        /** TOUCH_DOWN, TOUCH_UP or TOUCH_DRAGGED. */
        public int type;
        public int x, y;
        /**
         * The pointer id; ids of 10 and above never reach the events.
         */
        public int pointer;
    }

    class KeyEvent {
        public static final int KEY_DOWN = 0;
        public static final int KEY_UP = 1;
        /**
         * Android's own code for the menu key.
         */
        public static final int KEYCODE_MENU = 82;

        /** KEY_DOWN or KEY_UP. */
        public int type;
        /** Android's key code. */
        public int keyCode;
    }

    /**
     * Whether the pointer's last event was other than TOUCH_UP. The pointer must be 0 to 9.
     */
    boolean touchDown(int pointer);

    int getTouchX(int pointer);

    int getTouchY(int pointer);

    /** The touches since the last call. */
    List<TouchEvent> getTouchEvents();

    /** The keys since the last call. */
    List<KeyEvent> getKeyEvents();
}
