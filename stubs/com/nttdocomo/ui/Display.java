/* Stand-in of the DoJa phone runtime for running the program here: not the phone's own code. */
package com.nttdocomo.ui;

import doja.Launcher;

public final class Display {
    public static void setCurrent(Canvas canvas) {
        Launcher.current = canvas;
        canvas.repaint();
    }
}
