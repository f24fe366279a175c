/*
 * Drives port 0xE0 of two bus classes with a real Keyboard: an OUT picks a row, and an IN returns
 * that row with pressed keys as 0 bits. The My4000 bus reads the BS layout, while BusSchedulerBase
 * reads every key as up.
 */
package hal8999.m80.machine.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import emu.mp80.machine.CassetteBase;
import emu.mp80.machine.Keyboard;
import hal8999.m80.MachineConfig;
import hal8999.m80.memory.MemoryBase;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Port 0xE0: OUT selects a BS keyboard row, IN reads it. */
class BsKeyboardPortTest {
  @TempDir
  Path dir;

  /**
   * bs selects keyboard layout option 0, and hardReset(true) runs before any key is pressed.
   */
  private Keyboard keys(boolean bs) throws Exception {
    MachineConfig mc = new MachineConfig(Files.writeString(dir.resolve("k.cfg"), "").toFile());
    if (bs == true)
      mc.keyboardLayout = Keyboard.createOption(0);
    Keyboard k = new Keyboard(mc);
    k.hardReset(true);
    return k;
  }

  @Test
  void theSelectedRowReadsWithShiftLockHoldingShift() throws Exception {
    BusSchedulerMy4000 bus = new BusSchedulerMy4000();
    Keyboard k = keys(true);
    bus.keys = k;
    // 'A' is matrix row 12 (BS row 4), bit 1
    k.pressCode(0xc02);
    bus.out(0xE0, 4);
    // 0xfd has bit 1 clear, the pressed 'A'; row 10 has no key down and reads 0xff.
    assertEquals(0xfd, bus.in(0xE0));
    bus.out(0xE0, 10);
    assertEquals(0xff, bus.in(0xE0));
    k.toggleOption(0);
    // With option 0 toggled on, row 10 reads 0xfe, bit 0 low, as if shift were held; row 11 stays
    // all up.
    assertEquals(0xfe, bus.in(0xE0));
    bus.out(0xE0, 11);
    assertEquals(0xff, bus.in(0xE0));
  }

  @Test
  void aBoardWithoutTheBsKeyboardReadsAllKeysUp() throws Exception {
    MachineConfig mc = new MachineConfig(dir.resolve("none.cfg").toFile());
    BusSchedulerBase bus = new BusSchedulerBase(new MemoryBase(mc, 0, new int[0x10000], new CassetteBase()), null);
    bus.keys = keys(false);
    bus.out(0xE0, 4);
    assertEquals(0xff, bus.in(0xE0));
  }
}
