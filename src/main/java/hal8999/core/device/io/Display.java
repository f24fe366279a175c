/*
 * Adds the LED panel's sheet toggle and mode setting to Device.
 */
package hal8999.core.device.io;

import hal8999.core.host.io.Device;

/**
 * The LED panel.
 */
public interface Display extends Device {
  boolean toggleSheet();
  int setMode(int mode);
}
