package hal8999.core.sound;

import emu.mp80.machine.Port;
import hal8999.core.host.io.AudioSink;
import hal8999.core.machine.Host;
import hal8999.core.ui.BaseConfig;

/**
 * A Host that makes sound of its own (the cassette interfaces).
 */
public abstract class SoundSource extends Host {
  protected SoundSource(BaseConfig config, AudioSink sink) {
    super(config, null, sink);
  }
  protected SoundSource(BaseConfig config, Port port, AudioSink sink) {
    super(config, port, sink);
  }
}
