/**
 * Base of the cartridge mappers. NESCore calls the hooks, which do nothing unless a mapper
 * overrides them; the bank helpers hand on to NESCore. CPU slots are cpu_map's 8K slots (4-7 for
 * $8000-$FFFF, 3 for $6000), PPU slots ppu_map's 1K slots (0-7 patterns, 8-11 nametables).
 */
public abstract class Mapper {
    /**
     * The core every bank helper forwards to; subclasses reach its memory and PPU only through
     * these calls.
     */
    protected final NESCore nes;
    protected final int mapper_no;
    /**
     * An 8K count derived from the 16K header count, for example 4 PRG banks of 16K give 8 blocks
     * numbered 0-7.
     */
    protected final int num_8k_ROM_banks;
    /**
     * A 1K count derived from the 8K CHR count, for example 2 give 16; it is 0 for an image with
     * no CHR.
     */
    protected final int num_1k_VROM_banks;
    protected int patch;

    /**
     * The counts are copied once from nes, so its header fields, mapper_no included, must be set
     * before the mapper is built; later changes to them are not seen here.
     */
    public Mapper(NESCore nes) {
        this.nes = nes;
        mapper_no = nes.mapper_no;
        num_8k_ROM_banks = nes.num_16k_ROM_banks * 2;
        num_1k_VROM_banks = nes.num_8k_VROM_banks * 8;
    }

    /**
     * The mapper for an iNES mapper number, or null when none is supported.
     */
    public static Mapper createMapper(int no, NESCore nes) {
        // Numbers without a case fall through to null, which the caller has to check; several
        // numbers share MapperOther, which must then tell them apart by mapper_no.
        switch (no) {
        case 5: return new Mapper005(nes);
        case 9: return new Mapper009(nes);
        case 10: return new Mapper010(nes);
        case 66: return new Mapper066(nes);
        case 67: return new Mapper067(nes);
        case 69: return new Mapper069(nes);
        case 73: return new Mapper073(nes);
        case 85: return new Mapper085(nes);
        case 0: case 2: case 3: case 70: case 80: case 87: case 93: case 122: case 184: case 185:
            return new MapperOther(nes);
        }
        return null;
    }

    public void Reset() {}
    /**
     * Unless overridden, a read here answers 0 for every address.
     */
    public int MemoryReadLow(int addr) { return 0; }
    public void MemoryReadSaveRAM(int addr) {}
    public void MemoryWriteLow(int addr, int data) {}
    public void MemoryWriteSaveRAM(int addr, int data) {}
    public void MemoryWrite(int addr, int data) {}
    public void HSync(int scanline) {}
    public void VSync() {}
    public void PPU_Latch_FDFE(int addr) {}

    /**
     * Slot and page go to the core unchanged; the numbered variants below only fix the slot.
     */
    public final void set_CPU_bank(int slot, int page) { nes.cpu_set_bank(slot, page); }
    public final void set_CPU_bank4(int page) { set_CPU_bank(4, page); }
    public final void set_CPU_bank5(int page) { set_CPU_bank(5, page); }
    public final void set_CPU_bank6(int page) { set_CPU_bank(6, page); }
    public final void set_CPU_bank7(int page) { set_CPU_bank(7, page); }
    /**
     * Slots are set in order 4 to 7, one core call each.
     */
    public final void set_CPU_banks(int p4, int p5, int p6, int p7) {
        set_CPU_bank(4, p4);
        set_CPU_bank(5, p5);
        set_CPU_bank(6, p6);
        set_CPU_bank(7, p7);
    }

    /**
     * Slot and page go to the core unchanged; slots 8-11 are not reached by the numbered variants
     * below.
     */
    public final void set_PPU_bank(int slot, int page) { nes.ppu_set_bank(slot, page); }
    public final void set_PPU_bank0(int page) { set_PPU_bank(0, page); }
    public final void set_PPU_bank1(int page) { set_PPU_bank(1, page); }
    public final void set_PPU_bank2(int page) { set_PPU_bank(2, page); }
    public final void set_PPU_bank3(int page) { set_PPU_bank(3, page); }
    public final void set_PPU_bank4(int page) { set_PPU_bank(4, page); }
    public final void set_PPU_bank5(int page) { set_PPU_bank(5, page); }
    public final void set_PPU_bank6(int page) { set_PPU_bank(6, page); }
    public final void set_PPU_bank7(int page) { set_PPU_bank(7, page); }
    /**
     * Slots are set in order 0 to 7, one core call each.
     */
    public final void set_PPU_banks(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7) {
        set_PPU_bank(0, p0);
        set_PPU_bank(1, p1);
        set_PPU_bank(2, p2);
        set_PPU_bank(3, p3);
        set_PPU_bank(4, p4);
        set_PPU_bank(5, p5);
        set_PPU_bank(6, p6);
        set_PPU_bank(7, p7);
    }

    /**
     * Slots 0-7 take a raw VRAM page; the nametable slots 8-11 take nametable 0-3 (VRAM page 8-11).
     */
    public final void set_VRAM_bank(int slot, int page) {
        // For example set_VRAM_bank(9, 1) maps VRAM page 9 into slot 9, while set_VRAM_bank(2, 5)
        // maps page 5 into slot 2.
        nes.ppu_set_vram_bank(slot, slot >= 8 ? page + 8 : page);
    }

    public final void set_mirroring(int mode) { nes.ppu_set_mirroring(mode); }
    /**
     * Four values, one per nametable slot, as opposed to the single mode of the other overload;
     * both are passed on unchanged.
     */
    public final void set_mirroring(int n1, int n2, int n3, int n4) { nes.ppu_set_mirroring(n1, n2, n3, n4); }
}
