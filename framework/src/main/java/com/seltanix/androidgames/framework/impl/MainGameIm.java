/*
 * Sets up the activity's window, a shared frame buffer, graphics, input and the render loop, then
 * passes the activity's lifecycle on to the current screen and the loop. Graphics draws into the
 * frame buffer that RenderView scales onto the view, and input scales touches into the same
 * 1280x720 space. Subclasses supply the first screen.
 */
package com.seltanix.androidgames.framework.impl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.seltanix.androidgames.framework.Game;
import com.seltanix.androidgames.framework.Graphics;
import com.seltanix.androidgames.framework.Input;
import com.seltanix.androidgames.framework.Screen;

/**
 * The game's Activity: a full-screen landscape render view over a 1280x720 frame buffer, whose
 * loop runs the current screen.
 */
public abstract class MainGameIm extends Activity implements Game {
    public static final int FRAME_WIDTH = 1280;
    public static final int FRAME_HEIGHT = 720;

    RenderView renderView;
    GraphicsIm graphics;
    InputIm input;
    Screen screen;
    String intentQ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, which runs last here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        Bitmap frameBuffer = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        renderView = new RenderView(this, frameBuffer);
        graphics = new GraphicsIm(getAssets(), frameBuffer);
        input = new InputIm(renderView, FRAME_WIDTH, FRAME_HEIGHT);
        // Holds the link's query, or an empty string when the intent has no data or no query.
        Uri data = getIntent().getData();
        intentQ = (data == null || data.getQuery() == null) ? "" : data.getQuery();
        // Called after graphics and input exist, so the first screen's constructor can use them.
        screen = getFirstScreen();
        setContentView(renderView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen resumes before the loop starts, so no frame runs on a screen that has not
        // resumed. onPause stops the loop first for the same reason.
        screen.resume();
        renderView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        renderView.pause();
        screen.pause();
        // The screen is disposed only when the activity is finishing, not on an ordinary pause.
        if (isFinishing()) screen.dispose();
    }

    public abstract Screen getFirstScreen();

    public Screen getCurrentScreen() {
        return screen;
    }

    @Override
    public Graphics getGraphics() {
        return graphics;
    }

    @Override
    public Input getInput() {
        return input;
    }

    @Override
    public void setScreen(Screen screen) {
        // The old screen is paused and disposed before the new one resumes. The loop reads screen
        // again for present, so a switch made inside update has the new screen present in that
        // same frame.
        this.screen.pause();
        this.screen.dispose();
        screen.resume();
        this.screen = screen;
    }

    @Override
    public AssetManager getAssetMng() {
        return getAssets();
    }

    @Override
    public String GetIntentQ() {
        String query = intentQ;
        // Cleared so that a second call does not act on the same link again.
        intentQ = "";
        return query;
    }

    @Override
    public void LaunchBrowser(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
