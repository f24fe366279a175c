/*
 * Multiplexed segment display that scans one digit per period and hands the lit segments to a
 * bound Device. Digit patterns live in digitCodes, set directly by setSegment or through
 * updateFlags, which uses outputBits chosen by setSegmentPattern. tick ORs the current digit,
 * masked by enableMask, into the shared segmentBuf and pushes an update every eighth step, while
 * latch fills every digit at once and calls present. attachTarget must run before tick or latch,
 * since both call the target.
 */
package video;

import hal8999.core.host.io.Device;

import java.util.Arrays;

public final class SegmentDisplay implements Device
{
	private static final int[] SEGMENT_CODES = new int[] { 63, 6, 91, 79, 102, 109, 125, 7, 127, 103, 119, 124, 57, 94, 121, 113 };
	private Device target;
	private int[] digitCodes;
	private int pos;
	private int countdown;
	private int period;
	private boolean attached;
	private int refreshLimit;
	private int refreshCount;
	private int refreshPos;
	private int[] enableMask;
	private int[] segmentBuf;
	private int digitCount;
	private int outputBits;
	private int flag;
	private int[] savedSegments;

	public SegmentDisplay(boolean compact)
	{
		savedSegments = new int[5];

		if(compact)
		{
			digitCount = 5;
			digitCodes = new int[5];
			enableMask = new int[5];
			segmentBuf = new int[5];
			digitCodes[0] = SEGMENT_CODES[8];
			digitCodes[1] = SEGMENT_CODES[9];
			digitCodes[2] = SEGMENT_CODES[2];
			digitCodes[3] = SEGMENT_CODES[1];
			digitCodes[4] = SEGMENT_CODES[15];
			// Equal to setPeriod(20): 20 << 12 = 81920.
			period = 81920;
		}
		else
		{
			digitCount = 8;
			digitCodes = new int[16];
			enableMask = new int[16];
			segmentBuf = new int[16];
		}
		Arrays.fill(enableMask, 0xff);
		countdown = 0;
	}

	public final void reset()
	{
		if(target == null) return;
	}

	public final void exit()
	{
		if(target == null) return;

		target.exit();
		target = null;
	}

	public final void attachTarget(Device device, boolean redraw)
	{
		if(!attached)
		{
			device.bindSegments(segmentBuf);
			refreshLimit = 7;
			target = device;
			attached = true;
			return;
		}

		if(device != target)
		{
			device.bindSegments(segmentBuf);
			refreshLimit = 7;
			device.redraw();
			target = device;
			return;
		}

		if(redraw)
		{
			device.redraw();
		}
	}

	public final void setSegmentPattern(int digit)
	{
		outputBits = SEGMENT_CODES[digit];
	}

	public final void updateFlags(int newFlag)
	{
		int changed = flag ^ newFlag;
		// Bits 0x80 down to 0x08 guard digits 0 to 4: while a bit is clear, outputBits is stored
		// for its digit, and when the bit rises the stored pattern becomes that digit's code.
		if((newFlag & 0x80) == 0)
		{
			savedSegments[0] = outputBits;
		}
		else
		{
			if((changed & 0x80) != 0)
				digitCodes[0] = savedSegments[0];
		}

		if((newFlag & 0x40) == 0)
		{
			savedSegments[1] = outputBits;
		}
		else
		{
			if((changed & 0x40) != 0)
				digitCodes[1] = savedSegments[1];
		}

		if((newFlag & 0x20) == 0)
		{
			savedSegments[2] = outputBits;
		}
		else
		{
			if((changed & 0x20) != 0)
				digitCodes[2] = savedSegments[2];
		}

		if((newFlag & 0x10) == 0)
		{
			savedSegments[3] = outputBits;
		}
		else
		{
			if((changed & 0x10) != 0)
				digitCodes[3] = savedSegments[3];
		}

		if((newFlag & 0x08) == 0)
		{
			savedSegments[4] = outputBits;
		}
		else
		{
			if((changed & 0x08) != 0)
				digitCodes[4] = savedSegments[4];
		}

		flag = newFlag;
	}

	public final int tick(int elapsed)
	{
		// countdown starts at 0, so the first tick always steps a digit; any overshoot carries
		// into the next period.
		if((countdown -= elapsed) > 0)
			return elapsed;

		countdown += period;

		segmentBuf[pos] |= (digitCodes[pos] & enableMask[pos]);

		pos = ((pos + 1) % digitCount);

		// With refreshLimit 7 the count runs 0 to 7, so the target gets an update, and segmentBuf
		// is cleared, once every eight steps.
		if(refreshCount == refreshLimit)
		{
			target.update(refreshPos);
			Arrays.fill(segmentBuf, 0);
			refreshCount = 0;
			refreshPos = ((refreshPos + 1) % digitCount);
		}
		else
			refreshCount++;

		return elapsed;
	}

	public final void latch()
	{
		int digit = 0;

		while(digit < digitCount)
		{
			segmentBuf[digit] = (digitCodes[digit] & enableMask[digit]);
			digit++;
		}

		target.present();
	}

	public final void setPeriod(int value)
	{
		// Only the low five bits count, so periods run from 0 to 31 << 12 = 126976.
		period = ((value & 0x1f) << 12);
	}

	public final void setEnableMask(int mask)
	{
		Arrays.fill(enableMask, mask);
	}

	public final void setSegment(int digit, int value)
	{
		// Digit 0 lands in slot 5 and digit 5 in slot 0; the value is inverted, so 0x3f is stored
		// as 0xc0.
		if(digit > 5) return;

		digitCodes[5 - digit] = (value ^ 0xff);
	}
}
