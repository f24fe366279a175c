package hal8999.core.cpu.i8080;

import hal8999.core.devices.InputBase;
import hal8999.m80.memory.MemoryBase;

/**
 * The CPU's I/O space: IN and OUT go here. Each access costs the memory's slow wait.
 */
public abstract class BusScheduler {
  protected final MemoryBase memory;
  /** The machine's key matrix, handed on when the machine starts. */
  public InputBase keys;
  /** The BS keyboard row selected on port 0xE0 (0-10 are matrix rows 8-18). */
  protected int bsRow;
  protected BusScheduler(MemoryBase memory) {
    this.memory = memory;
  }
  public abstract int in(int port);
  public abstract void out(int port, int value);
  /** The INTR line (RST 7 on the 8085 kinds). */
  public boolean interruptRequested() {
    return false;
  }
}
