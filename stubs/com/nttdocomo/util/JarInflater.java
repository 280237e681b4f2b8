/* Stand-in of the DoJa phone runtime for running the program here: not the phone's own code. */
package com.nttdocomo.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Hands on to java.util.zip. */
public final class JarInflater {
    private final byte[] zip;

    public JarInflater(byte[] zip) { this.zip = zip; }

    /** The inflated bytes of the named entry, or null where there is none. */
    public InputStream getInputStream(String name) throws IOException {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry e; (e = in.getNextEntry()) != null; )
            if (e.getName().equals(name)) return in;
        return null;
    }
}
