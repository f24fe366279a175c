package hal8999.core.ui;

import emu.mp80.machine.Keyboard;
import hal8999.common.ImageLoader;
import hal8999.core.device.io.Display;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The keypad panel. Key map resource: plain text, one key per line, "//" starts a comment:
 *   keycode x y w h code label
 * keycode is the host key (a java.awt.event.KeyEvent VK_ value below 256, or -1 for a key only
 * the mouse reaches); x y w h the key's rectangle on the image; code the matrix code
 * row << 8 | bitmask (>= 0), a control key (-1..-15) or a special key (<= -16); label is for the
 * reader only. Numbers may be decimal or 0x hex. Two lines may share one rectangle.
 */
public abstract class KeyboardBase extends JPanel {
  /** Time a key release waits for a repeated press before it is confirmed. */
  private static final int RELEASE_DELAY = 60;
  protected Image keyImage;
  protected final int[] keyStates = new int[256];
  protected int activeKey = -1;
  public Keyboard keyMatrix;
  protected final ControlPanel controlPanel;
  protected final Display display;
  private final ArrayList<int[]> keys = new ArrayList<int[]>();
  private final Timer[] timers = new Timer[256];
  private Color keyColor;
  private int[] mouseKey;
  protected KeyboardBase(ControlPanel controlPanel, Display display) {
    this.controlPanel = controlPanel;
    this.display = display;
    setOpaque(true);
    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        mouseKey = findKey(e.getX(), e.getY());
        if (mouseKey != null)
          press(mouseKey, e.isShiftDown());
      }
      public void mouseReleased(MouseEvent e) {
        if (mouseKey != null) {
          releaseLater(mouseKey);
          mouseKey = null;
        }
      }
    });
  }
  protected KeyboardBase(ControlPanel controlPanel, Display display, String imagePath, String mapPath, Color keyColor) {
    this(controlPanel, display);
    // A missing resource leaves the panel empty.
    URL url = getClass().getResource(imagePath);
    if (url != null)
      keyImage = ImageLoader.waitFor(Toolkit.getDefaultToolkit().getImage(url), this);
    loadKeyMap(getClass().getResourceAsStream(mapPath), keyColor);
  }
  /** Reads the key map (see above) and sizes the panel to the key image. */
  protected final void loadKeyMap(InputStream in, Color keyColor) {
    this.keyColor = keyColor;
    int free = 255;
    if (in != null) {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
        String line;
        while ((line = reader.readLine()) != null) {
          StringTokenizer st = new StringTokenizer(line);
          if (st.countTokens() < 6 || line.trim().startsWith("//") == true)
            continue;
          // key[0] is the slot in keyStates: the host key code, or a free slot from the top.
          int[] key = new int[6];
          for (int i=0; i<6; i++)
            key[i] = Integer.decode(st.nextToken()).intValue();
          if (key[0] < 0 || key[0] > 255)
            key[0] = free--;
          keys.add(key);
        }
      }
      catch (IOException | NumberFormatException e) {
        hal8999.common.Util.warn("KEYMAP", e.toString());
      }
    }
    Dimension size = new Dimension(320, 40);
    if (keyImage != null && keyImage.getWidth(this) > 0)
      size = new Dimension(keyImage.getWidth(this), keyImage.getHeight(this));
    setPreferredSize(size);
    setMinimumSize(size);
    setMaximumSize(size);
  }
  protected final boolean isKeyActive(int keycode) {
    return keyStates[keycode] != 0;
  }
  protected abstract boolean handlePress(int keycode, long maskData, boolean shiftKeyDown);
  protected abstract boolean handleRelease(int keycode, long maskData, boolean confirmed);
  /** A host key event; keys the map does not name, and releases of keys not down, are left alone. */
  public final void hostKey(KeyEvent e, boolean press) {
    int code = e.getKeyCode();
    for (int[] key: keys) {
      if (key[0] != code)
        continue;
      if (press == true)
        press(key, e.isShiftDown());
      else if (keyStates[code] != 0)
        releaseLater(key);
      return;
    }
  }
  // A press while the release waits (the host's auto-repeat) keeps the key down.
  private void press(int[] key, boolean shiftKeyDown) {
    if (timers[key[0]] != null)
      timers[key[0]].stop();
    if (keyStates[key[0]] != 1)
      handlePress(key[0], key[5], shiftKeyDown);
    repaint();
  }
  // A release to be confirmed waits RELEASE_DELAY, so that even a short click is seen by the
  // machine, and a repeated press in between keeps the key down.
  private void releaseLater(int[] key) {
    if (handleRelease(key[0], key[5], false) == true) {
      if (timers[key[0]] == null) {
        timers[key[0]] = new Timer(RELEASE_DELAY, ev -> handleRelease(key[0], key[5], true));
        timers[key[0]].setRepeats(false);
        timers[key[0]].addActionListener(ev -> repaint());
      }
      timers[key[0]].restart();
    }
    repaint();
  }
  /**
   * Lets every held key go at once (the window lost the focus). A key the mouse holds, or whose
   * release already waits, is left to go as it would, so that a click that takes the focus counts.
   */
  public final void releaseAll() {
    for (int[] key: keys) {
      if (key == mouseKey || (timers[key[0]] != null && timers[key[0]].isRunning() == true))
        continue;
      if (keyStates[key[0]] != 0 && handleRelease(key[0], key[5], false) == true)
        handleRelease(key[0], key[5], true);
    }
    repaint();
  }
  private int[] findKey(int x, int y) {
    for (int[] key: keys) {
      if (x >= key[1] && y >= key[2] && x < key[1]+key[3] && y < key[2]+key[4])
        return key;
    }
    return null;
  }
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (keyImage != null)
      g.drawImage(keyImage, 0, 0, this);
    g.setColor(new Color(keyColor.getRed(), keyColor.getGreen(), keyColor.getBlue(), 0xa0));
    for (int[] key: keys) {
      if (keyStates[key[0]] != 0)
        g.fillRect(key[1], key[2], key[3], key[4]);
    }
  }
}
