/**
 * MMC2
 */
public final class Mapper009 extends Mapper {

	// Registers
	private int[] regs = new int[6];

	/**
	 * Bits 4–11 of the last latched PPU address; 0xFD selects the first register of a pair, any
	 * other value the second.
	 */
	private int latch_0000;
	private int latch_1000;

	public Mapper009(NESCore n) {
		super(n);
		// This flag makes the core call PPU_Latch_FDFE.
		n.latch_mapper = true;

	}

	public final void Reset() {
		// Slot 4 is switchable; slots 5–7 stay on the last three 8K banks.
		set_CPU_banks(0, num_8k_ROM_banks - 3, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
		for (int i = 0; i < regs.length; i++)
			regs[i] = 0;
		// With both latches starting at 0xFE, regs[2] = 4 makes the low half show 4K bank 4.
		regs[2] = 4;
		latch_0000 = 0xFE;
		latch_1000 = 0xFE;
		set_VROM_0000();
		set_VROM_1000();
	}

	public final void PPU_Latch_FDFE(int addr) {
		if ((addr & 0x1000) != 0) {
			// E.g. an access at 0x1FD8 stores 0xFD for the upper half.
			latch_1000 = (addr & 0xff0) >> 4;
			set_VROM_1000();
		} else {
			latch_0000 = (addr & 0xff0) >> 4;
			set_VROM_0000();
		}
	}

	private final void set_VROM_0000() {
		int bank = latch_0000 == 0xfd ? regs[1] : regs[2];
		// Shifting by 2 turns a 4K bank into its first 1K bank.
		bank = bank << 2;
		set_PPU_bank(0, bank + 0);
		set_PPU_bank(1, bank + 1);
		set_PPU_bank(2, bank + 2);
		set_PPU_bank(3, bank + 3);
	}

	private final void set_VROM_1000() {
		int bank = latch_1000 == 0xfd ? regs[3] : regs[4];
		bank = bank << 2;
		set_PPU_bank(4, bank + 0);
		set_PPU_bank(5, bank + 1);
		set_PPU_bank(6, bank + 2);
		set_PPU_bank(7, bank + 3);
	}

	public final void MemoryWrite(int addr, int value) {
		switch (addr & 0xF000) {
		case 0xA000:
			regs[0] = value;
			set_CPU_bank4(regs[0]);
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

	/**
	 * Rebuilds both halves from regs and the latches, which are not mapped anywhere else after
	 * they are set.
	 */
	void SNSS_fixup() {
		set_VROM_0000();
		set_VROM_1000();
	}

}
