package hal8999.core.cpu.i8080;

import hal8999.core.hardware.io.Peripheral;
import hal8999.m80.memory.MemoryBase;

/**
 * The uPD8080 of the MP-80 kinds.
 */
public final class TimingUnitSync extends TimingUnit {
  public TimingUnitSync(Peripheral latch, MemoryBase memory, BusScheduler bus) {
    super(latch, memory, bus);
  }
  public final int step() {
    return 4 << 6;
  }
  public final void reset() {
  }
}
