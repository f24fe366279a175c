/*
 * Loads an image through the AWT Toolkit and holds the caller until its data has arrived, using a
 * MediaTracker tied to owner.
 */
package hal8999.common;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;

public final class ImageLoader {
  private ImageLoader() { }
  public static final Image load(String path, Component owner) {
    return waitFor(Toolkit.getDefaultToolkit().getImage(path), owner);
  }
  /** Blocks until the Toolkit image is fully loaded. */
  public static final Image waitFor(Image image, Component owner) {
    MediaTracker tracker = new MediaTracker(owner);
    tracker.addImage(image, 0);
    try {
      tracker.waitForID(0);
    }
    catch (InterruptedException ie) {
      // The interrupt flag is set again for callers, and the image may come back only partly
      // loaded.
      Thread.currentThread().interrupt();
    }
    return image;
  }
}
