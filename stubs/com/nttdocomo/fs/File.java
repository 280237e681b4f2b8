/* Stand-in of the DoJa phone runtime for running the program here: not the phone's own code. */
package com.nttdocomo.fs;

import com.nttdocomo.io.FileEntity;

public final class File {
    private final java.io.File file;

    File(java.io.File file) { this.file = file; }

    public String getPath() { return "/" + file.getName(); }

    public long getLength() { return file.length(); }

    /** Mode 0 reads, 1 writes. */
    public FileEntity open(int mode) { return new FileEntity(file, mode); }
}
