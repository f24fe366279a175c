/*
 * Holds the emulator settings: the constructor fills in defaults and choice lists, then load reads
 * the configuration file through the parseEntry, parseOption and parseRomEntry overrides. Those
 * overrides write into the fields set up here, so every default and choice list must exist before
 * load runs. Tags that are not handled here go to BaseConfig.
 */
package hal8999.m80;

import hal8999.common.Util;
import hal8999.core.ui.BaseConfig;
import emu.mp80.machine.Keyboard;
import emu.mp80.machine.Mp80Machine;
import video.CrtController;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

public final class MachineConfig extends BaseConfig {
  public boolean mp80;
  public boolean mp85;
  public boolean mp85mkII;
  public boolean mitec85a;
  public boolean mitec85aBs;
  public boolean mp80Bs;
  public boolean mp85Bs;
  public boolean mp85mkIIBs;
  public boolean my4000;
  public boolean filter;
  public boolean noise;
  public hal8999.common.Choice modelSelection;
  public hal8999.common.Choice ledChoices;
  public String ledImagePath;
  public String hexPath;
  public int hexFullValue;
  public String[] initFiles;
  public long[] initValues;
  private long[] exValues; private String[] exFiles;
  /**
   * parseOption selects into ledChoices, busChoices and printerChoices, so all three must be built
   * before load at the end.
   */
  public MachineConfig(File parent) {
    super(parent, "m80cfg", "./m80.cmd");
    ledChoices = DisplayPanel.driveOptions();
    filter = false;
    noise = false;
    CrtController.initialize();
    hexPath = null;
    hexFullValue = -2;
    // The slots follow the indexes in parseRomEntry; no tag maps to slot 2, so its default is
    // never replaced.
    romFiles = new String[]{
      "MP-80.ROM",
      null,
      "m80.jar",
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      "MC6847.FON"
    };
    speedChoices = Mp80Machine.createOptionSet(
      9
    );
    debugChoices = Mp80Machine.createOptionSet(
      10
    );
    busChoices = new hal8999.common.Choice(new String[]{ "== Null Board ==" }, 0);
    printerChoices = new hal8999.common.Choice(new String[]{ "== Null Board ==" }, 0);
    // One row for the base, then one row of four ints for each bus label and each printer label.
    boardSettings = new int[][][]{
      new int[1][4],
      new int[busChoices.labels.length][4],
      new int[printerChoices.labels.length][4]
    };
    autoFireRate = Keyboard.createOption(2);
    portNames = new String[2];
    portIds = new int[2];
    Arrays.fill(portIds, -1);
    load(parent, "BUS", "PRN");
  }
  /**
   * Each tag handled here returns true, even when its index or value is rejected, so it never
   * reaches BaseConfig.
   */
  protected final boolean parseEntry(String tag, StringTokenizer st) throws IOException {
    if (tag.equals("MODE") == true) {
      String token;
      if (st.hasMoreTokens() == true
      && (token = st.nextToken()).startsWith("//") == false) {
        // Integer.decode accepts decimal, 0x hex or a leading 0 for octal; the mask keeps the low
        // 20 bits, so 0x1234567 becomes 0x34567.
        waitMode = Integer.decode(token);
        waitMode &= 0x000fffff;
      }
      else {
        waitMode = 0x000fffff;
      }
      return true;
    }
    // The value is read and ignored.
    if (tag.equals("ENHANCE") == true) {
      if (st.hasMoreTokens() == true) {
        st.nextToken();
      }
      return true;
    }
    // Indexes outside 0 to 31 are ignored. The arrays are created only when the first file is
    // given; an entry with no file or a comment clears its slot only if the arrays already exist.
    // The offset defaults to 0.
    if (tag.startsWith("R_EX:") == true) {
      final int index;
      if ((index = Util.parseIndex(tag)) < 0 || index >= 0x00020)
        return true;
      String token;
      if (st.hasMoreTokens() == true
      && (token = st.nextToken()).startsWith("//") == false) {
        if (exFiles == null) {
          exFiles  = new String[0x00020];
          exValues = new long[0x00020];
        }
        exFiles[index] = Util.resolvePath(baseDir, token);
        if (st.hasMoreTokens() == true
        && (token = st.nextToken()).startsWith("//") == false)
          exValues[index] = Long.decode(token).longValue();
        else
          exValues[index] = 0L;
      }
      else if (exFiles != null) {
        exFiles[index] = null;
        exValues[index] = 0L;
      }
      return true;
    }
    // The same rules as R_EX, with 64 slots.
    if (tag.startsWith("INIT:") == true) {
      final int index;
      if ((index = Util.parseIndex(tag)) < 0 || index >= 0x00040)
        return true;
      String token;
      if (st.hasMoreTokens() == true
      && (token = st.nextToken()).startsWith("//") == false) {
        if (initFiles == null) {
          initFiles  = new String[0x00040];
          initValues = new long[0x00040];
        }
        initFiles[index] = Util.resolvePath(baseDir, token);
        if (st.hasMoreTokens() == true
        && (token = st.nextToken()).startsWith("//") == false)
          initValues[index] = Long.decode(token).longValue();
        else
          initValues[index] = 0L;
      }
      else if (initFiles != null) {
        initFiles[index] = null;
        initValues[index] = 0L;
      }
      return true;
    }
    // Unlike ROM and INIT paths, this path is kept as written and is not resolved against baseDir.
    if (tag.startsWith("LED:") == true) {
      String token;
      if (st.hasMoreTokens() == true
      && (token = st.nextToken()).startsWith("//") == false)
        ledImagePath = token;
      else
        ledImagePath = null;
      return true;
    }
    // Each HEX entry first clears both values. A token starting with -full sets the full value;
    // any other token sets the path, so the last one wins. The path is not resolved against
    // baseDir.
    if (tag.startsWith("HEX:") == true) {
      hexPath = null;
      hexFullValue = -2;
      String token;
      while (st.hasMoreTokens() == true
          && (token = st.nextToken()).startsWith("//") == false) {
        if (token.startsWith("-full") == true) {
          hexFullValue = Util.getInt(token);
        }
        else {
          hexPath = token;
        }
      }
      return true;
    }
    return super.parseEntry(tag, st);
  }
  /**
   * The LED, bus and printer selections are not reset here.
   */
  protected final void resetOptions() {
    super.resetOptions();
    filter = false;
    noise = false;
  }
  /**
   * -filter and -noise must match exactly; -led, -bus and -prn match as prefixes and take their
   * number from the rest of the option.
   */
  protected final void parseOption(String option) {
    if (option.equals("-filter") == true) {
      filter = true;
      return;
    }
    if (option.startsWith("-led") == true) {
      ledChoices.select(Util.getInt(option));
      return;
    }
    if (option.equals("-noise") == true) {
      noise = true;
      return;
    }
    if (option.startsWith("-bus") == true) {
      busChoices.select(Util.getInt(option));
      return;
    }
    if (option.startsWith("-prn") == true) {
      printerChoices.select(Util.getInt(option));
      return;
    }
    super.parseOption(option);
  }
  /**
   * Unknown names are ignored. With no file token, or only a comment, the slot gets its default
   * file back and a zero offset.
   */
  protected final void parseRomEntry(
    String what, StringTokenizer st, String[] defaultFiles
  ) throws IOException {
    int which;
    if (what.equals("R_80") == true)
      which = 0;
    else if (what.equals("USR0") == true)
      which = 1;
    else if (what.equals("R_8A") == true)
      which = 3;
    else if (what.equals("R_85") == true)
      which = 4;
    else if (what.equals("USR1") == true)
      which = 5;
    else if (what.equals("USR2") == true)
      which = 6;
    else if (what.equals("R_8B") == true)
      which = 7;
    else if (what.equals("R_4K") == true)
      which = 8;
    else if (what.equals("R_BS") == true)
      which = 9;
    else if (what.equals("USR3") == true)
      which = 10;
    else if (what.equals("FONT") == true)
      which = 11;
    else
      return;
    String token;
    if (st.hasMoreTokens() == true
    && (token = st.nextToken()).startsWith("//") == false) {
      romFiles[which] = Util.resolvePath(baseDir, token);
      if (st.hasMoreTokens() == true
      && (token = st.nextToken()).startsWith("//") == false)
        romOffsets[which] = Long.decode(token).longValue();
      else
        romOffsets[which] = 0L;
    }
    else {
      romFiles[which] = defaultFiles[which];
      romOffsets[which] = 0L;
    }
  }
}
