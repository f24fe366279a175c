package hal8999.core.cpu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import emu.mp80.machine.ControlPort;
import emu.mp80.machine.InterruptState;
import emu.mp80.machine.Keyboard;
import hal8999.core.cpu.i8080.TimingUnitFree;
import hal8999.core.host.io.Device;
import hal8999.m80.MachineConfig;
import hal8999.m80.machine.bus.BusSchedulerMp85;
import hal8999.m80.memory.BankedMemoryBase;
import video.SegmentDisplay;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The MP-85 keyboard/display controller on its ports, alone and under the 8085. */
class InterruptControllerTest {
    @TempDir
    Path dir;
    private Keyboard keys;
    private InterruptController kdc;
    private InterruptState latch;
    private BankedMemoryBase memory;
    private BusSchedulerMp85 bus;
    private TimingUnitFree cpu;
    private int[] shown;

    @BeforeEach
    void build() throws Exception {
        // EI, HLT loop; TRAP logs 0x24, RST 7 logs the key it reads; the log pointer is at 0x7C10
        byte[] rom = new byte[0x4B];
        put(rom, 0x00, 0x31, 0x00, 0x80, 0xFB, 0x76, 0xC3, 0x03, 0x00);
        put(rom, 0x24, 0x3E, 0x24, 0xC3, 0x40, 0x00);
        put(rom, 0x38, 0xDB, 0xFC, 0xC3, 0x40, 0x00);
        put(rom, 0x40, 0x2A, 0x10, 0x7C, 0x77, 0x23, 0x22, 0x10, 0x7C, 0xFB, 0xC9);
        Files.write(dir.resolve("rom.bin"), rom);
        Path cfg = dir.resolve("mp85.cfg");
        Files.writeString(cfg, "R_85 rom.bin\n");
        MachineConfig mc = new MachineConfig(cfg.toFile());
        keys = new Keyboard(mc);
        keys.hardReset(true);            // every key up, as a run starts
        SegmentDisplay display = new SegmentDisplay(false);
        display.attachTarget(new Device() {
            public int bindSegments(int[] s) { shown = s; return 0; }
        }, false);
        kdc = new InterruptController(keys, display);
        latch = new InterruptState();
        memory = new BankedMemoryBase(mc, 0, new int[0x10000], latch);
        bus = new BusSchedulerMp85(memory, new ControlPort(memory, null), kdc);
        cpu = new TimingUnitFree(latch, memory, bus);
        cpu.start();
    }

    private static void put(byte[] rom, int adr, int... code) {
        for (int i = 0; i < code.length; i++) rom[adr + i] = (byte) code[i];
    }

    /** Latches the digits and gives them left to right, active high. */
    private int[] leds() {
        bus.out(0xFD, 0xE0);
        int[] d = new int[6];
        System.arraycopy(shown, 0, d, 0, 6);
        return d;
    }

    private void poll(int n) {
        for (int i = 0; i < n; i++) bus.interruptRequested();
    }

    private void run(int steps) {
        for (int i = 0; i < steps; i++) cpu.step();
    }

    @Test
    void digitPointerWrapsAndMaskAndClearApply() {
        bus.out(0xFD, 0x05);
        bus.out(0xFC, ~0x06 & 0xFF);   // "1" on digit 5 (left)
        bus.out(0xFC, ~0x5B & 0xFF);   // "2" on digit 0 after the wrap
        assertArrayEquals(new int[]{ 0x06, 0, 0, 0, 0, 0x5B }, leds());
        bus.out(0xFD, 0x40);
        bus.out(0xFC, 0x0F);           // segment mask: a-d only
        assertArrayEquals(new int[]{ 0x06, 0, 0, 0, 0, 0x0B }, leds());
        bus.out(0xFC, 0x00);           // the mask took one byte: this is digit 1
        assertEquals(0x0F, leds()[4]);
        bus.out(0xFD, 0xC0);
        assertArrayEquals(new int[6], leds());
    }

    @Test
    void newlyPressedKeysQueueUpToEightAndHoldTheInterrupt() {
        keys.pressCode(0x104);         // hex A, row 1 bit 2
        keys.pressCode(0x202);         // F1: row 2 bit 1
        poll(300);
        assertEquals(0x82, bus.in(0xFD));
        assertEquals(0x0A, bus.in(0xFC));
        poll(300);                     // still held: not queued again
        assertEquals(0x11, bus.in(0xFC));
        assertEquals(0xFF, bus.in(0xFC));
        assertEquals(0x00, bus.in(0xFD));
        keys.releaseCode(0x104);
        poll(300);
        keys.pressCode(0x104);
        kdc.setInterrupt(false);       // RESET held: the key waits, the line stays down
        assertEquals(0x01, bus.in(0xFD));
        assertEquals(false, bus.interruptRequested());
        keys.releaseCode(0x104);
        keys.releaseCode(0x202);
        kdc.setInterrupt(true);        // reset empties the FIFO
        for (int k = 0; k < 9; k++) {
            keys.pressCode(1 << (k & 7) | (k >> 3) << 8);
        }
        assertEquals(0x88, bus.in(0xFD));
    }

    @Test
    void trapIsTakenBeforeTheControllersRst7() {
        memory.writeByte(0x7C10, 0x00);  // log pointer 0x7C00
        memory.writeByte(0x7C11, 0x7C);
        run(3);                          // LXI SP, EI, HLT
        keys.pressCode(0x104);
        poll(300);
        latch.trigger();
        run(100);
        assertEquals(0x24, memory.copyRange(0x7C00, 1)[0]);
        assertEquals(0x0A, memory.copyRange(0x7C01, 1)[0]);
        assertEquals(0x7C02, memory.copyRange(0x7C10, 1)[0] | memory.copyRange(0x7C11, 1)[0] << 8);
    }

    @Test
    void keysAreScannedWhileInterruptsAreOff() {
        keys.pressCode(0x104);         // hex A goes down and up while IE is off
        run(1);
        keys.releaseCode(0x104);
        assertEquals(0x0A, bus.in(0xFC));
    }
}
