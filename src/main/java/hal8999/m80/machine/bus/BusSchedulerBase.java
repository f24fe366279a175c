package hal8999.m80.machine.bus;

import emu.mp80.machine.Port;
import hal8999.core.cpu.i8080.BusScheduler;
import hal8999.m80.memory.MemoryBase;

/**
 * The 8255 on I/O ports 0xF8 (A), 0xF9 (B), 0xFA (C) and 0xFB (control word), and the BS keyboard
 * on 0xE0: OUT selects row 0-10 (matrix rows 8-18), IN reads it (a pressed key reads 0).
 */
public class BusSchedulerBase extends BusScheduler {
    public static final int PPI = 0xF8;
    public static final int BSKEY = 0xE0;
    protected final Port port;

    public BusSchedulerBase(MemoryBase memory, Port port) {
        super(memory);
        this.port = port;
    }

    public int in(int adr) {
        memory.addSlowCycle();
        switch (adr) {
            case PPI:     return port.getPortA();
            case PPI + 1: return port.getPortB();
            case PPI + 2: return port.getPortC();
            // rows past the matrix read all keys up
            case BSKEY:   return keys.readRow(8 + bsRow);
        }
        return 0xFF;
    }

    public void out(int adr, int val) {
        memory.addSlowCycle();
        switch (adr) {
            case PPI:     port.setPortA(val); break;
            case PPI + 1: port.setPortB(val); break;
            case PPI + 2: port.setPortC(val); break;
            // a mode word (bit 7 set) leaves the ports as they are
            case PPI + 3: port.setStatusBit(val); break;
            case BSKEY:   bsRow = val; break;
        }
    }
}
