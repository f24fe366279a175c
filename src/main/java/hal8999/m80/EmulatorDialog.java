/*
 * Hosts the emulator's content panel in a dialog, sends its key events to the owning frame and
 * passes window lifecycle events back to that frame. The constructor picks the focus handling from
 * which runtime methods exist, then adds the panel and packs the dialog.
 */
package hal8999.m80;

import hal8999.common.Util;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.RepaintManager;

public final class EmulatorDialog extends JDialog {
  private MainFrame owner;
  private boolean legacyFocus;
  public EmulatorDialog
    (MainFrame parent, ContentPanel contentPanel, GridBagLayout gridBag, boolean noResize, String title)
  {
    super(parent, title);
    owner = parent;
    // old runtimes lack this method and get the legacy focus handling
    try {
      // The result is discarded; only whether the call links or throws matters.
      MouseEvent.getMouseModifiersText(MouseEvent.BUTTON2_MASK);
    }
    catch (NoSuchMethodError nsme) {
      legacyFocus = true;
    }
    enableInputMethods(false);
    addKeyListener(parent);
    // Turning off traversal keys lets Tab and Shift+Tab reach the key listeners as ordinary key
    // events instead of moving focus.
    if (legacyFocus == true)
      FocusManager.disableSwingFocusManager();
    else
      setFocusTraversalKeysEnabled(false);
    Container c = getContentPane();
    c.addKeyListener(parent);
    c.setLayout(gridBag);
    c.add(contentPanel);
    contentPanel.attachTo(c);
    RepaintManager manager = RepaintManager.currentManager(this);
    manager.setDoubleBufferingEnabled(true);
    this.getRootPane().setDoubleBuffered(false);
    ((JComponent)getContentPane()).setDoubleBuffered(false);
    setResizable(! noResize);
    pack();
  }
  /**
   * The owner lays the dialog out before the normal validation pass.
   */
  public final void validate() {
    owner.layoutDialog(this);
    super.validate();
  }
  /**
   * No event is passed to super.processWindowEvent, so window listeners on this dialog receive
   * none; closing is handled only here.
   */
  protected final void processWindowEvent(WindowEvent we) {
    switch (we.getID()) {
    case WindowEvent.WINDOW_OPENED:
      getContentPane().requestFocus();
      requestFocus();
      return;
    case WindowEvent.WINDOW_CLOSING:
      setVisible(false);
      owner.quit();
      Util.print("*** bye ***\n");
      return;
    case WindowEvent.WINDOW_ACTIVATED:
      owner.setInactive(false);
      requestFocus();
      break;
    }
  }
}
