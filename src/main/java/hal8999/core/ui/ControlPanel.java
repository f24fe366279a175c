package hal8999.core.ui;

/**
 * What the keypad's non-matrix keys reach: control keys (the machine's handleKey) and special
 * keys (host-side actions).
 */
public interface ControlPanel {
  void controlKey(int code, boolean push);
  void specialKey(int code, boolean push);
}
