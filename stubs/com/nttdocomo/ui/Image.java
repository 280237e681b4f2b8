/* Stand-in of the DoJa phone runtime for running the program here: not the phone's own code. */
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public class Image {
    final BufferedImage img;

    Image(BufferedImage img) { this.img = img; }

    public static Image createImage(int w, int h) {
        return new Image(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB));
    }

    public Graphics getGraphics() { return new Graphics(img, false); }
}
