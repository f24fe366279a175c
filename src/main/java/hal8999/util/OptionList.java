/*
 * Labels and the index of the chosen one, held as given.
 */
package hal8999.util;

public final class OptionList {
  public final String[] labels;
  public int selected;
  public OptionList(String[] labels, int selected) {
    this.labels = labels;
    this.selected = selected;
  }
}
