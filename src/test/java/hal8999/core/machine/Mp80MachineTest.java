package hal8999.core.machine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import emu.mp80.machine.Keyboard;
import emu.mp80.machine.Mp80Machine;
import hal8999.core.host.io.Device;
import hal8999.m80.MachineConfig;
import hal8999.m80.memory.MemoryBase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The MP-80 runs its stand-in ROM in its own loop: a hex key pressed on the matrix shows on the
 * LEDs. (This package reaches the machine's key matrix.)
 */
class Mp80MachineTest {
  // the LED target: keeps the segments of every digit at each update
  static final class Leds implements Device {
    private int[] segments;
    volatile int[] shown = new int[5];
    public int bindSegments(int[] segments) {
      this.segments = segments;
      return 0;
    }
    public void update(int digit) {
      shown = segments.clone();
    }
    boolean shows(int[] digits, long millis) throws InterruptedException {
      long end = System.currentTimeMillis() + millis;
      while (Arrays.equals(shown, digits) == false && System.currentTimeMillis() < end) {
        Thread.sleep(10);
      }
      return Arrays.equals(shown, digits);
    }
  }

  @Test
  void hexKeyShiftsInOnTheLeds(@TempDir Path dir) throws Exception {
    Path cfg = dir.resolve("mp80.cfg");
    Files.writeString(cfg, "R_80 " + new File("stubs/mp80.bin").getAbsolutePath() + "\n");
    Mp80Machine machine = new Mp80Machine(new MachineConfig(cfg.toFile()), () -> { });
    Leds leds = new Leds();
    machine.attachIo(leds, null, null, true);
    machine.start();
    try {
      // seven-segment codes: 0 is 0x3f, 5 is 0x6d
      int[] zeros = { 0x3f, 0x3f, 0x3f, 0x3f, 0x3f };
      leds.shows(zeros, 5000);
      assertArrayEquals(zeros, leds.shown);
      // hex 5: row 0, bit 5
      ((Keyboard)machine.keys).pressCode(0x0020);
      int[] five = { 0x3f, 0x3f, 0x3f, 0x3f, 0x6d };
      leds.shows(five, 5000);
      assertArrayEquals(five, leds.shown);
    }
    finally {
      machine.quit();
    }
  }

  @Test
  void modeAndTheWaitMenuSetTheMemoryWaits(@TempDir Path dir) throws Exception {
    Path cfg = dir.resolve("mp80.cfg");
    Files.writeString(cfg, "MODE 1\n");
    MachineConfig mc = new MachineConfig(cfg.toFile());
    Mp80Machine machine = new Mp80Machine(mc, () -> { });
    MemoryBase memory = machine.cpuCore.unit.memory;
    // MODE 1: WAIT@AllMc ticked, every access waits
    assertEquals(true, mc.waitChoices.isSet(0));
    assertEquals("read write", waits(memory));
    machine.toggleFlag(0);
    assertEquals("", waits(memory));
    // WAIT@RdROM: only reads below 0x8000 wait
    machine.toggleFlag(1);
    assertEquals("read", waits(memory));
  }

  private static String waits(MemoryBase memory) {
    memory.takeWaitCycles();
    memory.readByte(0x0000);
    String s = (memory.takeWaitCycles() > 0)? "read": "";
    memory.writeByte(0x0200, 0);
    return (memory.takeWaitCycles() > 0)? (s + " write").trim(): s;
  }

  @Test
  void autoFireTogglesTheHeldStrobeKeyOnly(@TempDir Path dir) throws Exception {
    Path cfg = dir.resolve("mp85bs.cfg");
    Files.writeString(cfg, "R_85 " + new File("stubs/bsboot.bin").getAbsolutePath()
      + "\nR_BS " + new File("stubs/bs.bin").getAbsolutePath() + "\n");
    Mp80Machine machine = new Mp80Machine(new MachineConfig(cfg.toFile()), () -> { });
    Keyboard keys = (Keyboard)machine.keys;
    keys.attach(null);              // a run starts
    keys.setStrobeRate(20);         // Auto-fire 20 shots/sec: a toggle every 15 slices
    // the strobe key, row 0 bit 0, and hex 1, bit 1
    keys.pressCode(0x001);
    keys.pressCode(0x002);
    int[] rows = new int[4];
    for (int t = 0; t < 60; t++) {
      if (t % 15 == 0)
        rows[t / 15] = keys.readRow(0);
      keys.tick();
    }
    assertArrayEquals(new int[]{ 0xfc, 0xfd, 0xfc, 0xfd }, rows);
    keys.releaseCode(0x001);        // let go: up, and no longer toggled
    for (int t = 0; t < 30; t++)
      keys.tick();
    assertEquals(0xfd, keys.readRow(0));
  }
}
