import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import doja.Launcher;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;

/** Each job of jobs.md, run through the launcher and the phone's keys. */
public class JobsTest {
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @After
    public void stopGame() {
        Phone.stop();
        System.setOut(out);
    }

    /** What the program and the stand-in print (alerts and dialogs) from now on. */
    private String printed() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    private void capture() {
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    @Test
    public void startShowsRomMenuAndInitialisesSettings() throws Exception {
        Phone phone = new Phone().start();
        assertTrue(Phone.canvas() != null);
        // The ROM menu: title bar grey, row 1 (">>") highlighted white.
        assertEquals(0x808080, Phone.pixel(200, 5));
        assertEquals(0xffffff, Phone.pixel(200, 16 + 8));
        assertEquals(13, ((String[]) Phone.get(Phone.canvas(), "subMenu_")).length);
        // Settings at 73008: version 103, frame skip 5, and the default keys ("3,20," for A).
        java.io.DataInputStream in = new java.io.DataInputStream(
            new java.io.ByteArrayInputStream(phone.scratchpad(), 73008, 1500));
        assertEquals(103, in.readInt());
        assertEquals(5, in.readInt());
        byte[] sp = phone.scratchpad();
        assertEquals("3,20,", new String(sp, 73008 + 9 + 15 * 35, 5, StandardCharsets.UTF_8));
    }

    @Test
    public void loadRomFromImageStoreRunsAndDraws() throws Exception {
        Phone phone = new Phone().start();
        phone.putGif(3, Phone.rom(0, 1, 0, Phone.BLUE));
        Phone.answer("3");
        Phone.press(Phone.ENTER);          // ">>": the picker reads "3"
        Phone.await("the game's colour", () -> Phone.pixel(120, 100) == Phone.BLUE_RGB);

        phone.putGif(5, new byte[] {'N', 'O', 'P', 'E', 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        capture();
        Phone.press(Phone.SOFT1, 1);       // MENU, ROM読込
        Phone.answer("5");
        Phone.press(Phone.ENTER);
        assertTrue(printed(), printed().contains("NESファイルではありません。"));
    }
}
