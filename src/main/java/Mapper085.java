/**
 * Maps CPU slots 4–6 and eight 1K pattern slots, and falls back to VRAM banks when the ROM has no
 * VROM. It also sets mirroring and runs an up-counting scanline interrupt. MemoryWrite sets the
 * latch and the enable bits that HSync reads. Writing 0xF000 with bit 1 set copies the latch into
 * the counter at that moment, so the latch must be written before it.
 */
public final class Mapper085 extends Mapper {
    private int irq_enabled, irq_counter, irq_latch;
    public Mapper085(NESCore c) {
        super(c);
    }

    public final void Reset() {
        set_CPU_banks( 0, 1, num_8k_ROM_banks-2, num_8k_ROM_banks-1 );
        if(num_1k_VROM_banks!=0) {
            set_PPU_banks( 0, 1, 2, 3, 4, 5, 6, 7 );
        } else {
            set_VRAM_bank( 0, 0 );
            set_VRAM_bank( 1, 0 );
            set_VRAM_bank( 2, 0 );
            set_VRAM_bank( 3, 0 );
            set_VRAM_bank( 4, 0 );
            set_VRAM_bank( 5, 0 );
            set_VRAM_bank( 6, 0 );
            set_VRAM_bank( 7, 0 );
        }
        irq_enabled = 0;
        irq_counter = 0;
        irq_latch   = 0;
    }

    public final void MemoryWrite( int adr, int data ) {
        // Masking with 0xF038 keeps the high nibble and bits 3–5. Offsets 0x08 and 0x10 both reach
        // the second register of each range, and offset 0 reaches the first. Other offsets, such
        // as 0x18, match no case.
        switch(adr&0xF038) {
        case 0x8000: set_CPU_bank4( data ); break;
        case 0x8008: case 0x8010: set_CPU_bank5( data ); break;
        case 0x9000: set_CPU_bank6( data ); break;

        case 0xa000:
            // Without VROM, the same registers select VRAM banks instead, matching the choice
            // Reset makes.
            if (num_1k_VROM_banks != 0)
                set_PPU_bank0( data );
            else set_VRAM_bank( 0, data );
            break;
        case 0xa008: case 0xa010:
            if (num_1k_VROM_banks != 0)
                set_PPU_bank1( data );
            else set_VRAM_bank( 1, data );
            break;
        case 0xb000:
            if (num_1k_VROM_banks != 0)
                set_PPU_bank2( data );
            else set_VRAM_bank( 2, data );
            break;
        case 0xb008: case 0xb010:
            if (num_1k_VROM_banks != 0)
                set_PPU_bank3( data );
            else set_VRAM_bank( 3, data );
            break;
        case 0xc000:
            if (num_1k_VROM_banks != 0)
                set_PPU_bank4( data );
            else set_VRAM_bank( 4, data );
            break;
        case 0xc008: case 0xc010:
            if (num_1k_VROM_banks != 0)
                set_PPU_bank5( data );
            else set_VRAM_bank( 5, data );
            break;
        case 0xd000:
            if (num_1k_VROM_banks != 0)
                set_PPU_bank6( data );
            else set_VRAM_bank( 6, data );
            break;
        case 0xd008: case 0xd010:
            if (num_1k_VROM_banks != 0)
                set_PPU_bank7( data );
            else set_VRAM_bank( 7, data );
            break;

        case 0xe000:
            switch(data&3) {
            case 0: set_mirroring( NESCore.MIRROR_VERT ); break;
            case 1: set_mirroring( NESCore.MIRROR_HORIZ ); break;
            case 2: set_mirroring( 0, 0, 0, 0 ); break;
            case 3: set_mirroring( 1, 1, 1, 1 ); break;
            }
            break;
        case 0xE008: case 0xE010:
            irq_latch = data;
            break;

        case 0xF000:
            irq_enabled = data&3;
            if ( (irq_enabled&2) != 0 ) {
                irq_counter = irq_latch;
            }
            break;
        case 0xF008: case 0xF010:
            // Copies bit 0 into both low bits: 1 becomes 3 and keeps counting on, while 0 or 2
            // becomes 0 and turns it off.
            irq_enabled = (irq_enabled&0x01) * 3;
            break;
        }
    }

    public final void HSync( int scanline ) {
        if ( (irq_enabled&2) != 0 ) {
            // Counting up from the latch, a latch of 0xFD reaches 0xFF on the second call and
            // fires on the third, then reloads. The interrupt therefore repeats every 0x100 minus
            // latch calls.
            if ( irq_counter==0xFF ) {
                nes.cpu_DoIRQ();
                irq_counter = irq_latch;
            } else irq_counter++;
        }
    }
}
