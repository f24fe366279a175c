/*
 * Models an MP-85mkII address space split at 0x8000, with one ROM image below and RAM above. Fetch
 * and read add fastWait for the ROM half and slowWait for the RAM half, and peek adds none. Write
 * adds slowWait and stores only at 0x8000 or above. armTrap sets trapArmed; the next fetched 0xC9
 * clears it and calls cpu.fireTrap, and reset clears it too.
 */
package hal8999.m80.memory;

import hal8999.common.util.array.ArrayAlloc;
import hal8999.m80.MachineConfig;
import emu.mp80.machine.CassetteBase;

import java.util.Arrays;

public class Mp85mkIIMemory extends MemoryBase {

    // Memory MAP ----------------------------------
    //  0x0000 -  0x7fff  :  R    : MONITOR ROM
    //  0x8000 -  0xffff  :  RW   : RAM
    // ---------------------------------------------

    // Command trap flag
    boolean trapArmed;

    // Constructor
    public Mp85mkIIMemory(MachineConfig config, int waitMode, int[] ram, CassetteBase latch) {
        // No region is filled with 0xFF, because the ROM load covers 0x0000-0x7fff and the rest is
        // the RAM passed in.
        this(ram, latch);
        bindConfig(config);
        mapMp85mkIIBios(config);
        initBanks();
        this.setSpeed(waitMode);
        this.reset(true);
    }

    Mp85mkIIMemory(int[] ram, CassetteBase latch) {
        super(ram, latch);
    }

    /**
     * Loads romFiles entry 7 into all 0x8000 values of the lower half.
     */
    final void mapMp85mkIIBios(MachineConfig config) {
        loadRom("BIOS[R_8B]", memory, 0x0000, 0x8000, config.romFiles[7], config.romOffsets[7]);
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

    @Override
    protected int fetch(int adr) {
        int val;
        if (trapArmed) {
            // The first fetched 0xC9 clears trapArmed before cpu.fireTrap runs, so the trap fires
            // once per armTrap.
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

    @Override
    protected  final int peek(int adr) {
        return memory[adr];
    }

    /**
     * Addresses below 0x8000 cost slowWait and are dropped. Anything from 0x8000 up is stored with
     * no upper bound check.
     */
    @Override
    protected void write(int adr, int val) {
        cycles += slowWait;
        if (adr < 0x8000) return; // ROM
        memory[adr] = val;
    }


    @Override
    public int[] copyRange(int adr, int len) {
        int[] a = ArrayAlloc.allocate(adr, len);
        System.arraycopy(memory, adr, a, 0, len);
        return a;
    }

    /**
     * Banks 2 and 4 each cover 32768 values, from 0 and from 0x8000, so together they span bank 0.
     * Rows pair by position with mapNames.
     */
    @Override
    public int[][] memoryMap() {
        return new int[][]{ // bank id, size
                {0, 65536, 1}, {2, 32768, 1}, {4, 32768, 1}
        };
    }

    @Override
    public String[] mapNames() {
        return new String[]{"MP-85mkII : Current Map", "MP-85mkII : MONITOR ROM", "MP-85mkII : RAM"};
    }

    /**
     * Copies a.length values from the bank base and returns that base. An unknown id fills a with
     * 0xA5 and returns 0.
     */
    @Override
    public int readBank(int[] a, int id) {
        switch (id) {
            case 0: return copyAll(a);
            case 2: System.arraycopy(memory, 0, a, 0, a.length); return 0;
            case 4: System.arraycopy(memory, 0x8000, a, 0, a.length); return 0x8000;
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
            // The offset is the same in both arrays. Bank 2 lets ROM be overwritten.
            case 2: System.arraycopy(a, offset, memory, offset, length); return false;
            case 4: System.arraycopy(a, offset, memory, offset + 0x8000, length); return false;
        }
        return false;
    }

    /**
     * Copies a straight into memory at matching indexes with no segment checks, so ROM below
     * 0x8000 is overwritten too. Always returns false.
     */
    @Override
    protected boolean writeBlock(int[] a, int adr, int len) {
        System.arraycopy(a, adr, memory, adr, len);
        return false;
    }
}
