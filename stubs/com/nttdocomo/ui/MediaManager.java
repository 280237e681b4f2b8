/* Stand-in of the DoJa phone runtime for running the program here: not the phone's own code. */
package com.nttdocomo.ui;

import doja.Launcher;

public final class MediaManager {
    public static MediaImage getImage(byte[] data) {
        MediaImage image = new MediaImage();
        Launcher.media.put(image, data);
        return image;
    }
}
