/*
 * Runs the program's main class in a child JVM inside a temporary folder and checks what it prints
 * and its exit code. It covers the help and version banners, and which cfg file the program picks
 * when none is named. Each run finishes before its output is read, so every assertion sees the
 * whole output.
 */
package hal8999.m80;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line, run as a user runs the program. */
class M80Test {
  @TempDir
  Path dir;

  /**
   * The child uses the running JVM's own java binary and class path, so it sees the same classes.
   * Five fixed slots come before the user arguments, hence length + 5. Merging stderr into stdout
   * keeps warnings and banners in one stream, in the order printed.
   */
  private Process run(String... args) throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    String[] command = new String[args.length + 5];
    command[0] = java;
    command[1] = "-Djava.awt.headless=true";
    command[2] = "-cp";
    command[3] = System.getProperty("java.class.path");
    command[4] = "hal8999.m80.m80";
    System.arraycopy(args, 0, command, 5, args.length);
    Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    p.waitFor();
    return p;
  }

  private static List<String> lines(Process p) throws Exception {
    // \R matches any line break, so LF and CRLF output split the same way.
    return List.of(new String(p.getInputStream().readAllBytes()).split("\\R"));
  }

  @Test
  void helpPrintsTheBannerBoxAndUsageAndExitsWithOne() throws Exception {
    Process p = run("-help", "-xyz");
    List<String> out = lines(p);
    assertEquals(1, p.exitValue());
    assertTrue(out.get(0).contains("-xyz"), "unknown option warned about first");
    List<String> box = out.subList(1, 6);
    for (String line : box)
      assertEquals(48, line.length(), line);
    assertTrue(box.get(2).contains("Release 1b6  (Ver. 1.b.10)"));
    assertTrue(out.stream().anyMatch(l -> l.startsWith("usage : java -jar")));
  }

  @Test
  void versionPrintsOnlyTheBanner() throws Exception {
    Process p = run("-version");
    List<String> out = lines(p);
    assertEquals(1, p.exitValue());
    // Five lines means only the banner box, with no warning or usage text.
    assertEquals(5, out.size());
  }

  @Test
  void withoutACfgArgumentTheUnderscoreFileWinsWhenReadable() throws Exception {
    Files.writeString(dir.resolve("_m80.cfg"), "-noise\n");
    Files.writeString(dir.resolve("m80.cfg"), "-noise\n");
    // headless, the window cannot open; the cfg the program chose is printed before that
    String out = String.join("\n", lines(run()));
    // toRealPath resolves links in the temp folder's path, so the expected text matches the
    // resolved path of the chosen cfg.
    assertTrue(out.contains("CONFIG : " + dir.toRealPath().resolve("_m80.cfg")), out);
    // With _m80.cfg gone, the same run must fall back to m80.cfg.
    Files.delete(dir.resolve("_m80.cfg"));
    out = String.join("\n", lines(run()));
    assertTrue(out.contains("CONFIG : " + dir.toRealPath().resolve("m80.cfg")), out);
  }
}
