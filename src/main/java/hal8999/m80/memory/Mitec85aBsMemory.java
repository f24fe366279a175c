/*
 * Lays out a 64K address space for a MITEC-85A with a BS board. It reuses MitecMemory's monitor
 * ROM loading, trap flag and reset, and adds BS BASIC ROMs, a video window and a larger RAM span.
 * Fetch and read add fastWait below 0x8000 and slowWait above it, and send 0x5c00-0x5fff to the
 * CrtController instead of the memory array. Each write adds slowWait and lands only in the video
 * window or in RAM at 0x7f00-0x9fff. readBank and writeBank copy whole spans of the memory array
 * outside these rules.
 */
package hal8999.m80.memory;

import hal8999.common.util.array.ArrayAlloc;
import hal8999.m80.MachineConfig;
import emu.mp80.machine.CassetteBase;
import video.CrtController;

import java.util.Arrays;

public final class Mitec85aBsMemory extends MitecMemory {

    // Memory MAP ---------------------------------------
    // 0000 - 1fff  :  R    : MONITOR ROM, USR0-2
    // 2000 - 3fff  :  R    : BS BASIC ROM + USER
    // 4000 - 5bff  :  R    : unmapped (0xFF)
    // 5c00 - 5fff  :  RW   : BS VRAM
    // 6000 - 7eff  :  R    : unmapped (0xFF)
    // 7f00 - 9fff  :  RW   : RAM
    // a000 - ffff  :  R    : unmapped (0xFF)
    // ---------------------------------------------

    // BS BOARD
    private CrtController bsBoard;

    /**
     * Builds the map in a fixed order: monitor ROMs through mapMitecBios, then the BS ROMs from
     * romFiles entries 9 and 10, then the 0xFF fills, and only then initBanks, setSpeed and
     * reset(true), which also clears trapArmed. 0x5c00-0x5fff and 0x7f00-0x9fff are left unfilled.
     */
    public Mitec85aBsMemory(MachineConfig config, int waitMode, int[] ram, CrtController crtController, CassetteBase latch) {
        // The two-argument constructor skips MitecMemory's fill and reset. That fill would set
        // 0x2000-0x7eff to 0xFF, covering the BS ROM at 0x2000 and the VRAM span, and would also
        // set 0x8800-0xffff, covering RAM up to 0x9fff.
        super(ram, latch);
        bindConfig(config);
        mapMitecBios(config);
        // fetch, read and write pass every address in 0x5c00-0x5fff to this controller, so CPU
        // access to that window never touches the memory array there.
        bsBoard = crtController;
        // BS-BASIC
        loadRom("BIOS[R_BS]", memory, 0x2000, 0x1000, config.romFiles[9],  config.romOffsets[9]);
        loadRom("BIOS[USR3]", memory, 0x3000, 0x1000, config.romFiles[10], config.romOffsets[10]);
        // The fills avoid 0x0000-0x3fff so the ROMs just loaded stay in place.
        for (int i = 0x4000; i < 0x5C00; i++) memory[i]   = 0xFF;       // 0x4000 - 0x5bff
        for (int i = 0x6000; i < 0x7F00; i++) memory[i]   = 0xFF;       // 0x6000 - 0x7eff
        for (int i = 0xa000; i < 0x10000; i++) memory[i]  = 0xFF;       // 0xa000 - 0xffff
        initBanks();
        setSpeed(waitMode);
        reset(true);
    }

    /**
     * When armTrap has set trapArmed, the first fetched byte equal to 0xC9 clears the flag and
     * calls cpu.fireTrap before the byte is returned, so the trap fires once per arming. Bytes
     * read through read never trigger it.
     */
    @Override
    protected final  int fetch(int adr) {
        int val;
        if (trapArmed) {
            if (adr < 0x8000) {
                cycles += fastWait;
                // 0x5c00-0x5fff is the only span below 0x8000 served by the board; for example,
                // 0x5c10 goes to bsBoard.read, while 0x6000 returns the 0xFF from the
                // constructor's fill.
                val = (adr < 0x5C00) || (adr >= 0x6000) ? memory[adr] : bsBoard.read(adr);

            } else {
                cycles += slowWait;
                val = memory[adr];
            }
            if (val == 0xC9) { // RET
                trapArmed = false;
                cpu.fireTrap();
            }
            return val;
        }
        if (adr < 0x8000) { // lower half: fast wait
            cycles += fastWait;
           return  (adr < 0x5C00) || (adr >= 0x6000) ? memory[adr] : bsBoard.read(adr);
        }
        cycles += slowWait;
        return memory[adr];

    }

    @Override
    protected final int read(int adr) {
        if (adr < 0x8000) {
            cycles += fastWait;
            return  (adr < 0x5C00) || (adr >= 0x6000) ? memory[adr] : bsBoard.read(adr);
        }
        cycles += slowWait;
        return memory[adr];
    }

    /**
     * slowWait is charged before the address checks, so dropped writes still cost time.
     * 0x0000-0x5bff and 0x6000-0x7eff are ignored, 0x5c00-0x5fff goes to writeVram, and 0xa000 and
     * above fall through with nothing stored.
     */
    @Override
    protected final void write(int adr, int val) {
        cycles += slowWait;
        if (adr < 0x5C00) return;
        if (adr < 0x6000) {
            bsBoard.writeVram(adr, val);
            return; // BS_VRAM
        }
        if (adr < 0x7F00) return;
        if (adr < 0xa000) {
            memory[adr] = val;
            return;
        }
    }

    @Override
    public final int[] copyRange(int adr, int len) {
        int[] a = ArrayAlloc.allocate(adr, len);
        System.arraycopy(memory, adr, a, 0, len);
        return a;
    }

    /**
     * Each row starts with a bank id and size, and rows pair by position with mapNames. RAM is
     * split into bank 4 (0x100 values, 0x7f00-0x7fff) and bank 7 (0x2000 values, 0x8000-0x9fff).
     */
    @Override
    public final int[][] memoryMap() {
        return new int[][]{// bank id, size
                {0, 65536, 1}, {2, 0x1400, 1}, {4, 0x100, 1}, {5, 0x2000, 1}, {7, 0x2000, 1}, {6, 0x200, 1}
        };
    }

    @Override
    public final String[] mapNames() {
        return new String[]{"MITEC-85A : Current Map", "MITEC-85A : MONITOR ROM", "MITEC-85A : RAM",
                "BS Board : 4K BASIC ROM + USER", "BS Board : RAM", "BS Board : VRAM"};
    }


    /**
     * Copies a.length values from the bank's base and returns that base. An unknown id leaves
     * every slot of a at 0xA5 and returns 0.
     */
    @Override
    public final int readBank(int[] a, int id) {
        switch (id) {
            case 0: return copyAll(a);
            case 2: System.arraycopy(memory, 0, a, 0, a.length); return 0;
            case 4: System.arraycopy(memory, 0x7f00, a, 0, a.length); return 0x7f00;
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
            case 2: System.arraycopy(a, offset, memory, offset, length); return false;
            // The offset is the same in both arrays.
            case 4: System.arraycopy(a, offset, memory, offset + 0x7f00, length); return false;
            case 5: System.arraycopy(a, offset, memory, offset + 0x2000, length); return false;
            case 6: System.arraycopy(a, offset, memory, offset + 0x5c00, length); return false;
            case 7: System.arraycopy(a, offset, memory, offset + 0x8000, length); return false;
        }
        return false;
    }

    /**
     * Walks the address range one segment at a time. Each step gives transferUpTo the segment's
     * end, then takes the returned count g off len and adds it to adr, so the next step starts
     * where this one stopped. Null arrays mark the segments that are not copied: 0x1400-0x1fff,
     * 0x4000-0x5bff and 0x6000-0x7eff. Copied segments use the same index in a and in memory.
     * Anything from 0xa000 up is dropped, and every path returns false.
     */
    @Override
    protected final boolean writeBlock(int[] a, int adr, int len) {
        int g;
        if (adr < 0x1400) {
            g = transferUpTo(a, adr, 0x1400, memory, adr, len);
            if ((len -= g) == 0) return false;
            adr += g;
        }
        if (adr < 0x2000) {
            g = transferUpTo(null, adr, 0x2000, null, adr, len);
            if ((len -= g) == 0) return false;
            adr += g;
        }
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
        if (adr < 0x7F00) {
            g = transferUpTo(null, adr, 0x7F00, null, adr, len);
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
