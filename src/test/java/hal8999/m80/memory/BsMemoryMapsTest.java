/*
 * Checks the five BS-style memory maps, each sharing one RAM array with a CrtController. CPU
 * writes to 0x5C00-0x5FFF must reach that array, the BS ROM must ignore writes, and RAM at 0x8000
 * must take them. For MY BASIC 4000, a block write must fill only the regions that accept data,
 * while the gaps read 0xff.
 */
package hal8999.m80.memory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import emu.mp80.machine.CassetteBase;
import emu.mp80.machine.InterruptState;
import hal8999.m80.MachineConfig;
import video.CrtController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The BS maps and MY BASIC 4000: VRAM through the CRT controller, ROM and RAM beside it. */
class BsMemoryMapsTest {
    @TempDir
    Path dir;

    /**
     * Lets one loop build every map kind from the same config, a fresh 64K array and a controller.
     */
    interface Map {
        MemoryBase build(MachineConfig mc, int[] ram, CrtController crtc);
    }

    private MachineConfig config() throws Exception {
        return new MachineConfig(Files.writeString(dir.resolve("bs.cfg"), "").toFile());
    }

    @Test
    void cpuWritesToVramReachTheBoardOnEveryKind() throws Exception {
        Map[] maps = {
            (mc, ram, crtc) -> new Mp80BsMemory(mc, 0, ram, crtc, new CassetteBase()),
            (mc, ram, crtc) -> new Mitec85aBsMemory(mc, 0, ram, crtc, new CassetteBase()),
            (mc, ram, crtc) -> new Mp85BsMemory(mc, 0, ram, crtc, new InterruptState()),
            (mc, ram, crtc) -> new BsMemory(mc, 0, ram, crtc, new InterruptState()),
            (mc, ram, crtc) -> new MemoryBusMy4000(mc, 0, ram, crtc, new CassetteBase()),
        };
        MachineConfig mc = config();
        for (Map map : maps) {
            int[] ram = new int[0x10000];
            // The controller gets the same array as the map, so a write through the map shows up
            // in ram directly.
            MemoryBase m = map.build(mc, ram, new CrtController(mc, ram));
            m.writeByte(0x5c10, 0x41);
            m.writeByte(0x5fff, 0x8f);
            assertEquals(0x41, m.readByte(0x5c10));
            // 0x5fff, the last VRAM byte, is checked in ram itself rather than through the map.
            assertEquals(0x8f, ram[0x5fff]);
            // the BS ROM (no file: 0xff) keeps its bytes, the RAM at 0x8000 takes them
            m.writeByte(0x2000, 0);
            m.writeByte(0x8000, 7);
            assertEquals(0xff, m.readByte(0x2000));
            assertEquals(7, m.readByte(0x8000));
        }
    }

    @Test
    void my4000WriteBlockLoadsMappedRegionsAndSkipsTheGaps() throws Exception {
        MachineConfig mc = config();
        int[] ram = new int[0x10000];
        MemoryBusMy4000 m = new MemoryBusMy4000(mc, 0, ram, new CrtController(mc, ram), new CassetteBase());
        int[] image = new int[0x10000];
        Arrays.fill(image, 0x11);
        // The image runs from 0x0fff to the end of memory, so every region after the first byte is
        // offered 0x11.
        m.writeBank(0, image, 0x0fff, 0x10000 - 0x0fff);
        int[] now = new int[0x10000];
        m.readBank(now, 0);
        int[] at = { 0x0fff, 0x1000, 0x1fff, 0x2000, 0x3fff, 0x4000, 0x5bff, 0x5c00, 0x5fff, 0x6000, 0x7fff, 0x8000, 0xffff };
        int[] seen = new int[at.length];
        for (int i = 0; i < at.length; i++) seen[i] = now[at[i]];
        // The first and last byte of each region show the edges. 0x0fff, 0x2000-0x3fff,
        // 0x5c00-0x5fff and 0x8000-0xffff take the data. 0x1000-0x1fff, 0x4000-0x5bff and
        // 0x6000-0x7fff read 0xff.
        assertArrayEquals(new int[]{ 0x11, 0xff, 0xff, 0x11, 0x11, 0xff, 0xff, 0x11, 0x11, 0xff, 0xff, 0x11, 0x11 }, seen);
    }
}
