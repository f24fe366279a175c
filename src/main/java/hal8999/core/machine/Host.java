package hal8999.core.machine;

import emu.mp80.machine.Port;
import hal8999.core.devices.Printer;
import hal8999.core.host.io.AudioSink;
import hal8999.core.ui.BaseConfig;

/**
 * The sound source the clock ticks once per sample. Boards without a tape have nothing to sound.
 */
public class Host extends Printer {
  public final AudioSink sink;
  protected final Port port;
  public final int sampleRate;
  public Host(BaseConfig config, Port port, AudioSink sink) {
    this.port = port;
    this.sink = sink;
    this.sampleRate = config.clocks[1];
  }
  /** The level of the next sample. */
  public int tick() {
    return 0;
  }
  public void reset() {
  }
}
