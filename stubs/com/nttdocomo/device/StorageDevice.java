/* Stand-in of the DoJa phone runtime for running the program here: not the phone's own code. */
package com.nttdocomo.device;

import com.nttdocomo.fs.Folder;
import doja.Launcher;

/** The SD card: its application folder is phone/ext0/. */
public final class StorageDevice {
    private final String name;

    private StorageDevice(String name) { this.name = name; }

    public static StorageDevice getInstance(String name) { return new StorageDevice(name); }

    public Folder getFolder(Object accessToken) { return new Folder(Launcher.file(name.substring(1))); }
}
