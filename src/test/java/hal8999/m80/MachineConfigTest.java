/*
 * Writes cfg text into a temp folder, loads it with MachineConfig and checks the public fields it
 * fills: ROM slots with files and offsets, INIT entries, display and keyboard options. It also
 * checks the defaults kept when the file is missing. The last test passes each config to
 * Mp80Machine, and modelName is read from the config afterwards.
 */
package hal8999.m80;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emu.mp80.machine.Mp80Machine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cfg file as MachineConfig reads it and Mp80Machine uses it. */
class MachineConfigTest {
  @TempDir
  Path dir;

  /**
   * Every call overwrites the same test.cfg, so each load sees only the text just given.
   */
  private MachineConfig load(String text) throws Exception {
    Path cfg = dir.resolve("test.cfg");
    Files.writeString(cfg, text);
    return new MachineConfig(cfg.toFile());
  }

  /**
   * The expected form of a relative entry: the name joined to the cfg's folder through File, so
   * separators follow the platform.
   */
  private String inDir(String name) {
    return new File(dir.toFile(), name).getPath();
  }

  @Test
  void romEntriesResolveAgainstTheCfgFolderWithTheirOffsets() throws Exception {
    MachineConfig mc = load(
        "// a comment line\n"
      + "R_85 mon.bin 0x100 // trailing comment\n"
      + "USR1 /abs/usr1.bin\n"
      + "FONT\n"
      + "R_XX ignored.bin\n");
    // R_85 fills slot 4 and USR1 slot 5; an absolute path is kept as written and a missing offset
    // is 0.
    assertEquals(inDir("mon.bin"), mc.romFiles[4]);
    assertEquals(0x100L, mc.romOffsets[4]);
    assertEquals("/abs/usr1.bin", mc.romFiles[5]);
    assertEquals(0L, mc.romOffsets[5]);
    // an empty entry goes back to the slot's default
    assertEquals("MC6847.FON", mc.romFiles[11]);
    assertEquals("MP-80.ROM", mc.romFiles[0]);
  }

  @Test
  void entriesAndOptionsSetTheirFields() throws Exception {
    MachineConfig mc = load(
        "MODE 0x1234567\n"
      + "ENHANCE 3\n"
      + "INIT:2 prog.bin 0x8000\n"
      + "INIT:99 skipped.bin\n"
      + "R_EX:1 ex.bin\n"
      + "LED: leds.png\n"
      + "HEX: -full12 keys.png\n"
      + "-filter -led2 -noise // options\n"
      + "-bus0 -prn0 -nosuch\n");
    // Only the low five hex digits survive: 0x1234567 becomes 0x34567.
    assertEquals(0x34567, mc.waitMode);
    assertEquals(inDir("prog.bin"), mc.initFiles[2]);
    assertEquals(0x8000L, mc.initValues[2]);
    // Slot 3 was never named, so it stays null.
    assertNull(mc.initFiles[3]);
    assertEquals("leds.png", mc.ledImagePath);
    assertEquals("keys.png", mc.hexPath);
    // The -full12 flag before the file name sets hexFullValue to 12, while the path is the word
    // after it.
    assertEquals(12, mc.hexFullValue);
    assertTrue(mc.filter);
    assertTrue(mc.noise);
    // -led2 selects choice 2, and the unknown -nosuch does not stop the load.
    assertEquals(2, mc.ledChoices.selected);
  }

  @Test
  void aMissingCfgKeepsTheDefaults() {
    MachineConfig mc = new MachineConfig(new File(dir.toFile(), "none.cfg"));
    // A missing file is no error: all twelve offsets stay zero and filter stays off.
    assertArrayEquals(new long[12], mc.romOffsets);
    assertEquals(false, mc.filter);
  }

  @Test
  void theFilledRomSlotsPickTheMachineKind() throws Exception {
    String[][] kinds = {
      { "", "MP-80" },
      { "R_8A a.bin", "MITEC-85A" },
      { "R_85 a.bin", "MP-85" },
      { "R_8B a.bin", "MP-85mkII" },
      { "R_BS b.bin", "MP-80BS" },
      { "R_85 a.bin\nR_BS b.bin", "MP-85BS" },
      { "R_8B a.bin\nR_85 a.bin\nR_BS b.bin", "MP-85mkIIBS" },
      { "R_8A a.bin\nR_BS b.bin", "MITEC-85A BS" },
      { "R_4K c.bin\nR_BS b.bin", "MY BASIC 4000" },
    };
    for (String[] kind : kinds) {
      MachineConfig mc = load(kind[0] + "\n");
      // The machine is built only so that mc.modelName is set; the callback does nothing.
      new Mp80Machine(mc, () -> { });
      assertEquals(kind[1], mc.modelName);
    }
  }
}
