/* Stand-in of the DoJa phone runtime for running the program here: not the phone's own code. */
package com.nttdocomo.ui;

public final class PhoneSystem {
    /** Attribute 2 is the fold state; this phone is always open (1). */
    public static int getAttribute(int attr) { return 1; }
}
