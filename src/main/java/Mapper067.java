/**
 * Maps 2K pattern pairs and a 16K program block from register writes decoded by address, sets
 * mirroring, and runs a scanline interrupt counter. MemoryWrite loads the latch and the enable
 * flag, and HSync reads them once per scanline. Reset puts the last two 8K ROM banks and the last
 * four 1K VROM banks at the top, then clears the counter state.
 */
public final class Mapper067 extends Mapper {
    private int irq_enabled, irq_counter, irq_latch;
    public Mapper067(NESCore c) {
        super(c);
    }

    public final void Reset() {
        set_CPU_banks( 0, 1, num_8k_ROM_banks-2, num_8k_ROM_banks-1 );
        set_PPU_banks( 0, 1, 2, 3, num_1k_VROM_banks-4, num_1k_VROM_banks-3, num_1k_VROM_banks-2, num_1k_VROM_banks-1 );
        irq_enabled = 0;
        irq_counter = 0;
        irq_latch   = 0;
    }

    public final void MemoryWrite( int adr, int data ) {
        // Masking with 0xF800 folds each 2K address range onto one register, so any address from
        // 0x8800 to 0x8FFF selects the first pattern pair.
        switch(adr&0xF800) {
        case 0x8800:
            set_PPU_bank0( 0+data*2 );
            set_PPU_bank1( 1+data*2 );
            break;
        case 0x9800:
            set_PPU_bank2( 0+data*2 );
            set_PPU_bank3( 1+data*2 );
            break;
        case 0xA800:
            set_PPU_bank4( 0+data*2 );
            set_PPU_bank5( 1+data*2 );
            break;
        case 0xB800:
            set_PPU_bank6( 0+data*2 );
            set_PPU_bank7( 1+data*2 );
            break;

        case 0xC800:
            irq_counter = irq_latch;
            irq_latch = data;
            break;

        case 0xD800:
            // Only bit 4 is kept, so irq_enabled is either 0 or 0x10.
            irq_enabled = data&0x10;
            break;
            
        case 0xE800:
            switch(data&3) {
            case 0: set_mirroring( NESCore.MIRROR_VERT ); break;
            case 1: set_mirroring( NESCore.MIRROR_HORIZ ); break;
            case 2: set_mirroring( 0, 0, 0, 0 ); break;
            case 3: set_mirroring( 1, 1, 1, 1 ); break;
            }
            break;

        case 0xF800:
            set_CPU_bank4( 0+data*2 );
            set_CPU_bank5( 1+data*2 );
            break;
        }
    }

    public final void HSync( int scanline ) {
        // Counts only scanlines 0–239, and only while bit 3 or bit 4 of PPU_R1 is set.
        if ( irq_enabled != 0 && (scanline>=0) && (scanline<=239) && ((nes.PPU_R1&0x18) != 0 )) {
            irq_counter--;
            // The counter is masked to 8 bits after this test. From 0 it wraps to 0xFF, and the
            // interrupt fires on the tenth call, when it reaches 0xF6.
            if ( irq_counter == 0xF6 ) {
                irq_counter = irq_latch;
                nes.cpu_DoIRQ();
            }
            irq_counter &= 0xFF;
        }
    }
}
