/* Stand-in of the DoJa phone runtime for running the program here: not the phone's own code. */
package com.nttdocomo.ui;

import doja.Launcher;

public abstract class Canvas {
    public static final int SOFT_KEY_1 = 0;

    public void setSoftLabel(int key, String label) { Launcher.setTitle(label); }

    public void setBackground(int color) {}

    public Graphics getGraphics() { return new Graphics(Launcher.back, true); }

    public int getWidth() { return Launcher.back.getWidth(); }

    public int getHeight() { return Launcher.back.getHeight(); }

    public void repaint() { Launcher.post(() -> paint(getGraphics())); }

    public int getKeypadState() { return Launcher.keys; }

    public void processEvent(int type, int param) {}

    public abstract void paint(Graphics g);
}
