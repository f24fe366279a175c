package hal8999.m80.memory;

import hal8999.m80.MachineConfig;
import emu.mp80.machine.CassetteBase;
import video.CrtController;

import java.util.Arrays;

/**
 * The MY BASIC 4000 map: the R_4K ROM at 0 (where the CPU starts), the BS board's ROMs, VRAM
 * through the CRT controller, and 32K of RAM. There is no RET trap.
 */
public final class MemoryBusMy4000 extends MemoryBase {

    // Memory MAP ----------------------------------
    //  0x0000 -  0x0fff  :  R     :  R_4K ROM
    //  0x1000 -  0x1fff  :  R     :  unmapped (0xFF)
    //  0x2000 -  0x3fff  :  R     :  R_BS ROM + USR3 ROM
    //  0x4000 -  0x5bff  :  R     :  unmapped (0xFF)
    //  0x5c00 -  0x5fff  :  RW    :  BS VRAM
    //  0x6000 -  0x7fff  :  R     :  unmapped (0xFF)
    //  0x8000 -  0xffff  :  RW    :  RAM
    // ---------------------------------------------

    private CrtController bsBoard;

    public MemoryBusMy4000(MachineConfig config, int waitMode, int[] ram, CrtController crtController, CassetteBase latch) {
        super(ram, latch);
        bindConfig(config);
        bsBoard = crtController;
        loadRom("BIOS[R_4K]", memory, 0x0000, 0x1000, config.romFiles[8],  config.romOffsets[8]);
        loadRom("BIOS[R_BS]", memory, 0x2000, 0x1000, config.romFiles[9],  config.romOffsets[9]);
        loadRom("BIOS[USR3]", memory, 0x3000, 0x1000, config.romFiles[10], config.romOffsets[10]);
        Arrays.fill(memory, 0x1000, 0x2000, 0xFF);
        Arrays.fill(memory, 0x4000, 0x5c00, 0xFF);
        Arrays.fill(memory, 0x6000, 0x8000, 0xFF);
        initBanks();
        setSpeed(waitMode);
        reset(true);
    }

    @Override
    protected final int read(int adr) {
        if (adr < 0x8000) { // lower half: fast wait
            cycles += fastWait;
            return (adr < 0x5c00) || (adr >= 0x6000) ? memory[adr] : bsBoard.read(adr);
        }
        cycles += slowWait;
        return memory[adr];
    }

    @Override
    protected final void write(int adr, int val) {
        cycles += slowWait;
        if (adr >= 0x8000) memory[adr] = val; // RAM
        else if (adr >= 0x5c00 && adr < 0x6000) bsBoard.writeVram(adr, val); // BS_VRAM
    }

    @Override
    public final int[][] memoryMap() {
        // Rows line up with mapNames by position.
        return new int[][]{
                {0, 65536, 1}, {2, 0x1000, 1}, {5, 0x2000, 1}, {7, 0x8000, 1}, {6, 0x200, 1}
        };
    }

    @Override
    public final String[] mapNames() {
        return new String[]{"MY BASIC 4000 : Current Map", "MY BASIC 4000 : 4K ROM",
                "BS Board : 4K BASIC ROM + USER", "MY BASIC 4000 : RAM", "BS Board : VRAM"};
    }

    @Override
    public final int readBank(int[] a, int id) {
        switch (id) {
            case 0: return copyAll(a);
            case 2: System.arraycopy(memory, 0, a, 0, a.length); return 0;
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
            // The offset is the same in a and in the bank.
            case 2: System.arraycopy(a, offset, memory, offset, length); return false;
            case 5: System.arraycopy(a, offset, memory, offset + 0x2000, length); return false;
            case 6: System.arraycopy(a, offset, memory, offset + 0x5c00, length); return false;
            case 7: System.arraycopy(a, offset, memory, offset + 0x8000, length); return false;
        }
        return false;
    }

    @Override
    protected final boolean writeBlock(int[] a, int adr, int len) {
        // Mapped and unmapped spans alternate; null buffers skip an unmapped one.
        int[] ends = {0x1000, 0x2000, 0x4000, 0x5c00, 0x6000, 0x8000, 0x10000};
        for (int i = 0; i < ends.length && len > 0; i++) {
            if (adr < ends[i]) {
                boolean mapped = (i & 1) == 0;
                int g = transferUpTo(mapped ? a : null, adr, ends[i], mapped ? memory : null, adr, len);
                len -= g;
                adr += g;
            }
        }
        return false;
    }
}
