/* Stand-in of the DoJa phone runtime for running the program here: not the phone's own code. */
package com.nttdocomo.system;

import com.nttdocomo.ui.MediaImage;
import doja.Launcher;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.TreeMap;
import javax.swing.JOptionPane;

/** The phone's picture folder: one file an entry, named by its id (5.gif). */
public final class ImageStore {
    private final File file;
    private final int id;

    private ImageStore(File file, int id) {
        this.file = file;
        this.id = id;
    }

    private static TreeMap<Integer, File> entries() {
        TreeMap<Integer, File> map = new TreeMap<>();
        File[] files = Launcher.file("imagestore").listFiles();
        for (File f : files == null ? new File[0] : files) {
            String n = f.getName();
            try {
                map.put(Integer.valueOf(n.substring(0, n.indexOf('.') < 0 ? n.length() : n.indexOf('.'))), f);
            } catch (NumberFormatException e) {}
        }
        return map;
    }

    /** Lets the user pick an entry; null when cancelled. */
    public static ImageStore selectEntry() {
        TreeMap<Integer, File> map = entries();
        String pick;
        if (Launcher.window() != null) {
            Object o = JOptionPane.showInputDialog(Launcher.window(), "", "ImageStore", JOptionPane.PLAIN_MESSAGE,
                null, map.values().stream().map(File::getName).toArray(), null);
            pick = o == null ? null : o.toString().replaceAll("\\..*", "");
        } else {
            System.out.println("ImageStore: " + map.keySet() + " id?");
            pick = Launcher.readLine();
        }
        try {
            return getEntry(Integer.parseInt(pick.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static ImageStore getEntry(int id) {
        File f = entries().get(id);
        return f == null ? null : new ImageStore(f, id);
    }

    /** Writes the image as the next free id, and returns it. */
    public static int addEntry(MediaImage image) throws IOException {
        byte[] data = Launcher.media.get(image);
        TreeMap<Integer, File> map = entries();
        int id = map.isEmpty() ? 0 : map.lastKey() + 1;
        String ext = (data[0] & 0xff) == 0xff ? ".jpg" : data[0] == 'G' ? ".gif" : ".png";
        Files.write(new File(Launcher.file("imagestore"), id + ext).toPath(), data);
        return id;
    }

    public int getId() { return id; }

    /** Marks, resets and skips fully, as the phone's entry streams do. */
    public InputStream getInputStream() throws IOException { return new ByteArrayInputStream(Files.readAllBytes(file.toPath())); }
}
