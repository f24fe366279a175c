package hal8999.core.hardware.io;

/**
 * The CPU's interrupt and reset latch. The base holds one line, taken as RST 7 (vector value
 * 0xff); a subclass may add the 8085 levels. The public calls are the CPU's side.
 */
public abstract class Peripheral {
  private boolean line;
  /** The button or trap line fires. */
  public final void trigger() { raise(); }
  public void raise() { line = true; }
  public void reset() { line = false; }
  /** SIM: the 8085's mask word. */
  public final void writeMask(int mask) { setMask(mask); }
  /** RIM: pending levels and masks. */
  public final int readMask() { return getMask(); }
  /** The vector value of the request to serve next: 0x400 TRAP, 0x300..0x100 RST 7.5..5.5, 0xff RST 7. */
  public final int pending() { return peekInterrupt(); }
  public final int acknowledge() { return takeInterrupt(); }
  public final boolean requested() { return isPending(); }
  protected void setMask(int mask) { }
  protected int getMask() { return 0; }
  protected boolean isPending() { return line; }
  protected int takeInterrupt() { line = false; return 0xff; }
  protected int peekInterrupt() { return 0xff; }
}
