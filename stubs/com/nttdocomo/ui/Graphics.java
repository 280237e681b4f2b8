/* Stand-in of the DoJa phone runtime for running the program here: not the phone's own code. */
package com.nttdocomo.ui;

import doja.Launcher;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Graphics {
    public static final int BLACK = 0;
    public static final int WHITE = 1;
    public static final int GRAY = 2;

    private final BufferedImage img;
    private final Graphics2D g;
    private final boolean screen;
    private int locks;
    private int flipMode;

    Graphics(BufferedImage img, boolean screen) {
        this.img = img;
        this.g = img.createGraphics();
        this.screen = screen;
    }

    public static int getColorOfRGB(int r, int g, int b) { return r << 16 | g << 8 | b; }

    public static int getColorOfName(int name) {
        return name == WHITE ? 0xffffff : name == GRAY ? 0x808080 : 0;
    }

    public void setColor(int color) { g.setColor(new Color(color)); }

    public void setFont(Font font) { g.setFont(font.awt); }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
        shown();
    }

    public void drawString(String s, int x, int y) {
        g.drawString(s, x, y);
        shown();
    }

    /** 3 turns the image 180 degrees in its own box, 5 90 degrees clockwise, 4 anticlockwise. */
    public void setFlipMode(int mode) { flipMode = mode; }

    public void drawImage(Image image, int x, int y) {
        int w = image.img.getWidth(), h = image.img.getHeight();
        Graphics2D t = (Graphics2D) g.create();
        // Modes 1 and 2, which mirror the image horizontally and vertically on the phone, draw it
        // unmirrored here, as does any other value but 3, 4 and 5.
        t.rotate(Math.toRadians(flipMode == 3 ? 180 : flipMode == 5 ? 90 : flipMode == 4 ? -90 : 0),
            x + w / 2.0, y + h / 2.0);
        t.drawImage(image.img, x, y, null);
        t.dispose();
        shown();
    }

    /** Draws w x h pixels, row by row from offset, clipped to the image. */
    public void setPixels(int x, int y, int w, int h, int[] pixels, int offset) {
        for (int j = Math.max(0, -y); j < h && y + j < img.getHeight(); j++)
            for (int i = Math.max(0, -x); i < w && x + i < img.getWidth(); i++)
                img.setRGB(x + i, y + j, pixels[offset + j * w + i]);
        shown();
    }

    public void lock() { locks++; }

    public void unlock(boolean force) {
        if (locks > 0) locks--;
        if (force) locks = 0;
        shown();
    }

    private void shown() {
        if (screen && locks == 0) Launcher.show();
    }
}
