/* Stand-in of the DoJa phone runtime for running the program here: not the phone's own code. */
package com.nttdocomo.opt.ui;

import doja.Launcher;

public final class PointingDevice {
    private static boolean enabled;

    public static boolean isAvailable() { return true; }

    public static void setMode(int mode) {}

    public static void setEnabled(boolean on) { enabled = on; }

    /** While enabled and the button is held: the pointer's offset from the screen's centre. */
    public static int getDirectionX() { return enabled && Launcher.pointerDown ? Launcher.pointerX - 120 : 0; }

    public static int getDirectionY() { return enabled && Launcher.pointerDown ? Launcher.pointerY - 120 : 0; }
}
