/*
 * The MP-85 memory map on top of MemoryBase. The constructor loads the monitor ROM and both user
 * ROMs, fills the unmapped spans with 0xFF, and then applies INIT images, the wait mode and a cold
 * reset. Reads go through MemoryBase.read. Writes are filtered by region, so they store only in
 * RAM and in user sockets that have no ROM. While the trap is armed, opcode fetches watch for a
 * RET. The bank methods expose the whole map and three regions.
 */
package hal8999.m80.memory;

import hal8999.m80.MachineConfig;
import emu.mp80.machine.CassetteBase;

import java.util.Arrays;

/**
 * The MP-85 map. 0x1000-0x17ff and 0x1800-0x1fff hold the USR1 and USR2 ROMs; a socket left empty
 * is RAM, so writableLow and writableHigh say whether writes there store.
 */
public class BankedMemoryBase extends MemoryBase {

    // Memory MAP ----------------------------------
    //  0x0000 -  0x0fff  :  R     :  MONITOR ROM
    //  0x1000 -  0x17ff  :  R/RW  :  USR1 ROM / RAM
    //  0x1800 -  0x1fff  :  R/RW  :  USR2 ROM / RAM
    //  0x2000 -  0x7bff  :  R     :  unmapped (0xFF)
    //  0x7c00 -  0x7fff  :  RW    :  RAM
    //  0x8000 -  0xffff  :  R     :  unmapped (0xFF)
    // ---------------------------------------------

    // Command trap flag
    boolean trapArmed;
    /**
     * Set in mapMp85Bios. True when that socket's ROM path is null, so its 0x800 bytes act as RAM;
     * loadRom has already filled them with 0xFF.
     */
    protected boolean writableLow, writableHigh;

    public BankedMemoryBase(MachineConfig config, int waitMode, int[] ram, CassetteBase latch) {
        this(ram, latch);
        bindConfig(config);
        mapMp85Bios(config);
        for (int i = 0x2000; i < 0x7c00; i++) memory[i] = 0xFF;
        for (int i = 0x8000; i < 0x10000; i++) memory[i] = 0xFF;
        // Runs after the ROMs are loaded, so INIT images can overwrite ROM spans, because
        // writeBlock copies into them too.
        initBanks();
        setSpeed(waitMode);
        // A cold reset zeroes the gathered cycles and disarms the trap.
        reset(true);
    }

    /**
     * Does no mapping; callers must bind a config and load the ROMs themselves.
     */
    BankedMemoryBase(int[] ram, CassetteBase latch) {
        super(ram, latch);
    }

    final void mapMp85Bios(MachineConfig config) {
        loadRom("BIOS[R_85]", memory, 0x0000, 0x1000, config.romFiles[4], config.romOffsets[4]);
        loadRom("BIOS[USR1]", memory, 0x1000, 0x0800, config.romFiles[5], config.romOffsets[5]);
        loadRom("BIOS[USR2]", memory, 0x1800, 0x0800, config.romFiles[6], config.romOffsets[6]);
        writableLow = (config.romFiles[5] == null);
        writableHigh = (config.romFiles[6] == null);
    }

    @Override
    public final void reset(boolean cold) {
        super.reset(cold);
        trapArmed = false;
    }

    @Override
    public final void armTrap() {
        trapArmed = true;
    }

    @Override
    protected int fetch(int adr) {
        int val = read(adr);
        // Only opcode fetches are checked, not data reads. The flag clears before fireTrap, so
        // each arm fires at most once.
        if (trapArmed && val == 0xC9) { // RET
            trapArmed = false;
            cpu.fireTrap();
        }
        return val;
    }

    @Override
    protected void write(int adr, int val) {
        // Every write costs slowWait, even when it is discarded.
        cycles += slowWait;
        if (adr < 0x1000) return; // ROM
        if (adr < 0x1800) { if (writableLow) memory[adr] = val; return; }
        if (adr < 0x2000) { if (writableHigh) memory[adr] = val; return; }
        if (adr >= 0x7c00 && adr < 0x8000) memory[adr] = val;
    }

    @Override
    public int[][] memoryMap() {
        // Each row pairs by position with mapNames. Ids 2, 3 and 4 match the readBank and
        // writeBank cases. Id 3 spans both user sockets.
        return new int[][]{ {0, 65536, 1}, {2, 0x1000, 1}, {3, 0x1000, 1}, {4, 0x400, 1} };
    }

    @Override
    public String[] mapNames() {
        return new String[]{"MP-85 : Current Map", "MP-85 : MONITOR ROM", "MP-85 : ROM/RAM", "MP-85 : RAM"};
    }

    @Override
    public int readBank(int[] a, int id) {
        switch (id) {
            case 0: return copyAll(a);
            // Copies a.length entries and returns the region's base address. An unknown id fills a
            // with 0xA5 and returns 0.
            case 2: System.arraycopy(memory, 0, a, 0, a.length); return 0;
            case 3: System.arraycopy(memory, 0x1000, a, 0, a.length); return 0x1000;
            case 4: System.arraycopy(memory, 0x7c00, a, 0, a.length); return 0x7c00;
        }
        Arrays.fill(a, 0xA5);
        return 0;
    }

    @Override
    public boolean writeBank(int id, int[] a, int offset, int length) {
        switch (id) {
            case 0: return writeBlock(a, offset, length);
            // The offset is relative to the region, so id 4 with offset 0x10 stores at 0x7c10.
            case 2: System.arraycopy(a, offset, memory, offset, length); return false;
            case 3: System.arraycopy(a, offset, memory, offset + 0x1000, length); return false;
            case 4: System.arraycopy(a, offset, memory, offset + 0x7c00, length); return false;
        }
        return false;
    }

    @Override
    protected boolean writeBlock(int[] a, int adr, int len) {
        int g;
        // Example: adr 0x1f00 with len 0x6000 copies 0x100 entries, then skips 0x5c00 unmapped
        // addresses, then copies the last 0x300 to 0x7c00-0x7eff.
        if (adr < 0x2000) {
            g = transferUpTo(a, adr, 0x2000, memory, adr, len);
            if ((len -= g) == 0) return false;
            adr += g;
        }
        if (adr < 0x7c00) {
            g = transferUpTo(null, adr, 0x7c00, null, adr, len);
            if ((len -= g) == 0) return false;
            adr += g;
        }
        if (adr < 0x8000) {
            transferUpTo(a, adr, 0x8000, memory, adr, len);
        }
        return false;
    }
}
