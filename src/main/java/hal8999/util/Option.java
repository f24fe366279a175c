package hal8999.util;

/**
 * A numeric or labelled choice; value is the chosen entry of values.
 */
public final class Option {
  public final String[] labels;
  public final int[] values;
  public int value;
  /** Labels are prefix + value + suffix. */
  public Option(int[] values, String prefix, String suffix, int value) {
    this.values = values;
    this.labels = new String[values.length];
    for (int i = 0; i < values.length; i++)
      labels[i] = prefix + values[i] + suffix;
    this.value = value;
  }
  public Option(String[] labels, int[] values, int value) {
    this.labels = labels;
    this.values = values;
    this.value = value;
  }
  /** The index of value among values, -1 when none holds it. */
  public final int selected() {
    for (int i = 0; i < values.length; i++) {
      if (values[i] == value)
        return i;
    }
    return -1;
  }
}
