/*
 * Wraps one MediaPlayer with two flags: prepared tracks whether start may be called, and released
 * marks the player as freed for good. stop unprepares the player, so the next play prepares it
 * again and starts from the beginning. After clear, every method does nothing and playing reports
 * false.
 */
package com.seltanix.androidgames.framework.impl;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.seltanix.androidgames.framework.SndMusic;

import java.io.FileDescriptor;
import java.io.IOException;

/** A track played by Android's MediaPlayer, prepared when it is made. */
public class SndMusicIm implements SndMusic {
    final MediaPlayer player = new MediaPlayer();
    boolean prepared;
    boolean released;

    public SndMusicIm(AssetFileDescriptor assetDescriptor) throws IOException {
        try {
            player.setDataSource(assetDescriptor.getFileDescriptor(), assetDescriptor.getStartOffset(),
                    assetDescriptor.getLength());
            prepare();
        } finally {
            // Closed even when prepare fails; once setDataSource returns, the player no longer
            // needs the descriptor.
            assetDescriptor.close();
        }
    }

    public SndMusicIm(FileDescriptor fileDescriptor) throws IOException {
        // This descriptor is not closed here; it stays with the caller.
        player.setDataSource(fileDescriptor);
        prepare();
    }

    private void prepare() throws IOException {
        player.prepare();
        prepared = true;
    }

    @Override
    public void play() {
        if (released || player.isPlaying()) return;
        try {
            // Prepares again after a stop. A failed prepare is swallowed and the track stays
            // silent, and the next play tries again.
            if (!prepared) prepare();
            player.start();
        } catch (IOException e) {
            // the track stays silent
        }
    }

    @Override
    public void pause() {
        if (!released && player.isPlaying()) player.pause();
    }

    @Override
    public void stop() {
        if (released || !prepared) return;
        player.stop();
        prepared = false;
    }

    @Override
    public void clear() {
        if (released) return;
        // Stopping first leaves prepared false before the release.
        stop();
        player.release();
        released = true;
    }

    @Override
    public boolean playing() {
        return !released && player.isPlaying();
    }

    @Override
    public void setVolume(float volume) {
        if (!released) player.setVolume(volume, volume);
    }

    @Override
    public void setLoop(boolean loop) {
        if (!released) player.setLooping(loop);
    }
}
