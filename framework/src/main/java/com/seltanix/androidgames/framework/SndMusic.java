package com.seltanix.androidgames.framework;

/** A music track or a sound. */
public interface SndMusic {
    /**
     * Does nothing once cleared or while already playing.
     */
    void play();

    void pause();

    void stop();

    /** Stops the track and frees it; it does not play again. */
    void clear();

    boolean playing();

    void setVolume(float volume);

    void setLoop(boolean loop);
}
