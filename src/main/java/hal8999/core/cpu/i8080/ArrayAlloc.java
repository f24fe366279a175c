package hal8999.core.cpu.i8080;

import hal8999.m80.memory.MemoryBase;
import hal8999.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;

/**
 * The CPU front the run loop drives, and the two memory image readers.
 */
public final class ArrayAlloc {
  public final TimingUnit unit;
  private final MemoryBase memory;
  private final String name;
  private final String label;
  private boolean frameEnd;
  public ArrayAlloc(TimingUnit unit, MemoryBase memory, String name, String label) {
    this.unit = unit;
    this.memory = memory;
    this.name = name;
    this.label = label;
    memory.cpu = this;
    Log.info(name, label.trim());
  }
  /** True unless the CPU is halted; a halted CPU idles through the timing unit until an interrupt. */
  public final boolean hasWork() {
    return unit.halted == false;
  }
  /** One step; its cycles. */
  public final int step() {
    return unit.step();
  }
  public final boolean isFrameEnd() {
    boolean end = frameEnd;
    frameEnd = false;
    return end;
  }
  /** Memory was written from outside the CPU. */
  public final void memoryChanged() {
    Log.info(name, "MEMORY UPDATED");
  }
  /** The RET trap the memory armed has fired: the latch takes it as the trap line. */
  public final void fireTrap() {
    frameEnd = true;
    unit.latch.trigger();
  }
  /**
   * Reads a raw binary image into buf from address base. Returns start | length << 16, or 0 (an
   * empty image) when the file cannot be read.
   */
  public static final int readBinaryImage(String tag, File file, int[] buf, int base) {
    byte[] data;
    try {
      data = Files.readAllBytes(file.toPath());
    }
    catch (IOException | InvalidPathException e) {
      Log.error((tag == null)? "IMAGE[BIN]": tag, e);
      return 0;
    }
    int length = Math.min(data.length, Math.min(buf.length, 0x10000) - base);
    length = Math.min(length, 0xffff);
    for (int i = 0; i < length; i++)
      buf[base + i] = data[i] & 0xff;
    return base | length << 16;
  }
  /**
   * Reads an Intel HEX image (data and end records) into buf. Returns the span from the lowest to
   * the highest address written as start | length << 16, or 0 when the file cannot be read or a
   * record is malformed; buf is then left as it was.
   */
  public static final int readHexImage(String tag, File file, int[] buf, int base) {
    String line = null;
    int lineNumber = 0, low = 0x10000, high = -1;
    int[] image = buf.clone();
    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
      while ((line = reader.readLine()) != null) {
        lineNumber++;
        line = line.trim();
        if (line.length() == 0)
          continue;
        if (line.startsWith(":") == false || (line.length() & 1) == 0 || line.length() < 11)
          throw new NumberFormatException("not a record");
        int[] record = new int[(line.length() - 1) / 2];
        int sum = 0;
        for (int i = 0; i < record.length; i++)
          sum += record[i] = Integer.parseInt(line.substring(1 + i * 2, 3 + i * 2), 16);
        if ((sum & 0xff) != 0 || record[0] != record.length - 5)
          throw new NumberFormatException("bad length or checksum");
        if (record[3] == 0x01)
          break;
        if (record[3] != 0x00)
          throw new NumberFormatException("record type " + record[3]);
        int address = base + (record[1] << 8 | record[2]);
        for (int i = 0; i < record[0]; i++, address++) {
          if (address >= buf.length)
            throw new NumberFormatException("address past the end");
          image[address] = record[4 + i];
          low = Math.min(low, address);
          high = Math.max(high, address);
        }
      }
    }
    catch (IOException | InvalidPathException e) {
      Log.error((tag == null)? "IMAGE[HEX]": tag, e);
      return 0;
    }
    catch (NumberFormatException nfe) {
      Log.error(((tag == null)? "IMAGE[HEX]": tag) + " line " + lineNumber, nfe);
      return 0;
    }
    if (high < 0)
      return 0;
    System.arraycopy(image, low, buf, low, high - low + 1);
    return low | Math.min(high - low + 1, 0xffff) << 16;
  }
}
