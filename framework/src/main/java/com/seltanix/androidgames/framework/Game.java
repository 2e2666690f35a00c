package com.seltanix.androidgames.framework;

import android.content.res.AssetManager;

import java.io.File;

/**
 * What a screen gets from the running game: graphics, input, files, assets and the links out.
 */
public interface Game {
    Graphics getGraphics();

    Input getInput();

    /** Pauses and disposes of the current screen, then resumes the new one. */
    void setScreen(Screen screen);

    /**
     * Directory the game writes to; Assets keeps downloaded slot files and saved games here.
     */
    File getFilesDir();

    AssetManager getAssetMng();

    /** The query of the intent that opened the app, handed out once; "" after that or without one. */
    String GetIntentQ();

    /**
     * Opens url in whatever app handles ACTION_VIEW for it.
     */
    void LaunchBrowser(String url);
}
