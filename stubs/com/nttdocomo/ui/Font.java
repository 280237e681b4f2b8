/* Stand-in of the DoJa phone runtime for running the program here: not the phone's own code. */
package com.nttdocomo.ui;

/** The phone's 12-dot font: 12 pixels high, 10 of them above the baseline. */
public final class Font {
    final java.awt.Font awt = new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12);
    private static final Font DEFAULT = new Font();

    public static Font getDefaultFont() { return DEFAULT; }

    public int getHeight() { return 12; }

    public int getAscent() { return 10; }
}
