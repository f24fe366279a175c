package hal8999.m80.machine.bus;

import emu.mp80.machine.Port;
import hal8999.core.cpu.InterruptController;
import hal8999.m80.memory.MemoryBase;

/**
 * The 8255 as in BusSchedulerBase, and the keyboard/display controller on 0xFC (data) and 0xFD
 * (command and status). The controller's interrupt is the CPU's INTR line.
 */
public final class BusSchedulerMp85 extends BusSchedulerBase {
    public static final int KDC = 0xFC;
    private final InterruptController controller;

    public BusSchedulerMp85(MemoryBase memory, Port port, InterruptController controller) {
        super(memory, port);
        this.controller = controller;
    }

    public final int in(int adr) {
        if ((adr & 0xFE) == KDC) {
            memory.addSlowCycle();
            return controller.read(adr & 1);
        }
        return super.in(adr);
    }

    public final void out(int adr, int val) {
        if ((adr & 0xFE) == KDC) {
            memory.addSlowCycle();
            controller.write(adr & 1, val);
            return;
        }
        super.out(adr, val);
    }

    public final boolean interruptRequested() {
        return controller.isInterrupt();
    }
}
