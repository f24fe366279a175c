package hal8999.m80.memory;

import hal8999.common.util.array.ArrayAlloc;
import hal8999.m80.MachineConfig;
import emu.mp80.machine.CassetteBase;
import video.CrtController;

import java.util.Arrays;

/**
 * Memory for the BS board. Addresses below 0x8000 are read-only but for VRAM: reads and writes of
 * 0x5c00 to 0x5fff go through the CRT controller instead of the array.
 */
public final class BsMemory extends Mp85mkIIMemory
{
	private CrtController bsBoard;

	public BsMemory(MachineConfig config, int waitMode, int[] ram, CrtController crtController, CassetteBase latch)
	{
		super(ram, latch);
		bindConfig(config);
		mapMp85mkIIBios(config);
		bsBoard = crtController;

		loadRom("BIOS[R_BS]", memory, 0x2000, 0x1000, config.romFiles[9], config.romOffsets[9]);
		loadRom("BIOS[USR3]", memory, 0x3000, 0x1000, config.romFiles[10], config.romOffsets[10]);
		initBanks();

		setSpeed(waitMode);
		reset(true);
	}

	/**
	 * Works like read, but while a trap is armed, fetching a RET opcode disarms it and fires the
	 * CPU's trap.
	 */
	protected final int fetch(int address)
	{
		int value;

		if(trapArmed)
		{
			if(address < 0x8000)
			{
				cycles += fastWait;
				// This goes through the controller so that a CPU read during a line fetch can
				// count as a display noise event.
				value = ((address >= 0x5c00) && (address < 0x6000)) ? bsBoard.read(address) : memory[address];
			}
			else
			{
				cycles += slowWait;
				value = memory[address];
			}
			// 0xc9 is the RET opcode
			if(value == 0xc9)
			{
				trapArmed = false;
				cpu.fireTrap();
			}
			return value;
		}

		if(address < 0x8000)
		{
			cycles += fastWait;
			return ((address >= 0x5c00) && (address < 0x6000)) ? bsBoard.read(address) : memory[address];
		}
		cycles += slowWait;
		return memory[address];
	}

	protected final int read(int address)
	{
		if(address < 0x8000)
		{
			cycles += fastWait;
			return ((address >= 0x5c00) && (address < 0x6000)) ? bsBoard.read(address) : memory[address];
		}
		cycles += slowWait;
		return memory[address];
	}

	/**
	 * The RAM wait is charged for every write. Writes to 0x5c00-0x5fff go to the board's VRAM, and
	 * other writes below 0x8000 are dropped.
	 */
	protected final void write(int address, int value)
	{
		cycles += slowWait;
		if((address >= 0x5c00) && (address < 0x6000))
			bsBoard.writeVram(address, value);
		if(address < 0x8000)
			return;
		memory[address] = value;
	}

	public final int[] copyRange(int start, int length)
	{
		int[] result = ArrayAlloc.allocate(start, length);
		System.arraycopy(memory, start, result, 0, length);
		return result;
	}

	public final int[][] memoryMap()
	{
		// Each entry is {bank id, size, 1}, and the ids match the readBank cases. The 512-byte
		// bank starts at 23552 (0x5c00).
		return new int[][] { new int[] { 0, 65536, 1 }, new int[] { 2, 32768, 1 }, new int[] { 4, 32768, 1 }, new int[] { 6, 512, 1 } };
	}

	public final String[] mapNames()
	{
		return new String[] { "MP-85mkII : Current Map", "MP-85mkII : ROM", "MP-85mkII : RAM", "BS Board : VRAM" };
	}

	/**
	 * Returns the base address of the copied bank. An unknown bank fills the target with 165 and
	 * returns 0.
	 */
	public final int readBank(int[] target, int bank)
	{
		switch(bank)
		{
		case 0:
			return copyAll(target);
		case 2:
			System.arraycopy(memory, 0, target, 0, target.length);
			return 0;
		case 4:
			System.arraycopy(memory, 32768, target, 0, target.length);
			return 32768;
		case 6:
			System.arraycopy(memory, 23552, target, 0, target.length);
			return 23552;
		default:
			Arrays.fill(target, 165);
			break;
		}
		return 0;
	}

	/**
	 * The source offset is reused inside the bank. For example, bank 4 with offset 16 writes from
	 * memory[32784] on.
	 */
	public final boolean writeBank(int bank, int[] source, int offset, int length)
	{
		switch(bank)
		{
		case 0:
			return writeBlock(source, offset, length);
		case 2:
			System.arraycopy(source, offset, memory, offset, length);
			return false;
		case 4:
			System.arraycopy(source, offset, memory, offset + 32768, length);
			return false;
		case 6:
			System.arraycopy(source, offset, memory, offset + 23552, length);
			return false;
		default:
			break;
		}
		return false;
	}

	protected final boolean writeBlock(int[] source, int offset, int length)
	{
		System.arraycopy(source, offset, memory, offset, length);
		return false;
	}
}
