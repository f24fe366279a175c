/*
 * Drives KeyboardPanel with synthetic key and mouse events and reads the result in two places: the
 * Keyboard matrix, whose rows read active low, and a ControlPanel stub that logs each call as a
 * string. Releases of matrix and control keys take effect only once a delayed confirmation runs on
 * the Swing event thread, so tests that release keys then settle.
 */
package hal8999.m80;

import static org.junit.jupiter.api.Assertions.assertEquals;

import emu.mp80.machine.Keyboard;
import hal8999.core.ui.ControlPanel;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class KeyboardPanelTest {
  /**
   * Entries read as kind, code and pressed; tests compare whole lists, so order counts.
   */
  private final List<String> calls = new ArrayList<String>();
  private final ControlPanel controlPanel = new ControlPanel() {
    public void controlKey(int code, boolean push) { calls.add("control " + code + " " + push); }
    public void specialKey(int code, boolean push) { calls.add("special " + code + " " + push); }
  };
  /**
   * The image and map load as classpath resources named after the machine; the panel's matrix is
   * then replaced by a fresh Keyboard.
   */
  private KeyboardPanel panel(String name) {
    KeyboardPanel p = new KeyboardPanel(controlPanel, null, "/res/keyboard/" + name + ".png",
      "/res/keyboard/" + name + ".map", Color.RED);
    p.keyMatrix = new Keyboard(new MachineConfig(new File("none.cfg")));
    // Every key up, as when a run starts.
    p.keyMatrix.hardReset(true);
    return p;
  }
  private static void key(KeyboardPanel p, int code, boolean press) {
    p.hostKey(new KeyEvent(p, press? KeyEvent.KEY_PRESSED: KeyEvent.KEY_RELEASED, 0, 0, code,
      KeyEvent.CHAR_UNDEFINED), press);
  }
  private static void mouse(KeyboardPanel p, int x, int y, boolean press) {
    p.dispatchEvent(new MouseEvent(p, press? MouseEvent.MOUSE_PRESSED: MouseEvent.MOUSE_RELEASED,
      0, 0, x, y, 1, false, MouseEvent.BUTTON1));
  }
  // Lets the release timers run out (they fire on the event thread).
  private static void settle() throws Exception {
    // The sleep must outlast the release delay; the empty invokeAndWait then returns only after
    // the timer events queued before it have run.
    Thread.sleep(200);
    SwingUtilities.invokeAndWait(() -> { });
  }

  @Test
  void eachKeypadMapPutsHexAndFunctionKeysOnTheirOwnBit() {
    for (String name: new String[]{ "mp80", "mp85", "mitec85a" }) {
      KeyboardPanel p = panel(name);
      for (int v=0; v<24; v++) {
        // 0-9, A-F, then the function keys F0-F7 on host keys F1-F8.
        int vk = (v < 10)? KeyEvent.VK_0+v: (v < 16)? KeyEvent.VK_A+v-10: KeyEvent.VK_F1+v-16;
        int before = p.keyMatrix.readRow(v >> 3);
        key(p, vk, true);
        // Key v sits in row v >> 3 at bit v & 7, so hex D (13) clears bit 5 of row 1; keys are
        // never released here, so only the new bit may change.
        assertEquals(before & ~(1 << (v & 7)), p.keyMatrix.readRow(v >> 3), name + " key " + v);
      }
    }
  }

  @Test
  void matrixKeyIsLetGoOnlyWhenTheReleaseIsConfirmed() throws Exception {
    KeyboardPanel p = panel("mp80");
    SwingUtilities.invokeAndWait(() -> {
      key(p, KeyEvent.VK_5, true);
      key(p, KeyEvent.VK_5, false);
      // Just after the host release, bit 5 of row 0 is still low.
      assertEquals(0xdf, p.keyMatrix.readRow(0));
      // The host's auto-repeat presses again before the release is confirmed.
      key(p, KeyEvent.VK_5, true);
    });
    settle();
    assertEquals(0xdf, p.keyMatrix.readRow(0));
    SwingUtilities.invokeAndWait(() -> key(p, KeyEvent.VK_5, false));
    settle();
    assertEquals(0xff, p.keyMatrix.readRow(0));
    // A click on key 9 of the image.
    SwingUtilities.invokeAndWait(() -> mouse(p, 158, 64, true));
    // Point 158,64 is key 9: row 1, bit 1, so 0xfd.
    assertEquals(0xfd, p.keyMatrix.readRow(1));
    SwingUtilities.invokeAndWait(() -> mouse(p, 158, 64, false));
    settle();
    assertEquals(0xff, p.keyMatrix.readRow(1));
  }

  @Test
  void controlKeyStaysDownUntilTheConfirmedRelease() throws Exception {
    KeyboardPanel p = panel("mp80");
    SwingUtilities.invokeAndWait(() -> {
      // A release with no press (the key went down in another window) does nothing.
      key(p, KeyEvent.VK_ESCAPE, false);
      key(p, KeyEvent.VK_ESCAPE, true);
      key(p, KeyEvent.VK_ESCAPE, false);
      key(p, KeyEvent.VK_ESCAPE, true);
    });
    settle();
    // Each press is logged, but the unmatched release and the unconfirmed one are not.
    assertEquals(List.of("control -1 true", "control -1 true"), calls);
    SwingUtilities.invokeAndWait(() -> key(p, KeyEvent.VK_ESCAPE, false));
    settle();
    assertEquals("control -1 false", calls.get(2));
    // The port-B button, clicked.
    SwingUtilities.invokeAndWait(() -> {
      mouse(p, 290, 64, true);
      mouse(p, 290, 64, false);
    });
    settle();
    // Point 290,64 is the control key logged as code -2, pressed, then released after settling.
    assertEquals(List.of("control -2 true", "control -2 false"), calls.subList(3, 5));
  }

  @Test
  void specialKeyActsAtOnceAndFocusLossLetsHeldKeysGo() {
    KeyboardPanel p = panel("mp85");
    key(p, KeyEvent.VK_F11, true);
    key(p, KeyEvent.VK_F11, false);
    key(p, KeyEvent.VK_ESCAPE, true);
    key(p, KeyEvent.VK_C, true);
    p.releaseAll();
    // The special key logs both edges at once, and releaseAll lets the held Escape and C go
    // without waiting for the timer.
    assertEquals(List.of("special 0 true", "special 0 false", "control -1 true", "control -1 false"), calls);
    assertEquals(0xff, p.keyMatrix.readRow(1));
    // The click that takes the focus keeps its key down until its own release is confirmed.
    mouse(p, 158, 64, true);
    mouse(p, 158, 64, false);
    p.releaseAll();
    assertEquals(0xfd, p.keyMatrix.readRow(1));
  }

  @Test
  void missingImageAndMapGiveAnEmptyPanel() {
    KeyboardPanel p = panel("none");
    key(p, KeyEvent.VK_5, true);
    mouse(p, 158, 104, true);
    // With no image or map nothing is bound: row 0 stays 0xff and nothing is logged.
    assertEquals(0xff, p.keyMatrix.readRow(0));
    assertEquals(List.of(), calls);
  }
}
