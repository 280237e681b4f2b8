/**
 * Selects a 16K program block and runs an interrupt counter that is loaded four bits at a time and
 * counted up by HSync.
 */
public final class Mapper073 extends Mapper {

    private int irq_enabled, irq_counter;
    public Mapper073(NESCore c) {
        super(c);
    }

    public final void Reset() {
        set_CPU_banks( 0, 1, num_8k_ROM_banks-2, num_8k_ROM_banks-1 );
        irq_counter = 0;
        irq_enabled = 0;
    }

    public final void MemoryWrite( int adr, int data ) {
        switch(adr) {
        // Each of these four addresses replaces one nibble of the 16-bit counter, lowest nibble
        // first.
        case 0x8000: irq_counter = (irq_counter&0xFFF0) | (data&0xF); break;
        case 0x9000: irq_counter = (irq_counter&0xFF0F) | (data&0xF)<<4; break;
        case 0xa000: irq_counter = (irq_counter&0xF0FF) | (data&0xF)<<8; break;
        case 0xb000: irq_counter = (irq_counter&0xFFF ) | (data&0xF)<<12; break;
        case 0xc000: irq_enabled = data; break;
        case 0xf000:
            set_CPU_bank4( 0+data*2 );
            set_CPU_bank5( 1+data*2 );
            break;
        }
    }

    public final void HSync( int scanline ) {
        if ((irq_enabled&2) != 0 ) {
            // Adding 114 per call, a counter of 0xFF00 becomes 0xFF72, then 0xFFE4, and fires on
            // the third call. Firing clears irq_enabled, so the interrupt happens once until it is
            // enabled again.
            if ( irq_counter > 0xFF8D ) {
                nes.cpu_DoIRQ();
                irq_enabled = 0;
            } else irq_counter += 114;
        }
    }
}
