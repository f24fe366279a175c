package hal8999.core.cpu.i8080;

import hal8999.core.hardware.io.Peripheral;
import hal8999.m80.memory.MemoryBase;

/**
 * The CPU. step() runs one instruction, or takes an interrupt, and returns its cycles in
 * T-states x 64. This class holds the 8080 instruction set; a subclass gives the cycle table,
 * the interrupt service and what its chip adds.
 */
public abstract class TimingUnit {
  public final Peripheral latch;
  public final MemoryBase memory;
  public final BusScheduler bus;
  // flag bits of F; bit 1 always reads 1, bits 3 and 5 always 0
  public static final int CY = 0x01, P = 0x04, AC = 0x10, Z = 0x40, S = 0x80;
  // S, Z and P of each byte value, with bit 1 set
  private static final int[] SZP = new int[256];
  static {
    for (int v = 0; v < 256; v++) {
      SZP[v] = (v & S) | (v == 0 ? Z : 0) | (Integer.bitCount(v) % 2 == 0 ? P : 0) | 0x02;
    }
  }
  // registers B C D E H L - A by their 3-bit code (6 is M, the byte at HL)
  final int[] r = new int[8];
  int f = 0x02, sp, pc;
  boolean ie, halted;
  // EI lets the next instruction run before an interrupt is taken
  private boolean eiDelay;
  private final int[] cycles = new int[256];
  // T-states a taken conditional JMP, CALL or RET adds to its table entry
  private final int jumpTaken, callTaken, returnTaken;
  /** table: 256 digits (base 36) of T-states, opcode order; conditionals not taken. */
  protected TimingUnit(Peripheral latch, MemoryBase memory, BusScheduler bus, String table,
      int jumpTaken, int callTaken, int returnTaken) {
    this.latch = latch;
    this.memory = memory;
    this.bus = bus;
    for (int i = 0; i < 256; i++) {
      cycles[i] = Character.digit(table.charAt(i), 36);
    }
    this.jumpTaken = jumpTaken;
    this.callTaken = callTaken;
    this.returnTaken = returnTaken;
  }
  /** Takes the interrupt due before the next instruction; its T-states, or 0 if none. */
  protected abstract int interrupt();
  /** AC after ANA of x and y. */
  protected abstract int andCarry(int x, int y);
  /** Opcodes 0x20 and 0x30 (RIM, SIM on the 8085); NOP on the 8080. */
  protected void special(int op) {
  }
  public final int step() {
    if (eiDelay == true) {
      eiDelay = false;
    }
    else {
      int t = interrupt();
      if (t != 0) {
        return t << 6;
      }
    }
    if (halted == true) {
      return 4 << 6;
    }
    int op = memory.fetchOpcode(pc);
    pc = (pc + 1) & 0xffff;
    return (cycles[op] + execute(op)) << 6;
  }
  public final void reset() {
    pc = 0;
    ie = false;
    eiDelay = false;
    halted = false;
  }
  /** Power on. */
  public final void start() {
    reset();
  }
  /** Pushes PC and jumps to vector, as an RST; ends HLT and clears IE. */
  protected final int rst(int vector, int t) {
    push(pc);
    pc = vector;
    halted = false;
    ie = false;
    return t;
  }

  private int hl() {
    return r[4] << 8 | r[5];
  }
  private int get(int i) {
    return i == 6 ? memory.readByte(hl()) : r[i];
  }
  private void put(int i, int v) {
    if (i == 6) {
      memory.writeByte(hl(), v);
    }
    else {
      r[i] = v;
    }
  }
  // register pair 0 BC, 1 DE, 2 HL, 3 SP (or PSW for PUSH/POP)
  private int pair(int p) {
    return p == 3 ? sp : r[p * 2] << 8 | r[p * 2 + 1];
  }
  private void setPair(int p, int v) {
    if (p == 3) {
      sp = v & 0xffff;
    }
    else {
      r[p * 2] = (v >> 8) & 0xff;
      r[p * 2 + 1] = v & 0xff;
    }
  }
  private int next() {
    int v = memory.readByte(pc);
    pc = (pc + 1) & 0xffff;
    return v;
  }
  private int nextWord() {
    int lo = next();
    return next() << 8 | lo;
  }
  private int readWord(int a) {
    return memory.readByte(a) | memory.readByte((a + 1) & 0xffff) << 8;
  }
  private void writeWord(int a, int v) {
    memory.writeByte(a, v & 0xff);
    memory.writeByte((a + 1) & 0xffff, v >> 8);
  }
  private void push(int v) {
    sp = (sp - 2) & 0xffff;
    writeWord(sp, v);
  }
  private int pop() {
    int v = readWord(sp);
    sp = (sp + 2) & 0xffff;
    return v;
  }
  // condition code: 0 NZ, 1 Z, 2 NC, 3 C, 4 PO, 5 PE, 6 P, 7 M
  private static final int[] TESTED = { Z, CY, P, S };
  private boolean test(int c) {
    return ((f & TESTED[c >> 1]) != 0) == ((c & 1) != 0);
  }

  // ALU op 0 ADD, 1 ADC, 2 SUB, 3 SBB, 4 ANA, 5 XRA, 6 ORA, 7 CMP. The 8080 subtracts by adding
  // the complement with the carry in inverted: AC is the carry out of bit 3 of that sum, and CY
  // is the borrow (the inverted carry out of bit 7).
  private void alu(int op, int v) {
    int a = r[7], c = f & CY, res;
    switch (op) {
      case 0: case 1:
        c = op == 1 ? c : 0;
        res = a + v + c;
        r[7] = res & 0xff;
        f = SZP[res & 0xff] | (res >> 8) | (((a & 0xf) + (v & 0xf) + c) > 0xf ? AC : 0);
        break;
      case 2: case 3: case 7:
        c = op == 3 ? c : 0;
        res = a - v - c;
        f = SZP[res & 0xff] | (res < 0 ? CY : 0) | (((a & 0xf) + (~v & 0xf) + 1 - c) > 0xf ? AC : 0);
        if (op != 7) {
          r[7] = res & 0xff;
        }
        break;
      case 4:
        r[7] = a & v;
        f = SZP[r[7]] | andCarry(a, v);
        break;
      case 5:
        r[7] = a ^ v;
        f = SZP[r[7]];
        break;
      default:
        r[7] = a | v;
        f = SZP[r[7]];
        break;
    }
  }
  private void daa() {
    int a = r[7], fix = 0, c = f & CY;
    if ((a & 0xf) > 9 || (f & AC) != 0) {
      fix = 0x06;
    }
    if (a > 0x99 || c != 0) {
      fix |= 0x60;
      c = CY;
    }
    r[7] = (a + fix) & 0xff;
    f = SZP[r[7]] | c | (((a & 0xf) + (fix & 0xf)) > 0xf ? AC : 0);
  }

  /** Runs op; the T-states a taken condition adds. */
  private int execute(int op) {
    int x = (op >> 3) & 7, y = op & 7, v;
    if (op == 0x76) {
      halted = true;
      return 0;
    }
    if ((op & 0xc0) == 0x40) {
      put(x, get(y));
      return 0;
    }
    if ((op & 0xc0) == 0x80) {
      alu(x, get(y));
      return 0;
    }
    if ((op & 0xc0) == 0x00) {
      switch (y) {
        case 4:
          v = (get(x) + 1) & 0xff;
          put(x, v);
          f = (f & CY) | SZP[v] | ((v & 0xf) == 0 ? AC : 0);
          return 0;
        case 5:
          v = (get(x) - 1) & 0xff;
          put(x, v);
          f = (f & CY) | SZP[v] | ((v & 0xf) != 0xf ? AC : 0);
          return 0;
        case 6:
          put(x, next());
          return 0;
        case 1:
          if ((x & 1) == 0) {
            setPair(x >> 1, nextWord());
          }
          else {
            v = hl() + pair(x >> 1);
            f = (f & ~CY) | (v >> 16);
            setPair(2, v);
          }
          return 0;
        case 3:
          setPair(x >> 1, pair(x >> 1) + ((x & 1) == 0 ? 1 : -1));
          return 0;
      }
    }
    if ((op & 0xc0) == 0xc0) {
      switch (y) {
        case 0:
          if (test(x) == true) {
            pc = pop();
            return returnTaken;
          }
          return 0;
        case 2:
          v = nextWord();
          if (test(x) == true) {
            pc = v;
            return jumpTaken;
          }
          return 0;
        case 4:
          v = nextWord();
          if (test(x) == true) {
            push(pc);
            pc = v;
            return callTaken;
          }
          return 0;
        case 6:
          alu(x, next());
          return 0;
        case 7:
          push(pc);
          pc = x << 3;
          return 0;
        case 1:
          if ((x & 1) == 0) {
            v = pop();
            if (x == 6) {
              r[7] = v >> 8;
              f = (v & 0xd5) | 0x02;
            }
            else {
              setPair(x >> 1, v);
            }
            return 0;
          }
          break;
        case 5:
          if ((x & 1) == 0) {
            push(x == 6 ? r[7] << 8 | f : pair(x >> 1));
            return 0;
          }
          break;
      }
    }
    switch (op) {
      case 0x02: case 0x12:
        memory.writeByte(pair(x >> 1), r[7]);
        break;
      case 0x0a: case 0x1a:
        r[7] = memory.readByte(pair(x >> 1));
        break;
      case 0x22:
        writeWord(nextWord(), hl());
        break;
      case 0x2a:
        setPair(2, readWord(nextWord()));
        break;
      case 0x32:
        memory.writeByte(nextWord(), r[7]);
        break;
      case 0x3a:
        r[7] = memory.readByte(nextWord());
        break;
      case 0x07:
        f = (f & ~CY) | (r[7] >> 7);
        r[7] = (r[7] << 1 | r[7] >> 7) & 0xff;
        break;
      case 0x0f:
        f = (f & ~CY) | (r[7] & 1);
        r[7] = r[7] >> 1 | (r[7] & 1) << 7;
        break;
      case 0x17:
        v = r[7] >> 7;
        r[7] = (r[7] << 1 | (f & CY)) & 0xff;
        f = (f & ~CY) | v;
        break;
      case 0x1f:
        v = r[7] & 1;
        r[7] = r[7] >> 1 | (f & CY) << 7;
        f = (f & ~CY) | v;
        break;
      case 0x27:
        daa();
        break;
      case 0x2f:
        r[7] ^= 0xff;
        break;
      case 0x37:
        f |= CY;
        break;
      case 0x3f:
        f ^= CY;
        break;
      case 0x20: case 0x30:
        special(op);
        break;
      case 0xc3: case 0xcb:
        pc = nextWord();
        break;
      case 0xc9: case 0xd9:
        pc = pop();
        break;
      case 0xcd: case 0xdd: case 0xed: case 0xfd:
        v = nextWord();
        push(pc);
        pc = v;
        break;
      case 0xd3:
        bus.out(next(), r[7]);
        break;
      case 0xdb:
        r[7] = bus.in(next()) & 0xff;
        break;
      case 0xe3:
        v = readWord(sp);
        writeWord(sp, hl());
        setPair(2, v);
        break;
      case 0xe9:
        pc = hl();
        break;
      case 0xeb:
        v = hl();
        setPair(2, pair(1));
        setPair(1, v);
        break;
      case 0xf3:
        ie = false;
        break;
      case 0xf9:
        sp = hl();
        break;
      case 0xfb:
        ie = true;
        eiDelay = true;
        break;
      // the rest are NOP and its aliases 0x08 0x10 0x18 0x28 0x38
    }
    return 0;
  }
}
