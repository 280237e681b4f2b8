/**
 * Uses a command register: a write in the 0x8000 range stores a command. A later write in the
 * 0xA000 range applies its data to the PPU slot, CPU bank, mirroring or interrupt field that the
 * command's low nibble selects. HSync counts a 16-bit value down while enabled. Reset sets patch
 * for one ROM checksum.
 */
public final class Mapper069 extends Mapper {
    /**
     * Holds the last command, and only its low nibble is used. It persists, so several 0xA000
     * writes can reuse one command.
     */
    int[] regs = new int[1];
    int irq_enabled, irq_counter;
    public Mapper069(NESCore c) {
        super(c);
    }
    public final void Reset() {
        patch = 0;
        if (nes.crc==0xAD28AEF6){
            patch = 1;
        }
        set_CPU_banks( 0, 1, num_8k_ROM_banks-2, num_8k_ROM_banks-1 );
        if ( num_1k_VROM_banks != 0 )
            set_PPU_banks( 0, 1, 2, 3, 4, 5, 6, 7 );

        irq_enabled = 0;
        irq_counter = 0;
    }

    public final void MemoryWrite( int adr, int data ) {
        switch(adr&0xe000) {
        case 0x8000: regs[0] = data; break;
        case 0xa000:
            switch(regs[0]&0xf) {
            case 0x00: set_PPU_bank0( data ); break;
            case 0x01: set_PPU_bank1( data ); break;
            case 0x02: set_PPU_bank2( data ); break;
            case 0x03: set_PPU_bank3( data ); break;
            case 0x04: set_PPU_bank4( data ); break;
            case 0x05: set_PPU_bank5( data ); break;
            case 0x06: set_PPU_bank6( data ); break;
            case 0x07: set_PPU_bank7( data ); break;

            case 0x08:
                // If patch is set, or bit 6 of data is set, this command changes nothing.
                if ( patch==0 && (data&0x40)==0 )
                    set_CPU_bank( 3, data );
                break;
            case 0x09: set_CPU_bank4( data ); break;
            case 0x0a: set_CPU_bank5( data ); break;
            case 0x0b: set_CPU_bank6( data ); break;

            case 0x0c:
                switch(data&3) {
                case 0: set_mirroring( NESCore.MIRROR_VERT ); break;
                case 1: set_mirroring( NESCore.MIRROR_HORIZ ); break;
                case 2: set_mirroring( 0, 0, 0, 0 ); break;
                case 3: set_mirroring( 1, 1, 1, 1 ); break;
                }
                break;
            case 0x0d:
                irq_enabled = data;
                break;
            case 0x0e:
                // Commands 0x0e and 0x0f replace the low and high byte of the counter and keep the
                // other byte.
                irq_counter = (irq_counter&0xFF00) | data;
                break;
            case 0x0f:
                irq_counter = (irq_counter&0x00FF) | data << 8;
                break;
            }
        }
    }

    public final void HSync( int scanline ) {
        if ( irq_enabled != 0 ) {
            // Each call takes 113 off the counter. A counter of 300 drops to 187, then to 74, and
            // fires on the third call. After that it stays 0 and fires on every call while
            // enabled.
            if ( irq_counter <= 113 ) {
                nes.cpu_DoIRQ();
                irq_counter = 0;
            } else irq_counter -= 113;
        }
    }
}
