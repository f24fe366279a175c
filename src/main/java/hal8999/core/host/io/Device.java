package hal8999.core.host.io;

import hal8999.core.hardware.io.Bus;

import java.io.File;

/**
 * A host-side output: the LED target a SegmentDisplay drives, the CRT screen a CrtController draws
 * into, or a board slot. Each kind implements the calls it answers.
 */
public interface Device extends Bus {
  default String getName() { return null; }
  default void exit() { }
  // LED target
  default int bindSegments(int[] segments) { return 0; }
  default void update(int value) { }
  default void redraw() { }
  default void present() { }
  default boolean isLoaded() { return false; }
  default int read(int offset) { return 0; }
  // CRT screen
  default void bindFrame(int[] frame, int background) { }
  default void rebindFrame(int[] frame, int background, boolean redraw) { }
  default void markDirty(int x, int y) { }
  default void beginFrame() { }
  default void setBackground(int color) { }
  default void saveImage(File file) { }
  default void drawOn(int color) { }
  default void drawOff(int color) { }
}
