/*
 * Models an MP-85 with a BS board on top of BankedMemoryBase, which supplies trapArmed and the two
 * write-enable flags used here. Fetch and read add fastWait below 0x8000 and slowWait above it.
 * Fetch also calls cpu.fireTrap on the first 0xC9 while trapArmed is set. Write always adds
 * slowWait and stores RAM at 0x7c00-0x9fff. readBank, writeBank and writeBlock copy the memory
 * array directly and ignore the write-enable flags.
 */
package hal8999.m80.memory;

import hal8999.common.util.array.ArrayAlloc;
import hal8999.m80.MachineConfig;
import emu.mp80.machine.CassetteBase;
import video.CrtController;

import java.util.Arrays;

/**
 * MP-85 with a BS board. Writes to 0x1000-0x1fff are gated by writableLow and writableHigh. VRAM
 * reads come from the board, and writes to VRAM go to writeVram.
 */
public final class Mp85BsMemory extends BankedMemoryBase {
    // Memory MAP ----------------------------------
    // 0000 - 0fff : R    : MONITOR ROM
    // 1000 - 17ff : R/RW : ROM/RAM (writable when enabled)
    // 1800 - 1fff : R/RW : ROM/RAM (writable when enabled)
    // 2000 - 3fff : R    : BS BASIC ROM + USER
    // 4000 - 5bff : R    : unmapped (0xFF)
    // 5c00 - 5fff : RW   : BS VRAM
    // 6000 - 7bff : R    : unmapped (0xFF)
    // 7c00 - 9fff : RW   : RAM
    // a000 - ffff : R    : unmapped (0xFF)
    // ---------------------------------------------

    // BS BOARD
    private CrtController bsBoard;

    /**
     * mapMp85Bios runs before the BS ROMs and the fills. The BS ROMs come from romFiles entries 9
     * and 10. The fills skip 0x0000-0x3fff, the video window and RAM at 0x7c00-0x9fff. initBanks,
     * setSpeed and reset(true) run last.
     */
    public Mp85BsMemory(MachineConfig config, int waitMode, int[] ram, CrtController crtController, CassetteBase latch) {
        super(ram, latch);
        bindConfig(config);
        mapMp85Bios(config);
        bsBoard = crtController;
        // BS-BASIC
        loadRom("BIOS[R_BS]", memory, 0x2000, 0x1000, config.romFiles[9],  config.romOffsets[9]);
        loadRom("BIOS[USR3]", memory, 0x3000, 0x1000, config.romFiles[10], config.romOffsets[10]);
        // Fill unmapped regions with 0xFF
        for (int i = 0x4000; i < 0x5c00; i++) memory[i] = 0xFF;
        for (int i = 0x6000; i < 0x7c00; i++) memory[i] = 0xFF;
        for (int i = 0xa000; i < 0x10000; i++) memory[i]  = 0xFF;   // 0xa000 - 0xffff
        initBanks();
        setSpeed(waitMode);
        reset(true);
    }

    /**
     * While trapArmed is set, the first fetched 0xC9 clears the flag and calls cpu.fireTrap before
     * returning, whether the byte came from the board or from memory. The address split and wait
     * cycles match read in both branches.
     */
    @Override
    protected final  int fetch(int adr) {
        int val;
        if (trapArmed) {
            if (adr < 0x8000) { // lower half: fast wait
                cycles += fastWait;
                val = (adr < 0x5c00) || (adr >= 0x6000) ? memory[adr] : bsBoard.read(adr);
            } else {
                cycles += slowWait;
                val = memory[adr];
            }
            if (val == 0xC9) { // RET
                trapArmed = false;
                cpu.fireTrap();
            }
            return val;
        } else if (adr < 0x8000) { // lower half: fast wait
            cycles += fastWait;
            return (adr < 0x5c00) || (adr >= 0x6000) ? memory[adr] : bsBoard.read(adr);
        }
        cycles += slowWait;
        return memory[adr];
    }

    @Override
    protected final  int read(int adr) {
        if (adr < 0x8000) { // lower half: fast wait
            cycles += fastWait;
            return  (adr < 0x5c00) || (adr >= 0x6000) ? memory[adr] : bsBoard.read(adr);
        }
        cycles += slowWait;
        return memory[adr];
    }

    /**
     * The return after each flag test runs whether or not the flag is set, so a blocked write to
     * 0x1000-0x1fff is dropped. For example, with writableLow false and writableHigh true, 0x1234
     * is ignored and 0x1834 is stored. Addresses from 0xa000 up fall through every branch and are
     * ignored.
     */
    @Override
    protected final void write(int adr, int val) {
        cycles += slowWait;
        if (adr < 0x1000) return; // system ROM
        else if (adr < 0x1800) {
            if (writableLow) memory[adr] = val; return;
        }
        else if (adr < 0x2000) {
            if (writableHigh) memory[adr] = val; return;
        }
        else if (adr < 0x5c00) return;
        else if (adr < 0x6000) { bsBoard.writeVram(adr, val); return; } // BS_VRAM
        else if (adr < 0x7c00) return;
        else if (adr < 0xa000) {  memory[adr] = val; return;   // RAM
        }
    }

    @Override
    public final  int[] copyRange(int adr, int len) {
        int[] a = ArrayAlloc.allocate(adr, len);
        System.arraycopy(memory, adr, a, 0, len);
        return a;
    }

    /**
     * Seven rows pair by position with the seven mapNames. Bank 3 is the 0x1000 values at
     * 0x1000-0x1fff. RAM is split into bank 4 (0x400 values, 0x7c00-0x7fff) and bank 7 (0x2000
     * values, 0x8000-0x9fff).
     */
    @Override
    public final  int[][] memoryMap() {
        return new int[][]{
                {0, 65536, 1}, {2, 0x1000, 1}, {3, 0x1000, 1}, {4, 0x400, 1}, {5, 0x2000, 1}, {7, 0x2000, 1}, {6, 0x200, 1}
        };
    }

    @Override
    public final  String[] mapNames() {
        return new String[]{"MP-85 : Current Map", "MP-85 : MONITOR ROM", "MP-85 : ROM/RAM", "MP-85 : RAM",
                "BS Board : 4K BASIC ROM + USER", "BS Board : RAM", "BS Board : VRAM"};
    }


    /**
     * Copies a.length values from the bank base and returns that base. An unknown id fills a with
     * 0xA5 and returns 0.
     */
    @Override
    public final  int readBank(int[] a, int id) {
        switch (id) {
            case 0: return copyAll(a);
            case 2: System.arraycopy(memory, 0, a, 0, a.length); return 0;
            case 3: System.arraycopy(memory, 0x1000, a, 0, a.length); return 0x1000;
            case 4: System.arraycopy(memory, 0x7c00, a, 0, a.length); return 0x7c00;
            case 5: System.arraycopy(memory, 0x2000, a, 0, a.length); return 0x2000;
            case 6: System.arraycopy(memory, 0x5C00, a, 0, a.length); return 0x5C00;
            case 7: System.arraycopy(memory, 0x8000, a, 0, a.length); return 0x8000;
        }
        Arrays.fill(a, 0xA5);
        return 0;
    }

    @Override
    public final boolean writeBank(int id, int[] a, int offset, int length) {
        switch (id) {
            case 0: return writeBlock(a, offset, length);
            // The offset is the same in both arrays. These copies ignore the writable flags.
            case 2: System.arraycopy(a, offset, memory, offset, length); return false;
            case 3: System.arraycopy(a, offset, memory, offset + 0x1000, length); return false;
            case 4: System.arraycopy(a, offset, memory, offset + 0x7c00, length); return false;
            case 5: System.arraycopy(a, offset, memory, offset + 0x2000, length); return false;
            case 6: System.arraycopy(a, offset, memory, offset + 0x5c00, length); return false;
            case 7: System.arraycopy(a, offset, memory, offset + 0x8000, length); return false;
        }
        return false;
    }

    /**
     * The first step covers 0x0000-0x3fff, so it writes monitor ROM and 0x1000-0x1fff regardless
     * of writableLow and writableHigh. Later steps skip 0x4000-0x5bff and 0x6000-0x7bff with null
     * arrays and copy the video window and 0x7c00-0x9fff. Each count g advances adr and shrinks
     * len, and every path returns false.
     */
    @Override
    protected final boolean writeBlock(int[] a, int adr, int len) {
        int g;
        if (adr < 0x4000) {
            g = transferUpTo(a, adr, 0x4000, memory, adr, len);
            if ((len -= g) == 0) return false;
            adr += g;
        }
        if (adr < 0x5C00) {
            g = transferUpTo(null, adr, 0x5C00, null, adr, len);
            if ((len -= g) == 0) return false;
            adr += g;
        }
        if (adr < 0x6000) {
            g = transferUpTo(a, adr, 0x6000, memory, adr, len);
            if ((len -= g) == 0) return false;
            adr += g;
        }
        if (adr < 0x7c00) {
            g = transferUpTo(null,adr, 0x7c00, null, adr, len);
            if ((len -= g) == 0) return false;
            adr += g;
        }
        if (adr < 0xa000) {
            g = transferUpTo(a, adr, 0xa000, memory, adr, len);
            if ((len -= g) == 0) return false;
        }
        return false;
    }

}
