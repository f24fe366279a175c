/*
 * Models an MP-80 with a BS board. It has a small ROM at 0x0000-0x01ff, user RAM at 0x0200-0x09ff,
 * BS BASIC ROMs at 0x2000-0x3fff, a video window at 0x5c00-0x5fff served by the CrtController, and
 * RAM at 0x8000-0x9fff, with 0xFF in the gaps. Fetch and read behave the same: they add fastWait
 * below 0x8000 and slowWait above it, with no RET trap check. Write always adds slowWait, stores
 * only in the two RAM spans and sends video writes to writeVram. Bank methods copy spans of the
 * memory array directly.
 */
package hal8999.m80.memory;

import hal8999.common.util.array.ArrayAlloc;
import hal8999.m80.MachineConfig;
import emu.mp80.machine.CassetteBase;
import video.CrtController;

import java.util.Arrays;

public final class Mp80BsMemory extends MemoryBase {

    // BS Board
    private CrtController bsBoard;

    /**
     * mapBios runs first, so the 0x0a00-0x1fff fill overwrites anything it placed there. The BS
     * ROMs come from romFiles entries 9 and 10 and lie outside every fill. initBanks, setSpeed and
     * reset(true) run after the fills.
     */
    public Mp80BsMemory(MachineConfig config, int waitMode, int[] ram, CrtController crtController, CassetteBase latch) {
        super(ram, latch);
        bindConfig(config);
        mapBios(config);
        bsBoard = crtController;
        // BS-BASIC
        loadRom("BIOS[R_BS]", memory, 0x2000, 0x1000, config.romFiles[9],  config.romOffsets[9]);
        loadRom("BIOS[USR3]", memory, 0x3000, 0x1000, config.romFiles[10], config.romOffsets[10]);
        // Fill unmapped regions with 0xFF
        for (int i = 0x0a00; i < 0x2000; i++) memory[i]   = 0xFF;    // 0x0a00 - 0x1fff
        for (int i = 0x4000; i < 0x5c00; i++) memory[i]   = 0xFF;    // 0x4000 - 0x5bff
        for (int i = 0x6000; i < 0x8000; i++) memory[i]   = 0xFF;    // 0x6000 - 0x7fff
        for (int i = 0xa000; i < 0x10000; i++) memory[i]  = 0xFF;    // 0xa000 - 0xffff

        initBanks();
        setSpeed(waitMode);
        reset(true);
    }

    /**
     * Identical to read: this class does no trap check on fetched opcodes.
     */
    @Override
    protected final int fetch(int adr) {
        if (adr < 0x8000) { // lower half: fast wait
            cycles += fastWait;
            if ((adr < 0x5c00) || (adr >= 0x6000)) {
                return memory[adr];
            }
            // BS_VRAM
            return bsBoard.read(adr);
        }
        cycles += slowWait;
        return memory[adr];
    }

    @Override
    protected final  int read(int adr) {
        if (adr < 0x8000) { // lower half: fast wait
            cycles += fastWait;
            if ((adr < 0x5c00) || (adr >= 0x6000)) {
                return memory[adr];
            }
            // BS_VRAM
            return bsBoard.read(adr);
        }
        cycles += slowWait;
        return memory[adr];
    }

    /**
     * Only 0x0200-0x09ff and 0x8000-0x9fff are stored, and 0x5c00-0x5fff goes to the board. Every
     * other address is dropped, and slowWait is paid either way; for example, a write to 0x0100
     * costs slowWait and changes nothing.
     */
    @Override
    protected final  void write(int adr, int val) {
        cycles += slowWait;
        if (adr < 0x200) return;  // ROM
        if (adr < 0xa00) {  // USER RAM 0x200-0x9ff
            memory[adr] = val;
            return;
        }
        if (adr < 0x5c00) return;
        if (adr < 0x6000) {
            // BS_VRAM
            bsBoard.writeVram(adr, val);
            return;
        }
        if (adr < 0x8000) return;
        if (adr < 0xa000) { // USER RAM 0x8000-0x9fff
            memory[adr] = val;
            return;
        }
    }

    @Override
    public final  int[] copyRange(int adr, int len) {
        int[] a = ArrayAlloc.allocate(adr, len);
        System.arraycopy(memory, adr, a, 0, len);
        return a;
    }

    /**
     * Rows pair by position with mapNames. Bank 2 is the 0x200 ROM values from 0, and bank 4 is
     * the 0x800 RAM values from 0x200, ending at 0x9ff.
     */
    @Override
    public final  int[][] memoryMap() {
        return new int[][]{
                {0, 65536, 1}, {2, 0x200, 1}, {4, 0x800, 1}, {5, 0x2000, 1}, {7, 0x2000, 1}, {6, 0x200, 1}
        };
    }

    @Override
    public final  String[] mapNames() {
        return new String[]{"MP-80 : Current Map", "MP-80 : MONITOR ROM", "MP-80 : RAM",
                "BS Board : 4K BASIC ROM + USER", "BS Board : RAM", "BS Board : VRAM"};
    }

    /**
     * Returns the bank base after copying a.length values from it. An unknown id fills a with 0xA5
     * and returns 0.
     */
    @Override
    public final  int readBank(int[] a, int id) {
        switch (id) {
            case 0: return copyAll(a);
            case 2: System.arraycopy(memory, 0, a, 0, a.length); return 0;
            case 4: System.arraycopy(memory, 0x200, a, 0, a.length); return 0x200;
            case 5: System.arraycopy(memory, 0x2000, a, 0, a.length); return 0x2000;
            case 6: System.arraycopy(memory, 0x5C00, a, 0, a.length); return 0x5C00;
            case 7: System.arraycopy(memory, 0x8000, a, 0, a.length); return 0x8000;
        }
        Arrays.fill(a, 0xA5);
        return 0;
    }

    @Override
    protected final int copyAll(int[] a) {
        System.arraycopy(memory, 0, a, 0, a.length);
        return 0;
    }

    /**
     * Bank 0 goes through writeBlock with offset used as the address. The other banks copy without
     * write's rules, so bank 2 can change ROM.
     */
    @Override
    public final boolean writeBank(int id, int[] a, int offset, int length) {
        switch (id) {
            case 0: return writeBlock(a, offset, length);
            // The offset is the same in a and in the bank.
            case 2: System.arraycopy(a, offset, memory, offset, length); return false;
            case 4: System.arraycopy(a, offset, memory, offset + 0x200, length); return false;
            case 5: System.arraycopy(a, offset, memory, offset + 0x2000, length); return false;
            case 6: System.arraycopy(a, offset, memory, offset + 0x5c00, length); return false;
            case 7: System.arraycopy(a, offset, memory, offset + 0x8000, length); return false;
        }
       return false;
    }

    /**
     * Copies 0x0000-0x09ff, 0x2000-0x3fff, 0x5c00-0x5fff and 0x8000-0x9fff at matching indexes in
     * a and memory, and steps over the gaps with null arrays. Each count g advances adr and
     * reduces len. Unlike write, it stores into 0x0000-0x01ff and into the memory array behind the
     * video window. Returns false on every path.
     */
    @Override
    protected final boolean writeBlock(int[] a, int adr, int len) {
        int g;
        if (adr < 0xa00) {
            g = transferUpTo(a, adr, 0xa00, memory, adr, len);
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
        if (adr < 0x5c00) {
            g = transferUpTo(null, adr, 0x5c00, null, adr, len);
            if ((len -= g) == 0) return false;
            adr += g;
        }
        if (adr < 0x6000) {
            g = transferUpTo(a, adr, 0x6000, memory, adr, len);
            if ((len -= g) == 0) return false;
            adr += g;
        }
        if (adr < 0x8000) {
            g = transferUpTo(null, adr, 0x8000, null, adr, len);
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
