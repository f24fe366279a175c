package hal8999.m80.memory;

import hal8999.common.util.array.ArrayAlloc;
import hal8999.m80.MachineConfig;
import hal8999.util.Log;
import emu.mp80.machine.CassetteBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The MP-80 map, and the base of every map. Reads below 0x8000 cost fastWait, other reads and
 * every write slowWait; the waits gather in cycles until takeWaitCycles takes them.
 */
public class MemoryBase {

    // Memory MAP ----------------------------------
    //  0x0000 -  0x01ff  :  R     :  MONITOR ROM
    //  0x0200 -  0x09ff  :  RW    :  RAM
    //  0x0a00 -  0xffff  :  R     :  unmapped (0xFF)
    // ---------------------------------------------

    /** One wait state, in the run loop's unit (T-states x 64). */
    private static final int WAIT = 1 << 6;

    protected final int[] memory;
    protected final CassetteBase latch;
    protected MachineConfig config;
    /** The CPU front, the target of the RET trap. */
    public hal8999.core.cpu.i8080.ArrayAlloc cpu;
    protected int cycles;
    protected int fastWait, slowWait;

    public MemoryBase(MachineConfig config, int waitMode, int[] ram, CassetteBase latch) {
        this(ram, latch);
        bindConfig(config);
        mapBios(config);
        for (int i = 0x0a00; i < 0x10000; i++) memory[i] = 0xFF;
        initBanks();
        setSpeed(waitMode);
        reset(true);
    }

    protected MemoryBase(int[] ram, CassetteBase latch) {
        memory = ram;
        this.latch = latch;
    }

    protected final void bindConfig(MachineConfig config) {
        this.config = config;
    }

    final void mapBios(MachineConfig config) {
        loadRom("BIOS[R_80]", memory, 0x0000, 0x0200, config.romFiles[0], config.romOffsets[0]);
    }

    /** Reads len bytes from offset of the file to mem[adr]; what the file lacks reads 0xFF. */
    protected final void loadRom(String tag, int[] mem, int adr, int len, String path, long offset) {
        Arrays.fill(mem, adr, adr + len, 0xFF);
        if (path == null)
            return;
        Log.info(tag, path);
        try (InputStream in = new FileInputStream(path)) {
            in.skipNBytes(offset);
            byte[] data = in.readNBytes(len);
            for (int i = 0; i < data.length; i++) mem[adr + i] = data[i] & 0xFF;
        }
        catch (IOException e) {
            Log.error(tag, e);
        }
    }

    /** Puts the cfg's INIT entries, each a raw binary file and its load address, into memory. */
    protected final void initBanks() {
        if (config.initFiles == null) return;
        for (int n = 0; n < config.initFiles.length; n++) {
            if (config.initFiles[n] == null) continue;
            int[] buf = new int[0x10000];
            copyAll(buf);
            int span = hal8999.core.cpu.i8080.ArrayAlloc.readBinaryImage("INIT:" + n, new File(config.initFiles[n]), buf, (int)config.initValues[n]);
            writeBlock(buf, span & 0xffff, span >>> 16);
        }
    }

    /** WAIT@AllMc (bit 0) puts a wait into every access; WAIT@RdROM (bit 1) into reads below 0x8000. */
    protected final void setSpeed(int flags) {
        slowWait = ((flags & 1) != 0) ? WAIT : 0;
        fastWait = ((flags & 3) != 0) ? WAIT : 0;
    }

    public final void setFlags(int flags) {
        setSpeed(flags);
    }

    public void reset(boolean cold) {
        cycles = 0;
    }

    /** The waits gathered since the last call. */
    public final int takeWaitCycles() {
        int c = cycles;
        cycles = 0;
        return c;
    }

    /** An I/O cycle. */
    public void addSlowCycle() {
        cycles += slowWait;
    }

    /** Arms the RET trap: the next RET fetched fires cpu.fireTrap(). Maps without it ignore this. */
    public void armTrap() {
    }

    /** The control port's latch strobe arms the RET trap. */
    public final void latch() {
        armTrap();
    }

    // the CPU's side of the map
    public final int fetchOpcode(int adr) { return fetch(adr); }
    public final int readByte(int adr) { return read(adr); }
    public final void writeByte(int adr, int val) { write(adr, val); }

    protected int fetch(int adr) {
        return read(adr);
    }

    protected int read(int adr) {
        cycles += (adr < 0x8000) ? fastWait : slowWait;
        return memory[adr];
    }

    protected int peek(int adr) {
        return memory[adr];
    }

    protected void write(int adr, int val) {
        cycles += slowWait;
        if (adr < 0x200) return; // ROM
        if (adr < 0xa00) memory[adr] = val;
    }

    /**
     * Copies from a[adr] to dst[dstAdr] up to address end, at most len entries; returns how many
     * addresses that covers. A null buffer skips the span without copying.
     */
    protected final int transferUpTo(int[] a, int adr, int end, int[] dst, int dstAdr, int len) {
        int n = Math.min(end - adr, len);
        if (a != null && dst != null)
            System.arraycopy(a, adr, dst, dstAdr, n);
        return n;
    }

    public int[] copyRange(int adr, int len) {
        int[] a = ArrayAlloc.allocate(adr, len);
        System.arraycopy(memory, adr, a, 0, len);
        return a;
    }

    public int[][] memoryMap() {
        return new int[][]{ {0, 65536, 1}, {2, 0x200, 1}, {4, 0x800, 1} };
    }

    public String[] mapNames() {
        return new String[]{"MP-80 : Current Map", "MP-80 : MONITOR ROM", "MP-80 : RAM"};
    }

    public int readBank(int[] a, int id) {
        switch (id) {
            case 0: return copyAll(a);
            case 2: System.arraycopy(memory, 0, a, 0, a.length); return 0;
            case 4: System.arraycopy(memory, 0x200, a, 0, a.length); return 0x200;
        }
        Arrays.fill(a, 0xA5);
        return 0;
    }

    protected int copyAll(int[] a) {
        System.arraycopy(memory, 0, a, 0, a.length);
        return 0;
    }

    public boolean writeBank(int bank, int[] a, int offset, int length) {
        switch (bank) {
            case 0: return writeBlock(a, offset, length);
            case 2: System.arraycopy(a, offset, memory, offset, length); return false;
            case 4: System.arraycopy(a, offset, memory, offset + 0x200, length); return false;
        }
        return false;
    }

    /** Loads a[adr..adr+len) into the mapped regions, ROM included; unmapped spans are skipped. */
    protected boolean writeBlock(int[] a, int adr, int len) {
        int g;
        if (adr < 0xa00) {
            g = transferUpTo(a, adr, 0xa00, memory, adr, len);
            if ((len -= g) == 0) return false;
        }
        return false;
    }
}
