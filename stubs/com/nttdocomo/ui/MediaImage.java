/* Stand-in of the DoJa phone runtime for running the program here: not the phone's own code. */
package com.nttdocomo.ui;

import doja.Launcher;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public final class MediaImage {
    public void use() throws IOException {
        if (ImageIO.read(new ByteArrayInputStream(Launcher.media.get(this))) == null)
            throw new IOException("not an image");
    }

    public void unuse() {}

    public void dispose() { Launcher.media.remove(this); }
}
