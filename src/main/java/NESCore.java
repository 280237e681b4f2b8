/*
 * Runs an NES emulator core on its own thread. A 6502 interpreter reads and writes through
 * mem_read and mem_write, which dispatch to 2 KiB RAM, PPU registers, the joypad and frame-IRQ
 * ports, SRAM, and ROM pages chosen by a Mapper. A scanline renderer turns the PPU memory map and
 * scroll registers into lines of palette indexes and hands them to the NESCanvas. init allocates
 * the arrays that cpu_set_bank, ppu_set_bank and the memory handlers index; loadROM then reads the
 * cartridge and creates the mapper, and reset sets the starting state. run emulates one frame per
 * pass, interleaving 113-cycle CPU slices with mapper HSync calls and one rendered line, and
 * handles requests posted through request(), including save-state load and save, between frames.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Extends Thread so that run() is the emulation loop. All console state lives in this one object
 * and is shared by the CPU, the PPU renderer and the mapper, which receives this core when loadROM
 * creates it.
 */
public final class NESCore extends Thread
{
    /**
     * Request codes for request(t, v). REQUEST_START, value 0, is not a case in run's switch, so
     * it means nothing is pending and run simply emulates the next frame. LOAD and SAVE pass param
     * to the canvas stream factories.
     */
    public static final int REQUEST_START = 0;
    public static final int REQUEST_RESET = 1;
    public static final int REQUEST_STOP  = 2;
    public static final int REQUEST_LOAD  = 3;
    public static final int REQUEST_SAVE  = 4;
    public static final int REQUEST_SLEEP = 5;
    /**
     * Canvas the core reports to: frame begin and end, each pixel line, palette writes, joypad
     * strobe and bits, load progress text, error alerts, and the streams for save states.
     */
    private final NESCanvas gui;
    
    // Static state of the emu.
    public Mapper    mapper; // Current mapper
    /**
     * Header mapper number. Bits 0-3 come from the high nibble of byte 6 and bits 4-7 from the
     * high nibble of byte 7; the byte 7 part is dropped when header bytes 8-15 are not all zero.
     */
    public int       mapper_no; // iNES mapper
    /**
     * When true, render_bg and render_spr call mapper.PPU_Latch_FDFE for each fetched pattern
     * address whose low 12 bits fall in $FD0-$FEF.
     */
    public boolean   latch_mapper;
    public int       crc; // ROM checksum
    /**
     * Lookup table for byte-wise reflected CRC-32, filled by the constructor. Entry n is the
     * remainder left after shifting byte n through eight rounds.
     */
    private final int[]     crc_table;
    /**
     * reset() sets this to 255. While either of bits 6-7 is set, emulate_frame raises no
     * end-of-frame IRQ and $4015 reads bit 6 as 0.
     */
    private int       frame_irq_enabled; // value written in r17 ($4017)
    /**
     * Mapped as cpu_map[3] at $6000-$7FFF and written as the final block of a save state.
     */
    public byte[] SRAM; // 8kiB Save RAM
    /**
     * PRG ROM as 8 KiB pages, two per 16 KiB header bank. cpu_set_bank puts pages into cpu_map
     * slots 4-7, and save states record them by index into this array.
     */
    private byte[][] ROM;
    /**
     * CHR ROM as 1 KiB pages, eight per header bank. It stays null when the header has no CHR
     * banks, and ppu_set_bank then uses VRAM pages instead.
     */
    private byte[][] VROM;
    /**
     * Bank counts from header bytes 4 and 5. They size the page arrays and serve as the modulus
     * when banks are selected.
     */
    public int       num_16k_ROM_banks;
    public int       num_8k_VROM_banks;
    /**
     * Read from header byte 6 and applied to nametable slots 8-11 by ppu_reset.
     */
    public int       mirroring; // 0=horiz,1=vert,2=4screen
    
    // Request to the emulation thread.
    private volatile int   request;
    /**
     * request() writes param before the code. Once run reads a new code it also sees the param
     * stored with it.
     */
    private volatile int   param;

    // NB: Only the cpu thread should write to these.
    private static final int   INT_CYCLES = 0;
    /**
     * 2 KiB work RAM. mem_read and mem_write mask addresses with 0x7ff, so $0000-$1FFF reaches it
     * four times over. Fast-path zero-page and stack accesses index it directly.
     */
    public byte[] RAM;
    /**
     * Eight slots indexed by address>>13, each covering 8 KiB of CPU space. The fast path fetches
     * opcodes and operands straight from these arrays, and mem_read falls back to them for
     * $6000-$FFFF.
     */
    public byte[][] cpu_map;
    /**
     * Cycle balance carried from one slice to the next. An instruction that overruns its slice
     * leaves a negative remainder here, and each sprite DMA subtracts 514, so later slices start
     * with fewer cycles.
     */
    private int   cycles_pending;
    /**
     * A, X, Y, S, PC and P hold the registers only between slices. cpu_emulate_CPU_cycles copies
     * them into locals and writes them back at the end, so interrupts and save states must touch
     * them between slices.
     */
    private int   A;
    private int   X;
    private int   Y;
    private int   S;
    private int   PC;
    private int   P;

    /**
     * True only while one instruction is re-executed through mem_read and mem_write after the fast
     * path hit an array bound.
     */
    public boolean is_slow_exec;
    int step;

    /**
     * Values of the mirroring field and of ppu_set_mirroring's mode argument.
     */
    public static final int MIRROR_HORIZ       = 0;
    public static final int MIRROR_VERT        = 1;
    public static final int MIRROR_FOUR_SCREEN = 2;
    /**
     * Thirteen 1 KiB pages. Pages 0-7 serve as pattern RAM when there is no CHR ROM, pages 8-11
     * are the four nametables picked by mirroring, and ppu_init fills page 12 with 0xff.
     */
    public byte[][] VRAM;
    /**
     * PPU space $0000-$2FFF in 1 KiB slots indexed by address>>10. Slots 0-7 are pattern tables
     * (VROM or VRAM pages) and slots 8-11 are nametables; $2007 writes to $3000-$3EFF are folded
     * onto slots 8-11.
     */
    private byte[][] ppu_map;
    /**
     * Sprite memory, four ints per sprite for 64 sprites: Y, tile, attributes and X, each 0-255.
     */
    private int[] spr_ram;
    /**
     * Palette entries 0-31. Background pixels use 0-15 and sprite pixels 16-31, matching the +16
     * added in render_spr; $2007 writes store values masked to 6 bits.
     */
    private int[] pal_ram;
    /**
     * Last $2000 value. Bit 7 enables NMI at vblank and bit 5 selects 8x16 sprites; the other bits
     * are unpacked into the fields below when written.
     */
    private int   PPU_R0;
    /**
     * Last $2001 value. Bit 3 enables the background and bit 4 sprites; with both clear, a line
     * gets no scroll update and no drawing.
     */
    public int PPU_R1;
    /**
     * Status returned by $2002: bit 7 vblank, bit 6 sprite 0 hit, and bit 5 set when a line had
     * eight or more sprite passes.
     */
    private int   PPU_R2;
    /**
     * Pattern table bases, each 0 or $1000, from $2000 bits 4 and 3.
     */
    private int   bg_pattern_table_addr;
    private int   spr_pattern_table_addr;
    /**
     * VRAM address step after each $2007 access: 1, or 32 when $2000 bit 2 is set.
     */
    private int   ppu_addr_inc;
    /**
     * Shared write latch for $2005 and $2006. False means the next write is the first of a pair,
     * and a $2002 read clears it.
     */
    private boolean toggle_2005_2006;
    /**
     * Scroll and address latch: coarse X in bits 0-4, coarse Y in bits 5-9, nametable in bits
     * 10-11 and fine Y in bits 12-14. Writes to $2000, $2005 and $2006 build it.
     */
    private int loopy_t;
    /**
     * Live address used by $2007 and as the render position. It is copied from loopy_t at frame
     * start, partly at each line start, and on the second $2006 write.
     */
    private int loopy_v;
    /**
     * Fine X scroll, 0-7. render_bg always fills from tile edges, setPixels receives this offset,
     * and render_spr adds it to sprite X.
     */
    private int loopy_x;
    /**
     * Sprite memory pointer set by $2003. $2004 reads and writes advance it, wrapping at 256.
     */
    private int   spr_ram_rw_ptr;
    /**
     * Value the next $2007 read below the palette range returns; each such read refills it.
     */
    private int   read_2007_buffer;
    /**
     * Set by loadROM when CHR ROM exists, so $2007 writes below $2000 are dropped.
     */
    private boolean vram_write_protect;
    
    // Render status.
    private int current_frame_line;
    /**
     * Result of gui.startFrame for this frame. False skips drawing and setPixels, but scrolling
     * still advances and sprite 0 hit is still approximated.
     */
    private boolean render_frame;
    /**
     * One palette index per pixel for the current line, in 272 bytes. 33 background tiles fill 264
     * of them, and a sprite starts at X plus fine X, which reaches at most 269.
     */
    private byte[] line_buf;
    /**
     * Nibble k of each int is pixel k from the left. Bits 0-1 give the colour, and bits 2-3 are
     * both set when the colour is nonzero.
     */
    private int[] patpix;     // Decoded pattern rows, one int per 8 pixels.
    /**
     * One flag per 16-byte tile across $0000-$1FFF, 512 in all. A set flag makes the renderer call
     * updatepatpix before reading that tile from patpix.
     */
    private boolean[] patdirty;
    /**
     * Sprite 0 hit result for each of up to 16 rows of sprite 0. Rendered frames save it and
     * norender_spr consults it on skipped frames.
     */
    private boolean[] sprite_hit; // for optimization
    /**
     * Source arrays for System.arraycopy: zero_array clears line_buf and true_array sets ranges of
     * patdirty.
     */
    private byte[] zero_array;
    private boolean[] true_array;

    /**
     * Only builds the CRC table; the memory arrays come from init().
     */
    public NESCore(NESCanvas gui)
    {
        this.gui = gui;
        // Build CRC table.
        crc_table = new int[256];
        // Reflected CRC-32 table: each entry runs its byte through eight shift-and-xor rounds, so
        // loadROM can fold one input byte per lookup.
        for (int n=0; n<256; n++) {
            int c = n;
            int k = 8;
            while (--k >= 0) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            crc_table[n] = c;
        }
    }

    private final void emulate_frame()
    {
        try {

        // Start of frame.
        ppu_start_frame();

        // Emulate each scanline.
        /* 240 lines */
        for (int i=0; i<240; i++) {
            // Line
            cpu_emulate_CPU_cycles(113);
            // The mapper sees the line number after the CPU slice and before the line is drawn, so
            // banks it switches here are used for that line.
            mapper.HSync(i);
            ppu_do_scanline_and_draw();
        }

        // End of frame
        ppu_end_frame();

        // Frame IRQ
        if ((frame_irq_enabled&0xc0)==0)
            cpu_DoPendingIRQ();

        // Postrender
        for (int i=240; i<=261; i++) {
            if (i==261)
                ppu_end_vblank();

            if (i==241) {
                // VBLANK
                ppu_start_vblank();
                mapper.VSync();
                cpu_emulate_CPU_cycles(1);
                if (ppu_NMI_enabled())
                    cpu_DoNMI();
                cpu_emulate_CPU_cycles(112);
                mapper.HSync(i);
            }
            else {
                cpu_emulate_CPU_cycles(113);
                mapper.HSync(i);
            }
        }
        } catch (Throwable e) { gui.alert("core err emulate_flame: "+e); }
    }

    /**
     * Allocates RAM, SRAM, cpu_map, VRAM, ppu_map and the render buffers. cpu_set_bank,
     * ppu_set_bank and the memory handlers index these arrays, so this must run before the mapper
     * or the CPU uses them.
     */
    public final void init()
    {
        cpu_init();
        ppu_init();
    }

    /**
     * Reads an iNES image. It returns -1 unless the first four bytes are "NES" and 0x1A, -2 when
     * header byte 6 bit 2 flags a trainer, -3 when Mapper.createMapper returns null, and 0 on
     * success. PRG data is read and checksummed before the mapper is created and CHR data after
     * it, so the stream must hold PRG then CHR right after the 16-byte header. A short stream
     * makes load_blocks throw IOException.
     */
    public final int loadROM(InputStream stream) throws IOException
    {
        // Check iNES header.
        if (stream.read() != 'N'
            || stream.read() != 'E'
            || stream.read() != 'S'
            || stream.read() != '\032')
            return -1;

        // Parse iNES header.
        num_16k_ROM_banks = stream.read();
        // Worked example: header bytes 4-7 of 2, 1, 0x41 and 0x10 give 4 ROM pages of 8 KiB, 8
        // VROM pages of 1 KiB, vertical mirroring, and mapper (0x41>>4)|0x10 = 20, provided bytes
        // 8-15 are zero.
        num_8k_VROM_banks = stream.read();
        int opt = stream.read();
        // Bit 0 wins: with bit 0 set the result is vertical even if bit 3 is also set. Bit 3 alone
        // gives four-screen.
        mirroring = (opt&1) != 0 ? MIRROR_VERT : (opt&8) != 0 ? MIRROR_FOUR_SCREEN : MIRROR_HORIZ;
        mapper_no = (opt>>4)&15;
        mapper_no |= stream.read()&0xf0;
        // Bytes 8-15; any nonzero one clears bits 4-7 of mapper_no.
        for (int i=0; i<8; i++) {
            if (stream.read() != 0)
                mapper_no &= 0xf;
        }
        // Bit 1 of byte 6 is only reported here; cpu_init allocates SRAM whatever this bit says.
        System.err.println("ROM="+num_16k_ROM_banks+" VROM="+num_8k_VROM_banks
                +" mapper_no="+mapper_no+" SRAM="+((opt&2)!=0)+" mirror="+mirroring);

        // Trainer not supported.
        if ((opt&4)!=0)
            return -2;

        // Load ROM.
        ROM = load_blocks(stream, num_16k_ROM_banks << 1, 8192);

        // Calc CRC.
        int crc = ~0;
        // CRC-32 of the PRG data only, CHR excluded, starting from all ones as CRC-32 requires;
        // crc is stored before the mapper is created, while VROM is still unread.
        for (int x=0; x<num_16k_ROM_banks<<1; x++) {
            for (int y=0; y<8192; y++) {
                // Only the low 8 bits of crc ^ byte index the table, so the sign extension of
                // Java's signed ROM bytes does not change the result.
                crc = crc_table[(crc ^ ROM[x][y]) & 0xff] ^ (crc >>> 8);
            }
        }
        // Final inversion that CRC-32 pairs with the all-ones start. The value is printed and
        // stored as a signed int.
        crc = ~crc;
        System.out.println("crc="+crc);
        this.crc = crc;

        // Set mapper.
        if ((mapper = Mapper.createMapper(mapper_no, this)) == null)
            return -3;

        // Load CHR ROM.
        if (num_8k_VROM_banks > 0) {
            // Eight 1 KiB pages per 8 KiB CHR bank; for example, one CHR bank gives VROM pages
            // 0-7.
            VROM = load_blocks(stream, num_8k_VROM_banks << 3, 1024);
            // CHR ROM is read-only, so $2007 writes to $0000-$1FFF are ignored from here on.
            vram_write_protect = true;
        }

        return 0;
    }

    /**
     * Reads num blocks of size bytes, each into a fresh array. InputStream.read may return fewer
     * bytes than asked, so each block loops until it is full, and a return of 0 or -1 throws
     * IOException. After each block the canvas gets the running byte total, for example 8192,
     * 16384, 24576 and 32768 for four PRG pages.
     */
    private final byte[][] load_blocks(InputStream stream, int num, int size) throws IOException
    {
        byte[][] ret = new byte[num][size];

        for (int x=0; x<num; x++) {
            int readlen;
            for (int readed=0; readed<size; readed+=readlen) {
                readlen = stream.read(ret[x], readed, size-readed);
                if (readlen <= 0)
                    throw new IOException();
            }
            gui.setMessage(""+((x+1)*size)+"バイト読み込みました。");
        }

        return ret;
    }

    /**
     * Mapper.Reset runs first so that cpu_reset reads the $FFFC reset vector from the banks the
     * mapper maps. ppu_reset then applies the header mirroring to the nametable slots, and 255
     * disables the frame IRQ.
     */
    public final void reset()
    {
        mapper.Reset();
        cpu_reset();
        ppu_reset();
        frame_irq_enabled = 255;
    }

    /**
     * A pending request is handled once and replaced by REQUEST_START, unless another request
     * came in meanwhile, then a frame runs; REQUEST_START itself just runs a frame. REQUEST_STOP
     * ends the thread and leaves request at REQUEST_START, so the value is ready for a later run.
     */
    public final void run()
    {
        for (;;) {
            // The code is read once, so the switch and the later compare-and-clear use the same
            // value even if request() runs meanwhile.
            int t = request;
            switch (t) {
            case REQUEST_RESET:
                reset();
                break;

            // Returns without emulating a frame. Setting the field back to START leaves it ready
            // for a later run.
            case REQUEST_STOP:
                request = REQUEST_START;
                return;

            // Load and save run here on the emulation thread between frames, so no CPU slice is
            // using the register fields they replace. The stream is closed in finally; an
            // IOException only raises an alert, and the frame still runs.
            case REQUEST_LOAD:
                try {
                    DataInputStream in = gui.createDataInputStream(param);
                    try { state_load(in); } finally { in.close(); }
                } catch (IOException e) { gui.alert("core err load: "+e); }
                break;

            // Save works like load, writing state_save's layout to the stream for slot param.
            case REQUEST_SAVE:
                try {
                    DataOutputStream out = gui.createDataOutputStream(param);
                    try { state_save(out); } finally { out.close(); }
                } catch (IOException e) { gui.alert("core err save: "+e); }
                break;

            // Skips the frame and leaves the request in place, so the loop keeps re-reading
            // request until another code is posted.
            case REQUEST_SLEEP:
                continue;
            }
            // Uses the same lock as request(). A code posted while this one was handled differs
            // from t, so it survives to the next pass instead of being overwritten with START.
            synchronized (this) {
                if (request == t)
                    request = REQUEST_START;
            }
            // A frame follows every handled request, including reset, load and save.
            emulate_frame();
        }
    }

    /**
     * Writes CPU state, PPU state, the $4017 value, then SRAM. state_load reads the same sequence,
     * so the two must change together.
     */
    private final void state_save(DataOutputStream out) throws IOException
    {
        cpu_state_save(out);
        ppu_state_save(out);
        out.writeInt(frame_irq_enabled);
        out.write(SRAM);
    }

    private final void state_load(DataInputStream in) throws IOException
    {
        cpu_state_load(in);
        ppu_state_load(in);
        frame_irq_enabled = in.readInt();
        in.read(SRAM);
    }

    /**
     * Synchronized against run's compare-and-clear. A second call made before run picks up the
     * first replaces both the code and param.
     */
    public final synchronized void request(int t, int v)
    {
        param   = v;
        request = t;
    }

    // CPU specific functions //////////////////////////////////////////////////

    private final int get_index(byte[] obj, byte[][] array)
    {
        // Finds which page array a slot holds by reference identity, not by content. Returns -1
        // when the array is null or the page is not in it; save states use this to record
        // mappings.
        if (array == null)
            return -1;
        for (int i=0; i<array.length; i++) {
            if (obj==array[i])
                return i;
        }
        return -1;
    }

    private final int mem_read(final int address)
    {
        // Dispatches on the 8 KiB region, address>>13: 0 is RAM, 1 the PPU registers, 2 I/O and
        // the mapper's low space, 3 SRAM, and 4-7 the ROM slots.
        switch (address>>13) {
            case 0: // RAM
                // The 0x7ff mask mirrors 2 KiB across $0000-$1FFF; for example, $0805 reads
                // RAM[5].
                return RAM[address&0x07ff]&0xff;

            case 1: // PPU
                // Only the low 3 bits pick a register, so $2000-$3FFF repeats the eight registers.
                // For example, $3456 acts like a $2006 read, which returns 0.
                switch (address&0x7) {
                    case 0x1: // 2001
                        // $2001 reads return the last value written.
                        return PPU_R1;
                    case 0x2: // 2002
                        {
                            // Reading status resets the $2005/$2006 write pair and clears vblank
                            // after returning it, so a second read in the same vblank sees bit 7
                            // clear.
                            toggle_2005_2006 = false;
                            int r2 = PPU_R2;
                            PPU_R2 &= 0x7f;
                            return r2;
                        }
                    case 0x3: // 2003
                        // $2003 reads return the current sprite memory pointer.
                        return spr_ram_rw_ptr;
                    case 0x4: // 2004
                        {
                            // $2004 reads also advance the pointer, wrapping after 255.
                            int ret = spr_ram[spr_ram_rw_ptr];
                            spr_ram_rw_ptr = (spr_ram_rw_ptr+1)&0xff;
                            return ret;
                        }

                    case 0x7: // 2007
                        {
                            // The address is taken before the step of 1 or 32 is applied.
                            int addr = loopy_v&0x3fff;
                            loopy_v = (loopy_v+ppu_addr_inc)&0xffff;

                            // From $3000 up, the palette entry at addr&0x1f comes back at once.
                            // Below that, the caller gets the previously buffered byte and the
                            // buffer is refilled, so after setting an address the first read
                            // returns stale data and the second returns the byte at that address.
                            if (addr >= 0x3000) // Palette
                                return pal_ram[addr&0x1f];
                            else {
                                int ret = read_2007_buffer;
                                read_2007_buffer = ppu_read_vram(addr);
                                return ret;
                            }
                        }

                    // $2000, $2005 and $2006 read as 0.
                    default:
                        return 0;
                }

            case 2: // mapper
                // In $4000-$4017 only $4015, $4016 and $4017 return data; $4018-$5FFF goes to the
                // mapper.
                if (address < 0x4018) {
                    switch (address&0x1f) {
                        case 0x15: // 4015
                            // Bit 6 reads as set whenever $4017 bits 6-7 are both clear.
                            return (frame_irq_enabled&0xc0)==0 ? 0x40 : 0x00;
                        case 0x16: // 4016
                            return joy_read_pad1();
                        case 0x17: // 4017
                            return joy_read_pad2();
                        default:
                            return 0;
                    }
                }
                else
                    return mapper.MemoryReadLow(address);

            // The mapper is told of the SRAM read, its return value is not used, and the byte then
            // comes from cpu_map[3].
            case 3:
                mapper.MemoryReadSaveRAM(address);
                break;
        }

        // Reached for regions 3-7. The 0x1fff offset indexes whichever page the slot holds.
        return cpu_map[address>>13][address&0x1fff]&0xff;
    }

    /**
     * Little-endian: the low byte is at address and the high byte at address+1. Each byte goes
     * through mem_read with its side effects.
     */
    private final int mem_readw(int address)
    {
        return mem_read(address) | mem_read(address+1)<<8;
    }

    private final void mem_write(int address, int data)
    {
        int addr;
        switch (address>>13) {
            case 0: // RAM
                // Same 0x7ff mirror as reads, so $1805 writes RAM[5].
                RAM[address&0x07ff] = (byte)data;
                break;

            case 1: // PPU
                switch (address&0x7) {
                    case 0x0: // 2000
                        // $2000: bit 4 picks the background table ($1000 when set), bit 3 the
                        // sprite table, bit 2 the address step, and bits 0-1 go into loopy_t bits
                        // 10-11 as the nametable.
                        PPU_R0 = data;
                        ppu_set_bg_pattern_table_addr((data&0x10)<<8);
                        ppu_set_spr_pattern_table_addr((data&0x08)<<9);
                        ppu_addr_inc = (data&0x04)!=0 ? 32 : 1;
                        loopy_t = (loopy_t&0xf3ff) | ((data&0x03)<<10);
                        break;
                    case 0x1: // 2001
                        // ppu_rgb is called only when bits 5-7 differ from the previous $2001
                        // value.
                        int old_R1 = PPU_R1;
                        PPU_R1 = data;

                        // rewrite palette
                        if (((old_R1^data)&0xe0) != 0)
                            ppu_rgb();
                        break;
                    case 0x3: // 2003h
                        // $2003 sets the pointer used by $2004 and by $2003 reads.
                        spr_ram_rw_ptr = data;
                        break;
                    case 0x4: // 2004h
                        spr_ram[spr_ram_rw_ptr] = data;
                        spr_ram_rw_ptr = (spr_ram_rw_ptr+1)&0xff;
                        break;
                    case 0x5: // 2005
                        // The toggle flips before the test, so true means this is the first write
                        // of the pair. The first write puts coarse X into bits 0-4 and fine X into
                        // loopy_x; the second puts coarse Y into bits 5-9 and fine Y into bits
                        // 12-14. For example, 0x7d then 0x5e give coarse X 15, fine X 5, coarse Y
                        // 11 and fine Y 6.
                        if ((toggle_2005_2006 = !toggle_2005_2006) == true) {
                            loopy_t = (loopy_t&0xffe0) | ((data&0xf8)>>3);
                            loopy_x = data&7;
                        }
                        else {
                            loopy_t = (loopy_t&0x8c1f) | ((data&0xf8)<<2) | ((data&7)<<12);
                        }
                        break;
                    case 0x6: // 2006
                        // The first write puts six bits into bits 8-13 and clears bits 14-15. The
                        // second fills the low byte and copies loopy_t to loopy_v, so writing 0x23
                        // then 0xc0 sets loopy_v to $23C0.
                        if ((toggle_2005_2006 = !toggle_2005_2006) == true) {
                            loopy_t = (loopy_t&0x00ff) | ((data&0x3f)<<8);
                        }
                        else {
                            loopy_t = (loopy_t&0xff00) | data;
                            loopy_v = loopy_t;
                        }
                        break;
                    case 0x7: // 2007
                        // As in the read path, the address is taken before the 1 or 32 step.
                        addr = loopy_v&0x3fff;
                        loopy_v = (loopy_v+ppu_addr_inc)&0xffff;
                        if (addr >= 0x3f00) {
                            data &= 0x3f;
                            // Entries whose low nibble is zero ($3F00, $3F10, $3F20 and so on)
                            // update both entry 0 and entry 0x10, so the two stay equal.
                            if ((addr&0xf) == 0) {
                                ppu_set_palette(0x000, data);
                                ppu_set_palette(0x010, data);
                            }
                            else
                                ppu_set_palette(addr&0x1f, data);
                        } else if (addr >= 0x2000) {
                            // Folds $3000-$3EFF onto the nametables at $2000-$2EFF.
                            addr &= 0x2fff;
                            ppu_map[addr>>10][addr&0x3ff] = (byte)data;
                        } else {
                            // Pattern bytes change only with CHR RAM. The written tile (16 bytes
                            // per tile, hence addr>>4) is marked dirty so its patpix rows are
                            // rebuilt before they are next drawn.
                            if (!vram_write_protect) {
                                ppu_map[addr>>10][addr&0x3ff] = (byte)data;
                                patdirty[addr>>4] = true;
                            }
                        }
                        break;
                }
                break;

            case 2: // Mapper
                if (address>=0x4018) {
                    // Writes to $4018 and above in this region go to the mapper.
                    mapper.MemoryWriteLow(address, data);
                }
                else {
                    switch (address&0x1f) {
                        case 0x14: // 4014
                            {
                            // SpriteDMA
                            byte[] page = cpu_map[data>>5]; // 0x2000 bytes per map entry
                            // Sprite DMA: data is the source page, data>>5 picks the 8 KiB slot
                            // and (data&0x1f)<<8 the offset inside it. For example, a write of
                            // 0x02 copies RAM $0200-$02FF into sprite memory.
                            int where = (data&0x1f)<<8;
                            for (int i=0; i<256; i++)
                                spr_ram[i] = page[where+i]&0xff;
                            // cycles_pending is folded in when the slice ends, so the 514 cycles
                            // come out of the following slices.
                            cycles_pending -= 514; // DMA cost
                            }
                            break;

                        case 0x16: // 4016
                            // Strobe: writing 0 in bit 0 resets the canvas pad reader; writing 1
                            // does nothing here.
                            if ((data&1)==0)
                                joy_reset();
                            break;

                        case 0x17: // 4017
                            // The whole byte is stored, but only bits 6-7 are ever tested.
                            frame_irq_enabled = data;
                            break;
                    }
                }
                break;

            case 3: // SRAM
                // The SRAM array is written first, then the mapper is told.
                cpu_map[3][address&0x1fff] = (byte)data;
                mapper.MemoryWriteSaveRAM(address, data);
                break;

            default:
                // Regions 4-7 are ROM. Writes there never change the arrays and only reach the
                // mapper.
                mapper.MemoryWrite(address, data);
                break;
        }

    }

    // 6502 code

    private final void cpu_init()
    {
        // RAM is 2 KiB but fills an 8 KiB slot. Code running from $0800-$1FFF makes the fast fetch
        // go past index 2047 and throw, and the slow path then reads it through mem_read, which
        // applies the mirror mask.
        RAM = new byte[2048];
        SRAM = new byte[8192];
        cpu_map = new byte[8][]; // 8kiB banks: RAM at 0, SRAM at 3, ROM at 4-7
        cpu_map[0] = RAM;
        cpu_map[3] = SRAM;
    }

    private final void cpu_reset()
    {
        cycles_pending = 0;

        // Reset CPU state.
        Y = 0;
        X = 0;
        A = 0;
        S = 0xff;
        P = 0x04; // I=1
        PC = mem_readw(0xfffc);
    }

    /**
     * Pages wrap modulo the 8 KiB page count: with 2 header banks there are 4 pages, so page 5
     * maps page 1.
     */
    public final void cpu_set_bank(int bank, int page)
    {
        cpu_map[bank] = ROM[page%(num_16k_ROM_banks<<1)]; 
    }

    public final void cpu_DoIRQ()
    {
        if ((P&0x04)==0) {
            // Push to stack.
            RAM[0x100+S] = (byte)(PC>>8);
            S = (S-1)&0xff;
            RAM[0x100+S] = (byte)PC;
            S = (S-1)&0xff;
            RAM[0x100+S] = (byte)(P&0xef);
            S = (S-1)&0xff;

            // Set PC.
            PC = mem_readw(0xfffe);
            P |= 0x04; // Set I bit

            cycles_pending += -INT_CYCLES;
        }
    }
    private final void cpu_DoPendingIRQ()
    {
        cpu_DoIRQ();
    }
    private final void cpu_DoNMI()
    {
        // Push to stack.
        RAM[0x100+S] = (byte)(PC>>8);
        S = (S-1)&0xff;
        RAM[0x100+S] = (byte)PC;
        S = (S-1)&0xff;
        RAM[0x100+S] = (byte)(P&0xef);
        S = (S-1)&0xff;

        // Set PC.
        PC = mem_readw(0xfffa);
        P |= 0x04; // Set I bit

        cycles_pending += -INT_CYCLES;
    }

    /**
     * Runs instructions until the requested cycles, plus any carried balance, have been spent.
     * Flags live in split locals for speed: c is 0 or 1, bit 7 of v is overflow, nz holds the last
     * result with bit 7 as N and any value of 0 or below meaning Z, and p keeps I, D and B. makeP
     * folds them back into P when the slice ends.
     */
    private final void cpu_emulate_CPU_cycles(final int cycles)
    {
        int a, x, y, s, p, c, r, nz, v, addr, jmpaddr, disp;
        int work;
        final byte[] ram = RAM;

        // Example: with cycles 113 and a cycles_pending of -517 (a 3-cycle overrun plus a sprite
        // DMA), cyc starts at -404. No instruction runs, -404 is stored back, and the debt is paid
        // off over the next slices.
        int cyc = cycles+cycles_pending;
        cycles_pending = 0;
        final byte[][] cpu_map = this.cpu_map;
        byte[] mem;
        int ram_bank;
        int ea;

        // Initialize CPU status.
        a = A;
        x = X;
        y = Y;
        s = S;
        p = P;
        c = p&1;
        v = (p<<1);
        // Example: P=0x82 (N and Z set) gives nz = 0x80000080, negative so Z reads as set, with
        // bit 7 keeping N. P=0x00 gives nz=2, above 0 so Z is clear.
        nz = (p&0x82)^2 | ((p&2)<<30);

        // The fast path fetches straight from the mapped bank. When an index
        // leaves the bank, the instruction at ea is run again through
        // mem_read/mem_write, then the fast path resumes.
        for (;;) {
            // PC is split into a slot and a 13-bit offset. r moves within the slot array and is
            // recombined into PC when the slice ends or an access faults.
            ram_bank = PC>>13;
            r = PC&0x1fff;
            ea = 0;
            try {
                mem = cpu_map[ram_bank];
                while (cyc > INT_CYCLES) {
                    // Offset of the opcode, so a fault anywhere in this instruction restarts it
                    // from its first byte in the slow path.
                    ea = r;

                    // Opcode bytes are signed in the array, hence the mask.
                    switch (mem[r++]&0xff)
                    {
                    case 0x00: // BRK
                    {
                        // r already points past the opcode, so the pushed return address is the
                        // opcode address plus 2. The pushed copy of P has B set.
                        int addr2 = (ram_bank<<13)+r+1;
                        ram[s+256] = (byte)(addr2>>8);
                        s = (s-1)&0xff;
                        ram[s+256] = (byte)addr2;
                        s = (s-1)&0xff;
                        ram[s+256] = (byte)(makeP(p, c, v, nz) | 0x10);
                        s = (s-1)&0xff;
                        // The vector is read through mem_read, then the fast path continues in the
                        // slot that holds the handler.
                        addr=mem_readw(0xFFFE);
                        mem = cpu_map[ram_bank=addr>>13];
                        r = addr&0x1fff;
                        p |= 0x10 | 0x04;
                        cyc -= 7;
                        break;
                    }
                    case 0x01: // ORA (Zpg,x)
                        // Zero page is always RAM, so operand and pointer bytes come straight from
                        // ram. Base plus X wraps within 0-255.
                        addr = (mem[r++]&0xff) + x & 0xff;
                        nz = a |= mem_read((ram[addr]&0xff) | (ram[addr+1]&0xff)<<8);
                        cyc -= 6;
                        break;
                    case 0x05: // ORA Zpg
                        // Zero-page reads skip mem_read because page 0 has no side effects.
                        nz = a |= ram[mem[r++]&0xff]&0xff;
                        cyc -= 3;
                        break;
                    case 0x06: // ASL Zpg
                        addr=mem[r++]&0xff;
                        nz = (work=(ram[addr]&0xff))<<1&0xff;
                        c = (work>>7)&1;
                        ram[addr] = (byte)nz;
                        cyc -= 5;
                        break;
                    case 0x08: // PHP
                        // The stack page $0100-$01FF is in RAM, so pushes and pulls index ram at
                        // s+256 and s wraps at 8 bits.
                        ram[s+256] = (byte)(makeP(p, c, v, nz) | 0x10);
                        s = (s-1)&0xff;
                        cyc -= 3;
                        break;
                    case 0x09: // ORA #
                        nz = a |= mem[r++]&0xff;
                        cyc -= 2;
                        break;
                    case 0x0A: // ASL A
                        nz = a<<1&0xff;
                        c = (a>>7)&1;
                        a = nz;
                        cyc -= 2;
                        break;
                    case 0x0D: // ORA Abs
                        // Absolute operands are read from the current slot at r and r+1. If the
                        // operand straddles the slot end, the index runs past the array and the
                        // slow path reruns the instruction.
                        nz = a |= mem_read((mem[r]&0xff) | (mem[r+1]&0xff)<<8);
                        r += 2;
                        cyc -= 4;
                        break;
                    case 0x0E: // ASL Abs
                        addr = (mem[r]&0xff) | (mem[r+1]&0xff)<<8;
                        r += 2;
                        work = mem_read(addr);
                        nz = work<<1&0xff;
                        c = (work>>7)&1;
                        mem_write(addr, nz);
                        cyc -= 6;
                        break;
                    case 0x10: // BPL
                        // disp is a signed byte from -128 to 127 added to r. If the target lies
                        // outside this slot, the next fetch throws and the slow path continues
                        // from the recombined PC in the neighbouring slot.
                        disp = mem[r++];
                        if ((nz&0x80)==0) {
                            r += disp;
                            cyc -= 3;
                        }
                        else
                            cyc -= 2;
                        break;
                    case 0x11: // ORA (Zpg),y
                        addr = mem[r++]&0xff;
                        nz = a |= mem_read(((ram[addr]&0xff) | (ram[addr+1]&0xff)<<8)+y & 0xffff);
                        cyc -= 5;
                        break;
                    case 0x15: // ORA Zpg,x
                        nz = a |= ram[(mem[r++]&0xff)+x&0xff]&0xff;
                        cyc -= 4;
                        break;
                    case 0x16: // ASL Zpg,x
                        addr = (mem[r++]&0xff) + x & 0xff;
                        nz = (work=ram[addr]&0xff)<<1&0xff;
                        c = (work>>7)&1;
                        ram[addr] = (byte)nz;
                        cyc -= 6;
                        break;
                    case 0x18: // CLC
                        c = 0;
                        cyc -= 2;
                        break;
                    case 0x19: // ORA Abs,y
                        addr = (mem[r]&0xff) | (mem[r+1]&0xff)<<8;
                        r += 2;
                        nz = a |= mem_read(addr + y & 0xffff);
                        cyc -= 4;
                        break;
                    case 0x1D: // ORA Abs,x
                        addr = (mem[r]&0xff) | (mem[r+1]&0xff)<<8;
                        r += 2;
                        nz = a |= mem_read(addr + x & 0xffff);
                        cyc -= 4;
                        break;
                    case 0x1E: // ASL Abs,x
                        addr = ((mem[r]&0xff) | (mem[r+1]&0xff)<<8) + x & 0xffff;
                        r += 2;
                        work = mem_read(addr);
                        nz = work<<1&0xff;
                        c = (work>>7)&1;
                        mem_write(addr, nz);
                        cyc -= 6;
                        break;
                    case 0x20: // JSR Abs
                    {
                        // The target comes from the operand. The pushed address (ram_bank<<13)+r+1
                        // is the JSR's last byte, which RTS bumps by one; for example, a JSR at
                        // $C000 pushes $C002 and RTS returns to $C003.
                        jmpaddr = (mem[r]&0xff) | (mem[r+1]&0xff)<<8;
                        int addr2 = (ram_bank<<13)+r+1;
                        ram[s+256] = (byte)(addr2>>8);
                        s = (s-1)&0xff;
                        ram[s+256] = (byte)addr2;
                        s = (s-1)&0xff;
                        mem = cpu_map[ram_bank=jmpaddr>>13];
                        r = jmpaddr&0x1fff;
                        cyc -= 6;
                        break;
                    }
                    case 0x21: // AND (Zpg,x)
                        addr = (mem[r++]&0xff) + x & 0xff;
                        nz = a &= mem_read((ram[addr]&0xff) | (ram[addr+1]&0xff)<<8);
                        cyc -= 6;
                        break;
                    case 0x24: // BIT Zpg
                        // BIT takes N and V from memory bits 7 and 6. When A AND memory is zero,
                        // OR-ing in 0xfffffe00 makes nz negative for Z while bit 7 still gives N.
                        // For example, A=0x01 with memory 0xC0 leaves N, V and Z all set.
                        nz = ram[mem[r++]&0xff]&0xff;
                        v = nz<<1;
                        if ((a&nz)==0)
                            nz |= 0xfffffe00; // Z ON
                        cyc -= 3;
                        break;
                    case 0x25: // AND Zpg
                        nz = a &= ram[mem[r++]&0xff]&0xff;
                        cyc -= 3;
                        break;
                    case 0x26: // ROL Zpg
                        addr = mem[r++]&0xff;
                        work = ram[addr]&0xff;
                        nz = work<<1&0xff | c;
                        c = (work>>7)&1;
                        ram[addr] = (byte)nz;
                        cyc -= 5;
                        break;
                    case 0x28: // PLP
                        s = (s+1)&0xff;
                        // The pulled P is split into c, v and nz the same way as at slice start. p
                        // keeps the whole byte, but makeP uses only its bits 2-5.
                        p = ram[s+256]&0xff;
                        c = p&1;
                        v = p<<1;
                        nz = p&0x82^2 | (p&2)<<30;
                        cyc -= 4;
                        break;
                    case 0x29: // AND #
                        nz = a &= mem[r++]&0xff;
                        cyc -= 2;
                        break;
                    case 0x2A: // ROL A
                        nz = a<<1&0xff | c;
                        c = (a>>7)&1;
                        a = nz;
                        cyc -= 2;
                        break;
                    case 0x2C: // BIT Abs
                        nz = mem_read((mem[r]&0xff) | (mem[r+1]&0xff)<<8);
                        v = nz<<1;
                        if ((a&nz)==0)
                            nz |= 0xfffffe00;
                        r += 2;
                        cyc -= 4;
                        break;
                    case 0x2D: // AND Abs
                        nz = a &= mem_read((mem[r]&0xff) | (mem[r+1]&0xff)<<8);
                        r += 2;
                        cyc -= 4;
                        break;
                    case 0x2E: // ROL Abs
                        addr=(mem[r]&0xff) | (mem[r+1]&0xff)<<8;
                        r += 2;
                        work = mem_read(addr);
                        nz = work<<1&0xff | c;
                        c = (work>>7)&1;
                        mem_write(addr, nz);
                        cyc -= 6;
                        break;
                    case 0x30: // BMI
                        disp = mem[r++];
                        if ((nz&0x80)!=0) {
                            r += disp;
                            cyc -= 3;
                        }
                        else
                            cyc -= 2;
                        break;
                    case 0x31: // AND (Zpg),y
                        addr = mem[r++]&0xff;
                        nz = a &= mem_read(((ram[addr]&0xff) | (ram[addr+1]&0xff)<<8)+y&0xffff);
                        cyc -= 5;
                        break;
                    case 0x35: // AND Zpg,x
                        nz = a &= ram[(mem[r++]&0xff)+x&0xff]&0xff;
                        cyc -= 4;
                        break;
                    case 0x36: // ROL Zpg,x
                        addr=(mem[r++]&0xff)+x&0xff;
                        work = ram[addr]&0xff;
                        nz = work<<1&0xff | c;
                        c = (work>>7)&1;
                        ram[addr] = (byte)nz;
                        cyc -= 6;
                        break;
                    case 0x38: // SEC
                        c = 1;
                        cyc -= 2;
                        break;
                    case 0x39: // AND Abs,y
                        addr = (mem[r]&0xff) | (mem[r+1]&0xff)<<8;
                        r += 2;
                        nz = a &= mem_read(addr+y&0xffff);
                        cyc -= 4;
                        break;
                    case 0x3D: // AND Abs,x
                        addr = (mem[r]&0xff) | (mem[r+1]&0xff)<<8;
                        r += 2;
                        nz = a &= mem_read(addr+x&0xffff);
                        cyc -= 4;
                        break;
                    case 0x3E: // ROL Abs,x
                        addr = ((mem[r]&0xff) | (mem[r+1]&0xff)<<8)+x&0xffff;
                        r += 2;
                        work = mem_read(addr);
                        nz = work<<1&0xff | c;
                        c = (work>>7)&1;
                        mem_write(addr, nz);
                        cyc -= 6;
                        break;
                    case 0x40: // RTI
                        s = (s+1)&0xff;
                        // Pulls P, then PC low and PC high. The high byte gives both the slot
                        // (high>>5) and the page inside the slot (high&0x1f); for example, pulled
                        // bytes $23 then $C1 give slot 6, offset $123, PC $C123.
                        p = ram[s+256]&0xff;
                        c = p&1;
                        v = p<<1;
                        nz = p&0x82^2 | (p&2)<<30;
                        s = (s+1)&0xff;
                        work = ram[s+256]&0xff;
                        s = (s+1)&0xff;
                        addr = ram[s+256]&0xff;
                        r = work + ((addr&0x1f)<<8);
                        mem = cpu_map[ram_bank=addr>>5];
                        cyc -= 6;
                        break;
                    case 0x41: // EOR (Zpg,x)
                        addr = (mem[r++]&0xff) + x & 0xff;
                        nz = a ^= mem_read((ram[addr]&0xff) | (ram[addr+1]&0xff)<<8);
                        cyc -= 6;
                        break;
                    case 0x45: // EOR Zpg
                        nz = a ^= ram[mem[r++]&0xff]&0xff;
                        cyc -= 3;
                        break;
                    case 0x46: // LSR Zpg
                        addr = mem[r++]&0xff;
                        work = ram[addr]&0xff;
                        nz = work>>1;
                        c = work&1;
                        ram[addr] = (byte)nz;
                        cyc -= 5;
                        break;
                    case 0x48: // PHA
                        ram[s+256] = (byte)a;
                        s = (s-1)&0xff;
                        cyc -= 3;
                        break;
                    case 0x49: // EOR #
                        nz = a ^= mem[r++]&0xff;
                        cyc -= 2;
                        break;
                    case 0x4A: // LSR A
                        nz = a>>1;
                        c = a&1;
                        a = nz;
                        cyc -= 2;
                        break;
                    case 0x4C: // JMP $xxxx
                        addr = (mem[r]&0xff) | (mem[r+1]&0xff)<<8;
                        mem = cpu_map[ram_bank=addr>>13];
                        r = addr&0x1fff;
                        cyc -= 3;
                        break;
                    case 0x4D: // EOR Abs
                        nz = a ^= mem_read((mem[r]&0xff) | (mem[r+1]&0xff)<<8);
                        r += 2;
                        cyc -= 4;
                        break;
                    case 0x4E: // LSR Abs
                        addr = (mem[r]&0xff) | (mem[r+1]&0xff)<<8;
                        r += 2;
                        work = mem_read(addr);
                        nz = work>>1;
                        c = work&1;
                        mem_write(addr, nz);
                        cyc -= 6;
                        break;
                    case 0x50: // BVC
                        disp = mem[r++];
                        if ((v&0x80)==0) {
                            r += disp;
                            cyc -= 3;
                        }
                        else
                            cyc -= 2;
                        break;
                    case 0x51: // EOR (Zpg),Y
                        addr = mem[r++]&0xff;
                        nz = a ^= mem_read(((ram[addr]&0xff) | (ram[addr+1]&0xff)<<8)+y&0xffff);
                        cyc -= 5;
                        break;
                    case 0x55: // EOR Zpg,X
                        nz = a ^= ram[(mem[r++]&0xff)+x&0xff]&0xff;
                        cyc -= 4;
                        break;
                    case 0x56: // LSR Zpg,x
                        addr = (mem[r++]&0xff)+x&0xff;
                        work = ram[addr]&0xff;
                        nz = work>>1;
                        c = work&1;
                        ram[addr] = (byte)nz;
                        cyc -= 6;
                        break;
                    case 0x58: // CLI
                        // CLI, SEI, CLD and SED change p directly, because makeP keeps p's bits
                        // 2-5.
                        p&=~(1<<2);
                        cyc -= 2;
                        break;
                    case 0x59: // EOR Abs,y
                        addr = (mem[r]&0xff) | (mem[r+1]&0xff)<<8;
                        r += 2;
                        nz = a ^= mem_read(addr+y&0xffff);
                        cyc -= 4;
                        break;
                    case 0x5D: // EOR Abs,x
                        addr = (mem[r]&0xff) | (mem[r+1]&0xff)<<8;
                        r += 2;
                        nz = a ^= mem_read(addr+x&0xffff);
                        cyc -= 4;
                        break;
                    case 0x5E: // LSR Abs,x
                        addr = ((mem[r]&0xff) | (mem[r+1]&0xff)<<8)+x&0xffff;
                        r += 2;
                        work = mem_read(addr);
                        nz = work>>1;
                        c = work&1;
                        mem_write(addr, nz);
                        cyc -= 6;
                        break;
                    case 0x60: // RTS
                        s = (s+1)&0xff;
                        // Uses the same slot split as RTI, plus one. Pulled $02 then $C1 give slot
                        // 6, offset $103, PC $C103. An offset that reaches $2000 makes the next
                        // fetch throw and continue in the slow path.
                        work = ram[s+256]&0xff;
                        s = (s+1)&0xff;
                        addr = ram[s+256]&0xff;
                        r = work + (((addr&0x1f)<<8)+1);
                        mem = cpu_map[ram_bank=addr>>5];
                        cyc -= 6;
                        break;
                    case 0x61: // ADC (Zpg,x)
                        addr = (mem[r++]&0xff) + x & 0xff;
                        work = mem_read((ram[addr]&0xff) | (ram[addr+1]&0xff)<<8);
                        // The sum can reach 511 (255+255+1), and bit 8 is the carry. Bit 7 of
                        // (a^nz)&(nz^work) is set when the result's sign differs from both
                        // operands. For example, 0x50+0x50 with C=0 gives 0xA0 with C=0 and V=1.
                        nz = a+work+c;
                        c = (nz>>8)&1;
                        v = (a^nz)&(nz^work);
                        nz &= 0xff;
                        cyc -= 6;
                        a = nz;
                        break;
                    case 0x65: // ADC Zpg
                        work = ram[mem[r++]&0xff]&0xff;
                        nz = a+work+c;
                        c = (nz>>8)&1;
                        v = (a^nz)&(nz^work);
                        nz &= 0xff;
                        cyc -= 3;
                        a = nz;
                        break;
                    case 0x66: // ROR Zpg
                        addr = mem[r++]&0xff;
                        work = ram[addr]&0xff;
                        nz = work>>1 | c<<7;
                        c = work&1;
                        ram[addr] = (byte)nz;
                        cyc -= 5;
                        break;
                    case 0x68: // PLA
                        s = (s+1)&0xff;
                        nz = ram[s+256]&0xff;
                        a = nz;
                        cyc -= 4;
                        break;
                    case 0x69: // ADC #
                        work = mem[r++]&0xff;
                        nz = a+work+c;
                        c = (nz>>8)&1;
                        v = (a^nz)&(nz^work);
                        nz &= 0xff;
                        cyc -= 2;
                        a = nz;
                        break;
                    case 0x6A: // ROR A
                        nz = a>>1 | c<<7;
                        c = a&1;
                        a = nz;
                        cyc -= 2;
                        break;
                    case 0x6C: // JMP (Abs)
                        addr = (mem[r]&0xff) | (mem[r+1]&0xff)<<8;
                        // The pointer is read through mem_readw, then the fast path continues in
                        // the target's slot.
                        addr = mem_readw(addr);
                        mem = cpu_map[ram_bank=addr>>13];
                        r = addr&0x1fff;
                        cyc -= 5;
                        break;
                    case 0x6D: // ADC Abs
                        work = mem_read((mem[r]&0xff) | (mem[r+1]&0xff)<<8);
                        nz = a+work+c;
                        c = (nz>>8)&1;
                        v = (a^nz)&(nz^work);
                        nz &= 0xff;
                        r += 2;
                        cyc -= 4;
                        a = nz;
                        break;
                    case 0x6E: // ROR Abs
                        addr = (mem[r]&0xff) | (mem[r+1]&0xff)<<8;
                        r += 2;
                        work = mem_read(addr);
                        nz = work>>1 | c<<7;
                        c = work&1;
                        mem_write(addr, nz);
                        cyc -= 6;
                        break;
                    case 0x70: // BVS
                        disp = mem[r++];
                        if ((v&0x80)!=0) {
                            r += disp;
                            cyc -= 3;
                        }
                        else
                            cyc -= 2;
                        break;
                    case 0x71: // ADC (Zpg),Y
                        addr = mem[r++]&0xff;
                        work = mem_read(((ram[addr]&0xff) | (ram[addr+1]&0xff)<<8)+y&0xffff);
                        nz = a+work+c;
                        c = (nz>>8)&1;
                        v = (a^nz)&(nz^work);
                        nz &= 0xff;
                        cyc -= 5;
                        a = nz;
                        break;
                    case 0x75: // ADC Zpg,X
                        work = ram[(mem[r++]&0xff)+x&0xff]&0xff;
                        nz = a+work+c;
                        c = (nz>>8)&1;
                        v = (a^nz)&(nz^work);
                        nz &= 0xff;
                        cyc -= 4;
                        a = nz;
                        break;
                    case 0x76: // ROR Zpg,x
                        addr = (mem[r++]&0xff) + x & 0xff;
                        work = ram[addr]&0xff;
                        nz = work>>1 | c<<7;
                        c = work&1;
                        ram[addr] = (byte)nz;
                        cyc -= 6;
                        break;
                    case 0x78: // SEI
                        p |= (1<<2);
                        cyc -= 2;
                        break;
                    case 0x79: // ADC Abs,y
                        addr = (mem[r]&0xff) | (mem[r+1]&0xff)<<8;
                        r += 2;
                        work = mem_read(addr+y&0xffff);
                        nz = a+work+c;
                        c = (nz>>8)&1;
                        v = (a^nz)&(nz^work);
                        nz &= 0xff;
                        cyc -= 4;
                        a = nz;
                        break;
                    case 0x7D: // ADC Abs,x
                        addr = (mem[r]&0xff) | (mem[r+1]&0xff)<<8;
                        r += 2;
                        work = mem_read(addr+x&0xffff);
                        nz = a+work+c;
                        c = (nz>>8)&1;
                        v = (a^nz)&(nz^work);
                        nz &= 0xff;
                        cyc -= 4;
                        a = nz;
                        break;
                    case 0x7E: // ROR Abs,x
                        addr = ((mem[r]&0xff) | (mem[r+1]&0xff)<<8)+x&0xffff;
                        r += 2;
                        work = mem_read(addr);
                        nz = work>>1 | c<<7;
                        c = work&1;
                        mem_write(addr, nz);
                        cyc -= 6;
                        break;
                    case 0x81: // STA (Zpg,x)
                        addr = (mem[r++]&0xff) + x & 0xff;
                        mem_write((ram[addr]&0xff) | (ram[addr+1]&0xff)<<8, a);
                        cyc -= 6;
                        break;
                    case 0x84: // STY Zpg
                        ram[mem[r++]&0xff] = (byte)y;
                        cyc -= 3;
                        break;
                    case 0x85: // STA Zpg
                        ram[mem[r++]&0xff] = (byte)a;
                        cyc -= 3;
                        break;
                    case 0x86: // STX Zpg
                        ram[mem[r++]&0xff] = (byte)x;
                        cyc -= 3;
                        break;
                    case 0x88: // DEY
                        y = nz = y-1&0xff;
                        cyc -= 2;
                        break;
                    case 0x89: // '*NOP
                        cyc -= 2;
                        break;
                    case 0x8A: // TXA
                        a = nz = x;
                        cyc -= 2;
                        break;
                    case 0x8C: // STY Abs
                        mem_write((mem[r]&0xff) | (mem[r+1]&0xff)<<8, y);
                        r += 2;
                        cyc -= 4;
                        break;
                    case 0x8D: // STA Abs
                        mem_write((mem[r]&0xff) | (mem[r+1]&0xff)<<8, a);
                        r += 2;
                        cyc -= 4;
                        break;
                    case 0x8E: // STX Abs
                        mem_write((mem[r]&0xff) | (mem[r+1]&0xff)<<8, x);
                        r += 2;
                        cyc -= 4;
                        break;
                    case 0x90: // BCC
                        disp = mem[r++];
                        if (c==0) {
                            r += disp;
                            cyc -= 3;
                        }
                        else
                            cyc -= 2;
                        break;
                    case 0x91: // STA (Zpg),Y
                        addr = mem[r++]&0xff;
                        mem_write(((ram[addr]&0xff) | (ram[addr+1]&0xff)<<8)+y&0xffff, a);
                        cyc -= 5;
                        break;
                    case 0x94: // STY Zpg,x
                        ram[(mem[r++]&0xff)+x&0xff] = (byte)y;
                        cyc -= 4;
                        break;
                    case 0x95: // STA Zpg,x
                        ram[(mem[r++]&0xff)+x&0xff] = (byte)a;
                        cyc -= 4;
                        break;
                    case 0x96: // STX Zpg,y
                        ram[(mem[r++]&0xff)+y&0xff] = (byte)x;
                        cyc -= 4;
                        break;
                    case 0x98: // TYA
                        a = nz = y;
                        cyc -= 2;
                        break;
                    case 0x99: // STA Abs,y
                        mem_write(((mem[r]&0xff) | (mem[r+1]&0xff)<<8)+y&0xffff, a);
                        r += 2;
                        cyc -= 4;
                        break;
                    case 0x9A: // TXS
                        // TXS sets no flags, unlike TAX and the other transfers, which load nz.
                        s = x;
                        cyc -= 2;
                        break;
                    case 0x9D: // STA Abs,x
                        mem_write(((mem[r]&0xff) | (mem[r+1]&0xff)<<8)+x&0xffff, a);
                        r += 2;
                        cyc -= 4;
                        break;
                    case 0xA0: // LDY #
                        nz = y = mem[r++]&0xff;
                        cyc -= 2;
                        break;
                    case 0xA1: // LDA (Zpg,x)
                        addr = (mem[r++]&0xff) + x & 0xff;
                        nz = a = mem_read((ram[addr]&0xff) | (ram[addr+1]&0xff)<<8);
                        cyc -= 6;
                        break;
                    case 0xA2: // LDX #
                        nz = x = mem[r++]&0xff;
                        cyc -= 2;
                        break;
                    case 0xA4: // LDY Zpg
                        nz = y = ram[mem[r++]&0xff]&0xff;
                        cyc -= 3;
                        break;
                    case 0xA5: // LDA Zpg
                        nz = a = ram[mem[r++]&0xff]&0xff;
                        cyc -= 3;
                        break;
                    case 0xA6: // LDX Zpg
                        nz = x = ram[mem[r++]&0xff]&0xff;
                        cyc -= 3;
                        break;
                    case 0xA8: // TAY
                        nz = y = a;
                        cyc -= 2;
                        break;
                    case 0xA9: // LDA #
                        nz = a = mem[r++]&0xff;
                        cyc -= 2;
                        break;
                    case 0xAA: // TAX
                        nz = x = a;
                        cyc -= 2;
                        break;
                    case 0xAC: // LDY Abs
                        nz = y = mem_read((mem[r]&0xff) | (mem[r+1]&0xff)<<8);
                        r += 2;
                        cyc -= 4;
                        break;
                    case 0xAD: // LDA Abs
                        nz = a = mem_read((mem[r]&0xff) | (mem[r+1]&0xff)<<8);
                        r += 2;
                        cyc -= 4;
                        break;
                    case 0xAE: // LDX Abs
                        nz = x = mem_read((mem[r]&0xff) | (mem[r+1]&0xff)<<8);
                        r += 2;
                        cyc -= 4;
                        break;
                    case 0xB0: // BCS
                        disp = mem[r++];
                        if (c!=0) {
                            r += disp;
                            cyc -= 3;
                        }
                        else
                            cyc -= 2;
                        break;
                    case 0xB1: // LDA (Zpg),y
                        addr = mem[r++]&0xff;
                        nz = a = mem_read(((ram[addr]&0xff) | (ram[addr+1]&0xff)<<8)+y&0xffff);
                        cyc -= 5;
                        break;
                    case 0xB4: // LDY Zpg,x
                        nz = y = ram[(mem[r++]&0xff)+x&0xff]&0xff;
                        cyc -= 4;
                        break;
                    case 0xB5: // LDA Zpg,x
                        nz = a = ram[(mem[r++]&0xff)+x&0xff]&0xff;
                        cyc -= 4;
                        break;
                    case 0xB6: // LDX Zpg,y
                        nz = x = ram[(mem[r++]&0xff)+y&0xff]&0xff;
                        cyc -= 4;
                        break;
                    case 0xB8: // CLV
                        v = 0;
                        cyc -= 2;
                        break;
                    case 0xB9: // LDA Abs,y
                        addr = (mem[r]&0xff) | (mem[r+1]&0xff)<<8;
                        r += 2;
                        nz = a = mem_read(addr+y&0xffff);
                        cyc -= 4;
                        break;
                    case 0xBA: // TSX
                        nz = s;
                        x = s;
                        cyc -= 2;
                        break;
                    case 0xBC: // LDY Abs,x
                        addr = (mem[r]&0xff) | (mem[r+1]&0xff)<<8;
                        r += 2;
                        nz = y = mem_read(addr+x&0xffff);
                        cyc -= 4;
                        break;
                    case 0xBD: // LDA Abs,x
                        addr = ((mem[r]&0xff) | (mem[r+1]&0xff)<<8)+x&0xffff;
                        r += 2;
                        nz = a = mem_read(addr);
                        cyc -= 4;
                        if (step == 178047)
                            System.err.println("ea="+Integer.toHexString(addr));
                        break;
                    case 0xBE: // LDX Abs,y
                        addr = (mem[r]&0xff) | (mem[r+1]&0xff)<<8;
                        r += 2;
                        nz = x = mem_read(addr+y&0xffff);
                        cyc -= 4;
                        break;
                    case 0xC0: // CPY #
                        work = y - (mem[r++]&0xff);
                        // Compare is a subtraction whose result is not stored. When reg >=
                        // operand, work stays in 0-255, bit 8 of ~work is 1 and C is set. For
                        // example, 3-5 gives -2, ~(-2)=1, so C=0, and nz=0xFE sets N.
                        c = (~work)>>8&1;
                        nz = work&0xff;
                        cyc -= 2;
                        break;
                    case 0xC1: // CMP (Zpg,x)
                        addr = (mem[r++]&0xff) + x & 0xff;
                        work = a - mem_read((ram[addr]&0xff) | (ram[addr+1]&0xff)<<8);
                        c = (~work)>>8&1;
                        nz = work&0xff;
                        cyc -= 6;
                        break;
                    case 0xC4: // CPY Zpg
                        work = y - (ram[mem[r++]&0xff]&0xff);
                        c = (~work)>>8&1;
                        nz = work&0xff;
                        cyc -= 3;
                        break;
                    case 0xC5: // CMP Zpg
                        work = a - (ram[mem[r++]&0xff]&0xff);
                        c = (~work)>>8&1;
                        nz = work&0xff;
                        cyc -= 3;
                        break;
                    case 0xC6: // DEC Zpg
                        addr = mem[r++]&0xff;
                        nz = (ram[addr]&0xff)-1&0xff;
                        ram[addr] = (byte)nz;
                        cyc -= 5;
                        break;
                    case 0xC8: // INY
                        y = nz = y+1&0xff;
                        cyc -= 2;
                        break;
                    case 0xC9: // CMP #
                        work = a - (mem[r++]&0xff);
                        c = (~work)>>8&1;
                        nz = work&0xff;
                        cyc -= 2;
                        break;
                    case 0xCA: // DEX
                        x = nz = x-1&0xff;
                        cyc -= 2;
                        break;
                    case 0xCC: // CPY Abs
                        work = y - mem_read((mem[r]&0xff) | (mem[r+1]&0xff)<<8);
                        c = (~work)>>8&1;
                        nz = work&0xff;
                        r += 2;
                        cyc -= 4;
                        break;
                    case 0xCD: // CMP Abs
                        work = a - mem_read((mem[r]&0xff) | (mem[r+1]&0xff)<<8);
                        c = (~work)>>8&1;
                        nz = work&0xff;
                        r += 2;
                        cyc -= 4;
                        break;
                    case 0xCE: // DEC Abs
                        addr = (mem[r]&0xff) | (mem[r+1]&0xff)<<8;
                        r += 2;
                        nz = (mem_read(addr)-1)&0xff;
                        mem_write(addr, nz);
                        cyc -= 6;
                        break;
                    case 0xD0: // BNE disp
                        disp = mem[r++];
                        // Under the nz encoding, nz > 0 means exactly "Z clear"; BEQ tests nz <=
                        // 0.
                        if (nz>0) {
                            r += disp;
                            cyc -= 3;
                        }
                        else
                            cyc -= 2;
                        break;
                    case 0xD1: // CMP (Zpg),y
                        addr = mem[r++]&0xff;
                        work = a - mem_read(((ram[addr]&0xff) | (ram[addr+1]&0xff)<<8)+y&0xffff);
                        c = (~work)>>8&1;
                        nz = work&0xff;
                        cyc -= 5;
                        break;
                    case 0xD5: // CMP Zpg,x
                        work = a - (ram[(mem[r++]&0xff)+x&0xff]&0xff);
                        c = (~work)>>8&1;
                        nz = work&0xff;
                        cyc -= 4;
                        break;
                    case 0xD6: // DEC Zpg,x
                        addr = (mem[r++]&0xff)+x&0xff;
                        nz = (ram[addr]&0xff)-1&0xff;
                        ram[addr] = (byte)nz;
                        cyc -= 6;
                        break;
                    case 0xD8: // CLD
                        p&=~(1<<3);
                        cyc -= 2;
                        break;
                    case 0xD9: // CMP abs,y
                        work = a - mem_read(((mem[r]&0xff) | (mem[r+1]&0xff)<<8)+y&0xffff);
                        c = (~work)>>8&1;
                        nz = work&0xff;
                        r += 2;
                        cyc -= 4;
                        break;
                    case 0xDD: // CMP abs,x
                        work = a - mem_read(((mem[r]&0xff) | (mem[r+1]&0xff)<<8)+x&0xffff);
                        c = (~work)>>8&1;
                        nz = work&0xff;
                        r += 2;
                        cyc -= 4;
                        break;
                    case 0xDE: // DEC Abs,x
                        addr = ((mem[r]&0xff) | (mem[r+1]&0xff)<<8)+x&0xffff;
                        r += 2;
                        nz = (mem_read(addr)-1)&0xff;
                        mem_write(addr, nz);
                        cyc -= 6;
                        break;
                    case 0xE0: // CPX #
                        work = x - (mem[r++]&0xff);
                        c = (~work)>>8&1;
                        nz = work&0xff;
                        cyc -= 2;
                        break;
                    case 0xE1: // SBC (Zpg,x)
                        addr = (mem[r++]&0xff) + x & 0xff;
                        work = mem_read((ram[addr]&0xff) | (ram[addr+1]&0xff)<<8);
                        // The borrow-in is 1-c. C comes from bit 8 of ~nz and is set when no
                        // borrow occurs; V is bit 7 of (a^work)&(a^nz). For example, 0x50-0xB0
                        // with C=1 gives 0xA0, C=0 and V=1.
                        nz = a-work-1+c;
                        c = ((~nz)>>8)&1;
                        v = (a^work)&(a^nz);
                        nz &= 0xff;
                        a = nz;
                        cyc -= 6;
                        break;
                    case 0xE4: // CPX zpg
                        work = x - (ram[mem[r++]&0xff]&0xff);
                        c = (~work)>>8&1;
                        nz = work&0xff;
                        cyc -= 3;
                        break;
                    case 0xE5: // SBC ZPG
                        work = ram[mem[r++]&0xff]&0xff; // m
                        nz = a-work-1+c;
                        c = ((~nz)>>8)&1;
                        v = (a^work)&(a^nz);
                        nz &= 0xff;
                        a = nz;
                        cyc -= 3;
                        break;
                    case 0xE6: // INC Zpg
                        addr = mem[r++]&0xff;
                        nz = (ram[addr]&0xff)+1&0xff;
                        ram[addr] = (byte)nz;
                        cyc -= 5;
                        break;
                    case 0xE8: // INX
                        x = nz = x+1&0xff;
                        cyc -= 2;
                        break;
                    case 0xE9: // SBC #
                        work = mem[r++]&0xff; // m
                        nz = a-work-1+c;
                        c = ((~nz)>>8)&1;
                        v = (a^work)&(a^nz);
                        nz &= 0xff;
                        a = nz;
                        cyc -= 2;
                        break;
                    case 0xEA: // NOP
                        cyc -= 2;
                        break;
                    case 0xEC: // CPX abs
                        work = x - mem_read((mem[r]&0xff) | (mem[r+1]&0xff)<<8);
                        c = (~work)>>8&1;
                        nz = work&0xff;
                        r += 2;
                        cyc -= 4;
                        break;
                    case 0xED: // SBC Abs
                        work = mem_read((mem[r]&0xff) | (mem[r+1]&0xff)<<8);
                        nz = a-work-1+c;
                        c = ((~nz)>>8)&1;
                        v = (a^work)&(a^nz);
                        nz &= 0xff;
                        r += 2;
                        cyc -= 4;
                        a = nz;
                        break;
                    case 0xEE: // INC Abs
                        addr = (mem[r]&0xff) | (mem[r+1]&0xff)<<8;
                        r += 2;
                        nz = (mem_read(addr)+1)&0xff;
                        mem_write(addr, nz);
                        cyc -= 6;
                        break;
                    case 0xF0: // BEQ disp
                        disp = mem[r++];
                        if (nz<=0) {
                            r += disp;
                            cyc -= 3;
                        }
                        else
                            cyc -= 2;
                        break;
                    case 0xF1: // SBC (Zpg),y
                        addr = mem[r++]&0xff;
                        work = mem_read(((ram[addr]&0xff) | (ram[addr+1]&0xff)<<8)+y&0xffff);
                        nz = a-work-1+c;
                        c = ((~nz)>>8)&1;
                        v = (a^work)&(a^nz);
                        nz &= 0xff;
                        cyc -= 5;
                        a = nz;
                        break;
                    case 0xF5: // SBC ZPG,X
                        work = ram[(mem[r++]&0xff)+x&0xff]&0xff;
                        nz = a-work-1+c;
                        c = ((~nz)>>8)&1;
                        v = (a^work)&(a^nz);
                        nz &= 0xff;
                        cyc -= 4;
                        a = nz;
                        break;
                    case 0xF6: // INC Zpg,x
                        addr = (mem[r++]&0xff)+x&0xff;
                        nz = (ram[addr]&0xff)+1&0xff;
                        ram[addr] = (byte)nz;
                        cyc -= 6;
                        break;
                    case 0xF8: // SED
                        p|=(1<<3);
                        cyc -= 2;
                        break;
                    case 0xF9: // SBC ABS,Y
                        work = mem_read(((mem[r]&0xff) | (mem[r+1]&0xff)<<8)+y&0xffff);
                        r += 2;
                        nz = a-work-1+c;
                        c = ((~nz)>>8)&1;
                        v = (a^work)&(a^nz);
                        nz &= 0xff;
                        cyc -= 4;
                        a = nz;
                        break;
                    case 0xFD: // SBC Abs+X
                        addr = (mem[r]&0xff) | (mem[r+1]&0xff)<<8;
                        r += 2;
                        work = mem_read(addr+x&0xffff);
                        nz = a-work-1+c;
                        c = ((~nz)>>8)&1;
                        v = (a^work)&(a^nz);
                        nz &= 0xff;
                        cyc -= 4;
                        a = nz;
                        break;
                    case 0xFE: // INC Abs+X
                        addr = ((mem[r]&0xff) | (mem[r+1]&0xff)<<8)+x&0xffff;
                        r += 2;
                        nz = (mem_read(addr)+1)&0xff;
                        mem_write(addr, nz);
                        cyc -= 6;
                        break;
                    // Unknown opcodes are logged and act as one-byte instructions that cost no
                    // cycles.
                    default: // '*NOP
                        System.err.println("unknown opc="
                                +Integer.toHexString(mem[r-1]&0xff));
                        break;
                    }
                }

                // Only PC must be set correctly out of switch statement
                PC = (ram_bank<<13)+r;
            }
            catch (ArrayIndexOutOfBoundsException e) {
                // Run the faulting instruction through the memory handlers.
                PC = (ram_bank<<13)+ea;
                // The opcode and every operand are now read through mem_read, so region handlers,
                // RAM mirroring and slot changes all apply. PC is a full 16-bit address here
                // rather than a slot plus offset.
                int opc=mem_read(PC++);
                is_slow_exec = true;

                // The cases follow the fast-path ones, but fetch operands through mem_read and
                // advance PC directly.
                switch (opc)
                {
                case 0x00: // BRK
                {
                    // PC already points past the opcode, so PC+1 is again the opcode address plus
                    // 2.
                    int addr2 = PC+1;
                    ram[s+256] = (byte)(addr2>>8);
                    s = (s-1)&0xff;
                    ram[s+256] = (byte)addr2;
                    s = (s-1)&0xff;
                    ram[s+256] = (byte)(makeP(p, c, v, nz) | 0x10);
                    s = (s-1)&0xff;
                    addr=mem_readw(0xFFFE);
                    PC = addr;
                    p |= 0x10 | 0x04;
                    cyc -= 7;
                    break;
                }
                case 0x01: // ORA (Zpg,x)
                    // Zero-page accesses also go through mem_read here; for addresses 0-255 they
                    // reach the same RAM bytes as the fast path.
                    addr = (mem_read(PC++)) + x & 0xff;
                    nz = a |= mem_read((mem_read(addr)) | (mem_read(addr + 1)) << 8);
                    cyc -= 6;
                    break;
                case 0x05: // ORA Zpg
                    nz = a |= mem_read(mem_read(PC++));
                    cyc -= 3;
                    break;
                case 0x06: // ASL Zpg
                    addr = mem_read(PC++);
                    nz = (work=mem_read(addr))<<1&0xff;
                    c = (work>>7)&1;
                    mem_write(addr, nz);
                    cyc -= 5;
                    break;
                case 0x08: // PHP
                    // Stack pushes use mem_write at s+256, which lands in RAM as in the fast path.
                    mem_write(s+256, (makeP(p, c, v, nz) | 0x10));
                    s = (s-1)&0xff;
                    cyc -= 3;
                    break;
                case 0x09: // ORA #
                    nz = a |= mem_read(PC++);
                    cyc -= 2;
                    break;
                case 0x0A: // ASL A
                    nz = a<<1&0xff;
                    c = (a>>7)&1;
                    a = nz;
                    cyc -= 2;
                    break;
                case 0x0D: // ORA Abs
                    nz = a |= mem_read(mem_readw(PC));
                    PC += 2;
                    cyc -= 4;
                    break;
                case 0x0E: // ASL Abs
                    addr = mem_readw((PC));
                    PC += 2;
                    work = mem_read(addr);
                    nz = work << 1 & 0xff;
                    c = (work >> 7) & 1;
                    mem_write(addr, nz);
                    cyc -= 6;
                    break;
                case 0x10: // BPL
                    // mem_read returns 0-255, so the cast restores the signed displacement.
                    disp = (byte)mem_read(PC++);
                    if ((nz & 0x80) == 0) {
                        PC += disp;
                        cyc -= 3;
                    } else cyc -= 2;
                    break;
                case 0x11: // ORA (Zpg),y
                    addr = mem_read(PC++);
                    nz = a |= mem_read(((mem_read(addr)) | (mem_read(addr + 1)) << 8) + y & 0xffff);
                    cyc -= 5;
                    break;
                case 0x15: // ORA Zpg,x
                    addr = mem_read(PC++);
                    nz = a |= mem_read(addr + x & 0xff);
                    cyc -= 4;
                    break;
                case 0x16: // ASL Zpg,x
                    addr = mem_read(PC++) + x & 0xff;
                    work = mem_read(addr);
                    nz = work<<1&0xff;
                    c = (work>>7)&1;
                    mem_write(addr, nz);
                    cyc -= 6;
                    break;
                case 0x18: // CLC
                    c = 0;
                    cyc -= 2;
                    break;
                case 0x19: // ORA Abs,y
                    addr = mem_readw(PC);
                    PC += 2;
                    nz = a |= mem_read(addr + y & 0xffff);
                    cyc -= 4;
                    break;
                case 0x1D: // ORA abs+x
                    addr = mem_readw(PC);
                    PC += 2;
                    nz = a |= mem_read(addr + x & 0xffff);
                    cyc -= 4;
                    break;
                case 0x1E: // ASL Abs,x
                    addr = (mem_readw(PC)) + x & 0xffff;
                    PC += 2;
                    work = mem_read(addr);
                    nz = work<<1&0xff;
                    c = (work>>7)&1;
                    mem_write(addr, nz);
                    cyc -= 6;
                    break;
                case 0x20: // JSR Abs
                {
                    jmpaddr = mem_readw(PC);
                    PC += 2;
                    // PC now points past both operand bytes, so PC-1 is the JSR's last byte, the
                    // same value the fast path pushes.
                    int addr2 = PC-1;
                    ram[s+256] = (byte)(addr2>>8);
                    s = (s-1)&0xff;
                    ram[s+256] = (byte)addr2;
                    s = (s-1)&0xff;
                    PC = jmpaddr;
                    cyc -= 6;
                    break;
                }
                case 0x21: // AND (Zpg,x)
                    addr = mem_read(PC++) + x & 0xff;
                    nz = a &= mem_read((mem_read(addr)) | (mem_read(addr + 1)) << 8);
                    cyc -= 6;
                    break;
                case 0x24: // BIT Zpg
                    nz = mem_read(mem_read(PC++));
                    v = nz<<1;
                    if ((a&nz)==0)
                        nz |= 0xfffffe00; // Z ON
                    cyc -= 3;
                    break;
                case 0x25: // AND Zpg
                    nz = a &= mem_read(mem_read(PC++));
                    cyc -= 3;
                    break;
                case 0x26: // ROL Zpg
                    addr = mem_read(PC++);
                    work = mem_read(addr);
                    nz = work << 1 & 0xff | c;
                    c = (work >> 7) & 1;
                    mem_write(addr, nz);
                    cyc -= 5;
                    break;
                case 0x28: // PLP
                    s = (s+1)&0xff;
                    p = mem_read(s+256);
                    c = p&1;
                    v = p<<1;
                    nz = p&0x82^2 | (p&2)<<30;
                    cyc -= 4;
                    break;
                case 0x29: // AND #
                    nz = a &= mem_read(PC++);
                    cyc -= 2;
                    break;
                case 0x2A: // ROL A
                    nz = a<<1&0xff | c;
                    c = (a>>7)&1;
                    a = nz;
                    cyc -= 2;
                    break;
                case 0x2C: // BIT Abs
                    nz = mem_read(mem_readw(PC));
                    PC += 2;
                    v = nz<<1;
                    if ((a&nz)==0)
                        nz |= 0xfffffe00;
                    cyc -= 4;
                    break;
                case 0x2D: // AND Abs
                    nz = a &= mem_read((mem_readw(PC)));
                    PC += 2;
                    cyc -= 4;
                    break;
                case 0x2E: // ROL Abs
                    addr=(mem_readw(PC));
                    PC += 2;
                    work = mem_read(addr);
                    nz = work << 1 & 0xff | c;
                    c = (work >> 7) & 1;
                    mem_write(addr, nz);
                    cyc -= 6;
                    break;
                case 0x30: // BMI
                    disp = (byte)mem_read(PC++);
                    if ((nz&0x80)!=0) {
                        PC += disp;
                        cyc -= 3;
                    }
                    else
                        cyc -= 2;
                    break;
                case 0x31: // AND (Zpg),y
                    addr = mem_read(PC++);
                    nz = a &= mem_read(((mem_read(addr)) | (mem_read(addr + 1)) << 8) + y & 0xffff);
                    cyc -= 5;
                    break;
                case 0x35: // AND Zpg,x
                    nz = a &= mem_read(mem_read(PC++)+x&0xff);
                    cyc -= 4;
                    break;
                case 0x36: // ROL Zpg,x
                    addr=mem_read(PC++)+x&0xff;
                    work = mem_read(addr);
                    nz = work << 1 & 0xff | c;
                    c = (work >> 7) & 1;
                    mem_write(addr, nz);
                    cyc -= 6;
                    break;
                case 0x38: // SEC
                    c = 1;
                    cyc -= 2;
                    break;
                case 0x39: // AND Abs,y
                    addr = mem_readw(PC);
                    PC += 2;
                    nz = a &= mem_read(addr+y&0xffff);
                    cyc -= 4;
                    break;
                case 0x3D: // AND Abs,x
                    jmpaddr = mem_readw(PC);
                    PC += 2;
                    addr= jmpaddr + x & 0xffff;
                    nz = a &= mem_read(addr);
                    cyc -= 4;
                    break;
                case 0x3E: // ROL Abs,x
                    addr = (mem_readw(PC)) + x & 0xffff;
                    PC += 2;
                    work = mem_read(addr);
                    nz = work << 1 & 0xff | c;
                    c = (work >> 7) & 1;
                    mem_write(addr, nz);
                    cyc -= 6;
                    break;
                case 0x40: // RTI
                    s = (s+1)&0xff;
                    p = mem_read(s+256);
                    c = p&1;
                    v = p<<1;
                    nz = p&0x82 ^2 | (p&2)<<30;
                    // The pulled low and high bytes are combined into a full address, with no +1,
                    // unlike RTS.
                    work = 0;
                    s = (s+1)&0xff;
                    work += mem_read(s+256);
                    s = (s+1)&0xff;
                    work += (mem_read(s+256))<<8;
                    PC = work;
                    cyc -= 6;
                    break;
                case 0x41: // EOR (Zpg,x)
                    addr = mem_read(PC++) + x & 0xff;
                    nz = a ^= mem_read((mem_read(addr)) | (mem_read(addr+1))<<8);
                    cyc -= 6;
                    break;
                case 0x45: // EOR Zpg
                    nz = a ^= mem_read(mem_read(PC++));
                    cyc -= 3;
                    break;
                case 0x46: // LSR Zpg
                    addr = mem_read(PC++);
                    work = mem_read(addr);
                    nz = work >> 1;
                    c = work & 1;
                    mem_write(addr, nz);
                    cyc -= 5;
                    break;
                case 0x48: // PHA
                    mem_write(s+256, a);
                    s = (s-1)&0xff;
                    cyc -= 3;
                    break;
                case 0x49: // EOR #
                    nz = a ^= mem_read(PC++);
                    cyc -= 2;
                    break;
                case 0x4A: // LSR A
                    nz = a >> 1;
                    c = a & 1;
                    a = nz;
                    cyc -= 2;
                    break;
                case 0x4C: // JMP $xxxx
                    addr = mem_readw(PC);
                    PC += 2;
                    PC = addr;
                    cyc -= 3;
                    break;
                case 0x4D: // EOR Abs
                    nz = a ^= mem_read(mem_readw(PC));
                    PC += 2;
                    cyc -= 4;
                    break;
                case 0x4E: // LSR Abs
                    addr = mem_readw(PC);
                    PC += 2;
                    work = mem_read(addr);
                    nz = work >> 1;
                    c = work & 1;
                    mem_write(addr, nz);
                    cyc -= 6;
                    break;
                case 0x50: // BVC
                    disp = (byte)mem_read(PC++);
                    if ((v&0x80)==0) {
                        PC += disp;
                        cyc -= 3;
                    }
                    else
                        cyc -= 2;
                    break;
                case 0x51: // EOR (Zpg),Y
                    addr = mem_read(PC++);
                    nz = a ^= mem_read(((mem_read(addr)) | (mem_read(addr + 1)) << 8)+y&0xffff);
                    cyc -= 5;
                    break;
                case 0x55: // EOR Zpg,X
                    nz = a ^= mem_read(mem_read(PC++)+x&0xff);
                    cyc -= 4;
                    break;
                case 0x56: // LSR Zpg,x
                    addr = mem_read(PC++)+x&0xff;
                    work = mem_read(addr);
                    nz = work>>1;
                    c = work&1;
                    mem_write(addr, nz);
                    cyc -= 6;
                    break;
                case 0x58: // CLI
                    p &= ~(1 << 2);
                    cyc -= 2;
                    break;
                case 0x59: // EOR Abs,y
                    addr = mem_readw(PC);
                    PC += 2;
                    nz = a ^= mem_read(addr+y&0xffff);
                    cyc -= 4;
                    break;
                case 0x5D: // EOR Abs,x
                    addr = mem_readw(PC);
                    PC += 2;
                    nz = a ^= mem_read(addr+x&0xffff);
                    cyc -= 4;
                    break;
                case 0x5E: // LSR Abs,x
                    jmpaddr = mem_readw(PC);
                    PC += 2;
                    addr = jmpaddr + x & 0xffff;
                    work = mem_read(addr);
                    nz = work>>1;
                    c = work&1;
                    mem_write(addr, nz);
                    cyc -= 6;
                    break;
                case 0x60: // RTS
                    s = (s+1)&0xff;
                    work = mem_read(s+256);
                    s = (s+1)&0xff;
                    work += (mem_read(s+256)) << 8;
                    // RTS adds one to the pulled address, undoing JSR's push of its last byte.
                    work++;
                    PC = work;
                    cyc -= 6;
                    break;
                case 0x61: // ADC (Zpg,x)
                    addr = mem_read(PC++) + x & 0xff;
                    work = mem_read((mem_read(addr)) | (mem_read(addr+1))<<8);
                    nz = a+work+c;
                    c = (nz>>8)&1;
                    v = (a^nz)&(nz^work);
                    nz &= 0xff;
                    cyc -= 6;
                    a = nz;
                    break;
                case 0x65: // ADC Zpg
                    work = mem_read(mem_read(PC++));
                    nz = a+work+c;
                    c = (nz>>8)&1;
                    v = (a^nz)&(nz^work);
                    nz &= 0xff;
                    cyc -= 3;
                    a = nz;
                    break;
                case 0x66: // ROR Zpg
                    addr = mem_read(PC++);
                    work = mem_read(addr);
                    nz = work >> 1 | c << 7;
                    c = work & 1;
                    mem_write(addr, nz);
                    cyc -= 5;
                    break;
                case 0x68: // PLA
                    s = (s+1)&0xff;
                    nz = mem_read(s+256);
                    a = nz;
                    cyc -= 4;
                    break;
                case 0x69: // ADC #
                    work = mem_read(PC++);
                    nz = a+work+c;
                    c = (nz>>8)&1;
                    v = (a^nz)&(nz^work);
                    nz &= 0xff;
                    cyc -= 2;
                    a = nz;
                    break;
                case 0x6A: // ROR A
                    nz = a >> 1 | c << 7;
                    c = a & 1;
                    a = nz;
                    cyc -= 2;
                    break;
                case 0x6C: // JMP (Abs)
                    jmpaddr = mem_readw(PC);
                    PC += 2;
                    PC = mem_readw(jmpaddr);
                    cyc -= 5;
                    break;
                case 0x6D: // ADC Abs
                    addr = mem_readw(PC);
                    PC += 2;
                    work = mem_read(addr);
                    nz = a+work+c;
                    c = (nz>>8)&1;
                    v = (a^nz)&(nz^work);
                    nz &= 0xff;
                    cyc -= 4;
                    a = nz;
                    break;
                case 0x6E: // ROR Abs
                    addr = mem_readw(PC);
                    PC += 2;
                    work = mem_read(addr);
                    nz = work >> 1 | c << 7;
                    c = work & 1;
                    mem_write(addr, nz);
                    cyc -= 6;
                    break;
                case 0x70: // BVS
                    disp = (byte)mem_read(PC++);
                    if ((v&0x80)!=0) {
                        PC += disp;
                        cyc -= 3;
                    }
                    else
                        cyc -= 2;
                    break;
                case 0x71: // ADC (Zpg),Y
                    addr = mem_read(PC++);
                    work = mem_read(((mem_read(addr)) | (mem_read(addr + 1)) << 8)+y&0xffff);
                    nz = a + work + c;
                    c = (nz >> 8) & 1;
                    v = (a ^ nz) & (nz ^ work);
                    nz &= 0xff;
                    cyc -= 5;
                    a = nz;
                    break;
                case 0x75: // ADC Zpg,X
                    work = mem_read(mem_read(PC++)+x&0xff);
                    nz = a+work+c;
                    c = (nz>>8)&1;
                    v = (a^nz)&(nz^work);
                    nz &= 0xff;
                    cyc -= 4;
                    a = nz;
                    break;
                case 0x76: // ROR Zpg,x
                    addr = mem_read(PC++) + x & 0xff;
                    work = mem_read(addr);
                    nz = work>>1 | c<<7;
                    c = work&1;
                    mem_write(addr, nz);
                    cyc -= 6;
                    break;
                case 0x78: // SEI
                    p |= (1 << 2);
                    cyc -= 2;
                    break;
                case 0x79: // ADC Abs,y
                    addr = mem_readw(PC);
                    PC += 2;
                    work = mem_read(addr+y&0xffff);
                    nz = a+work+c;
                    c = (nz>>8)&1;
                    v = (a^nz)&(nz^work);
                    nz &= 0xff;
                    cyc -= 4;
                    a = nz;
                    break;
                case 0x7D: // ADC Abs,x
                    jmpaddr = mem_readw(PC);
                    PC += 2;
                    addr = jmpaddr + x & 0xffff;
                    work = mem_read(addr);
                    nz = a+work+c;
                    c = (nz>>8)&1;
                    v = (a^nz)&(nz^work);
                    nz &= 0xff;
                    cyc -= 4;
                    a = nz;
                    break;
                case 0x7E: // ROR Abs,x
                    addr = (mem_readw(PC)) + x & 0xffff;
                    PC += 2;
                    work = mem_read(addr);
                    nz = work >> 1 | c << 7;
                    c = work & 1;
                    mem_write(addr, nz);
                    cyc -= 6;
                    break;
                case 0x81: // STA (Zpg,x)
                    addr = mem_read(PC++) + x & 0xff;
                    mem_write(mem_read(addr) | mem_read(addr+1)<<8, a);
                    cyc -= 6;
                    break;
                case 0x84: // STY Zpg
                    mem_write(mem_read(PC++),y);
                    cyc -= 3;
                    break;
                case 0x85: // STA Zpg
                    mem_write(mem_read(PC++), a);
                    cyc -= 3;
                    break;
                case 0x86: // STX Zpg
                    mem_write(mem_read(PC++), x);
                    cyc -= 3;
                    break;
                case 0x88: // DEY
                    y = nz = y-1&0xff;
                    cyc -= 2;
                    break;
                case 0x89: // '*NOP
                    cyc -= 2;
                    break;
                case 0x8A: // TXA
                    a = nz = x;
                    cyc -= 2;
                    break;
                case 0x8C: // STY Abs
                    mem_write(mem_readw(PC), y);
                    PC += 2;
                    cyc -= 4;
                    break;
                case 0x8D: // STA Abs
                    mem_write(mem_readw(PC),a);
                    PC += 2;
                    cyc -= 4;
                    break;
                case 0x8E: // STX Abs
                    mem_write(mem_readw(PC), x);
                    PC += 2;
                    cyc -= 4;
                    break;
                case 0x90: // BCC
                    disp = (byte)mem_read(PC++);
                    if (c==0) {
                        PC += disp;
                        cyc -= 3;
                    }
                    else
                        cyc -= 2;
                    break;
                case 0x91: // STA (Zpg),Y
                    addr = mem_read(PC++);
                    mem_write(((mem_read(addr)) | (mem_read(addr+1))<<8)+y&0xffff, a);
                    cyc -= 5;
                    break;
                case 0x94: // STY Zpg,x
                    mem_write(mem_read(PC++) + x & 0xff, y);
                    cyc -= 4;
                    break;
                case 0x95: // STA Zpg,x
                    mem_write(mem_read(PC++) + x & 0xff, a);
                    cyc -= 4;
                    break;
                case 0x96: // STX Zpg,y
                    mem_write(mem_read(PC++)+y&0xff, x);
                    cyc -= 4;
                    break;
                case 0x98: // TYA
                    a = nz = y;
                    cyc -= 2;
                    break;
                case 0x99: // STA Abs,y
                    mem_write(mem_readw(PC)+y&0xffff, a);
                    PC += 2;
                    cyc -= 4;
                    break;
                case 0x9A: // TXS
                    s = x;
                    cyc -= 2;
                    break;
                case 0x9D: // STA Abs,x
                    mem_write(mem_readw(PC)+x&0xffff, a);
                    PC += 2;
                    cyc -= 4;
                    break;
                case 0xA0: // LDY #
                    nz = y = mem_read(PC++);
                    cyc -= 2;
                    break;
                case 0xA1: // LDA (Zpg,x)
                    addr = mem_read(PC++) + x & 0xff;
                    nz = a = mem_read((mem_read(addr)) | (mem_read(addr+1))<<8);
                    cyc -= 6;
                    break;
                case 0xA2: // LDX #
                    nz = x = mem_read(PC++);
                    cyc -= 2;
                    break;
                case 0xA4: // LDY Zpg
                    nz = y = mem_read(mem_read(PC++));
                    cyc -= 3;
                    break;
                case 0xA5: // LDA Zpg
                    nz = a = mem_read(mem_read(PC++));
                    cyc -= 3;
                    break;
                case 0xA6: // LDX Zpg
                    nz = x = mem_read(mem_read(PC++));
                    cyc -= 3;
                    break;
                case 0xA8: // TAY
                    nz = y = a;
                    cyc -= 2;
                    break;
                case 0xA9: // LDA #
                    nz = a = mem_read(PC++);
                    cyc -= 2;
                    break;
                case 0xAA: // TAX
                    nz = x = a;
                    cyc -= 2;
                    break;
                case 0xAC: // LDY Abs
                    nz = y = mem_read((mem_readw(PC)));
                    PC += 2;
                    cyc -= 4;
                    break;
                case 0xAD: // LDA Abs
                    nz = a = mem_read((mem_readw(PC)));
                    PC += 2;
                    cyc -= 4;
                    break;
                case 0xAE: // LDX Abs
                    nz = x = mem_read((mem_readw(PC)));
                    PC += 2;
                    cyc -= 4;
                    break;
                case 0xB0: // BCS
                    disp = (byte)mem_read(PC++);
                    if (c!=0) {
                        PC += disp;
                        cyc -= 3;
                    }
                    else
                        cyc -= 2;
                    break;
                case 0xB1: // LDA (Zpg),y
                    addr = mem_read(PC++);
                    nz = a = mem_read(((mem_read(addr)) | (mem_read(addr+1))<<8)+y&0xffff);
                    cyc -= 5;
                    break;
                case 0xB4: // LDY Zpg,x
                    nz = y = mem_read(mem_read(PC++)+x&0xff);
                    cyc -= 4;
                    break;
                case 0xB5: // LDA Zpg,x
                    nz = a = mem_read(mem_read(PC++)+x&0xff);
                    cyc -= 4;
                    break;
                case 0xB6: // LDX Zpg,y
                    nz = x = mem_read(mem_read(PC++)+y&0xff);
                    cyc -= 4;
                    break;
                case 0xB8: // CLV
                    v = 0;
                    cyc -= 2;
                    break;
                case 0xB9: // LDA Abs,y
                    nz = a = mem_read(mem_readw(PC)+y&0xffff);
                    PC += 2;
                    cyc -= 4;
                    break;
                case 0xBA: // TSX
                    nz = s;
                    x = s;
                    cyc -= 2;
                    break;
                case 0xBC: // LDY Abs,x
                    nz = y = mem_read(mem_readw(PC)+x&0xffff);
                    PC += 2;
                    cyc -= 4;
                    break;
                case 0xBD: // LDA Abs,x
                    nz = a = mem_read(mem_readw(PC)+x&0xffff);
                    PC += 2;
                    cyc -= 4;
                    break;
                case 0xBE: // LDX Abs,y
                    nz = x = mem_read(mem_readw(PC)+y&0xffff);
                    PC += 2;
                    cyc -= 4;
                    break;
                case 0xC0: // CPY #
                    work = y - (mem_read(PC++));
                    c = (~work)>>8&1;
                    nz = work&0xff;
                    cyc -= 2;
                    break;
                case 0xC1: // CMP (Zpg,x)
                    addr = mem_read(PC++) + x & 0xff;
                    work = a - mem_read((mem_read(addr)) | (mem_read(addr + 1)) << 8);
                    c = (~work) >> 8 & 1;
                    nz = work&0xff;
                    cyc -= 6;
                    break;
                case 0xC4: // CPY Zpg
                    work = y - (mem_read(mem_read(PC++)));
                    c = (~work)>>8&1;
                    nz = work&0xff;
                    cyc -= 3;
                    break;
                case 0xC5: // CMP Zpg
                    work = a - mem_read(mem_read(PC++));
                    c = (~work)>>8&1;
                    nz = work&0xff;
                    cyc -= 3;
                    break;
                case 0xC6: // DEC Zpg
                    addr = mem_read(PC++);
                    nz = (mem_read(addr) - 1) & 0xff;
                    mem_write(addr, nz);
                    cyc -= 5;
                    break;
                case 0xC8: // INY
                    y = nz = y+1&0xff;
                    cyc -= 2;
                    break;
                case 0xC9: // CMP #
                    work = a - mem_read(PC++);
                    c = (~work)>>8&1;
                    nz = work&0xff;
                    cyc -= 2;
                    break;
                case 0xCA: // DEX
                    nz = x = x-1&0xff;
                    cyc -= 2;
                    break;
                case 0xCC: // CPY Abs
                    work = y - mem_read((mem_readw(PC)));
                    c = (~work)>>8&1;
                    nz = work&0xff;
                    PC += 2;
                    cyc -= 4;
                    break;
                case 0xCD: // CMP Abs
                    work = a - mem_read((mem_readw(PC)));
                    c = (~work)>>8&1;
                    nz = work&0xff;
                    PC += 2;
                    cyc -= 4;
                    break;
                case 0xCE: // DEC Abs
                    addr = mem_readw(PC);
                    PC += 2;
                    nz = (mem_read(addr)-1)&0xff;
                    mem_write(addr, nz);
                    cyc -= 6;
                    break;
                case 0xD0: // BNE disp
                    disp = (byte)mem_read(PC++);
                    if (nz>0) {
                        PC += disp;
                        cyc -= 3;
                    }
                    else
                        cyc -= 2;
                    break;
                case 0xD1: // CMP (Zpg),y
                    addr = mem_read(PC++);
                    work = a - mem_read(((mem_read(addr)) | (mem_read(addr+1))<<8)+y&0xffff);
                    c = (~work)>>8&1;
                    nz = work&0xff;
                    cyc -= 5;
                    break;
                case 0xD5: // CMP Zpg,x
                    work = a - mem_read(mem_read(PC++)+x&0xff);
                    c = (~work)>>8&1;
                    nz = work&0xff;
                    cyc -= 4;
                    break;
                case 0xD6: // DEC Zpg,x
                    addr = mem_read(PC++)+x&0xff;
                    nz = (mem_read(addr)-1)&0xff;
                    mem_write(addr, nz);
                    cyc -= 6;
                    break;
                case 0xD8: // CLD
                    p &= ~(1 << 3);
                    cyc -= 2;
                    break;
                case 0xD9: // CMP abs,y
                    work = a - mem_read(((mem_readw(PC))+y&0xffff));
                    c = (~work)>>8&1;
                    nz = work&0xff;
                    PC += 2;
                    cyc -= 4;
                    break;
                case 0xDD: // CMP abs,x
                    work = a - mem_read(((mem_readw(PC))+x&0xffff));
                    c = (~work)>>8&1;
                    nz = work&0xff;
                    PC += 2;
                    cyc -= 4;
                    break;
                case 0xDE: // DEC Abs,x
                    jmpaddr = mem_readw(PC);
                    PC += 2;
                    addr = jmpaddr + x & 0xffff;
                    nz = (mem_read(addr)-1)&0xff;
                    mem_write(addr, nz);
                    cyc -= 6;
                    break;
                case 0xE0: // CPX #
                    work = x - (mem_read(PC++));
                    c = (~work)>>8&1;
                    nz = work&0xff;
                    cyc -= 2;
                    break;
                case 0xE1: // SBC (Zpg,x)
                    addr = mem_read(PC++) + x & 0xff;
                    work = mem_read((mem_read(addr)) | (mem_read(addr+1))<<8);
                    nz = a-work-1+c;
                    c = ((~nz)>>8)&1;
                    v = (a^work)&(a^nz);
                    nz &= 0xff;
                    a = nz;
                    cyc -= 6;
                    break;
                case 0xE4: // CPX zpg
                    work = x - (mem_read(mem_read(PC++)));
                    c = (~work)>>8&1;
                    nz = work&0xff;
                    cyc -= 3;
                    break;
                case 0xE5: // SBC ZPG
                    work = mem_read(mem_read(PC++)); // m
                    nz = a-work-1+c;
                    c = ((~nz)>>8)&1;
                    v = (a^work)&(a^nz);
                    nz &= 0xff;
                    a = nz;
                    cyc -= 3;
                    break;
                case 0xE6: // INC Zpg
                    addr = mem_read(PC++);
                    nz = (mem_read(addr) + 1) & 0xff;
                    mem_write(addr, nz);
                    cyc -= 5;
                    break;
                case 0xE8: // INX
                    nz = x = x+1&0xff;
                    cyc -= 2;
                    break;
                case 0xE9: // SBC #
                    work = mem_read(PC++); // m
                    nz = a-work-1+c;
                    c = ((~nz)>>8)&1;
                    v = (a^work)&(a^nz);
                    nz &= 0xff;
                    a = nz;
                    cyc -= 2;
                    break;
                case 0xEA: // NOP
                    cyc -= 2;
                    break;
                case 0xEC: // CPX abs
                    work = x - mem_read(((mem_readw(PC))));
                    c = (~work)>>8&1;
                    nz = work&0xff;
                    PC += 2;
                    cyc -= 4;
                    break;
                case 0xED: // SBC Abs
                    work = mem_read(((mem_readw(PC))));
                    nz = a-work-1+c;
                    c = ((~nz)>>8)&1;
                    v = (a^work)&(a^nz);
                    nz &= 0xff;
                    PC += 2;
                    cyc -= 4;
                    a = nz;
                    break;
                case 0xEE: // INC Abs
                    addr = mem_readw(PC);
                    PC += 2;
                    nz = (mem_read(addr)+1)&0xff;
                    mem_write(addr, nz);
                    cyc -= 6;
                    break;
                case 0xF0: // BEQ disp
                    disp = (byte)mem_read(PC++);
                    if (nz<=0) {
                        PC += disp;
                        cyc -= 3;
                    }
                    else
                        cyc -= 2;
                    break;
                case 0xF1: // SBC (Zpg),y
                    addr = mem_read(PC++);
                    work = mem_read(((mem_read(addr)) | (mem_read(addr+1))<<8)+y&0xffff);
                    nz = a-work-1+c;
                    c = ((~nz)>>8)&1;
                    v = (a^work)&(a^nz);
                    nz &= 0xff;
                    cyc -= 5;
                    a = nz;
                    break;
                case 0xF5: // SBC ZPG,X
                    addr = mem_read(PC++) + x & 0xff;
                    work = mem_read(addr);
                    nz = a-work-1+c;
                    c = ((~nz)>>8)&1;
                    v = (a^work)&(a^nz);
                    nz &= 0xff;
                    cyc -= 4;
                    a = nz;
                    break;
                case 0xF6: // INC Zpg,x
                    addr = mem_read(PC++)+x&0xff;
                    nz = (mem_read(addr)+1)&0xff;
                    mem_write(addr, nz);
                    cyc -= 6;
                    break;
                case 0xF8: // SED
                    p|=(1<<3);
                    cyc -= 2;
                    break;
                case 0xF9: // SBC ABS,Y
                    work = mem_read(((mem_readw(PC))+y&0xffff));
                    PC += 2;
                    nz = a-work-1+c;
                    c = ((~nz)>>8)&1;
                    v = (a^work)&(a^nz);
                    nz &= 0xff;
                    cyc -= 4;
                    a = nz;
                    break;
                case 0xFD: // SBC Abs+X
                    addr = mem_readw(PC);
                    PC += 2;
                    work = mem_read(addr+x&0xffff);
                    nz = a-work-1+c;
                    c = ((~nz)>>8)&1;
                    v = (a^work)&(a^nz);
                    nz &= 0xff;
                    cyc -= 4;
                    a = nz;
                    break;
                case 0xFE: // INC Abs+X
                    addr = (mem_readw(PC)) + x & 0xffff;
                    PC += 2;
                    nz = (mem_read(addr)+1)&0xff;
                    mem_write(addr, nz);
                    cyc -= 6;
                    break;
                default: // '*NOP
                    System.err.println("unknown opc="+Integer.toHexString(opc));
                    break;
                }
                // Leaves slow mode and restarts the outer loop, which splits the new PC into slot
                // and offset and resumes the fast path.
                is_slow_exec = false;
                continue;
            }
            // Reached only when the fast loop ended because the budget ran out.
            break;
        }

        // Restore CPU status.
        A = a;
        X = x;
        Y = y;
        S = s;
        // The locals go back to the fields, with P rebuilt by makeP. Any change made to the field
        // registers during the slice is overwritten here.
        P = makeP(p, c, v, nz);

        // Store accumulational data; a sprite DMA during the run has already debited cycles_pending.
        cycles_pending += cyc;
    }

    /**
     * Rebuilds P from the split flags: bits 2-5 from p, C from c, V from bit 7 of v moved down to
     * bit 6, N from nz bit 7, and Z when nz <= 0. For example, p=0x24, c=1, v=0x80 and nz=0 give
     * 0x67.
     */
    private final int makeP(int p, int c, int v, int nz)
    {
        int ret = p & 0x3c | (
            c | (v>>1)&0x40 | nz&0x80
        );
        if (nz <= 0)
            ret |= 0x02; // Z flag
        return ret;
    }

    private final void cpu_state_save(DataOutputStream out) throws IOException
    {
        // Layout: 2048 RAM bytes, four ints for the pages in slots 4-7, then cycles_pending and
        // the six registers as ints.
        out.write(RAM);
        // Slot contents are saved as indexes into ROM, or -1 when a slot holds no ROM page.
        for (int i=4; i<8; i++)
            out.writeInt(get_index(cpu_map[i], ROM));
        out.writeInt(cycles_pending);
        out.writeInt(A);
        out.writeInt(X);
        out.writeInt(Y);
        out.writeInt(S);
        out.writeInt(PC);
        out.writeInt(P);
    }

    private final void cpu_state_load(DataInputStream in) throws IOException
    {
        // Reads in the same order as cpu_state_save and points slots 4-7 back at the saved ROM
        // pages, so the same ROM must be loaded.
        in.read(RAM);
        for (int i=4; i<8; i++)
            cpu_map[i] = ROM[in.readInt()];
        cycles_pending = in.readInt();
        A = in.readInt();
        X = in.readInt();
        Y = in.readInt();
        S = in.readInt();
        PC = in.readInt();
        P = in.readInt();
    }

    // PPU specific functions //////////////////////////////////////////////////
    
    private final void ppu_init()
    {
        VRAM = new byte[13][1024];
        ppu_map = new byte[12][];
        spr_ram = new int[256];
        pal_ram = new int[32];
        ppu_addr_inc = 1;

        line_buf = new byte[256+8+8];
        patpix = new int[256*16];
        patdirty = new boolean[512];
        sprite_hit = new boolean[16];
        zero_array = new byte[256+8+8];
        true_array = new boolean[512];
        for (int i=0; i<true_array.length; i++)
            true_array[i] = true;

        // Map pattern tables to VRAM.
        for (int i=0; i<1024; i++)
            VRAM[12][i] = (byte)0xff;
        // Slots 0-7 start on pattern RAM pages 0-7; slots 8-11 get nametables when ppu_reset
        // applies mirroring.
        for (int i=0; i<8; i++)
            ppu_map[i] = VRAM[i];
    }

    /**
     * With CHR ROM, the page wraps modulo the 1 KiB page count: one header bank gives 8 pages, so
     * page 10 maps page 2. Without CHR ROM, page indexes VRAM directly and is not wrapped. Marking
     * the slot's tiles dirty makes the renderer decode them again.
     */
    public final void ppu_set_bank(int bank, int page)
    {
        if (num_8k_VROM_banks != 0)
            ppu_map[bank] = VROM[page%(num_8k_VROM_banks<<3)];
        else
            ppu_map[bank] = VRAM[page];
        patdirty(bank);
    }

    /**
     * Puts a VRAM page into any slot whether or not CHR ROM exists; only slots 0-7 mark tiles
     * dirty.
     */
    public final void ppu_set_vram_bank(int bank, int page)
    {
        ppu_map[bank] = VRAM[page];
        patdirty(bank);
    }

    /**
     * Nametable layout per mode. Horizontal shares $2000 with $2400 and $2800 with $2C00, vertical
     * shares $2000 with $2800 and $2400 with $2C00, and four-screen uses all four pages. Other
     * values change nothing.
     */
    public final void ppu_set_mirroring(int mirrormode)
    {
        switch (mirrormode) {
            case MIRROR_HORIZ:
                ppu_set_mirroring(0, 0, 1, 1);
                break;
            case MIRROR_VERT:
                ppu_set_mirroring(0, 1, 0, 1);
                break;
            case MIRROR_FOUR_SCREEN:
                ppu_set_mirroring(0, 1, 2, 3);
                break;
        }
    }

    /**
     * Arguments 0-3 pick VRAM pages 8-11 for $2000, $2400, $2800 and $2C00.
     */
    public final void ppu_set_mirroring(int n1, int n2, int n3, int n4)
    {
        ppu_map[0x8] = VRAM[8+n1];
        ppu_map[0x9] = VRAM[8+n2];
        ppu_map[0xa] = VRAM[8+n3];
        ppu_map[0xb] = VRAM[8+n4];
    }

    private final void ppu_reset()
    {
        // Runs after mapper.Reset in reset(), so the nametable slots end up in the header's
        // mirroring. All 512 tiles are then marked dirty.
        ppu_set_mirroring(mirroring);
        System.arraycopy(true_array, 0, patdirty, 0, 512);
    }

    private final void ppu_start_frame()
    {
        current_frame_line = 0;

        // updates the loopy_v here
        if ((PPU_R1&0x18) != 0)
            loopy_v = loopy_t;

        // Asked once per frame; the answer gates all drawing and setPixels calls until the next
        // frame.
        render_frame = gui.startFrame();
    }

    private final void ppu_end_frame()
    {
        if (render_frame)
            gui.endFrame();
    }

    private final void ppu_start_vblank()
    {
        // Set VBLANK flag.
        PPU_R2 |= 0x80;
    }

    private final void ppu_end_vblank()
    {
        // Clears vblank and sprite 0 hit; bit 5 stays until render_spr next recomputes it.
        PPU_R2 &= 0x3f;
    }

    private final void ppu_do_scanline_and_draw()
    {
        // NOW RENDER THE SCREEN /////////////////////////////////////////

        if ((PPU_R1&0x18) != 0) { // BG/SPR ON
            loopy_scanline_start();

            if (render_frame)
                render_bg();

            // Sprites are drawn after the background, because their priority and sprite 0 tests
            // read the finished line_buf.
            if ((PPU_R1&0x10) != 0) { // SPR ON
                // SPR
                if (render_frame)
                    render_spr();
                else
                    norender_spr();
            }

            loopy_next_line();
        }

        // draw to screen even if BG/SPR off.
        if (render_frame && current_frame_line>=8 && current_frame_line<240-8)
            gui.setPixels(current_frame_line, line_buf, loopy_x);

        current_frame_line++;
    }

    private final boolean ppu_NMI_enabled()
    {
        return (PPU_R0&0x80) != 0;
    }
    private final void ppu_rgb()
    {
    }
    /**
     * Every palette write, including those from state loads, is passed to the canvas so its
     * colours stay in step.
     */
    private final void ppu_set_palette(int addr, int data)
    {
        pal_ram[addr] = data;
        gui.setPalette(addr, data);
    }

    /**
     * Switching tables marks the 256 tiles of the new table dirty; for example, $1000 sets
     * patdirty[256..511]. Setting the same address again does nothing.
     */
    private final void ppu_set_bg_pattern_table_addr(int addr)
    {
        if (bg_pattern_table_addr != addr) {
            bg_pattern_table_addr = addr;
            System.arraycopy(true_array, 0, patdirty, addr>>4, 256); // update all bg banks
        }
    }

    private final void ppu_set_spr_pattern_table_addr(int addr)
    {
        if (spr_pattern_table_addr != addr) {
            spr_pattern_table_addr = addr;
            System.arraycopy(true_array, 0, patdirty, addr>>4, 256); // update all spr banks
        }
    }

    private final void ppu_state_save(DataOutputStream out) throws IOException
    {
        // Only VRAM pages 0-11 are saved; ppu_init rebuilds page 12.
        for (int i=0; i<12; i++)
            out.write(VRAM[i]);
        // Each slot is written as a flag (true for a VROM page) followed by an index into VROM or
        // VRAM, found by identity through get_index.
        for (int i=0; i<12; i++) {
            int index = get_index(ppu_map[i], VROM);
            if (index!=-1) {
                out.writeBoolean(true);
            }
            else {
                out.writeBoolean(false);
                index = get_index(ppu_map[i], VRAM);
            }
            out.writeInt(index);
        }
        for (int i=0; i<spr_ram.length; i++)
            out.writeInt(spr_ram[i]);
        for (int i=0; i<pal_ram.length; i++)
            out.writeInt(pal_ram[i]);

        out.writeInt(PPU_R0);
        out.writeInt(PPU_R1);
        out.writeInt(PPU_R2);
        out.writeInt(bg_pattern_table_addr);
        out.writeInt(spr_pattern_table_addr);
        out.writeInt(ppu_addr_inc);
        out.writeBoolean(toggle_2005_2006);
        out.writeInt(loopy_t);
        out.writeInt(loopy_v);
        out.writeInt(loopy_x);
        out.writeInt(spr_ram_rw_ptr);
        out.writeInt(read_2007_buffer);
    }

    private final void ppu_state_load(DataInputStream in) throws IOException
    {
        // Reads in the same order as ppu_state_save and points the slots back at the saved pages,
        // so the same ROM must be loaded.
        for (int i=0; i<12; i++)
            in.read(VRAM[i]);
        for (int i=0; i<12; i++)
            ppu_map[i] = (in.readBoolean()?VROM:VRAM)[in.readInt()];
        for (int i=0; i<spr_ram.length; i++)
            spr_ram[i] = in.readInt();
        // Palette entries go through ppu_set_palette so the canvas sees the restored colours.
        for (int i=0; i<pal_ram.length; i++)
            ppu_set_palette(i, in.readInt());

        PPU_R0 = in.readInt();
        PPU_R1 = in.readInt();
        PPU_R2 = in.readInt();
        bg_pattern_table_addr = in.readInt();
        spr_pattern_table_addr = in.readInt();
        ppu_addr_inc = in.readInt();
        toggle_2005_2006 = in.readBoolean();
        loopy_t = in.readInt();
        loopy_v = in.readInt();
        loopy_x = in.readInt();
        spr_ram_rw_ptr = in.readInt();
        read_2007_buffer = in.readInt();

        // Pattern memory and slots may have changed, so every cached tile row is decoded again
        // before its next use.
        System.arraycopy(true_array, 0, patdirty, 0, 512);
    }

    // Scroll registers (loopy_t / loopy_v / loopy_x).

    private final void loopy_scanline_start()
    {
        // At the start of each drawn line, copies the horizontal parts of loopy_t into loopy_v:
        // coarse X in bits 0-4 and the horizontal nametable bit 10. The vertical bits are kept.
        loopy_v = (loopy_v&0xfbe0)|(loopy_t&0x41f);
    }

    private final void loopy_next_line()
    {
        // Increment loopy_v.

        if ((loopy_v&0x7000) == 0x7000) {
            // Fine Y wrapped from 7 to 0, so coarse Y advances.
            loopy_v &= 0x8fff; // Clean FineY
            // Coarse Y 29 ends the 30-row nametable, so it resets to 0 and bit 11 flips to the
            // vertically adjacent nametable. Coarse Y 31, reachable only by a scroll or address
            // write, wraps to 0 without the flip.
            if ((loopy_v&0x03e0) == 0x03a0) { // Last line?
                loopy_v ^= 0x0800; // Switch vertical nametable
                loopy_v &= 0xfc1f; // Coarse Y=0
            }
            else {
                if ((loopy_v&0x03e0) == 0x03e0) // Coarse Y == 31?
                    loopy_v &= 0xfc1f; // Coarse Y=0
                else
                    loopy_v += 0x0020; // Coarse Y++
            }
        }
        else
            loopy_v += 0x1000; // FineY++
    }

    private final int ppu_read_vram(int addr)
    {
        // Slot addr>>10, offset addr&0x3ff. Addresses must be below $3000, and every caller here
        // passes one that is.
        return ppu_map[addr>>10][addr&0x3ff]&0xff;
    }

    private final void patdirty(int bank)
    {
        // Each 1 KiB slot holds 64 tiles, so slot n covers tiles n*64 to n*64+63. Nametable slots
        // 8-11 have no tile cache.
        if (bank < 8)
            System.arraycopy(true_array, 0, patdirty, bank<<6, 64); // 64 tiles per 1kiB bank
    }

    /**
     * Decodes one tile's eight rows into patpix and clears its dirty flag. Each row combines the
     * low-plane byte at tile*16+y with the high-plane byte 8 bytes later, working from bit 0 (the
     * rightmost pixel) and shifting left, so the leftmost pixel ends in bits 0-3. For example, a
     * low byte of 0x80 and high byte 0 give d = 0xD, a colour-1 opaque pixel at the far left.
     */
    private final void updatepatpix(int tile)
    {
        // Tiles 0-511 span both pattern tables.
        tile &= 0x1ff;

        for (int y=0; y<8; y++) {
            int a = (tile<<4)+y;
            int b = ppu_read_vram(a);
            int c = ppu_read_vram(a+8)<<1;
            int d = 0, e;

            for (int x=0; x<8; x++)
            {
                // e is the 2-bit colour. Nonzero colours also set 0xc, so render_bg's AND with
                // palette|3 yields 0 for transparent pixels.
                e = b&1 | c&2;
                d <<= 4;
                d |= e;
                if (e!=0)
                    d |= 0xc;
                b >>= 1;
                c >>= 1;
            }

            // store the row
            patpix[(tile<<3)|y] = d;
        }
        patdirty[tile] = false;
    }

    /**
     * Fills line_buf with 33 tiles of palette indexes for the current line, starting at loopy_v.
     * With the background disabled it zeroes the buffer, so sprites see a fully transparent
     * background.
     */
    private final void render_bg()
    {
        int th;
        int x;
        int e;
        int h, w;
        int name_addr, attr_addr, fine_y;

        if ((PPU_R1&8) == 0) {
            System.arraycopy(zero_array, 0, line_buf, 0, line_buf.length);
            return;
        }

        final int bg_pattern_table_addr = this.bg_pattern_table_addr;
        final int loopy_v = this.loopy_v;
        final boolean[] patdirty = this.patdirty;
        final int[] patpix = this.patpix;
        final boolean latch_mapper = this.latch_mapper;
        final byte[] line_buf = this.line_buf;

        x = loopy_v&31;
        h = (loopy_v&0x3e0)>>5;
        name_addr = 0x2000+(loopy_v&0xfff);
        // Attribute byte for this 4x4-tile block: base $23C0 plus the nametable select, plus
        // (coarse Y/4)*8 + coarse X/4.
        attr_addr = 0x23c0+(loopy_v&0xc00)+((h>>2)<<3)+(x>>2);
        // th (0 or 4) picks the top or bottom half of the attribute byte and x&2 the left or right
        // quarter, giving shifts of 0, 2, 4 or 6; the <<2 puts the two palette bits at bits 2-3.
        // For example, byte 0xE4 with coarse Y 2 and coarse X 0 shifts by 4 and gives 0x8, palette
        // 2.
        th = (h&2)<<1;
        e = (ppu_read_vram(attr_addr)<<2)>>(th|(x&2))&0xc;
        w = 0;
        fine_y = (loopy_v&0x7000)>>12;

        // 33 tiles leave a full 256 pixels after any fine-X offset of 0-7, which setPixels
        // receives.
        for (int t=0; t<33; t++)
        {
            // Pattern address = table base + tile number*16 + fine Y, so addr>>4 is the tile index
            // 0-511 used by the cache.
            int addr = bg_pattern_table_addr + (ppu_read_vram(name_addr)<<4) + fine_y;
            int tile = addr>>4;
            if (patdirty[tile])
                updatepatpix(tile);
            int b = patpix[(tile<<3)|fine_y];

            // latch mapper
            if (latch_mapper) {
                 // The 0xfc0 test is a quick filter; only tiles $FD and $FE of either table reach
                 // the mapper.
                 if ((addr&0xfc0) == 0xfc0) {
                     if (((addr&0xff0) == 0xfd0) || ((addr&0xff0) == 0xfe0))
                         mapper.PPU_Latch_FDFE(addr);
                 }
            }

            // Keeps the palette bits at 2-3 and opens the colour bits, so each nibble ANDs to
            // palette|colour, or to 0 when transparent. For example, palette 2 and colour 1 give
            // 0xB & 0xD = 0x9.
            e |= 3;
            line_buf[w] = (byte)(e&b);
            line_buf[w+1] = (byte)(e&(b>>4));
            line_buf[w+2] = (byte)(e&(b>>8));
            line_buf[w+3] = (byte)(e&(b>>12));
            line_buf[w+4] = (byte)(e&(b>>16));
            line_buf[w+5] = (byte)(e&(b>>20));
            line_buf[w+6] = (byte)(e&(b>>24));
            line_buf[w+7] = (byte)(e&(b>>28));
            w += 8;
            x++;
            name_addr++;

            // The attribute field changes every 2 tiles and the attribute byte every 4. After 32
            // tiles the row continues in the horizontally adjacent nametable.
            if ((x&1) == 0) {
                if ((x&3) == 0) {
                    if ((x&31) == 0) {
                        // Switch horizontal nametable
                        name_addr = (name_addr^0x400)-32;
                        // XOR flips the nametable bit and the subtractions go back to the start of
                        // the row. The attribute pointer ends one short, so the increment below
                        // lands on the row's first attribute byte.
                        attr_addr = (attr_addr^0x400)-8;
                        x -= 32;
                    }
                    attr_addr++;
                }
                e = (ppu_read_vram(attr_addr)<<2)>>(th|(x&2))&0xc;
            }
        }
    }

    /**
     * Draws the sprites covering the current line into line_buf and sets $2002 bits 6 and 5
     * through a local copy stored at the end. Because the hit test runs first, it sees background
     * pixels only. Because the drawing order is descending, lower-numbered sprites overwrite
     * higher ones.
     */
    private final void render_spr()
    {
        int r2 = PPU_R2;
        final int[] spr_ram = this.spr_ram;
        final int loopy_x = this.loopy_x;
        final boolean latch_mapper = this.latch_mapper;
        final boolean[] patdirty = this.patdirty;
        final int[] patpix = this.patpix;
        final byte[] line_buf = this.line_buf;

        int spr_h = (PPU_R0&0x20) != 0 ? 16 : 8;
        int spr_count = 0;

        // i==64 only checks sprite 0 hit; sprites are drawn from 63 down to 0.
        for (int i=64; i>=0; i--) {
            int spr = (i&0x3f)<<2;
            int y = spr_ram[spr]+1;
            int sprtop = current_frame_line-y;

            if (sprtop<0 || sprtop>=spr_h) // not in y range
                continue;

            // Counts every pass whose sprite covers this line, including the sprite 0 test pass.
            spr_count++;

            /* Find the real start of sprite. */
            int tile = spr_ram[spr+1];
            int attribute = spr_ram[spr+2];
            boolean vflip = (attribute&0x80)!=0;
            boolean hflip = (attribute&0x40)!=0;
            boolean behindbg = (attribute&0x20)!=0;
            int spos = sprtop;
            // Fine X is added so that sprite pixels land at the same line_buf positions as the
            // background pixels beneath them.
            int sstart = spr_ram[spr+3]+loopy_x;

            boolean start = i==64;
            // A vertical flip reads the rows bottom-up.
            if (vflip)
                spos = spr_h-1-spos;

            // In 8x16 mode, tile bit 0 selects the table ($1000 when odd) and the pair is the even
            // tile then the odd one. For example, tile $25 gives cache tile $124 for rows 0-7 and
            // $125 for rows 8-15, and tile $24 gives $24 and $25. 8x8 sprites instead use the
            // table from $2000 bit 3.
            if (spr_h == 16) {
                int psfix;

                if ((tile&1) != 0) {
                    psfix = 256;
                    if (spos<8)
                        psfix--;
                }
                else {
                    psfix = 0;
                    if (spos>=8)
                        psfix++;
                }

                tile = tile + psfix;
            }
            else
                tile = tile + (spr_pattern_table_addr>>4);

            // latch mapper
            if (latch_mapper) {
                // Same latch filter as render_bg, applied to the sprite's tile address.
                int addr = tile<<4;
                if ((addr&0xfc0) == 0xfc0) {
                    if (((addr&0xff0) == 0xfd0) || ((addr&0xff0) == 0xfe0))
                        mapper.PPU_Latch_FDFE(addr);
                }
            }
            if (patdirty[tile])
                updatepatpix(tile);
            // spos&7 picks the row within the 8-row tile chosen above.
            int bi = patpix[(tile<<3)|(spos&7)];

            // Sprite pixels use palette entries 16-31: the two attribute palette bits go to bits
            // 2-3 and 16 is added.
            attribute = ((attribute&3)<<2)+16;
            // The hit is set when the sprite row has any opaque pixel and any of the eight
            // line_buf bytes under the sprite is nonzero, without matching pixel to pixel. The
            // result is cached per row for skipped frames.
            if (start) {
                sprite_hit[sprtop] = false;

                if (bi != 0) {
                    int k=0;
                    do {
                        if (line_buf[sstart+k] != 0) {
                            r2 |= 0x40; // sprite hit
                            sprite_hit[sprtop] = true;
                            break;
                        }
                    } while ((++k) < 8);
                }
            }
            else {
                int b;
                // Behind-background sprites draw only where line_buf is 0. They show through
                // transparent background, but they also don't cover pixels already drawn by
                // higher-numbered sprites.
                if (behindbg) {
                    // A horizontal flip reads nibbles from the top down, since bits 28-31 hold the
                    // rightmost pixel.
                    if (hflip) {
                        if ((b = (bi>>28)&3) != 0)
                            if (line_buf[sstart] == 0) line_buf[sstart] = (byte)(attribute|b);
                        if ((b = (bi>>24)&3) != 0)
                            if (line_buf[sstart+1] == 0) line_buf[sstart+1] = (byte)(attribute|b);
                        if ((b = (bi>>20)&3) != 0)
                            if (line_buf[sstart+2] == 0) line_buf[sstart+2] = (byte)(attribute|b);
                        if ((b = (bi>>16)&3) != 0)
                            if (line_buf[sstart+3] == 0) line_buf[sstart+3] = (byte)(attribute|b);
                        if ((b = (bi>>12)&3) != 0)
                            if (line_buf[sstart+4] == 0) line_buf[sstart+4] = (byte)(attribute|b);
                        if ((b = (bi>>8)&3) != 0)
                            if (line_buf[sstart+5] == 0) line_buf[sstart+5] = (byte)(attribute|b);
                        if ((b = (bi>>4)&3) != 0)
                            if (line_buf[sstart+6] == 0) line_buf[sstart+6] = (byte)(attribute|b);
                        if ((b = bi&3) != 0)
                            if (line_buf[sstart+7] == 0) line_buf[sstart+7] = (byte)(attribute|b);
                    }
                    else {
                        if ((b = bi&3) != 0)
                            if (line_buf[sstart] == 0) line_buf[sstart] = (byte)(attribute|b);
                        if ((b = (bi>>4)&3) != 0)
                            if (line_buf[sstart+1] == 0) line_buf[sstart+1] = (byte)(attribute|b);
                        if ((b = (bi>>8)&3) != 0)
                            if (line_buf[sstart+2] == 0) line_buf[sstart+2] = (byte)(attribute|b);
                        if ((b = (bi>>12)&3) != 0)
                            if (line_buf[sstart+3] == 0) line_buf[sstart+3] = (byte)(attribute|b);
                        if ((b = (bi>>16)&3) != 0)
                            if (line_buf[sstart+4] == 0) line_buf[sstart+4] = (byte)(attribute|b);
                        if ((b = (bi>>20)&3) != 0)
                            if (line_buf[sstart+5] == 0) line_buf[sstart+5] = (byte)(attribute|b);
                        if ((b = (bi>>24)&3) != 0)
                            if (line_buf[sstart+6] == 0) line_buf[sstart+6] = (byte)(attribute|b);
                        if ((b = (bi>>28)&3) != 0)
                            if (line_buf[sstart+7] == 0) line_buf[sstart+7] = (byte)(attribute|b);
                    }
                }
                else {
                    // Front sprites overwrite whatever is there wherever their colour is nonzero.
                    if (hflip) {
                        if ((b = (bi>>28)&3) != 0)
                            line_buf[sstart] = (byte)(attribute|b);
                        if ((b = (bi>>24)&3) != 0)
                            line_buf[sstart+1] = (byte)(attribute|b);
                        if ((b = (bi>>20)&3) != 0)
                            line_buf[sstart+2] = (byte)(attribute|b);
                        if ((b = (bi>>16)&3) != 0)
                            line_buf[sstart+3] = (byte)(attribute|b);
                        if ((b = (bi>>12)&3) != 0)
                            line_buf[sstart+4] = (byte)(attribute|b);
                        if ((b = (bi>>8)&3) != 0)
                            line_buf[sstart+5] = (byte)(attribute|b);
                        if ((b = (bi>>4)&3) != 0)
                            line_buf[sstart+6] = (byte)(attribute|b);
                        if ((b = bi&3) != 0)
                            line_buf[sstart+7] = (byte)(attribute|b);
                    }
                    else {
                        if ((b = bi&3) != 0)
                            line_buf[sstart] = (byte)(attribute|b);
                        if ((b = (bi>>4)&3) != 0)
                            line_buf[sstart+1] = (byte)(attribute|b);
                        if ((b = (bi>>8)&3) != 0)
                            line_buf[sstart+2] = (byte)(attribute|b);
                        if ((b = (bi>>12)&3) != 0)
                            line_buf[sstart+3] = (byte)(attribute|b);
                        if ((b = (bi>>16)&3) != 0)
                            line_buf[sstart+4] = (byte)(attribute|b);
                        if ((b = (bi>>20)&3) != 0)
                            line_buf[sstart+5] = (byte)(attribute|b);
                        if ((b = (bi>>24)&3) != 0)
                            line_buf[sstart+6] = (byte)(attribute|b);
                        if ((b = (bi>>28)&3) != 0)
                            line_buf[sstart+7] = (byte)(attribute|b);
                    }
                }
            }
        }

        // Bit 5 reflects only this line's count and is cleared on lines with fewer than 8 passes.
        if (spr_count >= 8)
            r2 |= 0x20;
        else
            r2 &= 0xdf;

        PPU_R2 = r2;
    }

    /**
     * Skipped frames draw nothing and test only sprite 0's position. The hit bit is taken from the
     * row's sprite_hit entry, and bit 5 is left unchanged.
     */
    private final void norender_spr()
    {
        int spr_h = (PPU_R0&0x20) != 0 ? 16 : 8;
        int spr = 0;
        int y = spr_ram[spr]+1;
        int sprtop = current_frame_line-y;

        // Reuse the sprite 0 hit of the last rendered frame.
        if (sprtop < 0) {
            return;
        }
        if (sprtop >= spr_h) {
            return;
        }

        if (sprite_hit[sprtop]) {
            PPU_R2 |= 0x40;
        }
    }

    // MISC ////////////////////////////////////////////////////////////////////

    private final void joy_reset()
    {
        // Called on $4016 writes with bit 0 clear.
        gui.resetJoyPad();
    }

    private final int joy_read_pad1()
    {
        // Returns the canvas's next button bit for a $4016 read.
        return gui.readJoyPadBit();
    }

    private final int joy_read_pad2()
    {
        // A $4017 read gets 0 here.
        return 0;
    }
}
