/* Stand-in of the DoJa phone runtime for running the program here: not the phone's own code. */
package com.nttdocomo.fs;

public final class DoJaStorageService {
    public static Object getAccessToken(int a, int b) { return a + "," + b; }
}
