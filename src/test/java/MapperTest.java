/*
 * Checks each mapper class through NESCore's own memory paths. Phone.rom fills every 8K PRG block
 * with its index and every 1K CHR block with 0x80 plus its index, so one byte read from a slot
 * names the block mapped there. Register writes and reads go to the core's private mem_write and
 * mem_read by reflection, nametable mapping is checked by comparing ppu_map entries with VRAM
 * pages by identity, and IRQ timing comes from calling the mapper's HSync by hand. Each test loads
 * a fresh core for each image, and the @After step ends its thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;

/** Each Mapper class's bank switching, mirroring and IRQs, through NESCore's memory. */
public class MapperTest {
    /**
     * Replaced by every load call, so each check sees only the latest image.
     */
    private NESCore core;

    @After
    public void stop() {
        Phone.stop();
    }

    private void load(int mapper, int prg16, int chr8) throws Exception {
        core = CpuTest.load(Phone.rom(mapper, prg16, chr8));
    }

    private void w(int addr, int data) {
        Phone.call(core, "mem_write", addr, data);
    }

    private int r(int addr) {
        return (int) Phone.call(core, "mem_read", addr);
    }

    /** The PRG blocks in CPU slots 4-7 ($8000-$FFFF). */
    private int[] prg() {
        // One read per 8K slot; with 4 PRG banks, a mapper 2 image at reset reads {0, 1, 6, 7}.
        return new int[] {r(0x9000), r(0xb000), r(0xd000), r(0xf000)};
    }

    /** The CHR blocks in PPU slots 0-7, read through $2006/$2007. */
    private int[] chr() {
        int[] banks = new int[8];
        for (int i = 0; i < 8; i++) {
            // The high byte i << 2 and low byte 0x10 give address i * 0x400 + 0x10, for example
            // $0C10 for slot 3.
            w(0x2006, i << 2);
            w(0x2006, 0x10);
            // Discarded because a PPU data read returns the byte buffered by the previous read.
            r(0x2007);
            // Subtracting 0x80 turns the fill byte back into a CHR block index.
            banks[i] = r(0x2007) - 0x80;
        }
        return banks;
    }

    /** The VRAM pages in PPU slots from..to-1: 8-11 are the nametables. */
    private int[] vram(int from, int to) {
        byte[][] map = (byte[][]) Phone.get(core, "ppu_map");
        int[] pages = new int[to - from];
        for (int i = from; i < to; i++)
            for (int k = 0; k < core.VRAM.length; k++)
                if (map[i] == core.VRAM[k]) pages[i - from] = k;
        return pages;
    }

    private void set(String name, int value) throws Exception {
        Field f = NESCore.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(core, value);
    }

    /** With I clear, the number of HSync lines (0, 1, ...) until the mapper's IRQ takes the CPU to $FFF0; -1 for none. */
    private int irqLine() throws Exception {
        set("P", 0);
        set("PC", 0x1234);
        for (int line = 0; line < 240; line++) {
            core.mapper.HSync(line);
            if ((int) Phone.get(core, "PC") == 0xfff0) return line + 1;
        }
        return -1;
    }

    @Test
    public void createMapperGivesEachNumberItsClass() throws Exception {
        // A core with no canvas is enough, since creating a mapper only reads header fields.
        NESCore c = new NESCore(null);
        int[] numbers = {0, 2, 3, 5, 9, 10, 66, 67, 69, 70, 73, 80, 85, 87, 93, 122, 184, 185};
        String[] classes = {"MapperOther", "MapperOther", "MapperOther", "Mapper005", "Mapper009", "Mapper010",
            "Mapper066", "Mapper067", "Mapper069", "MapperOther", "Mapper073", "MapperOther", "Mapper085",
            "MapperOther", "MapperOther", "MapperOther", "MapperOther", "MapperOther"};
        for (int i = 0; i < numbers.length; i++) {
            // Set first because the constructor copies mapper_no.
            c.mapper_no = numbers[i];
            assertEquals(classes[i], Mapper.createMapper(numbers[i], c).getClass().getName());
        }
        // Numbers 1 and 4 have no class and give null.
        assertNull(Mapper.createMapper(1, c));
        assertNull(Mapper.createMapper(4, c));
    }

    @Test
    public void mapperOther() throws Exception {
        load(0, 1, 1);
        // A single 16K bank appears in both halves.
        assertArrayEquals(new int[] {0, 1, 0, 1}, prg());
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7}, chr());

        load(2, 4, 0);
        // At reset the first 16K bank is in the low half and the last in the high half.
        assertArrayEquals(new int[] {0, 1, 6, 7}, prg());
        w(0x8000, 2);
        assertArrayEquals(new int[] {4, 5, 6, 7}, prg());

        load(3, 2, 4);
        w(0x8000, 2);
        assertArrayEquals(new int[] {16, 17, 18, 19, 20, 21, 22, 23}, chr());

        load(70, 4, 4);
        w(0x8000, 0x93);
        // 0x93 selects 16K PRG bank 1 (blocks 2 and 3) and 8K CHR bank 3 (blocks 24-31), with all
        // four nametables on VRAM page 9.
        assertArrayEquals(new int[] {2, 3, 6, 7}, prg());
        assertArrayEquals(new int[] {24, 25, 26, 27, 28, 29, 30, 31}, chr());
        assertArrayEquals(new int[] {9, 9, 9, 9}, vram(8, 12));

        load(80, 4, 2);
        w(0x7ef0, 0x84);
        w(0x7efb, 3);
        w(0x7ef6, 1);
        assertArrayEquals(new int[] {3, 1, 6, 7}, prg());
        assertArrayEquals(new int[] {4, 5, 2, 3, 4, 5, 6, 7}, chr());
        assertArrayEquals(new int[] {8, 9, 8, 9}, vram(8, 12));

        load(87, 1, 2);
        w(0x6000, 2);
        assertArrayEquals(new int[] {8, 9, 10, 11, 12, 13, 14, 15}, chr());

        load(93, 4, 1);
        w(0x6000, 1);
        assertArrayEquals(new int[] {2, 3, 6, 7}, prg());

        load(184, 2, 2);
        w(0x6000, 0x31);
        assertArrayEquals(new int[] {4, 5, 6, 7, 12, 13, 14, 15}, chr());

        load(185, 2, 1);
        w(0x8000, 0);
        // Write 0 leaves every pattern slot on VRAM page 12 instead of CHR; write 3 brings CHR
        // back.
        assertArrayEquals(new int[] {12, 12, 12, 12, 12, 12, 12, 12}, vram(0, 8));
        w(0x8000, 3);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7}, chr());
    }

    @Test
    public void mapper005() throws Exception {
        load(5, 4, 2);
        // At reset every PRG slot holds block 7, the last.
        assertArrayEquals(new int[] {7, 7, 7, 7}, prg());
        w(0x5114, 0x81);
        w(0x5116, 0x83);
        assertArrayEquals(new int[] {1, 7, 3, 7}, prg());
        w(0x5101, 3);
        w(0x5123, 9);
        assertArrayEquals(new int[] {0, 1, 2, 9, 4, 5, 6, 7}, chr());
        w(0x5105, 0x44);
        assertArrayEquals(new int[] {8, 9, 8, 9}, vram(8, 12));
        w(0x5205, 0x12);
        w(0x5206, 0x34);
        // 0x12 times 0x34 is 0x3A8, read back as low byte 0xA8 and high byte 0x03.
        assertEquals(0xa8, r(0x5205));
        assertEquals(0x03, r(0x5206));
        // Background and sprite rendering are turned on before the IRQ is armed.
        w(0x2001, 0x18);
        w(0x5203, 10);
        w(0x5204, 0x80);
        assertEquals(11, irqLine());
    }

    @Test
    public void mapper009() throws Exception {
        load(9, 4, 4);
        assertArrayEquals(new int[] {0, 5, 6, 7}, prg());
        w(0xa000, 2);
        w(0xb000, 1);
        w(0xc000, 3);
        w(0xe000, 5);
        assertArrayEquals(new int[] {2, 5, 6, 7}, prg());
        assertArrayEquals(new int[] {12, 13, 14, 15, 20, 21, 22, 23}, chr());
        core.mapper.PPU_Latch_FDFE(0x0fd8);
        // The $FD latch read changes only the lower 4K of patterns.
        assertArrayEquals(new int[] {4, 5, 6, 7, 20, 21, 22, 23}, chr());
        w(0xf000, 1);
        assertArrayEquals(new int[] {8, 8, 9, 9}, vram(8, 12));
    }

    @Test
    public void mapper010() throws Exception {
        load(10, 4, 4);
        w(0xa000, 1);
        w(0xd000, 2);
        w(0xe000, 5);
        assertArrayEquals(new int[] {2, 3, 6, 7}, prg());
        assertArrayEquals(new int[] {16, 17, 18, 19, 20, 21, 22, 23}, chr());
        core.mapper.PPU_Latch_FDFE(0x1fd8);
        // The latch read in the upper pattern table changes only the upper 4K.
        assertArrayEquals(new int[] {16, 17, 18, 19, 8, 9, 10, 11}, chr());
        w(0xf000, 0);
        assertArrayEquals(new int[] {8, 9, 8, 9}, vram(8, 12));
    }

    @Test
    public void mapper066() throws Exception {
        load(66, 8, 2);
        w(0x8000, 0x21);
        assertArrayEquals(new int[] {8, 9, 10, 11}, prg());
        assertArrayEquals(new int[] {8, 9, 10, 11, 12, 13, 14, 15}, chr());
        w(0x6000, 0x10);                // the save RAM area switches the same way
        assertArrayEquals(new int[] {4, 5, 6, 7}, prg());
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7}, chr());
    }

    @Test
    public void mapper067() throws Exception {
        load(67, 4, 2);
        w(0x8800, 3);
        w(0xf800, 1);
        w(0xe800, 0);
        assertArrayEquals(new int[] {2, 3, 6, 7}, prg());
        assertArrayEquals(new int[] {6, 7, 2, 3, 12, 13, 14, 15}, chr());   // the last 4K of CHR at reset
        assertArrayEquals(new int[] {8, 9, 8, 9}, vram(8, 12));
        w(0x2001, 0x18);
        w(0xc800, 5);
        w(0xc800, 5);
        w(0xd800, 0x10);
        assertEquals(15, irqLine());
    }

    @Test
    public void mapper069() throws Exception {
        load(69, 4, 2);
        w(0x8000, 9);
        w(0xa000, 3);
        w(0x8000, 0);
        w(0xa000, 12);
        w(0x8000, 8);
        w(0xa000, 2);
        assertArrayEquals(new int[] {3, 1, 6, 7}, prg());
        // The 8K block at $6000 reads as block 2.
        assertEquals(2, r(0x7000));
        assertArrayEquals(new int[] {12, 1, 2, 3, 4, 5, 6, 7}, chr());
        w(0x8000, 12);
        w(0xa000, 1);
        assertArrayEquals(new int[] {8, 8, 9, 9}, vram(8, 12));
        w(0x8000, 14);
        w(0xa000, 44);
        w(0x8000, 15);
        w(0xa000, 1);
        w(0x8000, 13);
        w(0xa000, 1);
        assertEquals(3, irqLine());
    }

    @Test
    public void mapper073() throws Exception {
        load(73, 4, 0);
        w(0xf000, 1);
        assertArrayEquals(new int[] {2, 3, 6, 7}, prg());
        w(0x8000, 0);
        w(0x9000, 0);
        w(0xa000, 0xf);
        w(0xb000, 0xf);
        w(0xc000, 2);
        assertEquals(3, irqLine());
    }

    @Test
    public void mapper085() throws Exception {
        load(85, 4, 1);
        w(0x8000, 2);
        w(0x8010, 3);
        w(0xa000, 5);
        w(0xe000, 2);
        assertArrayEquals(new int[] {2, 3, 6, 7}, prg());
        assertArrayEquals(new int[] {5, 1, 2, 3, 4, 5, 6, 7}, chr());
        assertArrayEquals(new int[] {8, 8, 8, 8}, vram(8, 12));
        w(0xe008, 0xfe);
        w(0xf000, 2);
        assertEquals(2, irqLine());

        load(85, 2, 0);
        w(0xa008, 3);
        // With no CHR, pattern slots 0 and 1 take VRAM pages 0 and 3, and the other slots stay on
        // page 0.
        assertArrayEquals(new int[] {0, 3, 0, 0, 0, 0, 0, 0}, vram(0, 8));
    }
}
