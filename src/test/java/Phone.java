import static org.junit.Assert.fail;

import doja.Launcher;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Test helper: a phone with its own storage folder, run through the launcher, and tiny iNES images. */
final class Phone {
    static final String JAM = "src/main/jam/NES.jam";
    static final int SOFT1 = 21, SOFT2 = 22, ENTER = 20, UP = 17;
    final File dir;

    Phone() throws IOException {
        dir = Files.createTempDirectory("phone").toFile();
    }

    /** Starts (or restarts) the application on this phone's storage. */
    Phone start() throws Exception {
        stop();
        System.setProperty("doja.dir", dir.getPath());
        Launcher.start(JAM);
        return this;
    }

    static NESCanvas canvas() {
        return (NESCanvas) Launcher.current;
    }

    static NESCore core() {
        return (NESCore) get(canvas(), "core");
    }

    /** Ends the running game's core thread, as the phone ends the program. */
    static void stop() {
        if (Launcher.current instanceof NESCanvas && core().mapper != null) core().request(NESCore.REQUEST_STOP, 0);
    }

    /** The lines that dialogs and the picker read from System.in. */
    static void answer(String... lines) {
        System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8)));
    }

    static void press(int... codes) {
        for (int c : codes) Launcher.press(c);
    }

    static int pixel(int x, int y) {
        return Launcher.screen.getRGB(x, y) & 0xffffff;
    }

    static void await(String what, BooleanSupplier cond) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
            if (cond.getAsBoolean()) return;
        fail("timed out waiting for " + what);
    }

    byte[] scratchpad() throws IOException {
        return Files.readAllBytes(new File(dir, "scratchpad0").toPath());
    }

    /** Puts data on the phone as image store entry id, GIF framed as host.md describes. */
    void putGif(int id, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((byte[]) get(canvas(), "GIF_HEADER"));
        for (int i = 0; i < data.length; i += 255) {
            int n = Math.min(255, data.length - i);
            out.write(n);
            out.write(data, i, n);
        }
        out.write(0);
        out.write(0x3b);
        put(id + ".gif", out.toByteArray());
    }

    /** JPEG framed: 0xff and 630 more header bytes, then the data. */
    void putJpeg(int id, byte[] data) throws IOException {
        byte[] b = new byte[631 + data.length];
        b[0] = (byte) 0xff;
        System.arraycopy(data, 0, b, 631, data.length);
        put(id + ".jpg", b);
    }

    void put(String name, byte[] data) throws IOException {
        File f = new File(dir, "imagestore/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /**
     * An iNES image: each 8K PRG block filled with its index and each 1K CHR block with 0x80 plus
     * its index; then code at the start of the last 16K bank ($C000), and the vectors pointing
     * at it (NMI and IRQ at an RTI at $FFF0).
     */
    static byte[] rom(int mapper, int prg16, int chr8, int... code) {
        byte[] b = new byte[16 + prg16 * 16384 + chr8 * 8192];
        System.arraycopy(new byte[] {'N', 'E', 'S', 0x1a, (byte) prg16, (byte) chr8,
            (byte) (mapper << 4), (byte) (mapper & 0xf0)}, 0, b, 0, 8);
        for (int i = 0; i < prg16 * 2; i++)
            java.util.Arrays.fill(b, 16 + i * 8192, 16 + (i + 1) * 8192, (byte) i);
        int last = 16 + (prg16 - 1) * 16384;
        for (int i = 0; i < code.length; i++) b[last + i] = (byte) code[i];
        int[] tail = {0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xf0, 0xff, 0x00, 0xc0, 0xf0, 0xff};
        for (int i = 0; i < 16; i++) b[last + 0x3ff0 + i] = (byte) tail[i];
        for (int i = 0; i < chr8 * 8; i++)
            java.util.Arrays.fill(b, 16 + prg16 * 16384 + i * 1024, 16 + prg16 * 16384 + (i + 1) * 1024, (byte) (0x80 + i));
        return b;
    }

    /**
     * Clears $0201 and turns the background on; then, over and over, reads the pad, latches
     * $16 in $0201 once any button is held, and sets palette entry 0 to $0201, or to $21 while
     * it is 0.
     */
    static final int[] PAD = {
        0xa9, 0x00, 0x8d, 0x01, 0x02, 0xa9, 0x08, 0x8d, 0x01, 0x20,   // $0201 = 0, BG on
        0xa9, 0x01, 0x8d, 0x16, 0x40, 0xa9, 0x00, 0x8d, 0x16, 0x40,   // $C00A: strobe the pad
        0xa0, 0x00, 0xa2, 0x08, 0xad, 0x16, 0x40, 0x29, 0x01, 0xf0,   // 8 reads, Y = $16 if any is set
        0x02, 0xa0, 0x16, 0xca, 0xd0, 0xf4, 0x98, 0xf0, 0x03, 0x8d,
        0x01, 0x02, 0xa9, 0x3f, 0x8d, 0x06, 0x20, 0xa9, 0x00, 0x8d,   // latch, $2006 = $3F00
        0x06, 0x20, 0xad, 0x01, 0x02, 0xd0, 0x02, 0xa9, 0x21, 0x8d,   // palette 0 = $0201 or $21
        0x07, 0x20, 0x4c, 0x0a, 0xc0};                                // JMP $C00A
    /** nes_palette[0x21] and [0x16] as the screen shows them. */
    static final int BLUE_RGB = 0x60a0ff, RED_RGB = 0xe05000;

    static void awaitColour(int rgb) throws InterruptedException {
        await(Integer.toHexString(rgb) + " on the screen", () -> pixel(120, 100) == rgb);
    }

    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object o, String name, Object... args) {
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(o, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }
}
