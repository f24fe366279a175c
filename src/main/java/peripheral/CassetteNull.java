/*
 * Sound source for a cassette port with no data path: readData always returns 0, writeControl
 * ignores its value and reset only clears readValue. The only setting, 0, passes the first board
 * setting to the SlowCassetteTape as its tone level. tick and tickAndLatch return the level they
 * compute, and tickAndLatch also keeps it for getLatched.
 */
package peripheral;

import hal8999.core.host.io.AudioSink;
import hal8999.core.sound.SoundSource;
import hal8999.m80.MachineConfig;
import emu.mp80.machine.Port;
import emu.mp80.machine.SlowCassetteTape;

public final class CassetteNull extends SoundSource
{
	private int readValue;
	private int latched;
	private int sampleIndex;
	private int sampleStep;
	private boolean playing;
	private SlowCassetteTape tape;

	public CassetteNull(MachineConfig config, Port port, AudioSink sink, SlowCassetteTape tape)
	{
		super(config, port, sink);
		int[] settings = config.boardSettings[0][0];
		this.tape = tape;
		configure(0, settings[0]);
		// One sample step per tick above a sample rate of 24000, two steps otherwise.
		sampleStep = (sampleRate > 24000) ? 1 : 2;
	}

	public final int readData()
	{
		return 0;
	}

	public final void writeControl(int value)
	{
	}

	public final void reset()
	{
		readValue = 0;
	}

	public final int tick()
	{
		int level = 0;

		if(playing)
		{
			level += ((int[])null)[sampleIndex];
			sampleIndex += sampleStep;
			playing = (sampleIndex < 0);
		}
		return level;
	}

	public final int tickAndLatch()
	{
		int level = 0;

		if(playing)
		{
			level += ((int[])null)[sampleIndex];
			sampleIndex += sampleStep;
			playing = (sampleIndex < 0);
		}
		latched = level;
		return level;
	}

	public final int getLatched()
	{
		return latched;
	}

	public final void configure(int setting, int value)
	{
		switch(setting)
		{
		case 0:
			tape.setToneLevel(value);
			break;
		}
	}

	public final String getDeviceName(int setting)
	{
		switch(setting)
		{
		case 0:
			return "CMT Monitor";
		}
		return null;
	}
}
