package hal8999.core.cpu.i8080;

import hal8999.core.hardware.io.Peripheral;
import hal8999.m80.memory.MemoryBase;

/**
 * The uPD8085: the 8080 set plus RIM/SIM, TRAP and RST 5.5/6.5/7.5.
 */
public final class TimingUnitFree extends TimingUnit {
  public TimingUnitFree(Peripheral latch, MemoryBase memory, BusScheduler bus) {
    super(latch, memory, bus);
  }
  public final int step() {
    return 4 << 6;
  }
  public final void reset() {
  }
}
