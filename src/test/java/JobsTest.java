/*
 * Drives the whole application the way a user would: each test starts a Phone on a fresh temporary
 * folder, puts tiny iNES images into its image store, walks the menus with key presses, and checks
 * screen pixels, canvas fields read by reflection, printed alerts and raw bytes of scratchpad0.
 * Answers for dialogs and the picker are queued on System.in before the press that asks, and
 * printed text is caught by swapping System.out, which stopGame puts back after each test. The
 * scratchpad layout the checks rely on is 24000-byte save slots from offset 0, 84-byte history
 * lists from 72000 and the settings block at SETTINGS. A Phone must be started before putGif,
 * since framing reads GIF_HEADER from the running canvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import doja.Launcher;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;

/** Each job of jobs.md, run through the launcher and the phone's keys. */
public class JobsTest {
    /**
     * Offsets checked from here: 0 holds the version int, 4 the frame skip int, 9 the first slot
     * label, and 9 + 15 * 35 the first key string.
     */
    private static final int SETTINGS = 73008;
    /**
     * Kept so stopGame can restore the real stream after capture() has replaced it.
     */
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Phone phone;

    /**
     * JUnit builds a new instance for each test, so each test gets its own empty storage folder.
     */
    public JobsTest() throws IOException {
        phone = new Phone();
    }

    @After
    public void stopGame() {
        // Ends the core thread first, so a running game does not keep going into the next test.
        Phone.stop();
        System.setOut(out);
    }

    /** What the program and the stand-in print (alerts and dialogs) since capture(). */
    private String printed() {
        // Decoded as UTF-8 because the alerts checked are Japanese.
        return printed.toString(StandardCharsets.UTF_8);
    }

    private void capture() {
        // Without the reset, text from earlier steps could satisfy a later contains check.
        printed.reset();
        // Autoflush is on so text is in the buffer as soon as it is printed.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    /**
     * Always reads from the current canvas, which is a new object after each start.
     */
    private static Object field(String name) {
        return Phone.get(Phone.canvas(), name);
    }

    private static int mode() {
        return (int) field("mode_");
    }

    /** Starts the phone and runs the PAD game from image store entry 3, picked with ">>" or "新規". */
    private void play(boolean record) throws Exception {
        // Started before putGif, which needs the canvas for the GIF header.
        phone.start();
        phone.putGif(3, Phone.rom(0, 1, 0, Phone.PAD));
        pick(record, "3");
        // Blue is the PAD program's colour while no button is held, so it shows the game is
        // running.
        Phone.awaitColour(Phone.BLUE_RGB);
    }

    /** In the ROM menu: ">>" (row 1) or "新規" (the last row, up from row 1), the picker answering ids. */
    private static void pick(boolean record, String... ids) {
        // Queued before ENTER because the picker reads its ids from System.in as soon as it opens.
        Phone.answer(ids);
        // From row 1, UP wraps round to the last of the 13 rows.
        if (record) Phone.press(Phone.UP);
        Phone.press(Phone.ENTER);
    }

    /** The entry ids of history list i in the scratchpad. */
    private int[] history(int i) throws IOException {
        // Each list is a count int followed by that many id ints; 84 bytes leave room for the
        // count and 20 ids.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(phone.scratchpad(), 72000 + 84 * i, 84));
        int[] ids = new int[in.readInt()];
        for (int j = 0; j < ids.length; j++) ids[j] = in.readInt();
        return ids;
    }

    private byte[] slot(int i) throws IOException {
        // Slots are numbered from 1, so slot 1 is bytes 0-23999 and slot 3 is 48000-71999.
        return Arrays.copyOfRange(phone.scratchpad(), 24000 * (i - 1), 24000 * i);
    }

    /** Waits for the core to write a state: after the 2K RAM, slot 5's ROM block is 1. */
    private void awaitState(int i) throws InterruptedException {
        Phone.await("the state in slot " + i, () -> {
            try {
                // A missing or half-written scratchpad counts as not yet, and await tries again
                // every 20 ms for up to 10 seconds.
                return slot(i)[2048 + 7] == 1;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    public void startShowsRomMenuAndInitialisesSettings() throws Exception {
        phone.start();
        assertEquals("MENU", Launcher.title);
        // The ROM menu: title bar grey, row 1 (">>") highlighted white, 13 rows.
        assertEquals(0x808080, Phone.pixel(200, 5));
        assertEquals(0xffffff, Phone.pixel(200, 16 + 8));
        assertArrayEquals(new String[] {">>", "", "", "", "", "", "", "", "", "", "", "", "新規"},
            (String[]) field("subMenu_"));
        // The settings block: version 103, frame skip 5, the default keys ("3,20," for A).
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(phone.scratchpad(), SETTINGS, 1500));
        assertEquals(103, in.readInt());
        assertEquals(5, in.readInt());
        // The key string for A is read at the first key offset.
        assertEquals("3,20,", new String(phone.scratchpad(), SETTINGS + 9 + 15 * 35, 5, StandardCharsets.UTF_8));
    }

    @Test
    public void loadRomFromSplitEntriesAndAlertWrongInput() throws Exception {
        phone.start();
        byte[] rom = Phone.rom(0, 1, 0, Phone.PAD);
        // The first 5000 bytes go in a GIF entry and the rest in a JPEG entry, so the load has to
        // join both framings in id order.
        phone.putGif(3, Arrays.copyOf(rom, 5000));
        phone.putJpeg(4, Arrays.copyOfRange(rom, 5000, rom.length));
        pick(false, "3", "4");
        Phone.awaitColour(Phone.BLUE_RGB);

        Phone.press(Phone.SOFT1, 1);    // MENU, ROM読込
        // Sixteen bytes that do not start with the iNES magic.
        phone.putGif(5, new byte[] {'N', 'O', 'P', 'E', 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        byte[] trainer = Phone.rom(0, 1, 0);
        // Header byte 6 with bit 2 set, the iNES trainer flag.
        trainer[6] = 4;
        phone.putGif(6, trainer);
        // An image for mapper 1, for which createMapper gives null.
        phone.putGif(7, Phone.rom(1, 1, 0));
        capture();
        // Each refused image leaves the menu open, so the next pick can follow at once.
        for (String id : new String[] {"5", "6", "7"}) pick(false, id);
        assertTrue(printed(), printed().contains("NESファイルではありません。"));
        assertTrue(printed(), printed().contains("ファミリートレーナーはサポートされていません。"));
        assertTrue(printed(), printed().contains("マッパー 1 はサポートされていません。"));
        assertEquals(5, mode());
    }

    @Test
    public void loadZipPackedRomNamedByItsEntry() throws Exception {
        phone.start();
        // Begins like a zip archive but holds no entry.
        phone.putGif(4, Arrays.copyOf(new byte[] {'P', 'K'}, 40));
        capture();
        pick(false, "4");               // no archive in it: the picker asks on, and is cancelled
        assertTrue(printed(), printed().contains("NESファイルではありません。"));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("game.nes"));
            z.write(Phone.rom(0, 1, 0, Phone.PAD));
        }
        phone.putGif(3, zip.toByteArray());
        capture();
        pick(true, "3");
        Phone.awaitColour(Phone.BLUE_RGB);
        assertEquals("game.nes", ((String[]) field("romName_"))[0]);
        // Splitting with limit -1 keeps empty trailing parts, so parts minus one is the number of
        // "ImageStore:" lines, and one means the picker asked once.
        assertEquals(printed(), 1, printed().split("ImageStore:", -1).length - 1);
    }

    @Test
    public void historyRecordsNewRomsAndReloadsWithoutPicker() throws Exception {
        // Loading from "新規" records entry 3 in the history.
        play(true);
        byte[] rom = Phone.rom(0, 1, 0, Phone.PAD);
        // Split at 9000 bytes this time, so the second list holds two ids.
        phone.putGif(4, Arrays.copyOf(rom, 9000));
        phone.putGif(5, Arrays.copyOfRange(rom, 9000, rom.length));
        Phone.press(Phone.SOFT1, 1);
        pick(true, "4", "5");
        Phone.awaitColour(Phone.BLUE_RGB);
        // The newest list comes first, pushing the earlier one to index 1.
        assertArrayEquals(new int[] {4, 5}, history(0));
        assertArrayEquals(new int[] {3}, history(1));

        phone.start();
        assertEquals("-", ((String[]) field("romName_"))[1].trim());
        Phone.answer();
        Phone.press(3);                 // row 3, history list 1: entry 3, no picker
        Phone.awaitColour(Phone.BLUE_RGB);
        // Reloading from history moves that list back to the front.
        assertArrayEquals(new int[] {3}, history(0));
        assertArrayEquals(new int[] {4, 5}, history(1));

        Phone.press(Phone.SOFT1, 1);
        pick(false, "4", "5");          // ">>" records nothing
        Phone.awaitColour(Phone.BLUE_RGB);
        assertArrayEquals(new int[] {3}, history(0));
    }

    @Test
    public void playHeldKeysReachJoypadAndFpsLineShows() throws Exception {
        play(false);
        // fps_ must first be measured before the line can show; the check then looks for any white
        // pixel in the first 100 columns of row 234.
        Phone.await("a measured fps", () -> (int) field("fps_") > 0);
        Phone.await("the fps line", () -> {
            for (int x = 0; x < 100; x++) if (Phone.pixel(x, 234) == 0xffffff) return true;
            return false;
        });
        Launcher.key(3, true);          // A
        // A held key sets a pad bit, so the PAD program latches $16 and the screen turns red.
        Phone.awaitColour(Phone.RED_RGB);
        Launcher.key(3, false);
    }

    @Test
    public void inGameKeysPauseResumeAndOpenMenus() throws Exception {
        play(false);
        Phone.press(Phone.SOFT1);
        Phone.await("the menu", () -> Phone.pixel(200, 5) == 0x808080);
        // The first sleep lets a frame already under way finish; 300 ms with no change to
        // frame_count then shows the game paused.
        Thread.sleep(100);
        int frame = (int) field("frame_count");
        Thread.sleep(300);
        assertEquals("paused in the menu", frame, (int) field("frame_count"));
        Phone.press(Phone.SOFT2);
        // More than 10 frames past the paused count shows emulation resumed after the menu closed.
        Phone.await("the game running on", () -> (int) field("frame_count") > frame + 10);
        assertEquals(1, mode());

        // Frame skip goes from its default 5 to 6.
        Phone.press(1, 1, 4);
        assertEquals(6, (int) field("frameSkip_"));
        Phone.press(8);
        assertEquals(3, mode());
        Phone.press(Phone.SOFT2, Phone.SOFT2, 0);
        assertEquals(4, mode());
    }

    @Test
    public void saveStateLabelsSlotAndWritesState() throws Exception {
        play(true);                     // from "新規", the last row
        // Queued for the confirmation the save asks for.
        Phone.answer("y");
        Phone.press(8, Phone.ENTER);    // save menu, slot 1
        String label = ((String[]) field("saveStr_"))[0];
        // Two-digit fields, one character in brackets, then " -".
        assertTrue(label, label.matches("\\d\\d/\\d\\d\\(.\\) \\d\\d:\\d\\d -"));
        // Compared over the label's UTF-8 byte length, since the bracketed character may take more
        // than one byte.
        assertEquals(label, new String(phone.scratchpad(), SETTINGS + 9, label.getBytes(StandardCharsets.UTF_8).length,
            StandardCharsets.UTF_8));
        awaitState(1);
        assertEquals(1, mode());
    }

    @Test
    public void loadStateGoesOnFromSavedState() throws Exception {
        play(false);
        Phone.answer("y");
        Phone.press(8, 2);              // save to slot 2 while blue
        awaitState(2);
        // Holding A after the save turns the screen red; returning to blue after loading slot 2
        // then shows $0201 came back as 0 from the saved state.
        Launcher.key(3, true);
        Phone.awaitColour(Phone.RED_RGB);
        Launcher.key(3, false);
        Phone.press(0, 2);              // load menu, slot 2
        Phone.awaitColour(Phone.BLUE_RGB);
        assertEquals(1, mode());
    }

    @Test
    public void resetAfterConfirmationRestartsGame() throws Exception {
        play(false);
        Launcher.key(3, true);
        Phone.awaitColour(Phone.RED_RGB);
        Launcher.key(3, false);
        // Declined first, so the menu stays in mode 2; the second try with "y" resets, and blue
        // shows $0201 cleared again at start.
        Phone.answer("n");
        Phone.press(Phone.SOFT1, 4);
        assertEquals(2, mode());
        Phone.answer("y");
        Phone.press(4);
        Phone.awaitColour(Phone.BLUE_RGB);
    }

    @Test
    public void exportSlotAsGif() throws Exception {
        play(false);
        Phone.answer("y");
        Phone.press(8, 1);
        awaitState(1);
        // The export appears as image store entry 4.
        Phone.press(Phone.SOFT1, 5, 1);
        File gif = new File(phone.dir, "imagestore/4.gif");
        // A non-null image shows the file is a GIF that ImageIO can read.
        assertNotNull(ImageIO.read(gif));
        // The GIF's payload must match slot 1 byte for byte.
        assertArrayEquals(slot(1), gifData(Files.readAllBytes(gif.toPath())));
        Phone.answer("4");
        Phone.press(6, 3);              // imported back, into slot 3
        assertArrayEquals(slot(1), slot(3));
    }

    /** The sub-block payload after the 36-byte header. */
    private static byte[] gifData(byte[] gif) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Walks sub-blocks from offset 36: each length byte n is followed by n bytes, and a zero
        // length ends the walk; 24000 bytes arrive as 94 blocks of 255 and one of 30.
        for (int i = 36; gif[i] != 0; i += 1 + (gif[i] & 0xff)) data.write(gif, i + 1, gif[i] & 0xff);
        return data.toByteArray();
    }

    @Test
    public void importGifIntoSlotWithLabelAfterRestart() throws Exception {
        play(true);
        phone.start();                  // the ROM names now come back padded to 35 bytes
        byte[] data = new byte[24000];
        // Multiples of 7 make neighbouring bytes differ, so a shifted or truncated copy fails the
        // comparison.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        phone.putGif(8, data);
        // The same bytes JPEG-framed, which the import refuses as not GIF.
        phone.putJpeg(9, data);
        Phone.press(Phone.SOFT1, 7, 3, 1, Phone.SOFT2);         // sleep 1, a setting stored after the labels
        capture();
        Phone.answer("9");
        Phone.press(6, 3);
        assertTrue(printed(), printed().contains("not GIF"));
        Phone.answer("8");
        Phone.press(Phone.SOFT1, 6, 3);
        // The GIF entry's payload lands in slot 3 unchanged.
        assertArrayEquals(data, slot(3));
        // Index 2 is slot 3's label.
        String label = ((String[]) field("saveStr_"))[2];
        assertTrue(label, label.matches("\\d\\d/\\d\\d\\(.\\) \\d\\d:\\d\\d -.*"));

        phone.start();                  // every later setting is read back in its place
        // The first 16 characters are the time-stamp part, for example two digits, "/", two
        // digits, a bracketed character, a time and " -".
        assertTrue(((String[]) field("saveStr_"))[2].startsWith(label.substring(0, 16)));
        assertEquals("-", ((String[]) field("romName_"))[0].trim());
        // A key string, stored after the labels, must still come back in its place.
        assertEquals("2,22,", ((String[]) field("keyconStr_"))[1]);
        assertEquals(1, (int) field("sleep_"));
    }

    @Test
    public void settingsAreKeptAcrossRestart() throws Exception {
        play(true);
        Phone.press(Phone.SOFT1, 7, 1);                         // FPS off
        Phone.press(2, 1, 2, 2, 2, 2, 2, 2, 2, Phone.SOFT2);    // frame skip 6, then down to 1 and no lower
        Phone.press(7, 3, 1, 1, 2, Phone.SOFT2);                // sleep 1
        Phone.press(7, 4, 1, Phone.SOFT2);                      // pointer 1
        Phone.press(7, 5, 1);                                   // rotation 1: the title bar turns to the right side
        assertEquals(0x808080, Phone.pixel(236, 200));
        assertEquals(0x000000, Phone.pixel(200, 5));
        Phone.press(Phone.SOFT2, Phone.SOFT2);                  // and so does the game
        Phone.await("the game turned", () -> Phone.pixel(120, 236) == Phone.BLUE_RGB);
        Phone.press(Phone.SOFT1, 7, 5, 2, 2, 1);                // down to 0, 3, up to 0
        assertEquals(0x808080, Phone.pixel(200, 5));
        Phone.press(Phone.SOFT2, Phone.SOFT2);                  // the game unturned: the info bar at the bottom
        Thread.sleep(200);
        assertEquals(0, Phone.pixel(120, 236));
        Phone.press(Phone.SOFT1, 7, 6);                         // load the last ROM at start-up
        assertEquals(true, field("startAndLoad_"));

        phone.start();
        // Each setting changed above must come back from the scratchpad on restart.
        assertEquals(true, field("fpsOff_"));
        assertEquals(1, (int) field("frameSkip_"));
        assertEquals(1, (int) field("sleep_"));
        assertEquals(1, (int) field("pointerSense_"));
        assertEquals(0, (int) field("flipMode_"));
        // startAndLoad_ makes the restart load the last ROM straight away, so the game runs
        // without any press.
        assertEquals(1, mode());
        Phone.awaitColour(Phone.BLUE_RGB);
    }

    @Test
    public void keySettingsBindRefuseResetAndKeep() throws Exception {
        play(false);
        Phone.press(Phone.SOFT1, 8, 1, 7);                      // A takes key 7
        Phone.press(1, 7, 1, 20, 1, 9, 1, 11, 1, 12);           // 7 and 20 again are refused; 9 and 11 fill 5; 12 is one too many
        assertEquals("3,20,7,9,11,", ((String[]) field("keyconStr_"))[0]);
        Phone.press(Phone.SOFT2, Phone.SOFT2);
        // Key 11 now acts as A, so the screen turns red.
        Launcher.key(11, true);
        Phone.awaitColour(Phone.RED_RGB);
        Launcher.key(11, false);

        phone.start();
        assertEquals("3,20,7,9,11,", ((String[]) field("keyconStr_"))[0]);
        Phone.answer("y");
        Phone.press(Phone.SOFT1, 8, Phone.UP, Phone.ENTER);     // キー初期化
        // Resetting the keys empties the bindings in memory; the defaults reappear only after the
        // next start.
        assertEquals(0, ((int[][]) field("keyConfig_"))[0].length);
        phone.start();
        assertEquals("3,20,", ((String[]) field("keyconStr_"))[0]);
    }

    @Test
    public void exitWritesSettingsAndEnds() throws Exception {
        phone.start();
        Phone.press(Phone.SOFT1, 9);
        assertTrue(Launcher.terminated);
        // Leaving writes the settings block, so its version int is in place.
        assertEquals(103, new DataInputStream(new ByteArrayInputStream(phone.scratchpad(), SETTINGS, 4)).readInt());
    }

    @Test
    public void sdBindingListsCreatesPlaceholdersAndLoads() throws Exception {
        phone.start();
        Files.write(new File(phone.dir, "ext0/game.nes").toPath(), Phone.rom(0, 1, 0, Phone.PAD));
        Phone.press(Phone.SOFT1, 0);
        File[] files = new File(phone.dir, "ext0").listFiles();
        // The one file put there plus ten created, Rom_9 among them at 256 bytes.
        assertEquals(11, files.length);
        assertEquals(256, new File(phone.dir, "ext0/Rom_9.nes").length());
        // The real file shows in the menu row after the placeholders.
        assertEquals("game.nes", ((String[]) field("subMenu_"))[10]);
        capture();
        // Row 1 opens a placeholder, which is refused as not an NES file.
        Phone.press(1);
        assertTrue(printed(), printed().contains("NESファイルではありません。"));
        Phone.press(Phone.UP, Phone.ENTER);
        Phone.awaitColour(Phone.BLUE_RGB);
    }

    @Test
    public void pointerPastSensitivityPressesDirection() throws Exception {
        play(false);
        Phone.press(Phone.SOFT1, 7, 4, 1, 1, Phone.SOFT2, Phone.SOFT2);   // sensitivity 2
        // One pixel off centre, under the sensitivity, so no direction is pressed and the screen
        // stays blue.
        Launcher.pointerX = 121;
        Launcher.pointerY = 120;
        Launcher.pointerDown = true;
        Thread.sleep(200);
        assertEquals(Phone.BLUE_RGB, Phone.pixel(120, 100));
        // Far past the sensitivity, a direction is pressed, which the PAD program sees as a held
        // button.
        Launcher.pointerX = 200;
        Phone.awaitColour(Phone.RED_RGB);
        Launcher.pointerDown = false;
    }
}
