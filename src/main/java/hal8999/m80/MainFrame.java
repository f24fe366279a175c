/*
 * Builds the machine, the LED panel, the hex keypad, an optional second keypad and, when the
 * config gives a screen width, the CRT dialog. Every menu item calls straight into the machine.
 * Host key events are routed to one of the keypads. The constructor only builds these parts; start
 * must follow it, because start shows the dialog, attaches the panels as the machine's I/O and
 * starts the machine thread. Losing the focus in either window lets the held keys go, and quit
 * stops the machine thread before it schedules the exit.
 */
package hal8999.m80;

import emu.mp80.machine.CassetteTape;
import emu.mp80.machine.Keyboard;
import emu.mp80.machine.Mp80Machine;
import hal8999.common.Choice;
import hal8999.common.Util;
import hal8999.core.devices.TapeBase;
import hal8999.core.machine.Emulator;
import hal8999.core.ui.ControlPanel;
import hal8999.util.Option;
import hal8999.util.OptionSet;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.function.IntConsumer;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/**
 * The window: the LED panel, the hex keypad (and the BS keyboard), the menus and the host keys.
 * It owns the CRT dialog of the kinds that have one.
 */
public final class MainFrame extends JFrame implements Emulator, ControlPanel, KeyListener {
  /** Indexed like DisplayPanel's type: MP-80, MP-85/MITEC-85A, MP-85mkII. */
  public static final Color[] backgroundColors = {
    new Color(0x20, 0x20, 0x20), new Color(0x20, 0x20, 0x20), new Color(0x20, 0x20, 0x20)
  };
  public static final Color[] highlightColors = {
    new Color(0x60, 0x10, 0x10), new Color(0x60, 0x10, 0x10), new Color(0x10, 0x50, 0x10)
  };
  private final MachineConfig config;
  private final Mp80Machine machine;
  private final Keyboard keyboard;
  private final DisplayPanel displayPanel;
  private final KeyboardPanel keyboardPanel;
  private KeyboardPanel bsPanel;
  private ContentPanel contentPanel;
  private EmulatorDialog dialog;
  private JCheckBoxMenuItem pauseItem, filterItem;
  private JFileChooser chooser;
  public MainFrame(MachineConfig config) {
    super("m80");
    this.config = config;
    machine = new Mp80Machine(config, this);
    // The cast assumes the machine's key matrix is a Keyboard; both keypads are given this same
    // matrix, so a press on either one reaches the machine the same way.
    keyboard = (Keyboard)machine.getKeys();
    setTitle("m80 - " + config.modelName);
    displayPanel = new DisplayPanel(config);
    keyboardPanel = new KeyboardPanel(this, displayPanel, config);
    keyboardPanel.keyMatrix = keyboard;
    JPanel pane = new JPanel();
    pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
    // mp80 is tested first, so it wins if both flags are set: mp80 gives index 0, mp85mkII gives
    // 2, and any other kind gives 1.
    pane.setBackground(backgroundColors[(config.mp80 == true)? 0: (config.mp85mkII == true)? 2: 1]);
    // MY BASIC 4000 has no LED decoder: neither the LED panel nor the hex keypad shows.
    if (config.modelIndex != 8) {
      pane.add(displayPanel);
      pane.add(keyboardPanel);
    }
    // A null Choice means the kind has no second keypad; otherwise the selected entry picks both
    // the image and the map resource, which share one base path.
    Choice kc = KeyboardPanel.keyboardChoices(config.modelIndex);
    if (kc != null) {
      int which = kc.selected;
      bsPanel = new KeyboardPanel(this, displayPanel, KeyboardPanel.mapPath(which) + ".png",
        KeyboardPanel.mapPath(which) + ".map", KeyboardPanel.keyColor(which, -1));
      bsPanel.keyMatrix = keyboard;
      pane.add(bsPanel);
    }
    setContentPane(pane);
    setJMenuBar(createMenus());
    setResizable(false);
    enableInputMethods(false);
    // With focus traversal off, Tab arrives as a key event for the keypads instead of moving the
    // focus.
    setFocusTraversalKeysEnabled(false);
    addKeyListener(this);
    // The listener is on both the frame and its content pane, so keys arrive whichever of the two
    // holds the focus.
    pane.addKeyListener(this);
    WindowAdapter focus = new WindowAdapter() {
      public void windowLostFocus(WindowEvent e) {
        setInactive(true);
      }
    };
    addWindowFocusListener(focus);
    // Closing does nothing by itself, so the close box goes through quit, which stops the machine
    // thread before the exit.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        quit();
        Util.print("*** bye ***\n");
      }
    });
    pack();
    // With no screen width, contentPanel stays null, and start then passes that null to attachIo
    // for both the CRT and key slots.
    if (config.screenWidth > 0) {
      contentPanel = new ContentPanel(config);
      dialog = new EmulatorDialog(this, contentPanel, new GridBagLayout(), true,
        "m80 - " + config.modelName);
      // The dialog shares the listener, so keys are released whenever the focus leaves either
      // window, including a move from one window to the other.
      dialog.addWindowFocusListener(focus);
    }
  }
  private JMenuBar createMenus() {
    JMenuBar bar = new JMenuBar();
    JMenu menu = bar.add(new JMenu("Machine"));
    // The lambda reads pauseItem only when clicked, after check has returned and the field is
    // assigned.
    pauseItem = check(menu, "Pause", false, e -> {
      if (pauseItem.isSelected() == true)
        machine.pause();
      else
        machine.resume();
    });
    // Reset lets a paused machine run again.
    item(menu, "Reset", e -> {
      // setRunning clears the paused flag, so the check item is cleared to match the machine.
      machine.reset(true);
      pauseItem.setSelected(false);
    });
    menu.addSeparator();
    item(menu, "Quit", e -> {
      quit();
      Util.print("*** bye ***\n");
    });
    menu = bar.add(new JMenu("Speed"));
    OptionSet os = config.speedChoices;
    ButtonGroup group = new ButtonGroup();
    for (int i=0; i<os.labels.length; i++) {
      // The shift is the item's position plus the set's offset; with an offset of -2, item 0 gives
      // -2 (x1/4) and item 2 gives 0 (x1).
      final int value = i + os.offset.intValue();
      radio(menu, group, os.labels[i], os.isSet(i), e -> machine.setShift(value));
    }
    menu.addSeparator();
    check(menu, "Fast", machine.isFastMode(), e -> machine.setFastMode(selected(e)));
    menu = bar.add(new JMenu("Wait"));
    for (int i=0; i<config.waitChoices.labels.length; i++) {
      final int index = i;
      // Only the index is passed, and the machine flips its own flag; the check item starts from
      // waitChoices.isSet(i).
      check(menu, config.waitChoices.labels[i], config.waitChoices.isSet(i), e -> machine.toggleFlag(index));
    }
    if (config.modelIndex != 8) {
      menu = bar.add(new JMenu("LED"));
      group = new ButtonGroup();
      for (int i=0; i<config.ledChoices.labels.length; i++) {
        final int mode = i;
        radio(menu, group, config.ledChoices.labels[i], config.ledChoices.selected == i, e -> displayPanel.setMode(mode));
      }
      menu.addSeparator();
      filterItem = check(menu, "Filter", config.filter, e -> displayPanel.toggleSheet());
    }
    // The kinds with a BS keyboard have SHIFT Lock; those with the strobe enabled, Auto-fire.
    if (config.keyboardToggles != null) {
      menu = bar.add(new JMenu("Keyboard"));
      // Only the first toggle label gets an item here.
      check(menu, config.keyboardToggles.labels[0], false, e -> keyboard.toggleOption(0));
      if (keyboard.isStrobeEnabled() == true)
        options(menu, "Auto-fire", config.autoFireRate, "Off", v -> keyboard.setStrobeRate(v));
    }
    if (config.debugChoices != null) {
      os = config.debugChoices;
      menu = bar.add(new JMenu("Debug"));
      item(menu, os.labels[0], e -> {
        machine.showDebugMessage();
        resume();
      });
      item(menu, os.labels[2], e -> {
        machine.stepDebugger();
        // setSelected fires no ActionEvent, so the Pause check item shows the held state without
        // calling pause again.
        pauseItem.setSelected(true);
      });
      // Trace items begin at label 3, and each one passes its label index unchanged to setTrace.
      for (int i=3; i<os.labels.length; i++) {
        final int index = i;
        check(menu, os.labels[i], os.isSet(i), e -> machine.setTrace(index, selected(e)));
      }
    }
    // The BS kinds' slow tape has no interface to the CPU; only the MP-85 kinds' deck plays.
    if (machine.getPeripheral() instanceof CassetteTape) {
      // The menu appears only when the slot holds a CassetteTape, and that object is then used as
      // a TapeBase.
      final TapeBase tape = (TapeBase)machine.getPeripheral();
      menu = bar.add(new JMenu("Tape"));
      item(menu, "Play\u2026", e -> {
        File f = choose(false);
        if (f != null)
          tape.play(f);
      });
      item(menu, "Record\u2026", e -> {
        File f = choose(true);
        if (f != null)
          tape.record(f);
      });
    }
    if (config.screenWidth > 0) {
      menu = bar.add(new JMenu("Screen"));
      item(menu, "Save screenshot", e -> {
        // The screenshot goes to the process's working directory, with 0 as its nth argument.
        machine.saveScreenshot(0, new File("."));
        resume();
      });
      item(menu, "Load palette\u2026", e -> {
        File f = choose(false);
        if (f != null) {
          machine.loadPalette(f);
          resume();
        }
      });
    }
    menu = bar.add(new JMenu("Memory"));
    item(menu, "Load image (binary)\u2026", e -> {
      File f = choose(false);
      if (f != null) {
        machine.loadBinaryImage(f);
        resume();
      }
    });
    item(menu, "Load image (Intel HEX)\u2026", e -> {
      File f = choose(false);
      if (f != null) {
        machine.loadHexImage(f);
        resume();
      }
    });
    return bar;
  }
  private static JMenuItem item(JMenu menu, String label, ActionListener action) {
    JMenuItem item = new JMenuItem(label);
    item.addActionListener(action);
    return menu.add(item);
  }
  // Null labels are slots with no item.
  private static JCheckBoxMenuItem check(JMenu menu, String label, boolean on, ActionListener action) {
    if (label == null)
      return null;
    JCheckBoxMenuItem item = new JCheckBoxMenuItem(label, on);
    item.addActionListener(action);
    menu.add(item);
    return item;
  }
  private static void radio(JMenu menu, ButtonGroup group, String label, boolean on, ActionListener action) {
    if (label == null)
      return;
    JRadioButtonMenuItem item = new JRadioButtonMenuItem(label, on);
    item.addActionListener(action);
    group.add(item);
    menu.add(item);
  }
  /** A submenu of one radio item per value; off names value 0 and is chosen when none matches. */
  private static void options(JMenu parent, String title, Option option, String off, IntConsumer action) {
    JMenu menu = (JMenu)parent.add(new JMenu(title));
    ButtonGroup group = new ButtonGroup();
    // Off is preselected when option.selected() is below zero, that is, when no listed value is
    // current; choosing it passes 0 to the action.
    radio(menu, group, off, option.selected() < 0, e -> action.accept(0));
    for (int i=0; i<option.labels.length; i++) {
      final int value = option.values[i];
      radio(menu, group, option.labels[i], option.value == value, e -> action.accept(value));
    }
  }
  private static boolean selected(ActionEvent e) {
    return ((AbstractButton)e.getSource()).isSelected();
  }
  private File choose(boolean save) {
    // The chooser is made once and reused, so it starts in the cfg file's folder and then keeps
    // the folder last used.
    if (chooser == null)
      chooser = new JFileChooser(config.baseDir);
    int answer = (save == true)? chooser.showSaveDialog(this): chooser.showOpenDialog(this);
    // A cancelled or closed dialog returns null, and every caller skips its action on null.
    return (answer == JFileChooser.APPROVE_OPTION)? chooser.getSelectedFile(): null;
  }
  // The actions that pause the machine let it run again, unless Pause holds it.
  private void resume() {
    // Without this check, a menu action would clear a pause the user set with the Pause item.
    if (pauseItem.isSelected() == false)
      machine.resume();
  }
  public final void start() {
    if (dialog != null)
      dialog.setVisible(true);
    // One ContentPanel serves as both the CRT screen and the key device.
    machine.attachIo(displayPanel, contentPanel, contentPanel, true);
    machine.start();
  }
  /** A dialog not yet shown opens beside the window. */
  public final void layoutDialog(EmulatorDialog dialog) {
    // The dialog is placed against the right edge of the main window, level with its top.
    if (dialog.isShowing() == false)
      dialog.setLocation(getX() + getWidth(), getY());
  }
  /** Held keys are let go when the focus leaves the windows. */
  public final void setInactive(boolean inactive) {
    if (inactive == true) {
      keyboardPanel.releaseAll();
      if (bsPanel != null)
        bsPanel.releaseAll();
    }
  }
  public final void quit() {
    // When called from another thread, machine.quit waits up to two seconds for the machine thread
    // to end.
    machine.quit();
    // Exits once the caller has printed its farewell.
    SwingUtilities.invokeLater(() -> System.exit(0));
  }
  public final void controlKey(int code, boolean push) {
    machine.handleKey(code, push);
  }
  /** Special key 0 switches the LED sheet (the filter). */
  public final void specialKey(int code, boolean push) {
    // toggleSheet returns the new state, and the Filter item is set to match it. filterItem is
    // null for model 8, which has no LED menu.
    if (code == 0 && push == true && filterItem != null)
      filterItem.setSelected(displayPanel.toggleSheet());
  }
  // Keys typed in the CRT dialog, and all keys of MY BASIC 4000, reach the BS keyboard.
  private KeyboardPanel target(KeyEvent e) {
    // For model 8 every key goes to the second keypad. Otherwise only events whose source sits in
    // the CRT dialog go there, and with no second keypad everything goes to the hex keypad.
    if (bsPanel != null && (config.modelIndex == 8
        || SwingUtilities.getRoot((Component)e.getSource()) == dialog))
      return bsPanel;
    return keyboardPanel;
  }
  public final void keyPressed(KeyEvent e) {
    // A key that works an open menu (Esc closes it) is not the keypad's.
    if (MenuSelectionManager.defaultManager().getSelectedPath().length == 0)
      target(e).hostKey(e, true);
  }
  public final void keyReleased(KeyEvent e) {
    // Releases are always forwarded, even while a menu is open; hostKey ignores the release of a
    // key that is not down.
    target(e).hostKey(e, false);
  }
  public final void keyTyped(KeyEvent e) {
  }
}
