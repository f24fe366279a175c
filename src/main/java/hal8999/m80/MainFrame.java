package hal8999.m80;

import emu.mp80.machine.Mp80Machine;
import hal8999.core.machine.Emulator;
import hal8999.core.ui.ControlPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JFrame;

/**
 * The window (to be completed).
 */
public final class MainFrame extends JFrame implements Emulator, ControlPanel, KeyListener {
  /** Indexed like DisplayPanel's type: MP-80, MP-85/MITEC-85A, dynamic drive B. */
  public static final Color[] backgroundColors = {
    new Color(0x20, 0x20, 0x20), new Color(0x20, 0x20, 0x20), new Color(0x20, 0x20, 0x20)
  };
  public static final Color[] highlightColors = {
    new Color(0x60, 0x10, 0x10), new Color(0x60, 0x10, 0x10), new Color(0x10, 0x50, 0x10)
  };
  private final MachineConfig config;
  private final Mp80Machine machine;
  private final DisplayPanel displayPanel;
  private final KeyboardPanel keyboardPanel;
  public MainFrame(MachineConfig config) {
    super("m80");
    this.config = config;
    machine = new Mp80Machine(config, this);
    setTitle("m80 - " + config.modelName);
    displayPanel = new DisplayPanel(config);
    keyboardPanel = new KeyboardPanel(this, displayPanel, config);
    getContentPane().add(displayPanel, BorderLayout.NORTH);
    getContentPane().add(keyboardPanel, BorderLayout.CENTER);
    addKeyListener(this);
    pack();
  }
  public final void start() {
    machine.attachIo(displayPanel, null, null, true);
    machine.start();
  }
  public final void layoutDialog(EmulatorDialog dialog) {
  }
  public final void setInactive(boolean inactive) {
  }
  public final void quit() {
    machine.quit();
    System.exit(0);
  }
  public final void controlKey(int code, boolean push) {
    machine.handleKey(code, push);
  }
  public final void specialKey(int code, boolean push) {
  }
  public final void keyPressed(KeyEvent e) {
  }
  public final void keyReleased(KeyEvent e) {
  }
  public final void keyTyped(KeyEvent e) {
  }
}
