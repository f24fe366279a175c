/*
 * Builds the MP-85 banked map from a cfg naming a monitor and a USR1 file. Each address in the
 * table is read, written with 0x5A and read again, so ROM, empty sockets, RAM and unmapped space
 * each show their write behaviour.
 */
package hal8999.m80.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import emu.mp80.machine.InterruptState;
import hal8999.m80.MachineConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The MP-85 map's write gates: a filled USR socket is ROM, an empty one RAM. */
class BankedMemoryBaseTest {
    @TempDir
    Path dir;

    @Test
    void writesStoreOnlyInRamAndEmptyUsrSockets() throws Exception {
        Files.write(dir.resolve("mon.bin"), new byte[]{ 0x11 });
        Files.write(dir.resolve("usr1.bin"), new byte[]{ 0x22 });
        Path cfg = dir.resolve("mp85.cfg");
        Files.writeString(cfg, "R_85 mon.bin\nUSR1 usr1.bin\n");
        BankedMemoryBase m = new BankedMemoryBase(new MachineConfig(cfg.toFile()), 0, new int[0x10000], new InterruptState());
        // Monitor ROM at 0x0000 and USR1 at 0x1000-0x17FF keep their bytes. The empty USR2 socket
        // at 0x1800-0x1FFF reads 0xFF, then takes 0x5A like RAM. 0x2000-0x7BFF and 0x8000 read
        // 0xFF and ignore writes. RAM at 0x7C00-0x7FFF starts at 0.
        int[] adr = { 0x0000, 0x0FFF, 0x1000, 0x17FF, 0x1800, 0x1FFF, 0x2000, 0x7BFF, 0x7C00, 0x7FFF, 0x8000 };
        int[] was = { 0x11,   0xFF,   0x22,   0xFF,   0xFF,   0xFF,   0xFF,   0xFF,   0x00,   0x00,   0xFF };
        int[] now = { 0x11,   0xFF,   0x22,   0xFF,   0x5A,   0x5A,   0xFF,   0xFF,   0x5A,   0x5A,   0xFF };
        for (int i = 0; i < adr.length; i++) {
            assertEquals(was[i], m.readByte(adr[i]), Integer.toHexString(adr[i]));
            m.writeByte(adr[i], 0x5A);
            assertEquals(now[i], m.readByte(adr[i]), Integer.toHexString(adr[i]));
        }
    }
}
