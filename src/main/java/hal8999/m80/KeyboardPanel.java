/*
 * Builds the on-screen keyboard for the selected model, loading its image and key map, and turns
 * presses and releases into key matrix codes, control keys or special keys. The range of maskData
 * picks the kind: zero or more is a matrix code, -15 to -1 a control key, -16 or less a special
 * key. keyStates holds 0 for released, 1 for pressed and 2 for a control key that has been
 * released once but is still held.
 */
package hal8999.m80;

import hal8999.common.ImageLoader;
import hal8999.core.ui.KeyboardBase;

import java.awt.Color;
import java.awt.Toolkit;
import java.io.File;

public final class KeyboardPanel extends KeyboardBase
{
  private static final String[] MAP_PATHS = {
    "/res/keyboard/mpbs",
    "/res/keyboard/bskey"
  };
  private static final Color[] KEY_COLORS = {
        new Color(0x40, 0x40, 0x30) /* C_MP80 */,
        new Color(0x40, 0x40, 0x30) /* C_MY4K */
  };
  /**
   * Values 4 to 7 give a choice whose only label is the first, selected at 0; 8 gives only the
   * second label, selected at 1; any other value returns null.
   */
  public static final hal8999.common.Choice keyboardChoices(int value) {
    hal8999.common.Choice choices = null;
    switch (value) {
    case 4:
    case 5:
    case 6:
    case 7:
      choices = new hal8999.common.Choice(new String[]{
        "BS Keyboard", null
      }, 0);
      break;
    case 8:
      choices = new hal8999.common.Choice(new String[]{
        null, "My BASIC 4K"
      }, 1);
    }
    return choices;
  }
  public static final String mapPath(int which) {
    return MAP_PATHS[which];
  }
  /**
   * The value -1 means the default colour for that index; any other value is used as an opaque RGB
   * colour.
   */
  public static final Color keyColor(int which, int rgb) {
    if (rgb == -1)
      return KEY_COLORS[which];
    return new Color(rgb);
  }
  public KeyboardPanel
    (final hal8999.core.ui.ControlPanel controlPanel,
     final hal8999.core.device.io.Display display,
     final MachineConfig config) {
    super(controlPanel, display);
    final Toolkit toolkit = Toolkit.getDefaultToolkit();
    File hexImage = null;
    if (config.hexPath != null) {
      hexImage = new File(config.hexPath);
      if (hexImage.exists() && hexImage.isFile() == true) {
        keyImage = ImageLoader.load(config.hexPath, this);
      }
    }
    // Also reached when a custom image was named but could not be used. MP-85mkII shares the
    // MP-85 image and map.
    if (keyImage == null) {
      keyImage = ImageLoader.waitFor(toolkit.getImage(
        getClass().getResource(
          (config.mitec85a == true)? "/res/keyboard/mitec85a.png":
          (config.mp85      == true)? "/res/keyboard/mp85.png":
          (config.mp85mkII == true)? "/res/keyboard/mp85.png":
                                          "/res/keyboard/mp80.png"
        )
      ), this);
    }
    // The key map always comes from the built-in resource for the model, even when a custom key
    // image was loaded; the colour index is 0 for MP-80 and 1 for every other model.
    loadKeyMap(
      getClass().getResourceAsStream(
        (config.mitec85a == true)? "/res/keyboard/mitec85a.map":
        (config.mp85      == true)? "/res/keyboard/mp85.map":
        (config.mp85mkII == true)? "/res/keyboard/mp85.map":
                                        "/res/keyboard/mp80.map"
      ),
      MainFrame.backgroundColors[(config.mp80 == true)? 0x00: 0x01]
    );
  }
  public KeyboardPanel
    (final hal8999.core.ui.ControlPanel controlPanel,
     final hal8999.core.device.io.Display display,
     final String imagePath,
     final String mapPath,
     final Color keyColor) {
    super(controlPanel, display, imagePath, mapPath, keyColor);
  }
  /**
   * Special keys are passed on with 16 added, so -16 becomes 0. Pressing a control key again while
   * it is marked 2 still calls controlKey and then returns true, leaving its state at 2. A matrix
   * key becomes the active key only while shift is down.
   */
  protected final boolean handlePress(int keycode, long maskData, boolean shiftKeyDown)
  {
    if (maskData >= 0L) {
      keyMatrix.pressCode((int)maskData);
      keyStates[keycode] = 1;
      if (shiftKeyDown == true)
        activeKey = keycode;
    }
    else if (maskData > -16L) {
      controlPanel.controlKey((int)maskData, true);
      if (keyStates[keycode] == 2) {
        return true;
      }
      keyStates[keycode] = 1;
      activeKey = keycode;
    }
    else {
      keyStates[keycode] = 1;
      activeKey = keycode;
      controlPanel.specialKey((int)maskData+16, true);
    }
    return false;
  }

  /**
   * Paths that return true leave keyStates unchanged or set it to 2; every path that reaches the
   * end clears it to 0.
   */
  protected final boolean handleRelease(int keycode, long maskData, boolean confirmed)
  {
    activeKey = -1;
    if (maskData >= 0L) {
      if (confirmed == false)
        return true;
      // The state is cleared to 0 below even when the key is not active and no release is sent.
      if (isKeyActive(keycode) == true)
        keyMatrix.releaseCode((int)maskData);
    }
    else if (maskData > -16L) {
      // The first release of a control key leaves it pressed in the hardware and marks it 2. A
      // later release with confirmed set releases it.
      if (keyStates[keycode] != 2) {
        keyStates[keycode] = 2;
        return true;
      }
      if (confirmed == false)
        return true;
      if (isKeyActive(keycode) == true)
        controlPanel.controlKey((int)maskData, false);
    }
    else {
      controlPanel.specialKey((int)maskData+16, false);
    }
    keyStates[keycode] = 0;
    return false;
  }
}
