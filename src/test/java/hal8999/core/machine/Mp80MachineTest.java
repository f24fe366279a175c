package hal8999.core.machine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import emu.mp80.machine.Keyboard;
import emu.mp80.machine.Mp80Machine;
import hal8999.core.host.io.Device;
import hal8999.m80.MachineConfig;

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
}
