package hal8999.core.cpu.i8080;

import hal8999.core.hardware.io.Peripheral;
import hal8999.m80.memory.MemoryBase;

/**
 * The uPD8085: the 8080 set plus RIM/SIM, TRAP and RST 5.5/6.5/7.5. Its undocumented opcodes
 * run as their 8080 aliases.
 */
public final class TimingUnitFree extends TimingUnit {
  // T-states by opcode, one row per high nibble (base 36: A = 10 ... I = 18); JMP cc adds 3
  // when taken, CALL cc 9, RET cc 6
  private static final String CYCLES =
      "4A7644744A764474" + "4A7644744A764474" + "4AG644744AG64474" + "4AD6AAA44AD64474"
    + "4444447444444474" + "4444447444444474" + "4444447444444474" + "7777775744444474"
    + "4444447444444474" + "4444447444444474" + "4444447444444474" + "4444447444444474"
    + "6A7A9C7C6A7A9I7C" + "6A7A9C7C6A7A9I7C" + "6A7G9C7C66749I7C" + "6A749C7C66749I7C";
  public TimingUnitFree(Peripheral latch, MemoryBase memory, BusScheduler bus) {
    super(latch, memory, bus, CYCLES, 3, 9, 6);
  }
  // TRAP is taken even without IE; then RST 7.5, 6.5, 5.5 as the latch's mask lets them
  // through (0x300..0x100), then INTR as RST 7. INTR is polled even without IE, so that the
  // keyboard/display controller scans its keys.
  protected final int interrupt() {
    if (latch.requested() == true && latch.pending() == 0x400) {
      latch.acknowledge();
      return rst(0x24, 12);
    }
    boolean intr = bus.interruptRequested();
    if (ie == false) {
      return 0;
    }
    int v = latch.pending();
    if (v != 0xff) {
      return rst(0x24 + (latch.acknowledge() >> 8) * 8, 12);
    }
    if (latch.requested() == true || intr == true) {
      return rst(latch.acknowledge() & 0x38, 12);
    }
    return 0;
  }
  // ANA always sets AC
  protected final int andCarry(int x, int y) {
    return AC;
  }
  // RIM: the latch's pending levels and masks, IE in bit 3; SIM: the mask word to the latch
  protected final void special(int op) {
    if (op == 0x20) {
      r[7] = latch.readMask() | (ie == true ? 0x08 : 0);
    }
    else {
      latch.writeMask(r[7]);
    }
  }
}
