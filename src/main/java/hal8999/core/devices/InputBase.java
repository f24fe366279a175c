package hal8999.core.devices;

import hal8999.core.hardware.io.Bus;
import hal8999.core.host.io.Device;
import hal8999.core.ui.BaseConfig;
import hal8999.util.Log;

import java.util.Arrays;

/**
 * The key matrix base: the host key map, the key queue and the auto-fire (strobe) key.
 */
public abstract class InputBase implements Bus {
  /** Key codes in arrival order; -1 marks a free entry. */
  public static final class Queue {
    public final int[] buffer = new int[256];
    public int head, tail, count;
    Queue() { Arrays.fill(buffer, -1); }
    public final void put(int code) {
      if (buffer[tail] != -1)
        return;
      buffer[tail] = code;
      tail = (tail + 1) & 255;
      update();
    }
    public final int take() {
      int code = buffer[head];
      if (code != -1) {
        buffer[head] = -1;
        head = (head + 1) & 255;
        update();
      }
      return code;
    }
    public final void update() {
      count = (tail - head) & 255;
      if (count == 0 && buffer[head] != -1)
        count = 256;
    }
    final void clear() {
      Arrays.fill(buffer, -1);
      head = tail = count = 0;
    }
  }
  /** Host key code to matrix code, -1 when unbound. */
  protected final int[] keyMap = new int[256];
  public final Queue queue = new Queue();
  protected boolean strobeEnabled;
  /** Ticks between two auto-fire toggles. */
  protected int strobeInterval;
  /** strobeKey -1 leaves auto-fire off. */
  protected InputBase(BaseConfig config, int strobeKey) {
    Arrays.fill(keyMap, -1);
    strobeEnabled = (strobeKey >= 0);
    setStrobeRate(config.autoFireRate.value);
  }
  /** Auto-fire rate in shots per second; a value of 0 or below stops it. */
  public final void setStrobeRate(int rate) {
    strobeInterval = (rate > 0)? 300 / rate: 0;
  }
  /** flush also empties the key queue. */
  public void hardReset(boolean flush) {
    if (flush == true)
      queue.clear();
  }
  /** Row r of the matrix as the CPU reads it: a pressed key reads 0. */
  public abstract int readRow(int row);
  /** Makes the strobe key the one auto-fire toggles. */
  protected abstract void resetStrobe();
  public final boolean isStrobeEnabled() {
    return strobeEnabled;
  }
  /** Names the host device that feeds slot n (null: the window's keyboard). */
  protected final void bindDevice(int slot, String device) {
    if (device != null)
      Log.info("Keyboard", "DEVICE " + slot + " : " + device);
  }
  /** A run starts on the window's device with every key up, and the strobe key set. */
  public final void attach(Device device) {
    hardReset(true);
    if (strobeEnabled == true)
      resetStrobe();
  }
  /** The run has ended: the keys it queued are dropped. */
  public final void exit() {
    queue.clear();
  }
}
