/*
 * Tracks pending interrupt flags and an enable mask, and resolves them to a vector. raise() sets a
 * request that beats every other source; takeInterrupt() returns the highest pending vector and
 * clears its flag, while peekInterrupt() returns the same vector without clearing anything.
 */
package emu.mp80.machine;

public final class InterruptState extends CassetteBase {

    private int flags; private int mask;

    public InterruptState() { reset(); }

    public final void reset() {

        mask = 0x01;
        flags = 0x00;
    }

    public final void raise() { flags |= 0x10; }

    protected final void setMask(int mask) {

        if ((mask & 0x10) == 0x10) flags &= 0xfd;

        // Mask bits 0–2 are stored inverted and shifted up one place, with bit 0 always set; an
        // argument of 0x0B stores 9, which enables only flag bit 3.
        if ((mask & 0x08) == 0x08) this.mask = ((mask & 7) ^ 0x07) << 1 | 1;
    }

    protected final int getMask() {

        return ((flags & 0x0e) << 3) | ((mask >>> 1) ^ 7);
    }

    protected final boolean isPending() {

        return ((flags & 0x10) == 0x10);
    }

    protected final int takeInterrupt() {

        // check for the raised interrupt

        if ((flags & 0x10) == 0x10) {

            flags &= 0xef; return 0x400;
        }

        // check and route standard interrupts

        int p;

        // Flag bits count only where the stored mask has them set; bit 3 wins over bit 2, which
        // wins over bit 1.
        if (((p = flags & mask) & 8) == 8) {

            flags &= (~8); return 0x300;
        }

        if ((p & 4) == 4) {

            flags &= (~4); return 0x200;
        }

        if ((p & 2) == 2) {

            flags &= (~2); return 0x100;
        }

        // interrupt 0

        flags &= (~1); return 0xff;
    }

    protected final int peekInterrupt() {

        // get the pending interrupt vector

        if ((flags & 0x10) == 0x10) return 0x400;

        int p;

        if (((p = flags & mask) & 8) == 8) return 0x300;
        if ((p & 4) == 4) return 0x200;
        if ((p & 2) == 2) return 0x100;

        // interrupt 0

        return 0xff;
    }
}
