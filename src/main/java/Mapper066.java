/**
 * Switches program and pattern memory in whole blocks from one written byte. The high nibble picks
 * a group of four 8K CPU banks for slots 4–7, and the low nibble picks a group of eight 1K PPU
 * banks. A write reaching either MemoryWriteSaveRAM or MemoryWrite decodes the byte the same way,
 * and Reset maps the first group of each.
 */
public final class Mapper066 extends Mapper {
    public Mapper066(NESCore c) {
        super(c);
    }

    public final void Reset() {
        set_CPU_banks( 0, 1, 2, 3 );
        set_PPU_banks( 0, 1, 2, 3, 4, 5, 6, 7 );
    }

    public final void MemoryWriteSaveRAM( int adr, int data ) {
        int vbank; int bbank;
        // Example: data 0x23 gives vbank 3 and bbank 2, so CPU slots 4–7 get banks 8–11 and PPU
        // slots 0–7 get banks 24–31.
        vbank = (data&0xF);
        bbank = (data&0xF0)>>4;
        set_CPU_bank4( bbank*4 );
        set_CPU_bank5( bbank*4+1 );
        set_CPU_bank6( bbank*4+2 );
        set_CPU_bank7( bbank*4+3 );
        set_PPU_bank0( 0+vbank*8 );
        set_PPU_bank1( 1+vbank*8 );
        set_PPU_bank2( 2+vbank*8 );
        set_PPU_bank3( 3+vbank*8 );
        set_PPU_bank4( 4+vbank*8 );
        set_PPU_bank5( 5+vbank*8 );
        set_PPU_bank6( 6+vbank*8 );
        set_PPU_bank7( 7+vbank*8 );
    }

    public final void MemoryWrite( int adr, int data ) {
        int vbank; int bbank;
        vbank = (data&0xF);
        bbank = (data&0xF0)>>4;
        set_CPU_bank4( bbank*4 );
        set_CPU_bank5( bbank*4+1 );
        set_CPU_bank6( bbank*4+2 );
        set_CPU_bank7( bbank*4+3 );
        set_PPU_bank0( 0+vbank*8 );
        set_PPU_bank1( 1+vbank*8 );
        set_PPU_bank2( 2+vbank*8 );
        set_PPU_bank3( 3+vbank*8 );
        set_PPU_bank4( 4+vbank*8 );
        set_PPU_bank5( 5+vbank*8 );
        set_PPU_bank6( 6+vbank*8 );
        set_PPU_bank7( 7+vbank*8 );
    }
}
