/**
 * Emulates a banked cartridge controller. Reset picks a WRAM size from the ROM CRC and sets
 * default banks. MemoryWriteLow decodes 0x5100–0x5FFF writes into PRG and CHR modes, WRAM protect,
 * nametable sources, fill data, bank selects, the IRQ line and two multiplier operands, and
 * MemoryReadLow returns IRQ status, the product or VRAM[10] bytes. PRG selects go through
 * MMC5_set_CPU_bank, which maps ROM with set_CPU_bank or WRAM with MMC5_set_WRAM_bank. wb records
 * the WRAM page in CPU slots 3–6 (8 for none), and MemoryWrite and MemoryWriteSaveRAM write
 * through it only while the protect registers hold 2 and 1. HSync raises the scanline IRQ, and
 * PPU_Latch_RenderScreen picks between two chr_reg sets or per-tile banks from VRAM[10].
 */
public final class Mapper005 extends Mapper
{
	/**
	 * WRAM page held by each CPU slot; only indexes 3–6 are used here, and 8 marks a slot with no
	 * WRAM, so writes to it are dropped.
	 */
	int[] wb = new int[8];
	byte[][] wram = new byte[8][0x2000];
	int wram_size;

	/**
	 * Column 0 is set by 0x5120–0x5127 and column 1 by 0x5128–0x512B; sync_Chr_banks(h) applies
	 * column h.
	 */
	int[][] chr_reg = new int[8][2];

	int irq_enabled, irq_status, irq_line;
	int value0,value1;
	int wram_protect0, wram_protect1;
	int prg_size, chr_size, gfx_mode;
	int split_control, split_bank;

	public Mapper005(NESCore n)
	{
		super(n);
	}
	
	public final void Reset()
	{
		/* determine WRAM size */
		wram_size=1;
		// The listed CRCs get size 2, the next group size 3, and any other ROM keeps size 1;
		// MMC5_set_WRAM_bank reads this to fold bank numbers.
		if (nes.crc == 726961525
			|| nes.crc == -187872872
			|| nes.crc == -1884728234
			|| nes.crc == -1731665776
			|| nes.crc == 1474503051
			|| nes.crc == 793820472
			|| nes.crc == -1902485969
			|| nes.crc == -1251387183
			|| nes.crc == -423457697
			|| nes.crc == -852106519)
		{
			wram_size = 2;
		}
		if (nes.crc == -200143272
			|| nes.crc == 677778392
			|| nes.crc == 300592422
			|| nes.crc == -1782950093)
		{
			wram_size = 3;
		}
		MMC5_set_WRAM_bank(3,0);	/* these games always have WRAM at 6000 (MMC5 handles it) */

		// All four ROM slots 4–7 start on the last 8K bank.
		set_CPU_bank(4,num_8k_ROM_banks-1);
		set_CPU_bank(5,num_8k_ROM_banks-1);
		set_CPU_bank(6,num_8k_ROM_banks-1);
		set_CPU_bank(7,num_8k_ROM_banks-1);
		set_PPU_banks(0,1,2,3,4,5,6,7);
		for (int i=0;i<8;i++)
		{
			chr_reg[i][0] = i;
			// The second set defaults to 4 + (i & 3), e.g. i = 6 gives 6.
			chr_reg[i][1] = i&3;
			chr_reg[i][1] += 4;
		}
		wb[3]=0; wb[6]=wb[5]=wb[4]=8;
		// 2 and 1 are the pair the write paths require, so WRAM starts writable.
		wram_protect0=2;
		wram_protect1=1;

		prg_size=3;
		chr_size=3;
		gfx_mode=0;

		irq_enabled=0; irq_status=0; irq_line=0;
		split_control=0; split_bank=0;
	}

	public final int MemoryReadLow(int addr)
	{
		int result = addr >> 8;

		switch(addr)
		{
			case 0x5204:		/* irq status */
				// The read returns status and then clears bit 7, acknowledging a pending IRQ; bit
				// 6 is left set.
				result = irq_status;
				irq_status &= ~0x80;
				break;

			case 0x5205:
				// 0x5205 and 0x5206 give the low and high byte of the product, e.g. 200 × 3 =
				// 0x258 reads as 0x58 and 0x02.
				result = (value0 * value1) & 0xFF;
				break;
			case 0x5206:
				result = ((value0 * value1) & 0xFF00) >> 8;
				break;

			default:
				/* Nametable/Attribute/Pattern R/W */
				if ((addr >= 0x5C00) && (addr <= 0x5FFF))
				{
					// Outside modes 2 and 3, result stays the high address byte, e.g. 0x5C for
					// 0x5C00.
					if ((gfx_mode == 2) || (gfx_mode == 3))
						result = nes.VRAM[10][addr&0x3ff]&0xFF;
				}
				break;
		}
		return result;
	}

	public final void MemoryWriteLow(int addr, int value)
	{

		switch(addr)
		{
			case 0x5100:
				prg_size = value&0x3;
				break;

			case 0x5101:
				chr_size = value&0x3;
				break;

			case 0x5102:
				wram_protect0 = value&0x3;
				break;

			case 0x5103:
				wram_protect1 = value&0x3;
				break;

			case 0x5104:
				gfx_mode = value&0x3;
				break;

			case 0x5105:
				// Each 2-bit field, lowest first, picks the source for nametable slot 8+i, e.g.
				// 0x44 gives 0, 1, 0, 1.
				for (int i=0; i<4; i++)
				{
					set_VRAM_bank(8+i, value&3);
					value = value >> 2;
				}
				break;

			case 0x5106:
			{
				byte[] vram = nes.VRAM[11];	/* fill-mode tile */
				for (int i=0; i<0x3c0; i++)
					vram[i] = (byte)value;
			}
				break;

			case 0x5107:
			{
				byte[] vram = nes.VRAM[11];	/* fill-mode attribute bits */
				int val = value&0x3;
				// The 2-bit attribute is copied into all four positions, e.g. 2 becomes 0xAA.
				val = val | (val<<2) | (val<<4) | (val<<6);
				for (int i=0x3c0; i<0x400; i++)
					vram[i]=(byte)val;
			}
				break;

			case 0x5113:
				MMC5_set_WRAM_bank(3,value&7);
				break;

			case 0x5114:
			case 0x5115:
			case 0x5116:
			case 0x5117:
				// addr & 7 turns 0x5114–0x5117 into slot registers 4–7.
				MMC5_set_CPU_bank((addr&7), value);
				break;

			case 0x5120:
			case 0x5121:
			case 0x5122:
			case 0x5123:
			case 0x5124:
			case 0x5125:
			case 0x5126:
			case 0x5127:
				chr_reg[(addr&7)][0] = value;
				// Only set 0 is applied at once; set 1 takes effect when rendering calls
				// sync_Chr_banks(1).
				sync_Chr_banks(0);
				break;

			case 0x5128:
			case 0x5129:
			case 0x512A:
			case 0x512B:
				// Each of the four registers fills both halves of set 1.
				chr_reg[(addr&3)+0][1] = value;
				chr_reg[(addr&3)+4][1] = value;
				break;

			case 0x5200:
				split_control = value;
				break;

			case 0x5201:
				break;

			case 0x5202:
				split_bank = value&0x3f;
				break;

			case 0x5203:		/* irq line */
				irq_line = value;
				break;

			case 0x5204:		/* irq enabled */
				irq_enabled = value;
				break;

			case 0x5205:
				value0 = value;
				break;
			case 0x5206:
				value1 = value;
				break;

			default:
				/* Nametable/Attribute/Pattern R/W */
				if ((addr >= 0x5C00) && (addr <= 0x5FFF))
				{
					if (gfx_mode != 3)	/* in all modes except CPU only, we can write the VRAM */
						nes.VRAM[10][addr&0x3ff] = (byte)value;
				}
				break;
		}
	}

	public final void MemoryWriteSaveRAM(int addr, int value)
	{
		// Writes land only when both protect values match and slot 3 holds a WRAM page.
		if ((wram_protect0 == 2) && (wram_protect1 == 1))
		{
			if (wb[3] != 8)
				wram[wb[3]][addr&0x1fff] = (byte)value;	/* 6000-7fff */
		}
	}

	public final void MemoryWrite(int addr, int value)
	{
		// Slot 7 never gets WRAM here, so writes at 0xE000 and above are dropped.
		if ((wram_protect0 == 2) && (wram_protect1 == 1))
		{
			if ((addr >= 0x8000) && (addr <= 0x9fff))	/* 8000-9fff */
			{
				if (wb[4] != 8)
					wram[wb[4]][addr&0x1fff] = (byte)value;
			}
			else if ((addr >= 0xA000) && (addr <= 0xBFFF))	/* a000-bfff */
			{
				if (wb[5] != 8)
					wram[wb[5]][addr&0x1fff] = (byte)value;
			}
			else if ((addr >= 0xC000) && (addr <= 0xDFFF))	/* c000-dfff */
			{
				if (wb[6] != 8)
					wram[wb[6]][addr&0x1fff] = (byte)value;
			}
		}
	}

	public final void HSync(int scanline)
	{
		if (scanline <= 240)
		{
			// Bits 3–4 of PPU_R1 are the background and sprite enables.
			if ((scanline == irq_line) && ((nes.PPU_R1&0x18) != 0))	/* rendering must be on */
			{
				irq_status |= 0x80;	/* signal IRQ */
			}

			// The IRQ is reasserted on each visible line while both bit 7 flags stay set, until a
			// 0x5204 read clears status.
			if (((irq_status&0x80) != 0) && ((irq_enabled&0x80) != 0))	/* do we have an IRQ pending? */
			{
				nes.cpu_DoIRQ();
			}
		}
		else
		{
			// Bit 6 marks lines past 240; nothing here clears it.
			irq_status |= 0x40;
		}
	}

	public final void MMC5_set_CPU_bank(int reg, int value)
	{
		// prg_size picks 32K, 16K, 16K+8K+8K or 8K units; e.g. prg_size 1, reg 5, value 0x85 masks
		// to 4 and maps banks 4 and 5 into slots 4 and 5.
		if ((value&0x80) != 0)	/* ROM bank selected */
		{
			if ((prg_size == 0) && (reg == 7))
			{
				// Only reg 7 counts in 32K mode; masking with 0x7C aligns to four banks.
				set_CPU_bank(4,(value&0x7C)+0);
				set_CPU_bank(5,(value&0x7C)+1);
				set_CPU_bank(6,(value&0x7C)+2);
				set_CPU_bank(7,(value&0x7C)+3);
				wb[6]=wb[5]=wb[4]=8;
			}
			if (prg_size == 1)
			{
				if (reg == 5)
				{
					set_CPU_bank(4,(value&0x7E)+0);
					set_CPU_bank(5,(value&0x7E)+1);
					wb[5]=wb[4]=8;
				}
				if (reg == 7)
				{
					set_CPU_bank(6,(value&0x7E)+0);
					set_CPU_bank(7,(value&0x7E)+1);
					wb[6]=8;
				}
			}
			if (prg_size == 2)
			{
				if (reg == 5)
				{
					set_CPU_bank(4,(value&0x7E)+0);
					set_CPU_bank(5,(value&0x7E)+1);
					wb[5]=wb[4]=8;
				}
				if (reg == 6)
				{
					set_CPU_bank(6,(value&0x7F));
					wb[6]=8;
				}
				if (reg == 7) set_CPU_bank(7,(value&0x7F));
			}
			if (prg_size == 3)
			{
				if (reg == 4)
				{
					set_CPU_bank(4,(value&0x7F));
					wb[4]=8;
				}
				if (reg == 5)
				{
					set_CPU_bank(5,(value&0x7F));
					wb[5]=8;
				}
				if (reg == 6)
				{
					set_CPU_bank(6,(value&0x7F));
					wb[6]=8;
				}
				if (reg == 7) set_CPU_bank(7,(value&0x7F));
			}
		}
		else		/* WRAM selected */
		{
			// WRAM pairs start on an even page, e.g. value 3 maps pages 2 and 3.
			if ((prg_size == 1) && (reg == 5))
			{
				MMC5_set_WRAM_bank(4,(value&0x6)+0);
				MMC5_set_WRAM_bank(5,(value&0x6)+1);
			}
			if (prg_size == 2)
			{
				if (reg == 5)
				{
					MMC5_set_WRAM_bank(4,(value&0x6)+0);
					MMC5_set_WRAM_bank(5,(value&0x6)+1);
				}
				if (reg == 6) MMC5_set_WRAM_bank(6,(value&0x7));
			}
			if (prg_size == 3)
			{
				if (reg == 4) MMC5_set_WRAM_bank(4,(value&0x7));
				if (reg == 5) MMC5_set_WRAM_bank(5,(value&0x7));
				if (reg == 6) MMC5_set_WRAM_bank(6,(value&0x7));
			}
		}
	}

	public final void MMC5_set_WRAM_bank(int slot, int bank)
	{
		// Bank 8 passes unchanged; others fold by wram_size, e.g. size 2 turns bank 5 into 1 and
		// size 1 turns it into 8.
		if (bank != 8)
		{
			switch(wram_size)
			{
				case 1:	/* no WRAM, return open bus value */
					if (bank > 3)
						bank = 8;
					else
						bank = 0;
					break;
				case 2:	/* mask off b2 */
					if (bank > 3)
						bank = 1;
					else
						bank = 0;
					break;
				case 3:	/* map 0-2 to correct memory */
					if (bank > 3)
						bank = 8;
					break;
				case 4:	/* map 0-4 to correct memory */
					if (bank > 3)
						bank = 4;
					break;
			}
		}

		wb[slot]=bank;
		// With bank 8 the previous cpu_map entry stays; otherwise the slot points at the wram page
		// that the write paths fill.
		if (bank != 8) nes.cpu_map[slot] = wram[bank];
	}

	public final int PPU_Latch_RenderScreen(int t, int sx_y)
	{
		int tbl;
		// The VRAM[10] byte at sx_y picks a 4K CHR bank from its low 6 bits for both halves and
		// returns its top bits at bits 2–3 with bit 0 set; e.g. 0xC5 maps 1K banks 20–23 and
		// returns 0x0D.
		if ((gfx_mode == 1) && (t == 1))
		{
			byte[] vram = nes.VRAM[10];
			tbl = (vram[sx_y]&63);
			tbl = tbl<<2;
			set_PPU_banks(tbl, tbl+1, tbl+2, tbl+3, tbl, tbl+1, tbl+2, tbl+3);
			tbl = (vram[sx_y]&0xC0)>>4;
			tbl |= 1;
		}
		else
		{
			tbl = 0;
			// t indexes chr_reg, so it must be 0 or 1.
			sync_Chr_banks(t);
		}
		return tbl;
	}

	public final void sync_Chr_banks(int h)
	{
		// chr_size 0–3 selects 8K, 4K, 2K or 1K units, scaled to 1K indexes; e.g. chr_size 1 with
		// chr_reg[3][h] = 2 maps banks 8–11.
		if (chr_size == 0)
		{
			/* 8K banks */
			set_PPU_bank(0,chr_reg[7][h]*8+0);
			set_PPU_bank(1,chr_reg[7][h]*8+1);
			set_PPU_bank(2,chr_reg[7][h]*8+2);
			set_PPU_bank(3,chr_reg[7][h]*8+3);
			set_PPU_bank(4,chr_reg[7][h]*8+4);
			set_PPU_bank(5,chr_reg[7][h]*8+5);
			set_PPU_bank(6,chr_reg[7][h]*8+6);
			set_PPU_bank(7,chr_reg[7][h]*8+7);
		}
		else if (chr_size == 1)
		{
			/* 4K banks */
			set_PPU_bank(0,chr_reg[3][h]*4+0);
			set_PPU_bank(1,chr_reg[3][h]*4+1);
			set_PPU_bank(2,chr_reg[3][h]*4+2);
			set_PPU_bank(3,chr_reg[3][h]*4+3);
			set_PPU_bank(4,chr_reg[7][h]*4+0);
			set_PPU_bank(5,chr_reg[7][h]*4+1);
			set_PPU_bank(6,chr_reg[7][h]*4+2);
			set_PPU_bank(7,chr_reg[7][h]*4+3);
		}
		else if (chr_size == 2)
		{
			/* 2K banks */
			set_PPU_bank(0,chr_reg[1][h]*2+0);
			set_PPU_bank(1,chr_reg[1][h]*2+1);
			set_PPU_bank(2,chr_reg[3][h]*2+0);
			set_PPU_bank(3,chr_reg[3][h]*2+1);
			set_PPU_bank(4,chr_reg[5][h]*2+0);
			set_PPU_bank(5,chr_reg[5][h]*2+1);
			set_PPU_bank(6,chr_reg[7][h]*2+0);
			set_PPU_bank(7,chr_reg[7][h]*2+1);
		}
		else
		{
			/* 1K banks */
			set_PPU_bank(0,chr_reg[0][h]);
			set_PPU_bank(1,chr_reg[1][h]);
			set_PPU_bank(2,chr_reg[2][h]);
			set_PPU_bank(3,chr_reg[3][h]);
			set_PPU_bank(4,chr_reg[4][h]);
			set_PPU_bank(5,chr_reg[5][h]);
			set_PPU_bank(6,chr_reg[6][h]);
			set_PPU_bank(7,chr_reg[7][h]);
		}
	}
}
