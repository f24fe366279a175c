package hal8999.m80.machine.bus;

import hal8999.core.cpu.i8080.BusScheduler;

/**
 * The MY BASIC 4000's I/O space: the BS keyboard on 0xE0 as in BusSchedulerBase (OUT selects row
 * 0-10, matrix rows 8-18; IN reads it, a pressed key reads 0). Every other port reads 0xFF.
 */
public final class BusSchedulerMy4000 extends BusScheduler {

    public BusSchedulerMy4000() {
        super(null);
    }

    public final int in(int adr) {
        if (adr == BusSchedulerBase.BSKEY)
            return keys.readRow(8 + bsRow);
        return 0xFF;
    }

    public final void out(int adr, int val) {
        if (adr == BusSchedulerBase.BSKEY)
            bsRow = val;
    }
}
