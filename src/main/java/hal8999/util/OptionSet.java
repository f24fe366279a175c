package hal8999.util;

/**
 * Named flag bits (offset null: label n is bit n, mask limits the bits) or, with an offset, one
 * pick whose value is its index plus the offset.
 */
public final class OptionSet {
  public final String[] labels;
  public final Integer offset;
  public final int mask;
  public int value;
  public OptionSet() {
    this(new String[0], null, 0);
  }
  public OptionSet(String[] labels, Integer offset, int value) {
    this.labels = labels;
    this.offset = offset;
    this.mask = (offset == null)? value: -1;
    this.value = (offset == null)? 0: value;
  }
  public final int apply(int value) {
    return this.value = value & mask;
  }
  public final boolean isSet(int index) {
    return (offset == null)? (value >>> index & 1) != 0: value == index + offset.intValue();
  }
}
