package hal8999.core.cpu.i8080;

import hal8999.m80.memory.MemoryBase;
import hal8999.util.Log;

import java.io.File;

/**
 * The CPU front the run loop drives, and the two memory image readers.
 */
public final class ArrayAlloc {
  public final TimingUnit unit;
  private final MemoryBase memory;
  private final String name;
  private final String label;
  private boolean frameEnd;
  public ArrayAlloc(TimingUnit unit, MemoryBase memory, String name, String label) {
    this.unit = unit;
    this.memory = memory;
    this.name = name;
    this.label = label;
    memory.cpu = this;
    Log.info(name, label.trim());
  }
  /** True while the run must go step by step through this front. */
  public final boolean hasWork() {
    return false;
  }
  /** One step; its cycles. */
  public final int getAddress() {
    return unit.step();
  }
  public final boolean isFrameEnd() {
    boolean end = frameEnd;
    frameEnd = false;
    return end;
  }
  /** Memory was written from outside the CPU. */
  public final void memoryChanged() {
    Log.info(name, "MEMORY UPDATED");
  }
  /** The RET trap the memory armed has fired: the latch takes it as the trap line. */
  public final void fireTrap() {
    frameEnd = true;
    unit.latch.trigger();
  }
  /** Reads an image in the first format into buf; start | length << 16, or 0 on error. */
  public static final int readImageC(String tag, File file, int[] buf, int base) {
    return 0;
  }
  public static final int readImageD(String tag, File file, int[] buf, int base) {
    return 0;
  }
}
