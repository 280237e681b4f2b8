/* Stand-in of the DoJa phone runtime for running the program here: not the phone's own code. */
package javax.microedition.io;

import doja.Launcher;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Only the scratchpad: "scratchpad:///0;pos=P,length=L" is the L bytes at P of phone/scratchpad0. */
public final class Connector {
    private static final Pattern SCRATCHPAD = Pattern.compile("scratchpad:///0;pos=(\\d+),length=(\\d+)");

    private static RandomAccessFile open(String url, long[] range, String mode) throws IOException {
        Matcher m = SCRATCHPAD.matcher(url);
        // Only the scratchpad URL form opens in this stub; any other URL fails with an
        // IOException, unlike the platform's Connector, which also opens other schemes such as
        // http.
        if (!m.matches()) throw new IOException("unsupported URL " + url);
        range[0] = Long.parseLong(m.group(1));
        range[1] = Long.parseLong(m.group(2));
        RandomAccessFile f = new RandomAccessFile(Launcher.file("scratchpad0"), mode);
        if (range[0] + range[1] > f.length()) {
            f.close();
            throw new IOException("past the scratchpad's size: " + url);
        }
        f.seek(range[0]);
        return f;
    }

    public static DataInputStream openDataInputStream(String url) throws IOException {
        long[] range = new long[2];
        try (RandomAccessFile f = open(url, range, "r")) {
            byte[] b = new byte[(int) range[1]];
            f.readFully(b);
            return new DataInputStream(new ByteArrayInputStream(b));
        }
    }

    public static DataOutputStream openDataOutputStream(String url) throws IOException {
        long[] range = new long[2];
        RandomAccessFile f = open(url, range, "rw");
        return new DataOutputStream(new OutputStream() {
            long left = range[1];

            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                if (len > left) throw new IOException("past the scratchpad range");
                f.write(b, off, len);
                left -= len;
            }

            public void close() throws IOException { f.close(); }
        });
    }
}
