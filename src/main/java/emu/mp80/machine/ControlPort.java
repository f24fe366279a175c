package emu.mp80.machine;

import hal8999.core.devices.Printer;
import hal8999.m80.memory.MemoryBase;

/**
 * Port C drives the printer and arms the memory's RET trap, and port B reports their status.
 */
public final class ControlPort extends Port {

    private MemoryBase memory; private Printer printer;

    public ControlPort(MemoryBase memory, Printer printer) {

        this.memory = memory;
        this.printer = printer;

        // Links itself to the printer before reset.
        if (printer != null) printer.controlPort = this;

        reset();
    }

    protected final void resetPortC() { portC = 0; }

    public final void setPortB(int i) { portB = i; }

    public final void setPortC(int p) {

        // mirror a change of portC bit 7 into portB bit 7

        if (((portC ^ p) & 128) == 128) {

            // Bit 7 is copied into portB only when it changes.
            if ((p & 128) == 0)

                portB &= 0x7f;
            else
                portB |= 128;
        }

        // falling edge of bit 6 arms the memory's RET trap

        if ((portC & 64) == 64 && (p & 64) == 0) {

            // The latch happens only on a falling edge, and portB bit 5 stays set until bit 6 goes
            // high again.
            memory.latch(); portB |= 0x20;
        }

        else if ((p & 64) == 64) {

            portB &= 0xdf;
        }

        // update portC

        portC = p;

        // notify any connected printer

        if (printer != null) printer.writeControl(p);
    }

    public final int getPortB() {

        // bit 6 reflects the printer status

        if (printer != null) {

            // Bit 6 reads 0 when the printer status is 0x40 and 1 otherwise; without a printer the
            // stored value is returned.
            int b = printer.readData() == 0x40 ? 0 : 0x40;

            return (portB & 0xbf) | b;
        }

        return portB;
    }
}
