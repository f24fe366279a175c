package hal8999.util;

import hal8999.common.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JOptionPane;

/**
 * Console log lines, the tape spinner and the message dialog.
 */
public final class Log {
  private Log() { }
  public static final void print(String s) {
    Util.print(s);
  }
  public static final void println(String s) {
    endLine();
    Util.println(s);
  }
  public static final void info(String what, String message) {
    println(what + " : " + message);
  }
  public static final void trace(String what, boolean on) {
    Util.println(what + " : " + ((on == true)? "ON": "OFF"));
  }
  public static final void usingFile(String what, File file) {
    info(what, String.valueOf(file));
  }
  public static final void warn(String what, Exception e) {
    Util.println("WARNING : " + what + " : " + e);
  }
  public static final void error(String what, Exception e) {
    Util.error(what, e);
  }
  public static final void debug(String what, Exception e) {
    Util.println("DEBUG : " + what + " : " + e);
  }
  public static final void exception(String what, Exception e) {
    Util.error(what, e);
  }
  /** True while a line write rewrites is not closed. */
  private static boolean lineOpen;
  /** Rewrites the current console line; with newLine the line is closed. */
  public static final void write(int column, String text, boolean newLine) {
    Util.print("\r" + Util.pad("", column) + text + ((newLine == true)? "\n": ""));
    lineOpen = (newLine == false);
  }
  /** Closes the line write left open (the tape spinner), so the next message starts a line. */
  public static final void endLine() {
    if (lineOpen == true)
      write(0, "", true);
  }
  /** The number right-aligned in width columns. */
  public static final String pad(int value, int width) {
    String s = Integer.toString(value);
    while (s.length() < width)
      s = " " + s;
    return s;
  }
  public static final String zeroPad(int value, int width) {
    String s = Integer.toString(value);
    while (s.length() < width)
      s = "0" + s;
    return s;
  }
  /** UTF-8 when the file starts with its byte order mark or holds valid UTF-8, else Shift_JIS. */
  public static final String detectCharset(File file) throws IOException {
    byte[] data;
    InputStream in = new FileInputStream(file);
    try {
      data = in.readAllBytes();
    }
    finally {
      in.close();
    }
    for (int i = 0; i < data.length; i++) {
      int b = data[i] & 0xff, n;
      if (b < 0x80)
        continue;
      n = (b >= 0xf0)? 3: (b >= 0xe0)? 2: (b >= 0xc0)? 1: -1;
      if (n < 0 || i + n >= data.length)
        return "Shift_JIS";
      for (; n > 0; n--) {
        if ((data[++i] & 0xc0) != 0x80)
          return "Shift_JIS";
      }
    }
    return "UTF-8";
  }
  public static final void showMessage(String title, String message) {
    JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
  }
}
