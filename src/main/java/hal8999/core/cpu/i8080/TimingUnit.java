package hal8999.core.cpu.i8080;

import hal8999.core.hardware.io.Peripheral;
import hal8999.m80.memory.MemoryBase;

/**
 * The CPU. step() runs one instruction, or takes an interrupt, and returns its cycles in
 * T-states x 64.
 */
public abstract class TimingUnit {
  public final Peripheral latch;
  public final MemoryBase memory;
  public final BusScheduler bus;
  protected TimingUnit(Peripheral latch, MemoryBase memory, BusScheduler bus) {
    this.latch = latch;
    this.memory = memory;
    this.bus = bus;
  }
  public abstract int step();
  public abstract void reset();
  /** Power on. */
  public final void start() {
    reset();
  }
}
