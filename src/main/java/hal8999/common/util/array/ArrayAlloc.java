package hal8999.common.util.array;

public final class ArrayAlloc {
  private ArrayAlloc() { }
  /** A buffer for len entries copied from address start. */
  public static final int[] allocate(int start, int len) {
    return new int[len];
  }
}
