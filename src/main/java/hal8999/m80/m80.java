/*
 * Starts the emulator: it reads the command line, prints the banner, exits early for -help or
 * -version, picks the configuration file, then builds the main frame from a MachineConfig, shows
 * it and starts it. The configuration is loaded inside the MachineConfig constructor, before the
 * frame exists.
 */
package hal8999.m80;

import hal8999.common.Util;

import java.io.File;
import java.io.IOException;

public final class m80 {
  public static final String VERSION = new StringBuffer()
    .append(Util.pad("Release 1b6",  0x0d))
    .append(Util.pad("(Ver. 1.b.10)",0x0d))
    .toString();
  private m80() { }
  public static void main(String[] args) {
    // All error output goes to standard output too.
    System.setErr(System.out);
    File configFile  = null;
    boolean help = false;
    boolean version = false;
    // Each argument without a dash is taken as the configuration file, so the last one wins; if it
    // cannot be made canonical, the earlier choice stays.
    for (int i=0; i<args.length; i++) {
      if (args[i].startsWith("-") == true) {
        if (args[i].equals("-version") == true)
          version = true;
        else if (args[i].equals("-help") == true)
          help = true;
        else
          Util.warn(
            args[i], "Unknown Option"
          );
        continue;
      }
      try {
        configFile  = new File(args[i]).getCanonicalFile();
      }
      catch (IOException ioe) {
        Util.error(null, ioe);
      }
    }
    Util.initConsole();
    Util.println("+----------------------------------------------+");
    Util.println("|   m80 - MP-80,85 / MY BASIC 4000 Emulator    |");
    Util.println("|          " + VERSION + "          |");
    Util.println("|    Copyright (c)2016-2017 Hanako Example     |");
    Util.println("+----------------------------------------------+");
    if (help == true) {
      Util.println("");
      Util.println("usage : java -jar [-java options] m80.jar [cfg] [-options]");
      Util.println("");
      Util.println("\tcfg\t\tcfg FileName (default : m80.cfg)");
      Util.println("\t-version\tShow Version");
      Util.println("\t-help\t\tShow This Document");
    }
    // Both -help and -version end the program with exit status 1.
    if (version == true || help == true) {
      System.exit(1);
    }
    try {
      // With no file named, _m80.cfg is used when it is readable; otherwise m80.cfg is used
      // whether or not it exists.
      if (configFile == null
      && (configFile = new File("_m80.cfg").getCanonicalFile()).canRead() == false)
        configFile = new File("m80.cfg").getCanonicalFile();
    }
    catch (IOException ioe) {
      Util.error(null, ioe);
    }
    final MainFrame mainFrame = new MainFrame(
      new MachineConfig(configFile)
    );
    mainFrame.setVisible(true);
    mainFrame.start();
  }
}
