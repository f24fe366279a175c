package hal8999.core.cpu.i8080;

import hal8999.core.hardware.io.Peripheral;
import hal8999.m80.memory.MemoryBase;

/**
 * The uPD8080 of the MP-80 kinds.
 */
public final class TimingUnitSync extends TimingUnit {
  // T-states by opcode, one row per high nibble (base 36: A = 10 ... I = 18); CALL cc and
  // RET cc add 6 when taken
  private static final String CYCLES =
      "4A7555744A755574" + "4A7555744A755574" + "4AG555744AG55574" + "4AD5AAA44AD55574"
    + "5555557555555575" + "5555557555555575" + "5555557555555575" + "7777777755555575"
    + "4444447444444474" + "4444447444444474" + "4444447444444474" + "4444447444444474"
    + "5AAABB7B5AAABH7B" + "5AAABB7B5AAABH7B" + "5AAIBB7B55A4BH7B" + "5AA4BB7B55A4BH7B";
  public TimingUnitSync(Peripheral latch, MemoryBase memory, BusScheduler bus) {
    super(latch, memory, bus, CYCLES, 0, 6, 6);
  }
  // the latch's line, when IE, is acknowledged with the RST opcode it answers (0xff = RST 7)
  protected final int interrupt() {
    if (ie == true && latch.requested() == true) {
      return rst(latch.acknowledge() & 0x38, 11);
    }
    return 0;
  }
  // ANA sets AC to bit 3 of the two operands ORed
  protected final int andCarry(int x, int y) {
    return ((x | y) & 0x08) << 1;
  }
}
