/*
 * Emulates a character display whose 512 VRAM cells, at 0x5c00 to 0x5dff of the shared memory
 * array, are drawn into a 256 by 192 frame buffer one scan line at a time. advance is driven with
 * elapsed cycles and fetches cells as the beam reaches them, using the static timing tables built
 * once in the static block. CPU accesses that arrive through read and writeVram while a line is
 * being fetched are counted and replayed as corrupted cells. Finished lines are compared with
 * lineCache so only changed 8-pixel cells reach the attached Device. attach must come before
 * advance, which calls the screen.
 */
package video;

import hal8999.core.host.io.Device;
import hal8999.m80.MachineConfig;
import hal8999.util.Log;
import hal8999.util.OptionList;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public final class CrtController
{
	private static final String[] paletteTags = new String[] { "CRT:1", "CRT:2" };
	/**
	 * Cycle count at which each scan line starts, measured from the frame start.
	 */
	private static final int[] lineStarts = new int[263];
	/**
	 * For a cycle offset into a line, how many of the 32 cells have been fetched, clamped to 32.
	 */
	private static final int[] scanPositions;
	/**
	 * For a cycle offset into a line, the cell a CPU access at that moment lands on; 32 means no
	 * cell.
	 */
	private static final int[] pixelSlots;
	private static final int[] defaultPalette;
	private Device screen;
	private int defaultColor;
	private int[] vram;
	private int[] glyphs;
	private int[][] palettes;
	private int[] palette;
	private int colorOn;
	private int colorOff;
	private int normalAttr;
	private boolean attached;
	private int cycles;
	private int nextLineCycle;
	private int line;
	private int charRow;
	private int vramAddr;
	private int pendingNoise;
	private int noiseStep;
	private int lastByte;
	/**
	 * 32 means the current line is complete, so CPU accesses between lines add no noise.
	 */
	private int bufferLen;
	private int[] lineBuffer;
	private int accessStep;
	private int[] frameBuffer;
	/**
	 * One entry per cell, 192 lines by 32 columns; -1 never equals a pattern, so a cleared cache
	 * forces every cell to be redrawn.
	 */
	private int[] lineCache;

	static
	{
		int index;

		index = 0;
		while(index < 262)
		{
			lineStarts[index] = (int)(7489.8286f * index + 0.5);
			index++;
		}
		// The same total is subtracted from cycles when a frame wraps.
		lineStarts[262] = 1962335;

		scanPositions = new int[9366];
		pixelSlots = new int[scanPositions.length];
		index = 0;
		while(index < scanPositions.length)
		{
			// Example: index 1000 gives 32000 / 4246 = 7, minus 1, so slot 6, and six cells are
			// fetched by then; indexes below 133 give -1.
			int slot = ((index << 5) / 4246) - 1;
			scanPositions[index] = ((slot > 32) ? 32 : slot);
			pixelSlots[index] = ((slot != -1) ? slot : 32);
			index++;
		}

		// Walking backwards, only the last 128 positions of each run keep their slot; earlier ones map to 32.
		index = pixelSlots.length - 1;
		int current = 31;
		int runLength = 0;
		while(index >= 0)
		{
			int slot;

			if((slot = pixelSlots[index]) != -1)
			{
				if(slot != current)
				{
					current = slot;
					runLength = 1;
				}
				else
				{
					if(++runLength > 128)
						pixelSlots[index] = 32;
				}
			}
			index--;
		}

		// Used for entries 0 to 9 that a palette file does not supply; entry 0 is colorOn and
		// entry 9 is colorOff.
		defaultPalette = new int[] {
			0xff000000, 0xff00ff00, 0xffffff00, 0xff0000ff, 0xffff0000,
			0xffffffa5, 0xff00ffff, 0xffff00ff, 0xffffa500, 0xff404040
		};
	}

	/** Readies the static tables before the first controller is built. */
	public static final void initialize()
	{
	}

	/**
	 * The option index equals the number of skipped frames; indexes 3 and 4 hold null.
	 */
	public static final OptionList frameSkipOptions()
	{
		return new OptionList(new String[] { "Frame Skip : 0 (60FPS)", "Frame Skip : 1 (30FPS)", "Frame Skip : 2 (20FPS)", null, null, "Frame Skip : 5 (10FPS)" }, 0);
	}

	public CrtController(MachineConfig config, int[] memory)
	{
		// bufferLen starts at 32, so no access noise is counted before the first line begins.
		vramAddr = 0x5c00;
		bufferLen = 32;
		lineBuffer = new int[32];

		// The caller's array is used directly and indexed by full CPU address, so VRAM writes are
		// visible to both sides.
		vram = memory;
		palettes = new int[2][];
		loadFont(config);
		loadPalette(0, config.paletteFiles[0]);
		reset();
	}

	private void loadFont(MachineConfig config)
	{
		// With noise off each access adds 0, so pendingNoise never grows.
		noiseStep = (config.noise) ? 1 : 0;

		lineCache = new int[6144];
		// 80 glyphs of 12 rows each; glyphs 64 to 79 are overwritten below.
		glyphs = new int[960];

		String path = config.romFiles[11];
		long offset = config.romOffsets[11];

		BufferedInputStream stream = null;
		try
		{
			stream = new BufferedInputStream(new FileInputStream(path));
			long skipped = 0;
			// Skips the configured offset one byte at a time before reading glyph rows.
			while(skipped < offset)
			{
				stream.read();
				skipped++;
			}

			int index = 0;
			while(index < glyphs.length)
			{
				// Past the end of the file read returns -1, which the mask turns into 0xff.
				glyphs[index] = (stream.read() & 0xff);
				index++;
			}
		}
		catch(IOException e)
		{
			Log.error("CRTC[FONT]", e);
		}
		finally
		{
			try
			{
				if(stream != null)
					stream.close();
			}
			catch(IOException e)
			{
				Log.debug("CRTC[FONT]", e);
			}
		}

		// Glyphs 64..79 are 2x2 block graphics built from the code's low four bits.
		int code = 0;
		while(code < 16)
		{
			// Example: code 9 has base 768 + 108 = 876, its top six rows get 0xf0 (bit 8 set, bit
			// 4 clear) and its bottom six rows get 0x0f (bit 2 clear, bit 1 set).
			int base = 768 + code * 12;
			int bits = (((code & 8) == 0) ? 0 : 0xf0) | (((code & 4) == 0) ? 0 : 0xf);
			glyphs[base + 5] = bits;
			glyphs[base + 4] = bits;
			glyphs[base + 3] = bits;
			glyphs[base + 2] = bits;
			glyphs[base + 1] = bits;
			glyphs[base] = bits;
			bits = (((code & 2) == 0) ? 0 : 0xf0) | (((code & 1) == 0) ? 0 : 0xf);
			glyphs[base + 11] = bits;
			glyphs[base + 10] = bits;
			glyphs[base + 9] = bits;
			glyphs[base + 8] = bits;
			glyphs[base + 7] = bits;
			glyphs[base + 6] = bits;
			code++;
		}
	}

	public final void reset()
	{
		// Each VRAM cell gets the low byte of its address, for example 0x5c41 gets 0x41.
		int address = 0x5c00;
		while(address < 0x5e00)
		{
			vram[address] = (address & 0xff);
			address++;
		}

		// normalAttr 0x800 selects foreground palette entry 0 (bits 12 to 15) and background entry
		// 8 (bits 8 to 11).
		normalAttr = 0x800;

		if(screen != null)
			screen.setBackground(colorOn);

		clearLineCache();
	}

	public final void exit()
	{
		if(screen == null)
			return;

		screen.exit();
		screen = null;
	}

	public final void attach(Device target)
	{
		if(!attached)
		{
			// Allocated once; a later attach to another Device rebinds the same buffer instead of
			// making a new one.
			frameBuffer = new int[256 * 192];

			target.bindFrame(frameBuffer, colorOn);

			screen = target;
			attached = true;
		}
		else
		{
			if(target != screen)
			{
				target.rebindFrame(frameBuffer, colorOn, false);
				screen = target;
			}
		}

		clearLineCache();
	}

	private void clearLineCache()
	{
		Arrays.fill(lineCache, -1);
	}

	public final int read(int address)
	{
		// Only accesses made while a line is being fetched count toward noise.
		if(bufferLen < 32)
			pendingNoise += noiseStep;

		return (lastByte = vram[address]);
	}

	public final void writeVram(int address, int value)
	{
		if(bufferLen < 32)
			pendingNoise += noiseStep;

		vram[address] = value;
		lastByte = value;
	}

	public final int advance(int elapsed)
	{
		// Nothing to do until the next line's start cycle is reached.
		if((cycles += elapsed) < nextLineCycle)
			return elapsed;

		if(line < 0xc0)
		{
			// A new line starts fetching from cell 0.
			if(bufferLen == 32)
				bufferLen = 0;

			// offset is how far into the line the beam is, which sets how many cells are fetched
			// by now.
			int offset = cycles - nextLineCycle;

			int fillTo = scanPositions[offset];
			int code;
			int slot;

			while(bufferLen < fillTo)
			{
				// Bit 7 clear selects a text glyph from the low six bits with normalAttr colours.
				if(((code = vram[vramAddr++]) & 0x80) == 0)
				{
					lineBuffer[bufferLen++] = glyphs[((code & 0x3f) * 12) + charRow] | normalAttr;
				}
				else
				{
					// Bit 7 set selects a block glyph; for code 0x9a the attribute is (0x10 +
					// 0x10) << 8 = 0x2000, so foreground entry 2 on background entry 0.
					lineBuffer[bufferLen++] = glyphs[(((code & 0x0f) * 12) + 768) + charRow] | ((((code & 0x70) + 16) << 8));
				}
			}

			// CPU accesses during the line overwrite cells with the last byte on the bus
			int position = offset - elapsed;
			if(pendingNoise > 0)
			{
				if((lastByte & 0x80) == 0)
				{
					int glyphIndex = ((lastByte & 0x3f) * 12) + charRow;
					while(pendingNoise > 0)
					{
						// Only cells already fetched are corrupted; later cells, and slot 32, are
						// left alone.
						if((slot = pixelSlots[position]) < bufferLen)
							lineBuffer[slot] = glyphs[glyphIndex] | normalAttr;
						// accessStep is the offset spacing between queued accesses, set by
						// setAccessStep.
						position += accessStep;
						pendingNoise--;
					}
				}
				else
				{
					int glyphIndex = (((lastByte & 0x0f) * 12) + 768) + charRow;
					int attr = ((lastByte & 0x70) + 16) << 8;
					while(pendingNoise > 0)
					{
						if((slot = pixelSlots[position]) < bufferLen)
							lineBuffer[slot] = glyphs[glyphIndex] | attr;
						position += accessStep;
						pendingNoise--;
					}
				}
			}

			// A partly fetched line is drawn only once all 32 cells are in.
			if(bufferLen < 32)
				return elapsed;

			if(line == 0)
				screen.beginFrame();

			int pixel = (line << 8);
			int column = 0;
			while(column < 32)
			{
				int pattern;

				// An unchanged cell is skipped, leaving its frame pixels and dirty state as they
				// were.
				if((pattern = lineBuffer[column]) == lineCache[pixel >>> 3])
				{
					pixel += 8;
				}
				else
				{
					// Foreground comes from bits 12 to 15 of the pattern and background from bits
					// 8 to 11; bits 0 to 7 are the pixel row, leftmost pixel in bit 7.
					int foreground = palette[pattern >>> 12];
					int background = palette[(pattern >>> 8) & 0xf];

					frameBuffer[pixel] = ((pattern & 0x80) == 0) ? background : foreground;
					frameBuffer[pixel + 1] = ((pattern & 0x40) == 0) ? background : foreground;
					frameBuffer[pixel + 2] = ((pattern & 0x20) == 0) ? background : foreground;
					frameBuffer[pixel + 3] = ((pattern & 0x10) == 0) ? background : foreground;
					frameBuffer[pixel + 4] = ((pattern & 0x08) == 0) ? background : foreground;
					frameBuffer[pixel + 5] = ((pattern & 0x04) == 0) ? background : foreground;
					frameBuffer[pixel + 6] = ((pattern & 0x02) == 0) ? background : foreground;
					frameBuffer[pixel + 7] = ((pattern & 0x01) == 0) ? background : foreground;
					screen.markDirty(column << 3, line);
					lineCache[pixel >>> 3] = pattern;
					pixel += 8;
				}
				column++;
			}

			nextLineCycle = lineStarts[++line];
			charRow = line % 12;
			vramAddr = 0x5c00 | ((((line / 12) << 5)));
		}
		else
		{
			// After the last visible line the frame is handed to the screen and the counters
			// rewind.
			screen.update(defaultColor);

			nextLineCycle = 0;
			line = 0;
			// Subtracting rather than zeroing keeps cycles that overran the frame for the next
			// one.
			cycles -= 1962335;
			charRow = 0;
			vramAddr = 0x5c00;
		}
		return elapsed;
	}

	public final File loadPalette(int index, File file)
	{
		Log.usingFile(paletteTags[index], file);

		if(palettes[index] == null) palettes[index] = new int[10];

		BufferedReader reader = null;

		int count = 0;
		String text;
		StringTokenizer tokenizer;
		try
		{
			String charset = Log.detectCharset(file);

			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
			while((text = reader.readLine()) != null)
			{
				if(text.length() == 0)
					continue;

				// Fields are tab separated: a line whose first field starts with // is skipped and
				// one starting with ## prints its second field.
				if((tokenizer = new StringTokenizer(text, "\t")).hasMoreTokens())
				{
					if((text = tokenizer.nextToken()).startsWith("//"))
						continue;

					if(text.startsWith("##"))
					{
						if(tokenizer.hasMoreTokens())
							Log.print(tokenizer.nextToken());
						Log.print("\n");
					}
					else
					{
						// Integer.decode accepts decimal, 0x and # hex, or 0-prefixed octal; a bad
						// number or a missing field ends reading through the catches below.
						int red = Integer.decode(text);
						int green = Integer.decode(tokenizer.nextToken());
						int blue = Integer.decode(tokenizer.nextToken());

						// Packs an opaque ARGB colour: red 255, green 165, blue 0 gives
						// 0xffffa500.
						palettes[index][count] = ((((((0xff << 8) | red) << 8) | green) << 8) | blue);
						// At most nine entries come from the file, so entry 9 always comes from
						// the defaults.
						if(++count == 9)
							break;
					}
				}
			}
		}
		catch(IOException e)
		{
			Log.warn(paletteTags[index], e);
		}
		catch(NoSuchElementException e)
		{
			Log.warn(paletteTags[index], e);
		}
		catch(NumberFormatException e)
		{
			Log.warn(paletteTags[index], e);
		}
		finally
		{
			try
			{
				if(reader != null)
					reader.close();
			}
			catch(IOException e)
			{
				Log.debug(paletteTags[index], e);
			}

			// Runs in finally so that a missing or broken file still leaves every entry from count
			// onward filled with defaults.
			fillDefaultPalette(index, count);

			palette = ((palettes[index] == null) ? palettes[0] : palettes[index]);

			colorOn = palette[0];
			colorOff = palette[9];
			defaultColor = colorOn;

			clearLineCache();
		}

		return file;
	}

	private void fillDefaultPalette(int index, int from)
	{
		while(from < defaultPalette.length)
		{
			palettes[index][from] = defaultPalette[from];
			from++;
		}
	}

	public final int getColor(boolean on)
	{
		return on ? colorOn : colorOff;
	}

	/**
	 * A negative shift widens the step, a positive one narrows it: -1 gives 640 and 2 gives 80.
	 */
	public final void setAccessStep(int shift)
	{
		if(shift < 0)
		{
			accessStep = (320 << -shift);
		}
		else
		{
			accessStep = (320 >>> shift);
		}
	}

	public static String getModelName()
	{
		return "MY BASIC 4000";
	}

	public final void saveScreenshot(File directory)
	{
		// Nothing is saved before a screen has been attached.
		if(!attached)
			return;

		File shot = null;
		int number = 0;

		// Pick the first unused name from 00.png to 99.png; with none unused, save nothing
		while(number < 100)
		{
			if(!(shot = new File(directory, Log.zeroPad(number, 2) + ".png")).exists())
				break;
			number++;
		}

		if(number < 100)
			screen.saveImage(shot);
	}
}
