/*
 * Checks the binary and Intel HEX loaders of ArrayAlloc against a 64K buffer prefilled with 0x76,
 * so cells left untouched stand out. Each loader returns the first address in the low 16 bits and
 * the byte count above bit 16, or 0 when nothing loads.
 */
package hal8999.core.cpu.i8080;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The two memory image formats: raw binary and Intel HEX. */
class ImageReaderTest {
  @TempDir
  Path dir;

  private int[] memory() {
    int[] buf = new int[0x10000];
    Arrays.fill(buf, 0x76);
    return buf;
  }

  @Test
  void aBinaryLandsAtTheGivenAddress() throws Exception {
    Path bin = dir.resolve("p.bin");
    Files.write(bin, new byte[]{ 0x3e, (byte)0xa5, (byte)0xc9 });
    int[] buf = memory();
    // Three bytes at 0x8000 give 0x8000 | 3 << 16 = 0x38000; the cells at 0x7fff and 0x8003 keep
    // 0x76.
    assertEquals(0x8000 | 3 << 16, ArrayAlloc.readBinaryImage(null, bin.toFile(), buf, 0x8000));
    assertArrayEquals(new int[]{ 0x76, 0x3e, 0xa5, 0xc9, 0x76 }, Arrays.copyOfRange(buf, 0x7fff, 0x8004));
    // a missing file is an empty image
    assertEquals(0, ArrayAlloc.readBinaryImage(null, new File(dir.toFile(), "none.bin"), buf, 0));
  }

  @Test
  void hexRecordsGiveTheSpanTheyCover() throws Exception {
    Path hex = dir.resolve("p.hex");
    // The first record puts 21 FF 7F at 0x8010; its checksum 0xCE is the two's complement of 0x32,
    // the low byte of 03+80+10+00+21+FF+7F = 0x232.
    Files.writeString(hex, ":0380100021FF7FCE\n\n:01801400C9A2\n:00000001FF\n:0100000000FF\n");
    int[] buf = memory();
    // The records span 0x8010 to 0x8014, so the length is 5 even though 0x8013 is never written.
    assertEquals(0x8010 | 5 << 16, ArrayAlloc.readHexImage(null, hex.toFile(), buf, 0));
    assertArrayEquals(new int[]{ 0x21, 0xff, 0x7f, 0x76, 0xc9 }, Arrays.copyOfRange(buf, 0x8010, 0x8015));
    // the record after the end record is not read
    assertEquals(0x76, buf[0]);
  }

  @Test
  void aMalformedHexFileLeavesTheBufferAsItWas() throws Exception {
    String[] bad = {
      ":0380100021FF7FCF\n",       // checksum
      "0380100021FF7FCE\n",        // no colon
      ":02000004FFFFFC\n",         // unsupported record type
      ":03801000ZZFF7FCE\n",       // not hex
    };
    for (String text : bad) {
      Path hex = dir.resolve("bad.hex");
      // A valid record for 0x8000 comes first, so a buffer still as filled shows that it was not
      // written either.
      Files.writeString(hex, ":01800000AAD5\n" + text);
      int[] buf = memory();
      assertEquals(0, ArrayAlloc.readHexImage(null, hex.toFile(), buf, 0), text);
      assertArrayEquals(memory(), buf, text);
    }
  }
}
