/*
 * Builds a MitecMemory from a cfg in a temp folder and checks its block and bank calls where
 * regions meet. It also checks INIT entries, which are loaded when the map is built, and USR ROM
 * contents.
 */
package hal8999.m80.memory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import emu.mp80.machine.InterruptState;
import hal8999.m80.MachineConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The memory-map calls of one map across its region edges, and INIT entries. */
class MitecMemoryTest {
  @TempDir
  Path dir;

  private MitecMemory map(String cfg) throws Exception {
    Path file = dir.resolve("m.cfg");
    Files.writeString(file, cfg);
    return new MitecMemory(new MachineConfig(file.toFile()), 0, new int[0x10000], new InterruptState());
  }

  @Test
  void writeBlockLoadsMappedRegionsAndSkipsTheGaps() throws Exception {
    MitecMemory m = map("");
    int[] image = new int[0x10000];
    Arrays.fill(image, 0x11);
    // The image spans 0x13fe to 0x8801. 0x13fe-0x13ff take it, 0x1400 up to 0x7eff reads 0xff,
    // 0x7f00-0x87ff takes it and 0x8800 reads 0xff.
    m.writeBank(0, image, 0x13fe, 0x8802 - 0x13fe);
    int[] now = new int[0x10000];
    m.readBank(now, 0);
    assertArrayEquals(new int[]{ 0x11, 0x11, 0xff, 0xff }, Arrays.copyOfRange(now, 0x13fe, 0x1402));
    assertArrayEquals(new int[]{ 0xff, 0x11, 0x11 }, Arrays.copyOfRange(now, 0x7eff, 0x7f02));
    assertArrayEquals(new int[]{ 0x11, 0xff }, Arrays.copyOfRange(now, 0x87ff, 0x8801));
  }

  @Test
  void banksReadAndWriteAtTheirBase() throws Exception {
    MitecMemory m = map("");
    int[] ram = new int[0x900];
    // readBank returns bank 4's base, 0x7f00, so offset 0x10 of the buffer lands at 0x7f10.
    assertEquals(0x7f00, m.readBank(ram, 4));
    ram[0x10] = 0x5a;
    m.writeBank(4, ram, 0x10, 1);
    assertArrayEquals(new int[]{ 0x5a }, m.copyRange(0x7f10, 1));
    int[] unknown = new int[2];
    // Unknown bank 9 returns base 0 and fills the buffer with 0xa5.
    assertEquals(0, m.readBank(unknown, 9));
    assertArrayEquals(new int[]{ 0xa5, 0xa5 }, unknown);
  }

  @Test
  void initEntriesLoadWhenTheMachineStarts() throws Exception {
    Files.write(dir.resolve("init.bin"), new byte[]{ 1, 2, 3 });
    // The three bytes go to 0x7efe; the first two fall before RAM at 0x7f00 and read 0xff. Byte 3
    // lands at 0x7f00, and 0x7f01 stays 0. The INIT:5 entry names a missing file, and the map is
    // still built.
    MitecMemory m = map("INIT:0 init.bin 0x7efe\nINIT:5 none.bin 0x8000\n");
    // through the map: the bytes that fall before RAM are skipped
    assertArrayEquals(new int[]{ 0xff, 0xff, 3, 0 }, m.copyRange(0x7efe, 4));
  }

  @Test
  void userRomsAboveTheMonitorKeepTheirBytes() throws Exception {
    Files.write(dir.resolve("usr2.bin"), new byte[]{ 0x12, 0x34 });
    MitecMemory m = map("USR2 usr2.bin\n");
    // USR2 starts at 0x1800; the byte after the two-byte file reads 0xff.
    assertArrayEquals(new int[]{ 0x12, 0x34, 0xff }, m.copyRange(0x1800, 3));
  }
}
