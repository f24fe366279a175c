package hal8999.core.sound;

/**
 * The six tape wave tables: a 0 bit, a 1 bit (two short periods in the same time) and one short
 * period, at normal and at double speed.
 */
public final class ToneTable {
  private ToneTable() { }
  public static final int[][] create(int l, int m, int s) {
    return new int[][]{ new int[l], new int[l], new int[m], new int[m], new int[m], new int[s] };
  }
  /** Called once the tables are refilled; they are plain arrays, so nothing is held. */
  public static final void release(int[][] tables) {
  }
}
