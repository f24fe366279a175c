package hal8999.common;

import java.io.File;
import java.io.PrintStream;

/**
 * Console output and the small parsing helpers shared by the command line and the cfg reader.
 */
public final class Util {
  private static PrintStream out = System.out;
  private Util() { }
  /** Takes the stream as it stands after main has joined error output to normal output. */
  public static final void initConsole() {
    out = System.out;
  }
  public static final void print(String s) {
    out.print(s);
    out.flush();
  }
  public static final void println(String s) {
    out.println(s);
  }
  /** Cuts or fills with spaces to exactly width characters. */
  public static final String pad(String s, int width) {
    StringBuilder sb = new StringBuilder(s);
    while (sb.length() < width)
      sb.append(' ');
    sb.setLength(width);
    return sb.toString();
  }
  /** "INIT:12" gives 12; a missing or malformed number gives -1. */
  public static final int parseIndex(String tag) {
    try {
      return Integer.decode(tag.substring(tag.indexOf(':') + 1).trim()).intValue();
    }
    catch (NumberFormatException nfe) {
      return -1;
    }
  }
  /** The number that follows the option's letters: "-led2" gives 2, "-full=0x30" gives 48. */
  public static final int getInt(String option) {
    int i = 1;
    while (i < option.length() && Character.isLetter(option.charAt(i)) == true)
      i++;
    if (i < option.length() && option.charAt(i) == '=')
      i++;
    try {
      return Integer.decode(option.substring(i)).intValue();
    }
    catch (NumberFormatException nfe) {
      warn(option, "Bad Number");
      return -1;
    }
  }
  /** A relative name is taken from baseDir, the cfg file's own folder. */
  public static final String resolvePath(String baseDir, String name) {
    File f = new File(name);
    if (f.isAbsolute() == true || baseDir == null)
      return f.getPath();
    return new File(baseDir, name).getPath();
  }
  public static final void warn(String what, String message) {
    println("WARNING : " + what + " : " + message);
  }
  public static final void error(String what, Exception e) {
    println("ERROR : " + ((what == null)? "": what + " : ") + e);
  }
}
