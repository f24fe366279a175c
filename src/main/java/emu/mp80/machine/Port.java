/*
 * Models three port registers that connect a keyboard and a segment display. Writing port B scans
 * the keyboard rows selected by its low three bits into port A and passes the value to the
 * display; writing port C sends its low four bits to the display as a segment pattern. reset
 * clears A and B and then calls resetPortC, which subclasses override.
 */
package emu.mp80.machine;

import hal8999.core.hardware.io.Bus;
import peripheral.NullBus;
import video.SegmentDisplay;

public class Port {

    protected int portA, portB, portC;

    protected NullBus owner;

    private Keyboard keyboard;
    private SegmentDisplay display;

    protected Port() { }

    public Port(Keyboard keyboard, SegmentDisplay display) {

        this.keyboard = keyboard;
        this.display = display;

        reset();
    }

    public final void reset() {

        portA = 0;
        portB = 0;

        resetPortC();
    }

    protected void resetPortC() { portC = 0; display.reset(); }

    public void setPortA(int p) { portA = p; }

    public void setPortB(int p) { portB = p;

        // Only bits 0–2 reach scanColumns, where a clear bit selects a row.
        portA = keyboard.scanColumns(p & 7);

        display.updateFlags(p);
    }

    //-------------------------------------------------------------------------;
    // Update port B through an AND mask and an OR value.                      ;
    //-------------------------------------------------------------------------;

    public final void maskPortB(int mask, int data) {

        // Going through setPortB keeps the keyboard scan and the display in step with the masked
        // value.
        setPortB(portB & mask | data);
    }

    public void setPortC(int p) { portC = p;

        display.setSegmentPattern(p & 15);
    }

    //-------------------------------------------------------------------------;
    // Set or clear a single port C bit selected by a control word.            ;
    //-------------------------------------------------------------------------;

    public final void setStatusBit(int p) {

        // Control words with bit 7 set are ignored.
        if ((p & 128) == 0) {

            // Bits 1–3 pick the bit and bit 0 decides set or clear: 0x05 sets port C bit 2 and
            // 0x04 clears it.
            int m = 1 << ((p >>> 1) & 7);

            if ((p & 1) == 0) {

                // clear the selected bit in portC

                setPortC(portC & (~m));
            }

            else {

                // set the selected bit in portC

                setPortC(portC | m);
            }
        }
    }

    public final int getPortA() { return portA; }

    public int getPortB() { return portB; }

    public final int getPortC() { return portC; }

    public final Bus attachOwner(NullBus bus) {

        return owner = bus;
    }
}
