/*
 * Models a MITEC-85A address space with ROMs in the low 8K and a small RAM window, with the other
 * addresses filled with 0xFF. Fetch and read add fastWait below 0x8000 and slowWait above it, peek
 * adds no wait, and write adds slowWait but stores only into RAM. armTrap sets trapArmed; fetch
 * clears it on the next 0xC9 and calls cpu.fireTrap, and reset also clears it. Mitec85aBsMemory
 * builds on the package-private constructor, mapMitecBios and trapArmed.
 */
package hal8999.m80.memory;

import hal8999.common.util.array.ArrayAlloc;
import hal8999.m80.MachineConfig;
import emu.mp80.machine.CassetteBase;

import java.util.Arrays;

public class MitecMemory extends MemoryBase {

    // Memory MAP ----------------------------------
    //  0x0000 -  0x1fff  :  R     :  MONITOR ROM, USR0-2
    //  0x2000 -  0x7eff  :  R     :  unmapped (0xFF)
    //  0x7f00 -  0x87ff  :  RW    :  RAM
    //  0x8800 -  0xffff  :  R     :  unmapped (0xFF)
    // ---------------------------------------------

    // Command trap flag
    boolean trapArmed;

    // Constructor
    public MitecMemory(MachineConfig config, int waitMode, int[] ram, CassetteBase latch) {
        // The ROMs are loaded before the fills. The fills start at 0x2000 and skip 0x7f00-0x87ff,
        // so the ROM data and the RAM span are untouched. reset(true) comes last and clears
        // trapArmed.
        this(ram, latch);
        bindConfig(config);
        mapMitecBios(config);

        // Fill unmapped regions with 0xFF, past USR2
        for (int i = 0x2000; i < 0x7f00; i++) {
            memory[i] = 0xFF;
        }
        for (int i = 0x8800; i < 0x10000; i++) {
            memory[i] = 0xFF;
        }
        initBanks();
        setSpeed(waitMode);
        reset(true);
    }

    /**
     * Only passes ram and latch to MemoryBase; the caller then loads ROMs, fills, and calls
     * initBanks, setSpeed and reset, as Mitec85aBsMemory does.
     */
    MitecMemory(int[] ram, CassetteBase latch) {
        super(ram, latch);
    }

    /**
     * Four 0x800 images fill 0x0000-0x1fff back to back, taken from romFiles entries 3, 1, 5 and 6
     * in that order.
     */
    final void mapMitecBios(MachineConfig config) {
        loadRom("BIOS[R_8A]", memory, 0x0000, 0x0800, config.romFiles[3],  config.romOffsets[3]);
        loadRom("BIOS[USR0]", memory, 0x0800, 0x0800, config.romFiles[1],  config.romOffsets[1]);
        loadRom("BIOS[USR1]", memory, 0x1000, 0x0800, config.romFiles[5],  config.romOffsets[5]);
        loadRom("BIOS[USR2]", memory, 0x1800, 0x0800, config.romFiles[6],  config.romOffsets[6]);
    }

    @Override
    public final void reset(boolean cold) {
        super.reset(cold);
        trapArmed = false;
    }

    @Override
    public final void addSlowCycle() {
        cycles += slowWait;
    }

    @Override
    public final void armTrap() {
        trapArmed = true;
    }

    /**
     * With trapArmed set, each fetch checks for 0xC9; the first match clears the flag before
     * cpu.fireTrap runs. Wait cycles match read on both paths.
     */
    @Override
    protected int fetch(int adr) {
        int val;
        if (trapArmed) {
            cycles += (adr < 0x8000 ? fastWait : slowWait);
            if ((val = memory[adr]) == 0xC9) { // RET
                trapArmed = false;
                cpu.fireTrap();
            }
            return val;
        }
        if (adr < 0x8000) {
            cycles += fastWait;
            return memory[adr];
        }
        cycles += slowWait;
        return memory[adr];

    }

    @Override
    protected int read(int adr) {
        if (adr < 0x8000) {
            cycles += fastWait;
            return memory[adr];
        }
        cycles += slowWait;
        return memory[adr];
    }

    /**
     * Unlike read, peek adds no wait cycles.
     */
    @Override
    protected  final int peek(int adr) {
        return memory[adr];
    }

    /**
     * slowWait is charged before the address check, so dropped writes still cost time. Addresses
     * from 0x8800 up fall through with nothing stored.
     */
    @Override
    protected void write(int adr, int val) {
        cycles += slowWait;
        if (adr < 0x7F00) return; // not writable
        if (adr < 0x8800) {
            memory[adr] = val;
            return;
        }
    }


    @Override
    public int[] copyRange(int adr, int len) {
        int[] a = ArrayAlloc.allocate(adr, len);
        System.arraycopy(memory, adr, a, 0, len);
        return a;
    }

    /**
     * Bank 2 covers 0x1400 values from address 0. Bank 4 covers 0x900 values from 0x7f00, ending
     * at 0x87ff. Rows pair by position with mapNames.
     */
    @Override
    public int[][] memoryMap() {
        return new int[][]{ // bank id, size
                {0, 65536, 1}, {2, 0x1400, 1}, {4, 0x900, 1}
        };
    }

    @Override
    public String[] mapNames() {
        return new String[]{"MITEC-85A : Current Map", "MITEC-85A : MONITOR ROM", "MITEC-85A : RAM"};
    }

    /**
     * Copies a.length values from the bank base and returns that base. An unknown id puts 0xA5 in
     * every slot and returns 0.
     */
    @Override
    public int readBank(int[] a, int id) {
        switch (id) {
            case 0: return copyAll(a);
            case 2: System.arraycopy(memory, 0, a, 0, a.length); return 0;
            case 4: System.arraycopy(memory, 0x7f00, a, 0, a.length); return 0x7f00;
        }
        Arrays.fill(a, 0xA5);
        return 0;
    }

    @Override
    protected final int copyAll(int[] a) {
        System.arraycopy(memory, 0, a, 0, a.length);
        return 0;
    }

    @Override
    public boolean writeBank(int bank, int[] a, int offset, int length) {
        switch (bank) {
            case 0: return writeBlock(a, offset, length);
            // The offset is the same in a and in the bank. For example, bank 4 with offset 0x10
            // and length 0x20 puts a[0x10..0x2f] at 0x7f10..0x7f2f. No wait cycles or ROM check
            // apply.
            case 2: System.arraycopy(a, offset, memory, offset, length); return false;
            case 4: System.arraycopy(a, offset, memory, offset + 0x7f00, length); return false;
        }
        return false;
    }

    /**
     * Copies 0x0000-0x13ff and 0x7f00-0x87ff at matching indexes and steps over 0x1400-0x7eff with
     * null arrays. Each count g moves adr forward and shrinks len, and anything from 0x8800 up is
     * dropped. Returns false on every path.
     */
    @Override
    protected boolean writeBlock(int[] a, int adr, int len) {
        int g;
        if (adr < 0x1400) {
            g = transferUpTo(a, adr, 0x1400, memory, adr, len);
            if ((len -= g) == 0) return false;
            adr += g;
        }
        if (adr < 0x7f00) {
            g = transferUpTo(null, adr, 0x7f00, null, adr, len);
            if ((len -= g) == 0) return false;
            adr += g;
        }
        if (adr < 0x8800) {
            g = transferUpTo(a, adr, 0x8800, memory, adr, len);
            if ((len -= g) == 0) return false;
        }
        return false;
    }
}
