package com.seltanix.androidgames.framework;

/**
 * One screen of the game. The game loop calls update, then present, once per frame.
 */
public abstract class Screen {
    /**
     * The game this screen runs in, for graphics, input and setScreen.
     */
    protected final Game game;

    public Screen(Game game) {
        this.game = game;
    }

    /** Returns true when this update did heavy loading, so that its time is not game time. */
    public abstract boolean update(float deltaTime);

    public abstract void present(float deltaTime);

    /**
     * Called before the screen stops getting frames; resume is called when it becomes current or
     * the app comes back.
     */
    public abstract void pause();

    public abstract void resume();

    public abstract void dispose();

    /** Called by the game loop when update or present throws. */
    public void univException() {
    }
}
