import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import org.junit.Test;

/** NESCore's 6502 on its fast path (code in ROM) and its slow path (code at $0800, past the 2K RAM array). */
public class CpuTest {
    private static final int[] PROGRAM = {
        0x38, 0xa9, 0x00, 0xe9, 0x01, 0x08, 0x68, 0x8d, 0x00, 0x02,   // SEC, 0-1: P to $0200
        0x38, 0xa9, 0x80, 0xe9, 0x01, 0x08, 0x68, 0x8d, 0x01, 0x02,   // SEC, $80-1: P to $0201
        0xa2, 0xff, 0xa9, 0x00, 0x9a, 0x08, 0x68, 0x8d, 0x02, 0x02,   // LDX #$FF, LDA #0, TXS: P to $0202
        0xa9, 0x02, 0x8d, 0x14, 0x40,                                 // sprite DMA from page 2
        0x58, 0xb8, 0x50, 0xfe};                                      // CLI, CLV, BVC *

    static NESCore load(byte[] rom) throws Exception {
        new Phone().start();
        NESCore core = new NESCore(Phone.canvas());
        core.init();
        assertEquals(0, core.loadROM(new ByteArrayInputStream(rom)));
        core.reset();
        return core;
    }

    @Test
    public void flagsInterruptsAndDmaOnBothPaths() throws Exception {
        byte[] rom = Phone.rom(0, 1, 0, PROGRAM);
        // NMI handler at $FFE0: PHP, PLA, STA $0203, RTI.
        int[] nmi = {0x08, 0x68, 0x8d, 0x03, 0x02, 0x40};
        for (int i = 0; i < nmi.length; i++) rom[16 + 0x3fe0 + i] = (byte) nmi[i];
        rom[16 + 0x3ffa] = (byte) 0xe0;
        for (boolean slow : new boolean[] {false, true}) {
            NESCore core = load(rom);
            if (slow) {
                for (int i = 0; i < PROGRAM.length; i++) core.RAM[i] = (byte) PROGRAM[i];
                java.lang.reflect.Field pc = NESCore.class.getDeclaredField("PC");
                pc.setAccessible(true);
                pc.setInt(core, 0x0800);
            }
            Phone.call(core, "cpu_emulate_CPU_cycles", 100);
            String path = slow ? "slow path: " : "fast path: ";
            assertEquals(path + "SBC 0-1 leaves V clear", 0, core.RAM[0x200] & 0x40);
            assertEquals(path + "SBC $80-1 sets V", 0x40, core.RAM[0x201] & 0x40);
            assertEquals(path + "TXS leaves Z and N", 0x02, core.RAM[0x202] & 0x82);
            assertTrue(path + "the DMA's 514 cycles reach the next run", (int) Phone.get(core, "cycles_pending") < -500);

            Phone.call(core, "mem_write", 0x2000, 0x80);
            Phone.call(core, "emulate_frame");
            assertEquals(path + "the NMI sets I", 0x04, core.RAM[0x203] & 0x04);
        }
    }
}
