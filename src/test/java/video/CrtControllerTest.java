package video;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hal8999.core.host.io.Device;
import hal8999.m80.MachineConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** VRAM cells drawn into the frame, and the palette file with its error paths. */
class CrtControllerTest
{
	private static final int BLACK = 0xff000000, GREEN = 0xff00ff00, YELLOW = 0xffffff00, RED = 0xffff0000, ORANGE = 0xffffa500;

	@TempDir
	Path dir;

	private final int[] memory = new int[0x10000];
	private int[] frame;
	private int frames;

	private final Device screen = new Device()
	{
		public void bindFrame(int[] f, int background)
		{
			frame = f;
		}

		public void update(int color)
		{
			frames++;
		}
	};

	/** A controller with a font whose glyph 1 ('A') has only its top left pixel set. */
	private CrtController controller() throws Exception
	{
		byte[] font = new byte[768];
		font[12] = (byte)0x80;
		Files.write(dir.resolve("font.bin"), font);
		Files.writeString(dir.resolve("t.cfg"), "FONT font.bin\n");
		CrtController c = new CrtController(new MachineConfig(dir.resolve("t.cfg").toFile()), memory);
		c.attach(screen);
		return c;
	}

	private void runFrame(CrtController c)
	{
		int n = frames;
		while(frames == n)
			c.advance(1000);
	}

	private File palette(String text) throws Exception
	{
		return Files.writeString(dir.resolve("p.pal"), text).toFile();
	}

	@Test
	void textAndBlockCellsFillTheFrame() throws Exception
	{
		CrtController c = controller();
		memory[0x5c00] = 0x41;
		// block code 9 (top left, bottom right) in colour (3 + 1): red on black
		memory[0x5c01] = 0xb9;
		// row 1 of cells starts at line 12 and VRAM 0x5c20
		memory[0x5c20] = 0x41;
		runFrame(c);
		assertEquals(BLACK, frame[0]);
		assertEquals(ORANGE, frame[1]);
		assertEquals(ORANGE, frame[256]);
		assertEquals(RED, frame[8]);
		assertEquals(BLACK, frame[12]);
		assertEquals(BLACK, frame[6 * 256 + 8]);
		assertEquals(RED, frame[6 * 256 + 12]);
		assertEquals(BLACK, frame[12 * 256]);
		assertEquals(ORANGE, frame[11 * 256]);
	}

	@Test
	void paletteEntriesReadBeforeAFaultStayAndTheDefaultsFillTheRest() throws Exception
	{
		// no m80.pal beside the cfg: every entry is a default
		CrtController c = controller();
		assertEquals(BLACK, c.getColor(true));
		assertEquals(0xff404040, c.getColor(false));
		// full blocks in colours 1 and 2
		memory[0x5c00] = 0x8f;
		memory[0x5c01] = 0x9f;

		// a short line ends the reading
		c.loadPalette(0, palette("// comment\n\n##\tnote\n1\t2\t3\n4\t5\n"));
		runFrame(c);
		assertEquals(0xff010203, c.getColor(true));
		assertEquals(GREEN, frame[0]);

		// so does a bad number
		c.loadPalette(0, palette("0x10\t0x20\t0x30\n0x40\t0x50\t0x60\nzz\t0\t0\n"));
		runFrame(c);
		assertEquals(0xff102030, c.getColor(true));
		assertEquals(0xff405060, frame[0]);
		assertEquals(YELLOW, frame[8]);
	}
}
