package hal8999.core.ui;

import hal8999.common.Choice;
import hal8999.common.Util;
import hal8999.util.Option;
import hal8999.util.OptionSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Reads the cfg file: "TAG value [offset]" lines go to parseEntry, "-option" words to parseOption,
 * and "//" starts a comment. Holds every setting the machine reads.
 */
public abstract class BaseConfig {
  public final String name;
  public final String commandFile;
  /** The cfg file's own folder; relative file names resolve against it. */
  public String baseDir;
  public String[] romFiles;
  public long[] romOffsets;
  /** Clock 1 is the sound sample rate the tape tones and the sound line use. */
  public int[] clocks = { 0, 48000 };
  /** Settings per board: [0] the machine's own devices, [1] bus boards, [2] printer boards. */
  public int[][][] boardSettings;
  public File[] paletteFiles = new File[2];
  public String[] devices = new String[2];
  public Option joystick1 = new Option(new String[]{ "Keyboard" }, new int[]{ 0 }, 0);
  public Option joystick2 = new Option(new String[]{ "Keyboard" }, new int[]{ 0 }, 0);
  public Option autoFireRate;
  public Option keyboardToggles;
  public Option keyboardLayout;
  public OptionSet speedChoices;
  public OptionSet debugChoices;
  public OptionSet waitChoices;
  public Choice busChoices;
  public Choice printerChoices;
  public String[] portNames;
  public int[] portIds;
  public int waitMode;
  public int modelIndex;
  public String modelName;
  public String romImage;
  public int screenWidth;
  public int screenHeight;
  private String busTag, printerTag;
  protected BaseConfig(File file, String name, String commandFile) {
    this.name = name;
    this.commandFile = commandFile;
    baseDir = (file == null)? null: file.getParent();
    paletteFiles[0] = new File(baseDir, "m80.pal");
  }
  /** Reads the file over the defaults set so far; a missing file leaves them as they are. */
  protected final void load(File file, String busTag, String printerTag) {
    this.busTag = busTag;
    this.printerTag = printerTag;
    final String[] defaultFiles = romFiles.clone();
    romOffsets = new long[romFiles.length];
    resetOptions();
    Util.println("CONFIG : " + file);
    String line;
    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
      while ((line = reader.readLine()) != null) {
        StringTokenizer st = new StringTokenizer(line);
        if (st.hasMoreTokens() == false)
          continue;
        String tag = st.nextToken();
        if (tag.startsWith("//") == true)
          continue;
        if (tag.startsWith("-") == false) {
          try {
            if (parseEntry(tag, st) == false)
              parseRomEntry(tag, st, defaultFiles);
          }
          catch (NumberFormatException nfe) {
            Util.warn(tag, "Bad Number");
          }
          continue;
        }
        while (true) {
          parseOption(tag);
          if (st.hasMoreTokens() == false || (tag = st.nextToken()).startsWith("//") == true)
            break;
        }
      }
    }
    catch (IOException ioe) {
      Util.error("CONFIG", ioe);
    }
  }
  /** Returns false for the tags left to parseRomEntry. */
  protected boolean parseEntry(String tag, StringTokenizer st) throws IOException {
    if (tag.equals(busTag) == true || tag.equals(printerTag) == true) {
      if (st.hasMoreTokens() == true)
        ((tag.equals(busTag) == true)? busChoices: printerChoices).select(Integer.decode(st.nextToken()).intValue());
      return true;
    }
    return false;
  }
  protected void resetOptions() {
  }
  protected void parseOption(String option) {
    Util.warn(option, "Unknown Option");
  }
  protected abstract void parseRomEntry(String what, StringTokenizer st, String[] defaultFiles) throws IOException;
}
