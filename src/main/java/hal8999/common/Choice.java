package hal8999.common;

/**
 * One pick among labels; a null label is a slot with no item.
 */
public final class Choice {
  public final String[] labels;
  public int selected;
  public Choice(String[] labels, int selected) {
    this.labels = labels;
    this.selected = selected;
  }
  /** Out-of-range picks are ignored. */
  public final void select(int index) {
    if (index >= 0 && index < labels.length && labels[index] != null)
      selected = index;
  }
  public final int apply(int index) {
    select(index);
    return selected;
  }
}
