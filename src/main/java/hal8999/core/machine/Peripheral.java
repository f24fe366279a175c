package hal8999.core.machine;

/**
 * The machine's tape slot.
 */
public abstract class Peripheral {
  public abstract void reset();
}
