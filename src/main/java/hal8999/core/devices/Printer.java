package hal8999.core.devices;

import emu.mp80.machine.Port;

/**
 * The device on a ControlPort's port C: control writes go to it, its data comes back on port B.
 */
public class Printer {
  public Port controlPort;
  public void writeControl(int value) { }
  public int readData() { return 0; }
}
