/*
 * Implements Graphics with one Canvas wrapped around the frame buffer bitmap, so every call paints
 * into that bitmap and nothing reaches the screen until the render view copies it. Images are
 * decoded into PixelmapIm wrappers and drawn with a filtering paint. Rectangles and lines share
 * one paint whose colour is set on each call. Text uses one of two paints, menu or scene:
 * setMenuTexts chooses it for drawText, and the style chooses it for drawTextEx.
 */
package com.seltanix.androidgames.framework.impl;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.seltanix.androidgames.framework.Graphics;
import com.seltanix.androidgames.framework.Pixelmap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Draws with a Canvas into the frame buffer. */
public class GraphicsIm implements Graphics {
    static final float MENU_TEXT_SIZE = 40;
    static final float SCENE_TEXT_SIZE = 30;
    /**
     * Two boxes of 620 with 20-pixel margins fill the frame's width exactly: 20 + 620 + 20 + 620 =
     * 1280.
     */
    static final int BOX_WIDTH = 620;
    static final int BOX_MARGIN = 20;
    static final int BOX_PADDING = 12;

    final AssetManager assets;
    final Canvas canvas;
    final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    final Paint shapePaint = new Paint();
    final Paint menuText = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint sceneText = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangles for the scaled draw; every call overwrites both before using them.
     */
    final Rect src = new Rect();
    final Rect dst = new Rect();
    boolean menuTexts;

    public GraphicsIm(AssetManager assets, Bitmap frameBuffer) {
        this.assets = assets;
        this.canvas = new Canvas(frameBuffer);
        menuText.setColor(0xffffffff);
        menuText.setTypeface(Typeface.DEFAULT_BOLD);
        menuText.setTextSize(MENU_TEXT_SIZE);
        sceneText.setColor(0xff000000);
        sceneText.setTextSize(SCENE_TEXT_SIZE);
    }

    @Override
    public Pixelmap newPixelmap(String fileName, PixelmapFormat format, String path) {
        // The format is only a preferred decoding config, and any value other than RGB565 and
        // ARGB4444, including null, asks for ARGB_8888.
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (format == PixelmapFormat.RGB565) options.inPreferredConfig = Bitmap.Config.RGB_565;
        else if (format == PixelmapFormat.ARGB4444) options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        else options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap;
        // A null path reads fileName from the assets. Otherwise only path is opened, and fileName
        // just names the image in error messages. The stream is closed either way.
        try (InputStream in = (path == null) ? assets.open(fileName) : new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            throw new RuntimeException("Couldn't load image " + fileName, e);
        }
        // decodeStream returns null instead of throwing for data it cannot decode, so that case
        // becomes an exception as well.
        if (bitmap == null) throw new RuntimeException("Couldn't decode image " + fileName);
        return new PixelmapIm(bitmap);
    }

    @Override
    public void drawPixelmap(Pixelmap pixelmap, int x, int y) {
        // The cast requires a Pixelmap made by newPixelmap.
        canvas.drawBitmap(((PixelmapIm) pixelmap).bitmap, x, y, bitmapPaint);
    }

    @Override
    public void drawPixelmap(Pixelmap pixelmap, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight) {
        drawPixelmap(pixelmap, x, y, srcX, srcY, srcWidth, srcHeight, 100);
    }

    @Override
    public void drawPixelmap(Pixelmap pixelmap, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight, int percent) {
        src.set(srcX, srcY, srcX + srcWidth, srcY + srcHeight);
        // Only the destination is scaled, using integer arithmetic: a 90x33 source at 50 percent
        // becomes 45x16, and at 150 percent 135x49.
        dst.set(x, y, x + srcWidth * percent / 100, y + srcHeight * percent / 100);
        canvas.drawBitmap(((PixelmapIm) pixelmap).bitmap, src, dst, bitmapPaint);
    }

    @Override
    public void drawText(String text, int x, int y) {
        canvas.drawText(text, x, y, menuTexts ? menuText : sceneText);
    }

    @Override
    public void drawTextEx(String[] rows, int style, int count) {
        if (style >= 100) {
            // the rows fill the menu panel, below its top edge
            float step = menuText.getTextSize() * 1.2f;
            // With the default menu size of 40 the step is 48, so the rows sit at x 20 on
            // baselines 140, 188, 236 and so on.
            for (int i = 0; i < count; i++) canvas.drawText(rows[i], BOX_MARGIN, 140 + i * step, menuText);
            return;
        }
        // speech boxes: 1 top left, 2 top right, 3 lower left, 4 lower right
        float step = sceneText.getTextSize() * 1.2f;
        int height = (int) (count * step) + 2 * BOX_PADDING;
        // For styles 1 to 4, (style - 1) % 2 picks the column, x 20 or x 660. Styles 1 and 2 start
        // at y 20, and styles 3 and 4 end at y 600. Two rows give a step of 36 and a height of 2 *
        // 36 + 24 = 96, so style 3 is drawn at (20, 504).
        int x = BOX_MARGIN + ((style - 1) % 2) * (BOX_WIDTH + BOX_MARGIN);
        int y = (style <= 2) ? BOX_MARGIN : 600 - height;
        drawRect(x, y, BOX_WIDTH, height, 0xe0ffffe0);
        for (int i = 0; i < count; i++) {
            // Each baseline sits one step below the padding, raised by a quarter step: with a step
            // of 36 the first row lands at y + 12 + 36 - 9 = y + 39. rows must hold at least count
            // entries.
            canvas.drawText(rows[i], x + BOX_PADDING, y + BOX_PADDING + (i + 1) * step - step * 0.25f, sceneText);
        }
    }

    @Override
    public void drawRect(int x, int y, int width, int height, int color) {
        // The shared shape paint is given its colour on every call, so no earlier colour carries
        // over.
        shapePaint.setColor(color);
        canvas.drawRect(x, y, x + width, y + height, shapePaint);
    }

    @Override
    public void drawLine(int x, int y, int x2, int y2, int color) {
        shapePaint.setColor(color);
        canvas.drawLine(x, y, x2, y2, shapePaint);
    }

    @Override
    public void setMenuTexts(boolean menu) {
        // Defaults to false, so drawText uses the black scene paint until the menu style is
        // switched on.
        menuTexts = menu;
    }

    @Override
    public void setMenuTextSz(float factor) {
        // Scales from the base size each time, so factors do not compound: 1.5 gives 60, and a
        // later 0.5 gives 20.
        menuText.setTextSize(MENU_TEXT_SIZE * factor);
    }
}
