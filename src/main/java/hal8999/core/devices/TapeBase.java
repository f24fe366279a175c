package hal8999.core.devices;

import hal8999.core.machine.Peripheral;
import hal8999.core.ui.BaseConfig;
import hal8999.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/**
 * The cassette deck: a play file turned into tones, a record file the decoder appends to, the
 * motor and the console spinner.
 */
public abstract class TapeBase extends Peripheral {
  /** Plays a file's bytes as tones: a leader of 1 bits, then per byte a 0 start bit, eight data
   *  bits from bit 0 up and two 1 stop bits. */
  public final class Input {
    private final byte[] data;
    private int index, bit, sample;
    Input(byte[] data) {
      this.data = data;
      this.bit = -LEADER;
    }
    private int[] wave() {
      // bit -LEADER..-1 leader, 0 start, 1..8 data, 9..10 stop
      if (index >= data.length)
        return null;
      if (bit == 0)
        return tones[0];
      if (bit > 0 && bit < 9)
        return tones[((data[index] >>> (bit - 1)) & 1) == 0? 0: 1];
      return tones[1];
    }
    /** The current sample: the level in the high byte, 0x40 in the low byte while the wave is high. */
    public final int read() {
      int[] w = wave();
      return (w == null)? 0: w[sample];
    }
    final void next() {
      int[] w = wave();
      if (w == null || ++sample < w.length)
        return;
      sample = 0;
      if (++bit == 11) {
        bit = 0;
        index++;
      }
    }
    public final int progress() {
      return (data.length == 0)? 100: index * 100 / data.length;
    }
  }
  private static final int LEADER = 256;
  protected int[][] tones;
  protected Input input;
  /** The record file; raf is open on it while a record runs. */
  protected File file;
  protected RandomAccessFile raf;
  protected int counter, spinIndex;
  protected final String[] spinner = { "PLAY |", "PLAY /", "PLAY -", "PLAY \\" };
  protected final String[] writeSpinner = { "REC  |", "REC  /", "REC  -", "REC  \\" };
  private File playFile;
  private boolean motor;
  protected TapeBase(BaseConfig config, int clock) {
  }
  public abstract int setToneLevel(int level);
  /** The file to play from the next motor start; null takes the tape out. */
  public final void play(File f) {
    playFile = f;
    input = null;
    Log.usingFile("CMT[PLAYER]", f);
  }
  /** The file the decoded bytes are appended to; null stops recording. */
  public final void record(File f) {
    closeRecord();
    file = f;
    Log.usingFile("CMT[RECORDER]", f);
  }
  protected final void recordStarted() {
    Log.usingFile("CMT[RECORD]", file);
  }
  protected final void advance() {
    input.next();
  }
  /** Starting the motor rewinds the play file; stopping it closes the record file. */
  public final void setMotor(boolean on) {
    if (on == motor)
      return;
    motor = on;
    clearBits();
    if (on == true) {
      input = null;
      if (playFile != null) {
        try {
          input = new Input(Files.readAllBytes(playFile.toPath()));
        }
        catch (IOException ioe) {
          Log.error("CMT[PLAYER]", ioe);
        }
      }
    }
    else {
      closeRecord();
      Log.endLine();
    }
  }
  private void closeRecord() {
    if (raf == null)
      return;
    try {
      raf.close();
    }
    catch (IOException ioe) {
      Log.error("CMT[RECORDER]", ioe);
    }
    raf = null;
  }
  public void reset() {
    counter = 0;
    spinIndex = 0;
  }
  protected void clearBits() {
    counter = 0;
  }
}
