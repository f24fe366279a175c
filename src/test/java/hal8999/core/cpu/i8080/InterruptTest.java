/*
 * Runs short programs through Rig on the 8080 or 8085 core and checks T-states, PC, stack and IE
 * after each step. Interrupts come from the latch handed to Rig or from the intr flag of its I/O
 * stub.
 */
package hal8999.core.cpu.i8080;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import emu.mp80.machine.CassetteBase;
import emu.mp80.machine.InterruptState;
import org.junit.jupiter.api.Test;

/**
 * Cycle tables, HLT, EI, and the 8085's RIM/SIM and interrupt order.
 */
class InterruptTest {
  // opcode, operand bytes, then T-states on the 8080 (not taken, taken) and the 8085
  private static final int[][] TIMES = {
    { 0x41, 0, 0, 5, 5, 4, 4 },        // MOV B,C
    { 0x03, 0, 0, 5, 5, 6, 6 },        // INX B
    { 0xc5, 0, 0, 11, 11, 12, 12 },    // PUSH B
    { 0xca, 0, 1, 10, 10, 7, 10 },     // JZ
    { 0xcc, 0, 1, 11, 17, 9, 18 },     // CZ
    { 0xc8, 0, 0, 5, 11, 6, 12 },      // RZ
  };

  @Test
  void conditionalsCostMoreWhenTaken() {
    for (int[] t : TIMES) {
      for (int chip = 0; chip < 2; chip++) {
        for (int taken = 0; taken < 2; taken++) {
          Rig r = new Rig(chip == 1, new Rig.Levels(), t[0], t[1], t[2]);
          // 0x42 sets Z (bit 6) beside the fixed bit 1, so JZ, CZ and RZ branch; 0x02 leaves Z
          // clear.
          r.cpu.f = taken == 1 ? 0x42 : 0x02;
          // Column 3 + chip * 2 + taken holds the expected count: for CZ on the 8085, taken, that
          // is column 6, 18 T-states.
          assertEquals(t[3 + chip * 2 + taken], r.run(1), "opcode " + t[0]);
        }
      }
    }
  }

  @Test
  void eiWaitsOneInstruction() {
    // EI; NOP; NOP with the 8080's line raised
    CassetteBase latch = new CassetteBase();
    Rig r = new Rig(false, latch, 0xfb, 0x00, 0x00);
    latch.trigger();
    // EI and the first NOP both run although the line is up: the interrupt waits one instruction
    // after EI.
    r.run(2);
    assertEquals(0x02, r.cpu.pc);
    // The third step takes RST 7 instead of the NOP: 11 T-states, PC 0x38, return address 0x02
    // pushed below SP 0x8000.
    assertEquals(11, r.run(1));
    assertEquals(0x38, r.cpu.pc);
    assertEquals(0x02, r.peek(0x7ffe));
    assertFalse(r.cpu.ie);
  }

  @Test
  void hltRunsUntilAnInterrupt() {
    CassetteBase latch = new CassetteBase();
    Rig r = new Rig(false, latch, 0x76);
    r.cpu.ie = true;
    r.run(1);
    assertEquals(4, r.run(1));
    assertEquals(0x01, r.cpu.pc);
    latch.trigger();
    r.run(1);
    assertEquals(0x38, r.cpu.pc);
    assertEquals(0x01, r.peek(0x7ffe));
    assertFalse(r.cpu.halted);
  }

  @Test
  void trapComesBeforeIntrAndClearsIe() {
    InterruptState latch = new InterruptState();
    Rig r = new Rig(true, latch);
    r.io.intr = true;
    r.cpu.ie = true;
    latch.trigger();
    // TRAP beats the I/O stub's request: 12 T-states to 0x24.
    assertEquals(12, r.run(1));
    assertEquals(0x24, r.cpu.pc);
    assertFalse(r.cpu.ie);
    r.run(1);
    assertEquals(0x25, r.cpu.pc);
    r.cpu.ie = true;
    r.run(1);
    assertEquals(0x38, r.cpu.pc);
  }

  @Test
  void levelsNeedIeAndGoToTheirVectors() {
    Rig.Levels latch = new Rig.Levels();
    Rig r = new Rig(true, latch);
    latch.level = 0x100;
    r.run(1);
    assertEquals(0x01, r.cpu.pc);
    r.cpu.ie = true;
    r.run(1);
    assertEquals(0x2c, r.cpu.pc);
    latch.level = 0x300;
    r.cpu.ie = true;
    r.run(1);
    assertEquals(0x3c, r.cpu.pc);
  }

  @Test
  void rimReadsSimMasksAndIe() {
    // MVI A,0Bh; SIM; EI; RIM; MVI A,04h; SIM; DI; RIM
    InterruptState latch = new InterruptState();
    Rig r = new Rig(true, latch, 0x3e, 0x0b, 0x30, 0xfb, 0x20, 0x3e, 0x04, 0x30, 0xf3, 0x20);
    r.run(4);
    assertEquals(0x0b, r.a());
    r.run(4);
    // SIM with 0x0B has bit 3 set, so the masks become 011 and RIM with IE on reads 0x0B; 0x04
    // lacks bit 3 and leaves the masks, so after DI RIM reads 0x03.
    assertEquals(0x03, r.a());
  }
}
