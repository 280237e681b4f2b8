/* Stand-in of the DoJa phone runtime for running the program here: not the phone's own code. */
package com.nttdocomo.ui;

import doja.Launcher;

public abstract class IApplication {
    public abstract void start();

    public static IApplication getCurrentApp() { return Launcher.app; }

    public void terminate() { Launcher.terminate(); }
}
