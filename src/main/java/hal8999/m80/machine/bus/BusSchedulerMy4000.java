package hal8999.m80.machine.bus;

import hal8999.core.cpu.i8080.BusScheduler;

/**
 * The MY BASIC 4000's I/O space (to be completed with the CRT kinds).
 */
public final class BusSchedulerMy4000 extends BusScheduler {
    public BusSchedulerMy4000() {
        super(null);
    }

    public final int in(int adr) {
        return 0xFF;
    }

    public final void out(int adr, int val) {
    }
}
