/**
 * MMC4
 */
public final class Mapper010 extends Mapper {

	// Registers
	private int[] regs = new int[6];

	private int latch_0000;
	private int latch_1000;

	public Mapper010(NESCore n) {
		super(n);
		n.latch_mapper = true;

	}

	public final void Reset() {
		// Slots 4 and 5 start on banks 0 and 1 and switch together as one 16K unit; the last two
		// stay fixed.
		set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
		for (int i = 0; i < regs.length; i++)
			regs[i] = 0;
		regs[2] = 4;
		latch_0000 = 0xFE;
		latch_1000 = 0xFE;
		set_VROM_0000();
		set_VROM_1000();
	}

	public final void PPU_Latch_FDFE(int addr) {
		if ((addr & 0x1000) != 0) {
			// The latched value picks regs[3] or regs[4] for the upper half.
			latch_1000 = (addr & 0xff0) >> 4;
			set_VROM_1000();
		} else {
			latch_0000 = (addr & 0xff0) >> 4;
			set_VROM_0000();
		}
	}

	private final void set_VROM_0000() {
		int bank = latch_0000 == 0xfd ? regs[1] : regs[2];
		// The 4K bank becomes four consecutive 1K banks, e.g. 3 gives 12–15.
		bank = bank << 2;
		set_PPU_bank0(bank + 0);
		set_PPU_bank1(bank + 1);
		set_PPU_bank2(bank + 2);
		set_PPU_bank3(bank + 3);
	}

	private final void set_VROM_1000() {
		int bank = latch_1000 == 0xfd ? regs[3] : regs[4];
		bank = bank << 2;
		set_PPU_bank4(bank + 0);
		set_PPU_bank5(bank + 1);
		set_PPU_bank6(bank + 2);
		set_PPU_bank7(bank + 3);
	}

	public final void MemoryWrite(int addr, int value) {
		switch (addr & 0xF000) {
		case 0xA000:
			regs[0] = value;
			int b = regs[0];
			// A 16K bank b maps 8K banks 2b and 2b+1, e.g. 3 gives 6 and 7.
			set_CPU_bank4(b << 1);
			set_CPU_bank5(1 + (b << 1));
			break;
		case 0xB000:
			regs[1] = value;
			set_VROM_0000();
			break;
		case 0xC000:
			regs[2] = value;
			set_VROM_0000();
			break;
		case 0xD000:
			regs[3] = value;
			set_VROM_1000();
			break;
		case 0xE000:
			regs[4] = value;
			set_VROM_1000();
			break;
		case 0xF000:
			regs[5] = value;
			// Bit 0 set selects horizontal mirroring, clear selects vertical.
			if ((regs[5] & 1) != 0)
				set_mirroring(NESCore.MIRROR_HORIZ);
			else
				set_mirroring(NESCore.MIRROR_VERT);
			break;
		}

	}

}
