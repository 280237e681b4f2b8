/**
 * Serves several simple mapper numbers in one class, branching on mapper_no in Reset,
 * MemoryWriteSaveRAM and MemoryWrite. Reset sets the starting banks and, for some numbers, a patch
 * flag from the ROM checksum. The write handlers then decode bank numbers from the written bytes,
 * some through the save-RAM range and some through the upper range. A number with no case here
 * does nothing in any of the three handlers.
 */
public class MapperOther extends Mapper {
    public MapperOther(NESCore c) {
        super(c);
    }

    public final void Reset() {
        switch(mapper_no ) {
        case 0:
            // Smaller ROMs repeat across all four slots: two 8K banks map as 0,1,0,1, and a single
            // bank fills every slot.
            if ( num_8k_ROM_banks > 2 )
                set_CPU_banks( 0, 1, 2, 3 );
            else if ( num_8k_ROM_banks > 1 )
                set_CPU_banks( 0, 1, 0, 1 );
            else
                set_CPU_banks( 0, 0, 0, 0 );
            if ( num_1k_VROM_banks != 0 )
                set_PPU_banks( 0, 1, 2, 3, 4, 5, 6, 7 );
            break;
        case 70:
            patch = 0;
            // For these checksums, the patch flag makes MemoryWrite switch between horizontal and
            // vertical mirroring instead of single-screen mirroring.
            if ( nes.crc == 0xA59CA2EF || nes.crc == 0x10BB8F9A ) {
                patch = 1;
            }
            set_CPU_banks( 0, 1, num_8k_ROM_banks-2, num_8k_ROM_banks-1 );
            break;
        case 122: case 184:
            set_CPU_banks( 0, 1, 2, 3 );
            break;
        case 185:
            set_CPU_banks( 0, 1, 2, 3 );
            // MemoryWrite case 185 reads this flag to decide which written values enable the
            // pattern banks.
            patch = 0;
            if (nes.crc==0xB36457C7) {
                patch = 1;
            }
            break;
        case 80:
        {
            patch = 0;
            // For this checksum, writes to 0x7ef0 and 0x7ef1 also switch VRAM banks 8–11 by bit 7
            // of the data.
            if (nes.crc==0x9832D15A) {
                patch = 1;
            }
            set_CPU_banks( 0, 1, num_8k_ROM_banks-2, num_8k_ROM_banks-1 );
            if(num_1k_VROM_banks!=0) {
                set_PPU_banks( 0, 1, 2, 3, 4, 5, 6, 7 );
            }
            break;
        }
        case 87:
            set_CPU_banks( 0, 1, 2, 3 );
            if( num_1k_VROM_banks!=0 ) {
                set_PPU_banks( 0, 1, 2, 3, 4, 5, 6, 7 );
            }
            break;
        case 2:
            set_CPU_banks( 0, 1, num_8k_ROM_banks-2, num_8k_ROM_banks-1 );
            break;
        case 93:
            set_CPU_banks( 0, 1, num_8k_ROM_banks-2, num_8k_ROM_banks-1 );
            set_PPU_banks( 0, 1, 2, 3, 4, 5, 6, 7 );
            break;
        case 3:
            // A 16K ROM shows its two 8K banks twice.
            if ( num_8k_ROM_banks > 2 )
                set_CPU_banks( 0, 1, 2, 3 );
            else
                set_CPU_banks( 0, 1, 0, 1 );
            set_PPU_banks( 0, 1, 2, 3, 4, 5, 6, 7 );
            break;
        case 66:
            set_CPU_banks( 0, 1, 2, 3 );
            set_PPU_banks( 0, 1, 2, 3, 4, 5, 6, 7 );
            break;
        }
    }

    public void MemoryWriteSaveRAM( int addr, int data ) {
        int vbank, bbank;
        switch ( mapper_no ) {
        case 66:
            // Decoded the same way as case 66 in MemoryWrite.
            vbank = (data&0xF);
            bbank = (data&0xF0)>>4;
            bbank *= 4;
            set_CPU_banks( bbank, bbank+1, bbank+2, bbank+3 );
            vbank *= 8;
            set_PPU_banks( vbank, vbank+1, vbank+2, vbank+3, vbank+4, vbank+5, vbank+6, vbank+7 );
            if ( !nes.is_slow_exec ) {
                throw new ArrayIndexOutOfBoundsException();
            }
            break;
        case 80:
            switch( addr ) {
            case 0x7ef0:
                // Bit 7 is dropped from the bank number, and the two 1K slots get consecutive
                // banks, so data 0x85 maps banks 5 and 6.
                set_PPU_bank0( data&0x7F );
                set_PPU_bank1( (data&0x7F)+1 );
                if ( patch != 0 ) {
                    if ( (data&0x80) != 0 ) {
                        set_VRAM_bank( 8, 1 );
                        set_VRAM_bank( 9, 1 );
                    } else {
                        set_VRAM_bank( 8, 0 );
                        set_VRAM_bank( 9, 0 );
                    }
                }
                break;
            case 0x7ef1:
                set_PPU_bank2( data&0x7F );
                set_PPU_bank3( (data&0x7F)+1 );
                if ( patch != 0 ) {
                    if ( (data&0x80) != 0 ) {
                        set_VRAM_bank( 10, 1 );
                        set_VRAM_bank( 11, 1 );
                    } else {
                        set_VRAM_bank( 10, 0 );
                        set_VRAM_bank( 11, 0 );
                    }
                }
                break;
            case 0x7ef2: set_PPU_bank4( data ); break;
            case 0x7ef3: set_PPU_bank5( data ); break;
            case 0x7ef4: set_PPU_bank6( data ); break;
            case 0x7ef5: set_PPU_bank7( data ); break;
            case 0x7ef6:
                if ( (data&1) != 0 )
                    set_mirroring( NESCore.MIRROR_VERT );
                else
                    set_mirroring( NESCore.MIRROR_HORIZ );
                break;

            // Both addresses of each pair set the same CPU slot.
            case 0x7efa: case 0x7efb: set_CPU_bank4( data ); break;
            case 0x7efc: case 0x7efd: set_CPU_bank5( data ); break;
            case 0x7efe: case 0x7eff: set_CPU_bank6( data ); break;
            }
            break;
        case 87:
            if( addr == 0x6000 ) {
                // Only bit 1 matters: data with 0x02 set selects PPU banks 8–15, and any other
                // value selects banks 0–7.
                int bank = (data&0x02)>>1;
                bank *= 8;
                set_PPU_banks( bank, bank+1, bank+2, bank+3, bank+4, bank+5, bank+6, bank+7 );
            }
            break;
        case 93:
            if( addr == 0x6000 ) {
                set_CPU_bank4( 0+data*2 );
                set_CPU_bank5( 1+data*2 );
            }
            break;
        case 122: case 184:
            if( addr == 0x6000 ) {
                // Example: data 0x21 gives lo 4 and hi 8, so the lower four PPU slots get banks
                // 4–7 and the upper four get banks 8–11.
                int lo = data&7;
                int hi = (data&0x70)>>4;
                lo *= 4;
                hi *= 4;
                set_PPU_banks( lo, lo+1, lo+2, lo+3, hi, hi+1, hi+2, hi+3 );
            }
            break;
        default:
            break;
        }
    }

    public void MemoryWrite( int addr, int data ) {
        int bank;
        int vbank=0, bbank=0;
        switch ( mapper_no ) {
        case 70:
            vbank = (data&0x0f);
            bbank = (data&0x70)>>4;
            // Bits 4–6 choose a pair of 8K banks for slots 4 and 5. Data 0x35 maps CPU banks 6 and
            // 7 and, from its low nibble, PPU banks 40–47.
            set_CPU_bank4( 0+bbank*2 );
            set_CPU_bank5( 1+bbank*2 );
            vbank *= 8;
            set_PPU_banks( vbank, vbank+1, vbank+2, vbank+3, vbank+4, vbank+5, vbank+6, vbank+7 );
            // Bit 7 picks the mirroring. The patch flag only changes which two modes it switches
            // between.
            if ( patch != 0 ) {
                if ( (data&0x80) != 0 )
                    set_mirroring( NESCore.MIRROR_HORIZ );
                else
                    set_mirroring( NESCore.MIRROR_VERT );
            } else {
                if ( (data&0x80) != 0 )
                    set_mirroring( 1, 1, 1, 1 );
                else
                    set_mirroring( 0, 0, 0, 0 );
            }
            break;
        case 3:
            // With 32 1K banks the mask is 15, so data 0x13 keeps 3 and maps PPU banks 24–31.
            bank = (data&((num_1k_VROM_banks>>1)-1));
            bank *= 8;
            set_PPU_banks( bank, bank+1, bank+2, bank+3, bank+4, bank+5, bank+6, bank+7 );
            break;
        case 2:
            // The last two 8K banks stay fixed in slots 6 and 7. With 16 8K banks, data 5 maps
            // banks 10 and 11 into slots 4 and 5.
            bank = (data&(num_8k_ROM_banks-1));
            set_CPU_banks( bank*2, bank*2+1, num_8k_ROM_banks-2, num_8k_ROM_banks-1 );
            break;
        case 66:
            // Example: data 0x23 gives CPU banks 8–11 and PPU banks 24–31.
            vbank = (data&0x0f);
            bbank = (data&0xf0)>>4;
            vbank *= 8;
            bbank *= 4;
            set_CPU_banks( bbank, bbank+1, bbank+2, bbank+3 );
            set_PPU_banks( vbank, vbank+1, vbank+2, vbank+3, vbank+4, vbank+5, vbank+6, vbank+7 );
            break;
        case 185:
            // Without the patch, any value with bit 0 or bit 1 set enables the pattern banks; with
            // it, only 0x21 does. Every other value sends all eight slots to VRAM bank 12.
            if ((patch==0 && (data&3)!=0) || (patch!=0&&data==0x21)) {
                set_PPU_banks( 0, 1, 2, 3, 4, 5, 6, 7 );
            } else {
                set_VRAM_bank( 0, 12 );
                set_VRAM_bank( 1, 12 );
                set_VRAM_bank( 2, 12 );
                set_VRAM_bank( 3, 12 );
                set_VRAM_bank( 4, 12 );
                set_VRAM_bank( 5, 12 );
                set_VRAM_bank( 6, 12 );
                set_VRAM_bank( 7, 12 );
            }
            break;
        default:
            break;
        }
    }
}
