/*
 * Packs sample levels as 16-bit little-endian pairs into a 1024-byte buffer and writes it to the
 * line when full or on flush.
 */
package hal8999.core.cpu.i8080;

import hal8999.core.host.io.AudioSink;

import javax.sound.sampled.SourceDataLine;

/**
 * The sound output line. Without a line the samples are dropped.
 */
public final class KeyboardScan implements AudioSink {
  private final SourceDataLine line;
  private final byte[] buffer = new byte[1024];
  private int length;
  public KeyboardScan(SourceDataLine line) {
    this.line = line;
  }
  public final void write(int level) {
    if (line == null)
      return;
    // Only the top is clamped; levels below -32768 wrap in the low 16 bits.
    if (level > 32767)
      level = 32767;
    buffer[length++] = (byte)level;
    buffer[length++] = (byte)(level >> 8);
    // Two bytes per sample and an even buffer size make length reach exactly 1024.
    if (length == buffer.length)
      flush();
  }
  public final void flush() {
    if (line != null && length > 0)
      line.write(buffer, 0, length);
    length = 0;
  }
}
