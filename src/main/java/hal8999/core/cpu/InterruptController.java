package hal8999.core.cpu;

import emu.mp80.machine.Keyboard;
import video.SegmentDisplay;

/**
 * The MP-85 family's keyboard/display controller: six LED digits and an eight-key FIFO fed by
 * scanning key rows 0-2 (code = row * 8 + bit: 0x00-0x0F hex keys, 0x10-0x17 function keys).
 * <pre>
 * write 0xFD (command)
 *   0x00-0x05  digit pointer: the next data writes go to digit n (0 = right), n+1, ... (wraps)
 *   0x20-0x3F  multiplex period: low 5 bits (x 4096 cycles per digit)
 *   0x40       the next data write is the segment enable mask (a set bit lets a segment light)
 *   0xC0       clear: all digits dark, FIFO empty, pointer 0
 *   0xE0       latch: show every digit at once
 * write 0xFC   segments of the pointed digit, active low (bit 0 = a ... 6 = g, 7 = dp)
 * read 0xFC    next key code from the FIFO, 0xFF when empty
 * read 0xFD    status: bits 0-3 keys in the FIFO, bit 7 interrupt request
 * </pre>
 * The interrupt (the 8085's INTR, RST 7) is up while the FIFO holds a key. Keys are scanned
 * every 256 INTR polls (the CPU polls before each instruction) and on status reads.
 */
public final class InterruptController {
    private static final int FIFO = 8;
    /** isInterrupt calls between two key scans. */
    private static final int SCAN = 256;
    private final Keyboard keyboard;
    private final SegmentDisplay display;
    private boolean enabled = true;
    private boolean maskNext;
    private int pointer;
    private int countdown;
    /** Rows 0-2 at the last scan, active low. */
    private final int[] rows = { 0xFF, 0xFF, 0xFF };

    public InterruptController(Keyboard keyboard, SegmentDisplay display) {
        this.keyboard = keyboard;
        this.display = display;
    }

    /** a0 0 reads the data, 1 the status. */
    public final int read(int a0) {
        if (a0 == 1) {
            scan();
            return (enabled && keyboard.queue.count > 0 ? 0x80 : 0) | keyboard.queue.count;
        }
        int code = keyboard.queue.take();
        return (code == -1) ? 0xFF : code;
    }

    public final void write(int a0, int value) {
        if (a0 == 0) {
            if (maskNext) {
                maskNext = false;
                display.setEnableMask(value);
                return;
            }
            display.setSegment(pointer, value);
            pointer = (pointer + 1) % 6;
            return;
        }
        if (value < 6) {
            pointer = value;
        } else if ((value & 0xE0) == 0x20) {
            display.setPeriod(value);
        } else if (value == 0x40) {
            maskNext = true;
        } else if (value == 0xC0) {
            for (int d = 0; d < 6; d++) display.setSegment(d, 0xFF);
            while (keyboard.queue.take() != -1);
            pointer = 0;
        } else if (value == 0xE0) {
            display.latch();
        }
    }

    /** The INTR line, polled once per instruction; every SCAN calls it scans the keys. */
    public final boolean isInterrupt() {
        if (--countdown < 0) {
            countdown = SCAN;
            scan();
        }
        return enabled && keyboard.queue.count > 0;
    }

    /** Queues the keys pressed since the last scan while the FIFO has room. */
    private void scan() {
        for (int r = 0; r < 3; r++) {
            int row = keyboard.getRowMask(r) ^ 0x0F;
            int down = rows[r] & ~row;
            rows[r] = row;
            for (int b = 0; b < 8; b++) {
                if ((down >> b & 1) == 1 && keyboard.queue.count < FIFO) keyboard.queue.put(r * 8 + b);
            }
        }
    }

    /** Enables (reset: also empties the FIFO) or holds (RESET pressed) the interrupt output. */
    public final void setInterrupt(boolean on) {
        enabled = on;
        if (on) {
            while (keyboard.queue.take() != -1);
            maskNext = false;
        }
    }
}
