package hal8999.core.cpu.i8080;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The 8080 instruction set by rule: flags, carries and borrows, DAA, rotates, stack, aliases.
 */
class InstructionTest {
  @Test
  void flagsFollowTheResultWithFixedBits() {
    // XRA A; MVI A,80h; ORA A; MVI A,03h; ORA A
    Rig r = new Rig(0xaf, 0x3e, 0x80, 0xb7, 0x3e, 0x03, 0xb7);
    r.cpu.f = 0xd7;
    r.run(1);
    assertEquals(0x46, r.cpu.f);
    r.run(2);
    assertEquals(0x82, r.cpu.f);
    r.run(2);
    assertEquals(0x06, r.cpu.f);
  }

  @Test
  void anaAuxCarryDiffersBetweenChips() {
    // MVI A,01h; ANI 02h: the 8080 ORs bit 3 of the operands, the 8085 always sets AC
    int[] code = { 0x3e, 0x01, 0xe6, 0x02 };
    Rig i8080 = new Rig(false, new Rig.Levels(), code);
    Rig i8085 = new Rig(true, new Rig.Levels(), code);
    i8080.run(2);
    i8085.run(2);
    assertEquals(0x46, i8080.cpu.f);
    assertEquals(0x56, i8085.cpu.f);
    // MVI A,08h; ANI 00h
    Rig bit3 = new Rig(0x3e, 0x08, 0xe6, 0x00);
    bit3.run(2);
    assertEquals(0x56, bit3.cpu.f);
  }

  @Test
  void additionCarries() {
    // MVI A,F8h; ADI 08h; ACI 0Fh
    Rig r = new Rig(0x3e, 0xf8, 0xc6, 0x08, 0xce, 0x0f);
    r.run(2);
    assertEquals(0x00, r.a());
    assertEquals(0x57, r.cpu.f);
    r.run(1);
    assertEquals(0x10, r.a());
    assertEquals(0x12, r.cpu.f);
  }

  @Test
  void subtractionSetsCarryOnBorrowAndAcAsTheComplementSum() {
    // MVI A,00h; SUI 01h; SBI FEh; CPI 01h; MVI A,3Eh; SUB A
    Rig r = new Rig(0x3e, 0x00, 0xd6, 0x01, 0xde, 0xfe, 0xfe, 0x01, 0x3e, 0x3e, 0x97);
    r.run(2);
    assertEquals(0xff, r.a());
    assertEquals(0x87, r.cpu.f);
    r.run(1);
    assertEquals(0x00, r.a());
    assertEquals(0x56, r.cpu.f);
    r.run(1);
    assertEquals(0x00, r.a());
    assertEquals(0x87, r.cpu.f);
    r.run(2);
    assertEquals(0x56, r.cpu.f);
  }

  @Test
  void incrementAndDecrementKeepCarry() {
    // STC; LXI H,9000h; MVI M,FFh; INR M; MVI A,00h; DCR A
    Rig r = new Rig(0x37, 0x21, 0x00, 0x90, 0x36, 0xff, 0x34, 0x3e, 0x00, 0x3d);
    r.run(4);
    assertEquals(0x00, r.peek(0x9000));
    assertEquals(0x57, r.cpu.f);
    r.run(2);
    assertEquals(0xff, r.a());
    assertEquals(0x87, r.cpu.f);
  }

  @Test
  void dadSetsOnlyCarry() {
    // XRA A; LXI H,FFFFh; LXI B,0001h; DAD B
    Rig r = new Rig(0xaf, 0x21, 0xff, 0xff, 0x01, 0x01, 0x00, 0x09);
    r.run(4);
    assertEquals(0, r.cpu.r[4] << 8 | r.cpu.r[5]);
    assertEquals(0x47, r.cpu.f);
  }

  @Test
  void daaCorrectsEachDigit() {
    // MVI A,15h; ADI 27h; DAA / MVI A,09h; ADI 09h; DAA / MVI A,99h; ADI 01h; DAA
    Rig r = new Rig(0x3e, 0x15, 0xc6, 0x27, 0x27, 0x3e, 0x09, 0xc6, 0x09, 0x27,
        0x3e, 0x99, 0xc6, 0x01, 0x27);
    r.run(3);
    assertEquals(0x42, r.a());
    assertEquals(0x16, r.cpu.f);
    r.run(3);
    assertEquals(0x18, r.a());
    assertEquals(0x06, r.cpu.f);
    r.run(3);
    assertEquals(0x00, r.a());
    assertEquals(0x57, r.cpu.f);
  }

  @Test
  void rotatesMoveCarry() {
    // MVI A,81h; RLC; RRC; RAL; RAR
    Rig r = new Rig(0x3e, 0x81, 0x07, 0x0f, 0x17, 0x1f);
    r.run(2);
    assertEquals(0x03, r.a());
    r.run(1);
    assertEquals(0x81, r.a());
    assertEquals(0x03, r.cpu.f);
    r.cpu.f = 0x02;
    r.run(1);
    assertEquals(0x02, r.a());
    assertEquals(0x03, r.cpu.f);
    r.run(1);
    assertEquals(0x81, r.a());
    assertEquals(0x02, r.cpu.f);
  }

  @Test
  void popPswFixesTheFlagBits() {
    // POP PSW; PUSH PSW
    Rig r = new Rig(0xf1, 0xf5);
    r.ram.writeByte(0x8000, 0xff);
    r.ram.writeByte(0x8001, 0x12);
    r.run(2);
    assertEquals(0x12, r.a());
    assertEquals(0xd7, r.cpu.f);
    assertEquals(0xd7, r.peek(0x8000));
    assertEquals(0x8000, r.cpu.sp);
  }

  @Test
  void callRstAndRetUseTheStack() {
    // 0000: CALL 0010h / 0010: RST 3 / 0018: RET / 0011: RET
    Rig r = new Rig(0xcd, 0x10, 0x00);
    r.ram.writeByte(0x10, 0xdf);
    r.ram.writeByte(0x11, 0xc9);
    r.ram.writeByte(0x18, 0xc9);
    r.run(2);
    assertEquals(0x18, r.cpu.pc);
    assertEquals(0x7ffc, r.cpu.sp);
    assertEquals(0x11, r.peek(0x7ffc));
    assertEquals(0x03, r.peek(0x7ffe));
    r.run(2);
    assertEquals(0x03, r.cpu.pc);
    assertEquals(0x8000, r.cpu.sp);
  }

  @Test
  void xthlSwapsHlWithTheStackTop() {
    // LXI H,1234h; XTHL
    Rig r = new Rig(0x21, 0x34, 0x12, 0xe3);
    r.ram.writeByte(0x8000, 0xcd);
    r.ram.writeByte(0x8001, 0xab);
    r.run(2);
    assertEquals(0xabcd, r.cpu.r[4] << 8 | r.cpu.r[5]);
    assertEquals(0x34, r.peek(0x8000));
    assertEquals(0x12, r.peek(0x8001));
  }

  @Test
  void undocumentedOpcodesRunAsTheirAliases() {
    // 08 (NOP); CB 10 00 (JMP) / 0010: DD 20 00 (CALL) / 0020: D9 (RET)
    Rig r = new Rig(0x08, 0xcb, 0x10, 0x00);
    r.ram.writeByte(0x10, 0xdd);
    r.ram.writeByte(0x11, 0x20);
    r.ram.writeByte(0x12, 0x00);
    r.ram.writeByte(0x20, 0xd9);
    r.run(3);
    assertEquals(0x20, r.cpu.pc);
    r.run(1);
    assertEquals(0x13, r.cpu.pc);
  }

  @Test
  void inAndOutGoThroughTheBus() {
    // MVI A,5Ah; OUT F9h; IN F8h
    Rig r = new Rig(0x3e, 0x5a, 0xd3, 0xf9, 0xdb, 0xf8);
    r.io.input = 0xa5;
    r.run(2);
    assertEquals(0xf9, r.io.lastPort);
    assertEquals(0x5a, r.io.lastValue);
    r.run(1);
    assertEquals(0xf8, r.io.lastPort);
    assertEquals(0xa5, r.a());
  }
}
