package com.seltanix.androidgames.framework;

/** Drawing into the 1280x720 frame. Colours are ARGB ints, alpha honoured. */
public interface Graphics {
    /**
     * The pixel layout asked of the decoder: RGB565 drops alpha, ARGB4444 keeps 4 bits per
     * channel.
     */
    enum PixelmapFormat {
        ARGB8888, ARGB4444, RGB565
    }

    /** Loads fileName from the assets when path is null, else the file at path. */
    Pixelmap newPixelmap(String fileName, PixelmapFormat format, String path);

    void drawPixelmap(Pixelmap pixelmap, int x, int y);

    /**
     * Draws the source rectangle at 1:1 with its top left at x, y.
     */
    void drawPixelmap(Pixelmap pixelmap, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight);

    /** Draws the source part scaled by percent (100 = 1:1). */
    void drawPixelmap(Pixelmap pixelmap, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight, int percent);

    void drawText(String text, int x, int y);

    /**
     * Draws the first count rows: styles 1 to 4 are the scene's speech boxes, 100 the text on the
     * full menu panel.
     */
    void drawTextEx(String[] rows, int style, int count);

    /**
     * Fills the rectangle; with alpha below ff it blends over what is beneath.
     */
    void drawRect(int x, int y, int width, int height, int color);

    void drawLine(int x, int y, int x2, int y2, int color);

    /** Switches drawText between the menu's text style and the scene's. */
    void setMenuTexts(boolean menu);

    /** Size factor of the menu's text. */
    void setMenuTextSz(float factor);
}
