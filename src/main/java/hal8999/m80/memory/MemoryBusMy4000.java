package hal8999.m80.memory;

import hal8999.m80.MachineConfig;
import emu.mp80.machine.CassetteBase;
import video.CrtController;

/**
 * The MY BASIC 4000 map (to be completed with the CRT kinds).
 */
public final class MemoryBusMy4000 extends MemoryBase {
    private CrtController bsBoard;

    public MemoryBusMy4000(MachineConfig config, int mem, int[] rawram, CrtController bscontroller, CassetteBase cassette_buffer) {
        super(rawram, cassette_buffer);
        bindConfig(config);
        bsBoard = bscontroller;
        initBanks();
        setSpeed(mem);
        reset(true);
    }
}
