/*
 * Paints a DisplayPanel into an off-screen image and compares the pixels of two digit cells as the
 * panel's mode changes. The stub device and configuration let bindSegments run without a screen,
 * and the parent panel passes the configuration down to the display panel added to it.
 */
package hal8999.m80;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.util.Arrays;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class DisplayPanelTest {
  // bindSegments needs a graphics configuration; headless, a parent hands this one down.
  private static final GraphicsConfiguration[] GC = new GraphicsConfiguration[1];
  /**
   * The device and configuration refer to each other, so the configuration goes into the one-slot
   * array after the device exists, and the device reads the slot on each call.
   */
  private static final GraphicsDevice DEVICE = new GraphicsDevice() {
    public int getType() { return TYPE_IMAGE_BUFFER; }
    public String getIDstring() { return "test"; }
    public GraphicsConfiguration[] getConfigurations() { return GC; }
    public GraphicsConfiguration getDefaultConfiguration() { return GC[0]; }
  };
  static {
    GC[0] = new GraphicsConfiguration() {
      public GraphicsDevice getDevice() { return DEVICE; }
      public ColorModel getColorModel() { return ColorModel.getRGBdefault(); }
      public ColorModel getColorModel(int transparency) { return ColorModel.getRGBdefault(); }
      public AffineTransform getDefaultTransform() { return new AffineTransform(); }
      public AffineTransform getNormalizingTransform() { return new AffineTransform(); }
      public Rectangle getBounds() { return new Rectangle(0, 0, 320, 76); }
    };
  }
  // Digit cells of the MP-85 type (sn713b) start at x 0x2b and 0x51, y 15.
  private static int[][] cells(DisplayPanel panel) {
    BufferedImage image = new BufferedImage(320, 76, BufferedImage.TYPE_INT_RGB);
    panel.paint(image.getGraphics());
    // Each cell comes back as a 32x48 block of RGB ints, row by row, so two cells compare with
    // assertArrayEquals.
    return new int[][]{
      image.getRGB(0x2b, 15, 32, 48, null, 0, 32), image.getRGB(0x51, 15, 32, 48, null, 0, 32)
    };
  }

  @Test
  void dynamicDrivesDrawTheSelectedDigitFromTheOtherHalf() {
    DisplayPanel panel = new DisplayPanel(new MachineConfig(new File("none.cfg")));
    JPanel parent = new JPanel() {
      public GraphicsConfiguration getGraphicsConfiguration() { return GC[0]; }
    };
    parent.add(panel);
    panel.setSize(320, 76);
    int[] segments = new int[8];
    panel.bindSegments(segments);
    // Both digits show "0"; digit 0 is the one being driven.
    segments[0] = segments[1] = 0x3f;
    panel.setMode(0);
    panel.update(0);
    int[][] still = cells(panel);
    assertArrayEquals(still[0], still[1]);
    // In mode 1 the two cells stop matching, while the second keeps exactly the pixels it had in
    // mode 0.
    panel.setMode(1);
    panel.update(0);
    int[][] a = cells(panel);
    assertFalse(Arrays.equals(a[0], a[1]));
    assertArrayEquals(still[1], a[1]);
    // Mode 2 swaps the roles: the first cell returns to its mode 0 pixels and the second takes the
    // ones the first had in mode 1.
    panel.setMode(2);
    panel.update(0);
    int[][] b = cells(panel);
    assertArrayEquals(still[0], b[0]);
    assertArrayEquals(a[0], b[1]);
  }
}
