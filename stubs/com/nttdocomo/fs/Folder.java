/* Stand-in of the DoJa phone runtime for running the program here: not the phone's own code. */
package com.nttdocomo.fs;

import java.io.IOException;
import java.util.Arrays;

public final class Folder {
    private final java.io.File dir;

    public Folder(java.io.File dir) { this.dir = dir; }

    /** The folder's files, sorted by name. */
    public File[] getFiles() {
        java.io.File[] list = dir.listFiles(java.io.File::isFile);
        Arrays.sort(list);
        return Arrays.stream(list).map(File::new).toArray(File[]::new);
    }

    public File createFile(String name) throws IOException {
        java.io.File f = new java.io.File(dir, name);
        if (!f.createNewFile()) throw new IOException(name + " exists");
        return new File(f);
    }

    public File getFile(String name) throws IOException {
        java.io.File f = new java.io.File(dir, name);
        if (!f.isFile()) throw new IOException(name + " not found");
        return new File(f);
    }
}
