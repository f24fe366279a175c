package hal8999.core.machine;

import hal8999.core.cpu.i8080.ArrayAlloc;
import hal8999.core.devices.InputBase;
import hal8999.core.host.io.Device;
import hal8999.core.ui.BaseConfig;
import hal8999.util.Log;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Owns the thread that runs execute(). A run ends when running is cleared (RESET released); the
 * machine is then reset and runs again from address 0, until quit.
 */
public abstract class MachineBase implements Runnable {
  protected final BaseConfig config;
  protected final Emulator emulator;
  protected final Clock clock;
  protected ArrayAlloc cpuCore;
  protected InputBase keys;
  protected Peripheral peripheral;
  protected volatile boolean running;
  protected volatile boolean inFrame;
  /** Whether the frame before ran in fast mode. */
  protected boolean prevFast;
  /** Speed: 0 is x1, -2 is x1/4, 6 is x64. */
  protected volatile int shift;
  private final int[] portOptions = new int[3];
  private final Object lock = new Object();
  private volatile boolean paused, parked, alive, coldReset;
  private Thread thread;
  protected MachineBase(BaseConfig config, Emulator emulator) {
    this.config = config;
    this.emulator = emulator;
    this.clock = new Clock(this);
  }
  public abstract void attachIo(Device ledPanel, Device crtScreen, Device keyDevice, boolean on);
  protected abstract void resetMachine(boolean software);
  protected abstract void clearPorts();
  public abstract boolean isFastMode();
  public abstract boolean handleKey(int code, boolean push);
  public abstract boolean toggleFlag(int index);
  public abstract boolean isLoaded();
  public abstract int readStatus(int offset);
  public abstract File saveScreenshot(int nth, File directory);
  public abstract String getDeviceName();
  public abstract void loadPalette(File file);
  public abstract boolean isSupported();
  protected abstract boolean traceMemory(int event, boolean signal);
  protected abstract void execute();

  public final void start() {
    cpuCore.unit.bus.keys = keys;
    alive = true;
    thread = new Thread(this, "m80");
    thread.start();
  }
  public final void run() {
    // power on
    resetMachine(false);
    while (alive == true) {
      inFrame = true;
      clock.reset();
      execute();
      if (alive == false)
        break;
      resetMachine(coldReset);
      coldReset = false;
    }
    clearPorts();
  }
  /** Stops the run for good and waits for the thread. */
  public final void quit() {
    alive = false;
    setRunning(false);
    if (thread != null && thread != Thread.currentThread()) {
      try {
        thread.join(2000);
      }
      catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
      }
    }
  }
  /** Holds the run at the next frame end and waits until it is held. */
  public final void pause() {
    synchronized (lock) {
      paused = true;
      while (parked == false && running == true && thread != null
          && thread != Thread.currentThread() && thread.isAlive() == true) {
        try {
          lock.wait(100);
        }
        catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }
  public final void resume() {
    synchronized (lock) {
      paused = false;
      lock.notifyAll();
    }
  }
  /** false ends the current run; the machine restarts from reset. */
  public final void setRunning(boolean on) {
    synchronized (lock) {
      running = on;
      inFrame = false;
      paused = false;
      lock.notifyAll();
    }
  }
  /** Restarts the machine; cold also reloads memory as at power on. */
  public final void reset(boolean cold) {
    coldReset = cold;
    setRunning(false);
  }
  /** Frame end: a held run waits here. */
  protected final void refresh() throws InterruptedException {
    prevFast = isFastMode();
    synchronized (lock) {
      while (paused == true && running == true) {
        parked = true;
        lock.notifyAll();
        lock.wait();
      }
      parked = false;
    }
    if (running == true)
      inFrame = true;
  }
  /** The key matrix the keypads press. */
  public final InputBase getKeys() {
    return keys;
  }
  /** The tape slot, or null. */
  public final Peripheral getPeripheral() {
    return peripheral;
  }
  public final void setFastMode(boolean on) {
    clock.setFastMode(on);
  }
  public final void setShift(int value) {
    shift = value;
  }
  /** Switches trace item index of the debug menu. */
  public final boolean setTrace(int index, boolean on) {
    return traceMemory(index, on);
  }
  protected final void setPortOption(int port, int value) {
    portOptions[port] = value;
  }
  /** The sound line at the config's sample rate, or null where none can be opened. */
  protected final SourceDataLine openSoundLine() {
    try {
      AudioFormat format = new AudioFormat(config.clocks[1], 16, 1, true, false);
      SourceDataLine line = AudioSystem.getSourceDataLine(format);
      line.open(format, config.clocks[1] / 10 * 2);
      line.start();
      return line;
    }
    catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
      Log.info("SOUND", "no line, running silent (" + e.getMessage() + ")");
      return null;
    }
  }
}
