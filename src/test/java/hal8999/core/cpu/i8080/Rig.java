package hal8999.core.cpu.i8080;

import hal8999.core.hardware.io.Peripheral;
import hal8999.m80.memory.MemoryBase;

/**
 * A CPU on 64K of RAM with a recording I/O space, for the CPU tests.
 */
final class Rig {
  static final class Ram extends MemoryBase {
    Ram() {
      super(new int[0x10000], null);
    }
    protected void write(int adr, int val) {
      memory[adr] = val;
    }
  }
  static final class Io extends BusScheduler {
    int lastPort = -1, lastValue, input = 0xff;
    boolean intr;
    Io(MemoryBase memory) {
      super(memory);
    }
    public int in(int port) {
      lastPort = port;
      return input;
    }
    public void out(int port, int value) {
      lastPort = port;
      lastValue = value;
    }
    public boolean interruptRequested() {
      return intr;
    }
  }
  /** An 8085 latch with one level request (0x100..0x300) or 0xff, and the trap line. */
  static final class Levels extends Peripheral {
    int level = 0xff;
    boolean trap;
    protected boolean isPending() {
      return trap;
    }
    protected int peekInterrupt() {
      return trap == true ? 0x400 : level;
    }
    protected int takeInterrupt() {
      int v = peekInterrupt();
      if (trap == true) {
        trap = false;
      }
      else {
        level = 0xff;
      }
      return v;
    }
  }
  final Ram ram = new Ram();
  final Io io = new Io(ram);
  final TimingUnit cpu;
  /** The 8085 when i8085, else the 8080; code at 0, SP at 0x8000. */
  Rig(boolean i8085, Peripheral latch, int... code) {
    cpu = i8085 == true ? new TimingUnitFree(latch, ram, io) : new TimingUnitSync(latch, ram, io);
    cpu.start();
    cpu.sp = 0x8000;
    for (int i = 0; i < code.length; i++) {
      ram.writeByte(i, code[i]);
    }
  }
  Rig(int... code) {
    this(false, new Levels(), code);
  }
  /** Runs n steps; the T-states of the last. */
  int run(int n) {
    int t = 0;
    for (int i = 0; i < n; i++) {
      t = cpu.step() >> 6;
    }
    return t;
  }
  int a() {
    return cpu.r[7];
  }
  int peek(int adr) {
    return ram.copyRange(adr, 1)[0];
  }
}
