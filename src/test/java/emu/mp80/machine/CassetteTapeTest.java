package emu.mp80.machine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import hal8999.m80.MachineConfig;
import peripheral.CassetteMonitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tape as a program drives it: port C writes, port B reads, one monitor tick per sample. */
class CassetteTapeTest {
  @TempDir
  Path dir;

  private MachineConfig config() {
    return new MachineConfig(new File(dir.toFile(), "none.cfg"));
  }

  /** A deck on a control port, as the MP-85 kinds wire it. */
  private final class Deck {
    final CassetteTape tape;
    final CassetteMonitor monitor;
    final ControlPort port;
    Deck() {
      MachineConfig mc = config();
      tape = new CassetteTape(mc);
      monitor = new CassetteMonitor(mc, null, tape);
      port = new ControlPort(null, monitor);
    }
    /** Port C bit 5 at level for n samples, the motor on. */
    void half(int level, int n) {
      port.setPortC(0x10 | level);
      for (int i = 0; i < n; i++)
        monitor.tick();
    }
    void bit(int b) {
      for (int i = 0; i <= b; i++) {
        half(0x00, 20 >> b);
        half(0x20, 20 >> b);
      }
    }
  }

  @Test
  void bytesRecordedThroughThePortPlayBackAsTheSameBytes() throws Exception {
    byte[] data = { 0x00, (byte)0xA5, 0x3C, (byte)0xFF };
    File first = dir.resolve("first.cmt").toFile();
    Deck writer = new Deck();
    writer.tape.record(first);
    for (int i = 0; i < 20; i++)
      writer.bit(1);
    for (byte b : data) {
      writer.bit(0);
      for (int i = 0; i < 8; i++)
        writer.bit(b >>> i & 1);
      writer.bit(1);
      writer.bit(1);
    }
    writer.port.setPortC(0x00);
    assertArrayEquals(data, Files.readAllBytes(first.toPath()));

    // the played file, read on port B bit 6, copied sample by sample to a second recorder
    File second = dir.resolve("second.cmt").toFile();
    Deck player = new Deck();
    Deck copier = new Deck();
    player.tape.play(first);
    copier.tape.record(second);
    player.port.setPortC(0x10);
    for (int i = 0; i < 40 * (256 + 11 * (data.length + 1)); i++) {
      int in = player.port.getPortB() & 0x40;
      player.monitor.tick();
      copier.half((in == 0x40)? 0x00: 0x20, 1);
    }
    copier.port.setPortC(0x00);
    assertArrayEquals(data, Files.readAllBytes(second.toPath()));
  }

  @Test
  void aLongRunAfterHalfAShortPairIsDroppedWithThePair() throws Exception {
    CassetteTape tape = new CassetteTape(config());
    File file = dir.resolve("edge.cmt").toFile();
    tape.record(file);
    ByteArrayOutputStream runs = new ByteArrayOutputStream();
    // leading silence
    for (int i = 0; i < 50; i++)
      tape.write(32);
    int[] pattern = {
      20,                              // start bit
      10, 20,                          // half a short pair, then a long run: both dropped
      10, 10,  20, 20, 20, 20, 20, 20, 20, // data 0x01 (the dropped long is not bit 1)
      10, 10,  10                      // stop bit, then one run to close it
    };
    for (int run : pattern) {
      for (int i = 0; i < run; i++)
        tape.write(0);
      for (int i = 0; i < run; i++)
        tape.write(32);
    }
    tape.setMotor(false);
    runs.write(0x01);
    assertArrayEquals(runs.toByteArray(), Files.readAllBytes(file.toPath()));
  }
}
