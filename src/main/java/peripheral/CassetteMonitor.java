/*
 * Cassette interface that drives a CassetteTape and turns its traffic into sound levels.
 * writeControl switches the motor with bit 0x10. While the motor runs, writeControl also selects
 * write mode and latches data bit 0x20. readData selects read mode and returns the byte fetched by
 * an earlier tick. tick and tickAndLatch run once per sample: in read mode they pull a word from
 * the tape, in write mode they push the latched bit, and with the motor off they take nothing from
 * the tape.
 */
package peripheral;

import hal8999.core.host.io.AudioSink;
import hal8999.core.sound.SoundSource;
import hal8999.m80.MachineConfig;
import emu.mp80.machine.CassetteTape;

public final class CassetteMonitor extends SoundSource
{
	private int toneLevel;
	private int readValue;
	private int writeValue;
	private int writeLevel;
	/**
	 * phase is -1 when idle, 0 when reading from the tape and 1 when writing to it.
	 */
	private int phase;
	private boolean playing;
	private int sampleIndex;
	private int sampleEnd;
	private int latched;
	private int sampleStep;
	private boolean motorOn;
	private CassetteTape tapeDrive;

	public CassetteMonitor(MachineConfig config, AudioSink sink, CassetteTape drive)
	{
		super(config, sink);
		int[] settings = config.boardSettings[0][0];
		motorOn = false;
		phase = -1;
		tapeDrive = drive;
		configure(0, settings[0]);
		sampleStep = (sampleRate > 24000) ? 1 : 2;
	}

	public final int readData()
	{
		// The caller gets the byte stored by the previous tick; switching to phase 0 makes the
		// next tick read again.
		phase = 0;
		return readValue;
	}

	public final void writeControl(int value)
	{
		boolean motor;

		motor = ((value & 16) != 0);
		// Only a change of motor state clears the data latches and notifies the drive; repeated
		// writes with the same motor bit skip this block.
		if(motorOn != motor)
		{
			playing = false;
			motorOn = motor;
			if(motor)
			{
				sampleIndex = 0;
				sampleEnd = 0x200;
				phase = -1;
			}
			else
			{
				sampleIndex = 0x200;
				sampleEnd = 0x400;
			}

			writeValue = 0;
			readValue = 0;
			writeLevel = 0;

			tapeDrive.setMotor(motor);
		}

		if(motorOn)
		{
			phase = 1;
			// The level is inverted: toneLevel when the data bit is clear, 0 when it is set.
			writeLevel = (((writeValue = (value & 32)) == 0)) ? toneLevel : 0;
		}
	}

	public final void reset()
	{
		motorOn = false;
		phase = -1;
		writeValue = 0;
		readValue = 0;
		writeLevel = 0;
	}

	public final int tick()
	{
		int level = 0;

		if(motorOn)
		{
			if(phase == 0)
			{
				int data = tapeDrive.read();
				// The tape word carries the data byte in its low eight bits and the output level
				// in bits 8 to 15.
				readValue = (data & 0x00ff);
				level = (data & 0xff00);
			}
			else
			{
				if(phase == 1)
				{
					tapeDrive.write(writeValue);
					level = writeLevel;
				}
			}
		}

		if(playing)
		{
			level += ((int[])null)[sampleIndex];
			sampleIndex += sampleStep;
			playing = (sampleIndex < sampleEnd);
		}
		return level;
	}

	public final int tickAndLatch()
	{
		int level = 0;

		if(motorOn)
		{
			if(phase == 0)
			{
				int data = tapeDrive.read();
				readValue = (data & 0x00ff);
				level = (data & 0xff00);
			}
			else
			{
				if(phase == 1)
				{
					tapeDrive.write(writeValue);
					level = writeLevel;
				}
			}
		}

		if(playing)
		{
			level += ((int[])null)[sampleIndex];
			sampleIndex += sampleStep;
			playing = (sampleIndex < sampleEnd);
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
			toneLevel = tapeDrive.setToneLevel(value);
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
