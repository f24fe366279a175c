package hal8999.m80;

import hal8999.core.host.io.Device;

import java.awt.Container;

import javax.swing.JPanel;

/**
 * The CRT screen (to be completed with the CRT kinds).
 */
public final class ContentPanel extends JPanel implements Device {
  public ContentPanel(MachineConfig config) {
  }
  public final void attachTo(Container c) {
  }
}
