package hal8999.core.host.io;

/**
 * The sound line: one signed 16-bit level per sample.
 */
public interface AudioSink {
  void write(int level);
  void flush();
}
