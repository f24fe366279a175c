package hal8999.core.cpu;

import emu.mp80.machine.Keyboard;
import video.SegmentDisplay;

/**
 * The MP-85 family's keyboard/display controller (to be completed with the MP-85 kinds).
 */
public final class InterruptController {
    private final Keyboard keyboard;
    private final SegmentDisplay display;
    private boolean enabled;

    public InterruptController(Keyboard keyboard, SegmentDisplay display) {
        this.keyboard = keyboard;
        this.display = display;
    }

    /** a0 0 reads the data, 1 the status. */
    public final int read(int a0) {
        return 0xFF;
    }

    public final void write(int a0, int value) {
    }

    public final boolean isInterrupt() {
        return false;
    }

    /** Enables (reset) or holds (RESET pressed) the interrupt output. */
    public final void setInterrupt(boolean on) {
        enabled = on;
    }
}
