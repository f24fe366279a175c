package hal8999.m80;

import hal8999.core.host.io.Device;
import hal8999.util.Log;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * The CRT screen: the CrtController draws into the frame buffer it binds here, and each frame end
 * copies the rows it marked dirty to the image shown at twice the size, inside a border.
 */
public final class ContentPanel extends JPanel implements Device {
  private static final int SCALE = 2;
  private static final int BORDER = 16;
  private final int width, height;
  private final BufferedImage image;
  private int[] frame;
  /** The rows changed since the frame began; top > bottom when none. */
  private int top, bottom;
  public ContentPanel(MachineConfig config) {
    width = config.screenWidth;
    height = config.screenHeight;
    image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Dimension size = new Dimension(width * SCALE + BORDER * 2, height * SCALE + BORDER * 2);
    setPreferredSize(size);
    setMinimumSize(size);
    setOpaque(true);
    enableInputMethods(false);
    setBackground(Color.BLACK);
    beginFrame();
  }
  /** Lays the screen out in the dialog's GridBagLayout: centred, taking the spare room. */
  public final void attachTo(Container c) {
    GridBagConstraints gc = new GridBagConstraints();
    gc.fill = GridBagConstraints.BOTH;
    gc.weightx = 1.0;
    gc.weighty = 1.0;
    ((GridBagLayout)c.getLayout()).setConstraints(this, gc);
  }
  public final void bindFrame(int[] frame, int background) {
    rebindFrame(frame, background, true);
  }
  public final void rebindFrame(int[] frame, int background, boolean redraw) {
    this.frame = frame;
    setBackground(background);
    if (redraw == true) {
      markDirty(0, 0);
      markDirty(0, height - 1);
      update(background);
    }
  }
  public final void markDirty(int x, int y) {
    if (y < top)
      top = y;
    if (y > bottom)
      bottom = y;
  }
  public final void beginFrame() {
    top = height;
    bottom = -1;
  }
  /** Frame end: shows the changed rows; color is the border (palette entry 0). */
  public final void update(int color) {
    setBackground(color);
    if (top > bottom)
      return;
    synchronized (image) {
      image.setRGB(0, top, width, bottom - top + 1, frame, top * width, width);
    }
    repaint(0, screenY() + top * SCALE, getWidth(), (bottom - top + 1) * SCALE);
    beginFrame();
  }
  /** The border colour. */
  public final void setBackground(int color) {
    setBackground(new Color(color));
  }
  public final void drawOn(int color) {
    setBackground(color);
  }
  public final void drawOff(int color) {
    setBackground(color);
  }
  /** The machine stopped: shows the last frame whole. */
  public final void exit() {
    repaint();
  }
  public final void saveImage(File file) {
    try {
      synchronized (image) {
        ImageIO.write(image, "png", file);
      }
      Log.info("SCREEN", file.getPath());
    }
    catch (IOException e) {
      Log.error("SCREEN", e);
    }
  }
  private int screenY() {
    return (getHeight() - height * SCALE) / 2;
  }
  protected final void paintComponent(Graphics g) {
    super.paintComponent(g);
    synchronized (image) {
      g.drawImage(image, (getWidth() - width * SCALE) / 2, screenY(), width * SCALE, height * SCALE, null);
    }
  }
}
