package hal8999.core.ui;

import emu.mp80.machine.Keyboard;
import hal8999.core.device.io.Display;

import java.awt.Color;
import java.awt.Image;
import java.io.InputStream;

import javax.swing.JPanel;

/**
 * The keypad panel (to be completed with the window).
 */
public abstract class KeyboardBase extends JPanel {
  protected Image keyImage;
  protected final int[] keyStates = new int[256];
  protected int activeKey = -1;
  public Keyboard keyMatrix;
  protected final ControlPanel hardware;
  protected final Display display;
  protected KeyboardBase(ControlPanel hardware, Display display) {
    this.hardware = hardware;
    this.display = display;
  }
  protected KeyboardBase(ControlPanel hardware, Display display, String imagePath, String mapPath, Color keyColor) {
    this(hardware, display);
  }
  protected final void loadKeyMap(InputStream in, Color keyColor) {
  }
  protected final boolean isKeyActive(int keycode) {
    return keyStates[keycode] != 0;
  }
  protected abstract boolean handlePress(int keycode, long maskData, boolean shiftKeyDown);
  protected abstract boolean handleRelease(int keycode, long maskData, boolean extra);
}
