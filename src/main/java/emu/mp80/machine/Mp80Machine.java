/*
 * Builds one of nine machine kinds from the filled ROM slots of a MachineConfig, then runs it one
 * frame per pass. The constructor picks the kind and writes the model flags, screen size, option
 * sets and wait mode back into the configuration. It then wires RAM, memory bus, displays,
 * keyboard, I/O ports, tape and timing unit together, and later methods depend on which of these
 * fields its branch left null. execute steps either the CPU core or the timing unit, passes each
 * step's cycle count through the CRT controller and segment display into the clock, and services
 * the clock and keyboard every cyclesPerSlice cycles. The other methods handle device attachment,
 * resets, keys, wait flags, screenshots, palettes and image loading, and several of them pause the
 * machine first.
 */
package emu.mp80.machine;

import hal8999.core.cpu.InterruptController;
import hal8999.core.cpu.i8080.ArrayAlloc;
import hal8999.core.cpu.i8080.BusScheduler;
import hal8999.core.host.io.Device;
import hal8999.core.cpu.i8080.KeyboardScan;
import hal8999.core.cpu.i8080.TimingUnit;
import hal8999.core.cpu.i8080.TimingUnitFree;
import hal8999.core.cpu.i8080.TimingUnitSync;
import hal8999.core.machine.Emulator;
import hal8999.core.machine.Host;
import hal8999.core.machine.MachineBase;
import hal8999.core.machine.Peripheral;
import hal8999.util.Log;
import hal8999.util.OptionSet;
import hal8999.m80.MachineConfig;
import hal8999.m80.memory.BankedMemoryBase;
import hal8999.m80.memory.BsMemory;
import hal8999.m80.memory.MemoryBase;
import hal8999.m80.memory.MemoryBusMy4000;
import hal8999.m80.memory.Mitec85aBsMemory;
import hal8999.m80.memory.MitecMemory;
import hal8999.m80.memory.Mp80BsMemory;
import hal8999.m80.memory.Mp85BsMemory;
import hal8999.m80.memory.Mp85mkIIMemory;
import video.CrtController;
import video.SegmentDisplay;
import hal8999.m80.machine.bus.BusSchedulerBase;
import hal8999.m80.machine.bus.BusSchedulerMp85;
import hal8999.m80.machine.bus.BusSchedulerMy4000;
import peripheral.CassetteNull;
import peripheral.CassetteMonitor;
import peripheral.NullBus;
import peripheral.NullPrinter;

import java.io.File;

public final class Mp80Machine extends MachineBase
{
    /**
     * Returns the option set for a kind number. Kinds 0 to 8 are the values the constructor
     * passes, and every one of them gets the same two labels with the same extra arguments, so the
     * two case groups produce equal sets. Kind 9 gives nine labels, 10 gives eight label slots and
     * 11 gives the no-argument set. Any other value leaves os null and returns it, so a caller
     * must pass a known kind before calling apply on the result.
     */
    public static final OptionSet createOptionSet( final int model )
    {
        // os keeps its null start only on the default path.
        OptionSet os = null;
        switch ( model ) {
        case 0:
        case 4:
            os = new OptionSet( new String[] { "WAIT@AllMc", "WAIT@RdROM" }, null, 0xfffff );
            break;
        case 1:
        case 2:
        case 3:
        case 5:
        case 6:
        case 7:
        case 8:
            os = new OptionSet( new String[] { "WAIT@AllMc", "WAIT@RdROM" }, null, 0xfffff );
            break;
        case 9:
            os = new OptionSet( new String[] { "x1/4", "x1/2", "x1", "x2", "x4", "x8", "x16", "x32", "x64" }, -2, 0 );
            break;
        case 10:
            // Eight label slots, of which the second and the last are null.
            os = new OptionSet( new String[] { "Debug : Main CPU [#1]", null, "Trace : DEBUGGER - Register", "Trace : GUI Thread - Keycode", "Trace : (MEMORY)", "Trace : (VIDEO)", "Trace : (SOUND)", null }, null, 0xff );
            break;
        case 11:
            os = new OptionSet();
            break;
        default:
            break;
        }
        return os;
    }

    /** CPU clock in Hz for the installed boards. */
    public static final int pickClockRate( final MachineConfig mc )
    {
        // The default of 1843200 Hz applies when none of ROM slots 7, 4 or 3 is filled.
        // romFiles[7] is tested first, so it wins over the others when several are installed.
        int rate = 1843200;
        // Example: with slots 3 and 4 filled and slot 7 empty, the test on slot 4 matches first
        // and the rate is 2000000. Slot 9 is never consulted here, so the slot-9 kinds share the
        // rate of the board slot they are paired with.
        if ( mc.romFiles[7] != null ) {    // MP-85mkII
            rate = 2457600;
        } else if ( mc.romFiles[4] != null ) { // MP-85
            rate = 2000000;
        } else if ( mc.romFiles[3] != null ) {    // MITEC-85A
            rate = 2000000;
        }
        return rate;
    }

    /** Stores the model index and sets the per-model flags of the configuration. */
    private static int applyModel( final MachineConfig mc, final int kind )
    {
        // Each flag is true for one or two kinds. mp80 covers kinds 0 and 4. Kind 8 sets none of
        // the board flags and only turns on my4000.
        mc.modelIndex   = kind;
        // Every flag is recomputed on each call, so flags left by an earlier call on the same
        // configuration are cleared. Example: kind 6 leaves mp85 and mp85Bs true and every other
        // flag false. The constructor reads mc.mp80 after this call when it builds the segment
        // display, chooses the timing unit and labels the CPU core, so applyModel must run before
        // those steps.
        mc.mp80         = ( 0 == kind || 4 == kind );
        mc.mp80Bs       = ( 4 == kind );
        mc.mitec85a     = ( 1 == kind || 5 == kind );
        mc.mitec85aBs   = ( 5 == kind );
        mc.mp85         = ( 2 == kind || 6 == kind );
        mc.mp85Bs       = ( 6 == kind );
        mc.mp85mkII     = ( 3 == kind || 7 == kind );
        mc.mp85mkIIBs   = ( 7 == kind );
        mc.my4000       = ( 8 == kind );
        // Returning kind lets each constructor branch store it into kindOfMachine in the same
        // statement.
        return kind;
    }

    /**
     * Picks one configuration from the ROM slots, changes mc in place, and builds the parts in
     * dependency order. The memory bus comes before the ports and I/O scheduler, the keyboard and
     * segment display before the interrupt controller, and the timing unit before the CPU core.
     * After construction a caller sees modelName, waitChoices, waitMode and the model flags
     * updated in its own configuration object, and kinds 4 to 8 also update the screen size and
     * the keyboard option lists.
     */
    public Mp80Machine( final MachineConfig mc, final Emulator cc )
    {
        super( mc, cc );
        // The rate is computed before the branches and is used only for cyclesPerSlice at the end.
        // It ignores slot 9, so slots 9 and 7 together get 2457600, the same as slot 7 alone.
        final int clock = pickClockRate( mc );
        // Declared final with no value. Java requires the final local host to be assigned exactly
        // once on every path before clock.attach reads it, so each branch sets it: kinds 2 and 3
        // do so inside the ControlPort argument.
        final Host host;
        // 0x10000 is 65536 entries. The same array reference goes to the memory bus and, on kinds
        // 4 to 8, to the CRT controller. Nothing in this class keeps it after the constructor.
        final int[] ram = new int[ 0x10000 ];
        // Branch order decides the model. Every combination with romFiles[9] is tested before the
        // single-board cases, and MY BASIC 4000 comes first, so a configuration with several
        // boards gets the first match.
        if ( mc.romFiles[9] != null && mc.romFiles[8] != null ) { // MY BASIC 4000
            // Kind 8 needs slots 9 and 8 and checks no other slot. Slots 7, 4 or 3 filled as well
            // still give kind 8, although pickClockRate then uses the rate of that other slot.
            this.kindOfMachine = applyModel( mc, 8 );
            // A name that the configuration already carries is kept. The default label is set only
            // when modelName is null, and every branch follows this rule.
            if ( mc.modelName == null )
                mc.modelName = "MY BASIC 4000";
            // Kinds 4 to 8 set a 256 by 192 screen. In each of these branches the CRT controller
            // is created from the same mc after these two fields are written.
            mc.screenWidth = 256;
            mc.screenHeight = 192;
            mc.waitChoices = createOptionSet( this.kindOfMachine );
            // OR-ing 0xfffc sets bits 2 to 15 and keeps only bits 0 and 1 of the stored value, so
            // 0x0001 becomes 0xfffd before the option set applies it. The result goes to both
            // flags and mc.waitMode.
            this.flags = mc.waitMode = mc.waitChoices.apply( mc.waitMode | 0xfffc );
            // Keyboard option 1 becomes the toggle list and option 0 the layout list. Only kinds 4
            // to 8 fill these two configuration fields.
            mc.keyboardToggles = Keyboard.createOption( 1 );
            mc.keyboardLayout = Keyboard.createOption( 0 );
            // MY BASIC 4000 is the only model that leaves segmentDisplay null. It also creates no
            // interrupt controller, so resetMachine and handleKey skip that step.
            this.resetLatch = new CassetteBase();
            // The controller is created before the memory bus because the bus constructor takes
            // it, and it receives the same ram array.
            this.crtController = new CrtController( mc, ram );
            // flags already holds the applied wait mode at this point. The bus also gets the reset
            // latch, which handleKey triggers and resetMachine resets.
            this.memoryBus = new MemoryBusMy4000( mc, this.flags, ram, this.crtController, this.resetLatch );
            // One tape object serves both as the peripheral that resetMachine resets and as the
            // tape given to the host object below.
            final SlowCassetteTape tape = new SlowCassetteTape( mc );
            this.peripheral = tape;
            // openSoundLine is inherited. Its result is wrapped in a KeyboardScan and stored as
            // soundLine, and the host object receives that wrapper.
            this.soundLine = new KeyboardScan( openSoundLine() );
            this.keyMatrix = new Keyboard( mc );
            // This port is created without the keyboard or segment display, unlike the Port and
            // ControlPort instances of the other kinds.
            this.ioPorts = new SimplePort();
            host = new CassetteNull( mc, this.ioPorts, this.soundLine, tape );
            // The scheduler for kind 8 is created without the memory bus or ports, unlike the
            // schedulers for kinds 0 to 7.
            this.ioBus = new BusSchedulerMy4000();
            // extension is assigned only by kinds 4 to 8, so it stays null on kinds 0 to 3.
            this.extension = new EmptyHolder();
        } else if ( mc.romFiles[9] != null && mc.romFiles[7] != null ) { // MP-85mkIIBS
            // The three branches for kinds 7, 6 and 5 each need slot 9 plus one board slot and are
            // tested in that order, so slots 9, 7 and 4 together give kind 7.
            this.kindOfMachine = applyModel( mc, 7 );
            if ( mc.modelName == null )
                mc.modelName = "MP-85mkIIBS";
            mc.screenWidth = 256;
            mc.screenHeight = 192;
            mc.waitChoices = createOptionSet( this.kindOfMachine );
            this.flags = mc.waitMode = mc.waitChoices.apply( mc.waitMode | 0xfffc );
            mc.keyboardToggles = Keyboard.createOption( 1 );
            mc.keyboardLayout = Keyboard.createOption( 0 );
            // applyModel has just set mc.mp80 to false for this kind, so the display is created
            // with false. Only kinds 0 and 4 pass true.
            this.segmentDisplay = new SegmentDisplay( mc.mp80 );
            // InterruptState is stored in a CassetteBase field, so it must be a subclass of
            // CassetteBase. Kinds 1, 2, 3, 6 and 7 use InterruptState, while kinds 0, 4, 5 and 8
            // use a plain CassetteBase.
            this.resetLatch = new InterruptState();
            this.crtController = new CrtController( mc, ram );
            this.memoryBus = new BsMemory( mc, this.flags, ram, this.crtController, this.resetLatch );
            final SlowCassetteTape tape = new SlowCassetteTape( mc );
            this.peripheral = tape;
            this.soundLine = new KeyboardScan( openSoundLine() );
            this.keyMatrix = new Keyboard( mc );
            // The interrupt controller takes the keyboard and the segment display, so both must
            // exist first. Only kinds 2, 3, 6 and 7 create one, and resetMachine and handleKey
            // test the field for null.
            this.interruptController = new InterruptController( this.keyMatrix, this.segmentDisplay );
            // The second argument is null here. In kinds 2 and 3 that slot holds the
            // CassetteMonitor that also becomes host.
            this.ioPorts = new ControlPort( this.memoryBus, null );
            host = new CassetteNull( mc, this.ioPorts, this.soundLine, tape );
            // The scheduler used by kinds 2, 3, 6 and 7 takes the interrupt controller in addition
            // to the memory bus and ports.
            this.ioBus = new BusSchedulerMp85( this.memoryBus, this.ioPorts, this.interruptController );
            this.extension = new EmptyHolder();
        } else if ( mc.romFiles[9] != null && mc.romFiles[4] != null ) { // MP-85BS
            this.kindOfMachine = applyModel( mc, 6 );
            if ( mc.modelName == null )
                mc.modelName = "MP-85BS";
            mc.screenWidth = 256;
            mc.screenHeight = 192;
            mc.waitChoices = createOptionSet( this.kindOfMachine );
            this.flags = mc.waitMode = mc.waitChoices.apply( mc.waitMode | 0xfffc );
            mc.keyboardToggles = Keyboard.createOption( 1 );
            mc.keyboardLayout = Keyboard.createOption( 0 );
            this.segmentDisplay = new SegmentDisplay( mc.mp80 );
            this.resetLatch = new InterruptState();
            this.crtController = new CrtController( mc, ram );
            // Apart from the memory bus class, this branch wires the parts exactly as kind 7 does.
            this.memoryBus = new Mp85BsMemory( mc, this.flags, ram, this.crtController, this.resetLatch );
            final SlowCassetteTape tape = new SlowCassetteTape( mc );
            this.peripheral = tape;
            this.soundLine = new KeyboardScan( openSoundLine() );
            this.keyMatrix = new Keyboard( mc );
            this.interruptController = new InterruptController( this.keyMatrix, this.segmentDisplay );
            this.ioPorts = new ControlPort( this.memoryBus, null );
            host = new CassetteNull( mc, this.ioPorts, this.soundLine, tape );
            this.ioBus = new BusSchedulerMp85( this.memoryBus, this.ioPorts, this.interruptController );
            this.extension = new EmptyHolder();
        } else if ( mc.romFiles[9] != null && mc.romFiles[3] != null ) { // MITEC-85A BS
            // Kinds 5 and 4 differ from kinds 6 and 7 in four ways: a plain CassetteBase latch, a
            // Port built on the keyboard and segment display, the base scheduler, and no interrupt
            // controller.
            this.kindOfMachine = applyModel( mc, 5 );
            if ( mc.modelName == null )
                mc.modelName = "MITEC-85A BS";
            mc.screenWidth = 256;
            mc.screenHeight = 192;
            mc.waitChoices = createOptionSet( this.kindOfMachine );
            this.flags = mc.waitMode = mc.waitChoices.apply( mc.waitMode | 0xfffc );
            mc.keyboardToggles = Keyboard.createOption( 1 );
            mc.keyboardLayout = Keyboard.createOption( 0 );
            this.segmentDisplay = new SegmentDisplay( mc.mp80 );
            this.resetLatch = new CassetteBase();
            this.crtController = new CrtController( mc, ram );
            this.memoryBus = new Mitec85aBsMemory( mc, this.flags, ram, this.crtController, this.resetLatch );
            final SlowCassetteTape tape = new SlowCassetteTape( mc );
            this.peripheral = tape;
            this.soundLine = new KeyboardScan( openSoundLine() );
            this.keyMatrix = new Keyboard( mc );
            this.ioPorts = new Port( this.keyMatrix, this.segmentDisplay );
            host = new CassetteNull( mc, this.ioPorts, this.soundLine, tape );
            this.ioBus = new BusSchedulerBase( this.memoryBus, this.ioPorts );
            this.extension = new EmptyHolder();
        } else if ( mc.romFiles[9] != null ) { // MP-80BS
            // Slot 9 with none of slots 8, 7, 4 or 3 ends here. Kind 4 is the only slot-9 kind
            // that sets mc.mp80, so its segment display gets true and its timing unit is started
            // at the end of the constructor.
            this.kindOfMachine = applyModel( mc, 4 );
            if ( mc.modelName == null )
                mc.modelName = "MP-80BS";
            mc.screenWidth = 256;
            mc.screenHeight = 192;
            mc.waitChoices = createOptionSet( this.kindOfMachine );
            this.flags = mc.waitMode = mc.waitChoices.apply( mc.waitMode | 0xfffc );
            mc.keyboardToggles = Keyboard.createOption( 1 );
            mc.keyboardLayout = Keyboard.createOption( 0 );
            this.segmentDisplay = new SegmentDisplay( mc.mp80 );
            this.resetLatch = new CassetteBase();
            this.crtController = new CrtController( mc, ram );
            this.memoryBus = new Mp80BsMemory( mc, this.flags, ram, this.crtController, this.resetLatch );
            final SlowCassetteTape tape = new SlowCassetteTape( mc );
            this.peripheral = tape;
            this.soundLine = new KeyboardScan( openSoundLine() );
            this.keyMatrix = new Keyboard( mc );
            this.ioPorts = new Port( this.keyMatrix, this.segmentDisplay );
            host = new CassetteNull( mc, this.ioPorts, this.soundLine, tape );
            this.ioBus = new BusSchedulerBase( this.memoryBus, this.ioPorts );
            this.extension = new EmptyHolder();
        } else if ( mc.romFiles[7] != null ) { // MP-85mkII
            this.kindOfMachine = applyModel( mc, 3 );
            if ( mc.modelName == null )
                mc.modelName = "MP-85mkII";
            // Kinds 0 to 3 leave crtController null and never set the screen size, keyboard
            // toggles or layout.
            mc.waitChoices = createOptionSet( this.kindOfMachine );
            this.flags = mc.waitMode = mc.waitChoices.apply( mc.waitMode | 0xfffc );
            this.segmentDisplay = new SegmentDisplay( mc.mp80 );
            this.resetLatch = new InterruptState();
            // Kinds 0 to 3 create their memory bus without a CRT controller argument.
            this.memoryBus = new Mp85mkIIMemory( mc, this.flags, ram, this.resetLatch );
            // Kinds 2 and 3 use CassetteTape rather than the SlowCassetteTape of kinds 4 to 8.
            final CassetteTape tape = new CassetteTape( mc );
            this.peripheral = tape;
            this.soundLine = new KeyboardScan( openSoundLine() );
            this.keyMatrix = new Keyboard( mc );
            this.interruptController = new InterruptController( this.keyMatrix, this.segmentDisplay );
            // host is assigned inside the argument. The same CassetteMonitor instance is given to
            // the control port and later to clock.attach.
            this.ioPorts = new ControlPort( this.memoryBus, host = new CassetteMonitor( mc, this.soundLine, tape ) );
            this.ioBus = new BusSchedulerMp85( this.memoryBus, this.ioPorts, this.interruptController );
        } else if ( mc.romFiles[4] != null ) { // MP-85
            // Apart from the memory bus class, this branch wires the parts exactly as kind 3 does.
            this.kindOfMachine = applyModel( mc, 2 );
            if ( mc.modelName == null )
                mc.modelName = "MP-85";
            mc.waitChoices = createOptionSet( this.kindOfMachine );
            this.flags = mc.waitMode = mc.waitChoices.apply( mc.waitMode | 0xfffc );
            this.segmentDisplay = new SegmentDisplay( mc.mp80 );
            this.resetLatch = new InterruptState();
            this.memoryBus = new BankedMemoryBase( mc, this.flags, ram, this.resetLatch );
            final CassetteTape tape = new CassetteTape( mc );
            this.peripheral = tape;
            this.soundLine = new KeyboardScan( openSoundLine() );
            this.keyMatrix = new Keyboard( mc );
            this.interruptController = new InterruptController( this.keyMatrix, this.segmentDisplay );
            this.ioPorts = new ControlPort( this.memoryBus, host = new CassetteMonitor( mc, this.soundLine, tape ) );
            this.ioBus = new BusSchedulerMp85( this.memoryBus, this.ioPorts, this.interruptController );
        } else if ( mc.romFiles[3] != null ) { // MITEC-85A
            // Kind 1 creates no tape, so peripheral stays null both here and in kind 0, and
            // resetMachine then skips the peripheral reset.
            this.kindOfMachine = applyModel( mc, 1 );
            if ( mc.modelName == null )
                mc.modelName = "MITEC-85A";
            mc.waitChoices = createOptionSet( this.kindOfMachine );
            this.flags = mc.waitMode = mc.waitChoices.apply( mc.waitMode | 0xfffc );
            // Only kinds 0 and 1 clear romImage. The other kinds leave whatever value the
            // configuration held.
            mc.romImage = null;
            this.segmentDisplay = new SegmentDisplay( mc.mp80 );
            this.resetLatch = new InterruptState();
            this.memoryBus = new MitecMemory( mc, this.flags, ram, this.resetLatch );
            this.soundLine = new KeyboardScan( openSoundLine() );
            this.keyMatrix = new Keyboard( mc );
            this.ioPorts = new Port( this.keyMatrix, this.segmentDisplay );
            // Kinds 0 and 1 use a plain Host built on the ports and the sound line, with no tape.
            host = new Host( mc, this.ioPorts, this.soundLine );
            this.ioBus = new BusSchedulerBase( this.memoryBus, this.ioPorts );
        } else { // MP-80
            // Reached when none of slots 9, 7, 4 or 3 is filled. Slot 8 on its own does not count,
            // so it also lands here.
            this.kindOfMachine = applyModel( mc, 0 );
            if ( mc.modelName == null )
                mc.modelName = "MP-80";
            mc.waitChoices = createOptionSet( this.kindOfMachine );
            this.flags = mc.waitMode = mc.waitChoices.apply( mc.waitMode | 0xfffc );
            // Only kind 0 calls apply on the LED choices, and it passes 0.
            mc.ledChoices.apply( 0 );
            mc.romImage = null;
            this.segmentDisplay = new SegmentDisplay( mc.mp80 );
            this.resetLatch = new CassetteBase();
            this.memoryBus = new MemoryBase( mc, this.flags, ram, this.resetLatch );
            this.soundLine = new KeyboardScan( openSoundLine() );
            this.keyMatrix = new Keyboard( mc );
            this.ioPorts = new Port( this.keyMatrix, this.segmentDisplay );
            host = new Host( mc, this.ioPorts, this.soundLine );
            this.ioBus = new BusSchedulerBase( this.memoryBus, this.ioPorts );
        }
        // The bus and printer boards the cfg chose; the bus is the I/O port's owner.
        this.ioPorts.attachOwner( new NullBus( (byte)mc.busChoices.selected ) );
        new NullPrinter( (byte)mc.printerChoices.selected );
        // mc.mp80 is true only for kinds 0 and 4. Those kinds get a TimingUnitSync that is started
        // at once, and every other kind gets a TimingUnitFree that is not started here. Both take
        // the latch, the memory bus and the scheduler built above.
        if ( mc.mp80 )
            ( this.timingUnit = new TimingUnitSync( this.resetLatch, this.memoryBus, this.ioBus ) ).start();
        else
            this.timingUnit = new TimingUnitFree( this.resetLatch, this.memoryBus, this.ioBus );
        // Division binds tighter than the shift, so the value is (clock / 600) << 6. For 1843200
        // Hz this gives 3072 * 64 = 196608. For 2457600 it gives 4096 * 64 = 262144. For 2000000
        // the integer division gives 3333, and 3333 * 64 = 213312.
        this.cyclesPerSlice = clock / FPS << 6;
        // fastMode starts as the clock's enabled state, so isFastMode returns a value before
        // execute first runs.
        this.fastMode = this.clock.isEnabled();
        this.clock.attach( host );

        // The two joystick values from the configuration go to port options 1 and 2.
        setPortOption( 1, mc.joystick1.value );
        setPortOption( 2, mc.joystick2.value );
        // The timing unit must exist before this line because the core is created on it. mc.mp80
        // selects the first of the two label strings for kinds 0 and 4 and the second for every
        // other kind.
        this.cpuCore = new ArrayAlloc( this.timingUnit, this.memoryBus, "m80", mc.mp80 ? "uPD8080 " : "uPD8085 " );
        // keys is inherited and receives the same keyboard object that this class keeps in
        // keyMatrix.
        this.keys = this.keyMatrix;
        // The private peripheral field hides the inherited one, so the base class sees the tape
        // only through this separate assignment. On kinds 0 and 1 it receives null.
        super.peripheral = this.peripheral;
    }

    /**
     * Set by attachIo and cleared by clearPorts. execute passes it to the segment display on every
     * pass, and isLoaded and readStatus read from it.
     */
    private Device ledPanel;
    /**
     * execute attaches this device to the CRT controller on every pass, and saveScreenshot redraws
     * it with the off colour.
     */
    private Device crtScreen;
    /**
     * Read once, when execute starts. A device stored by a later attachIo reaches the keyboard
     * only when execute runs again.
     */
    private Device keyDevice;

    @Override
    public final void attachIo( final Device ledPanel, final Device crtScreen, final Device keyDevice, final boolean on )
    {
        // ledPanel is kept even without a CRT controller. crtScreen and keyDevice are stored only
        // when crtController exists, so they stay null on kinds 0 to 3.
        this.ledPanel = ledPanel;
        if ( this.crtController == null )
            return;
        // on selects drawOn or drawOff and is also passed to getColor.
        if ( on )
            crtScreen.drawOn( this.crtController.getColor( on ) );
        else
            crtScreen.drawOff( this.crtController.getColor( on ) );
        this.crtScreen = crtScreen;
        this.keyDevice = keyDevice;
    }

    @Override
    protected final void resetMachine( final boolean software )
    {
        // Logs first, then resets the parts in a fixed order: keyboard, tape, CRT controller,
        // interrupt line, timing unit, latch, clock, memory bus and ports. Only the memory bus
        // receives software, so a software reset and a hardware reset differ in that one call.
        Log.println( "RESET" );
        this.keyMatrix.hardReset( false );
        // peripheral is null on kinds 0 and 1.
        if ( this.peripheral != null )
            this.peripheral.reset();
        if ( this.crtController != null )
            this.crtController.reset();
        // Only kinds 2, 3, 6 and 7 hold an interrupt controller. A reset passes true to it, while
        // a key press in handleKey passes false.
        if ( this.interruptController != null ) {
            this.interruptController.setInterrupt( true );
        }
        this.timingUnit.reset();
        this.resetLatch.reset();
        this.clock.reset();
        this.memoryBus.reset( software );
        this.ioPorts.reset();
    }


    @Override
    protected final void clearPorts()
    {
        // After this call, isLoaded and readStatus need a new attachIo, and a later execute hands
        // a null keyDevice to the keyboard.
        this.ledPanel = null;
        this.crtScreen = null;
        this.keyDevice = null;
    }

    /**
     * Divisor in the cyclesPerSlice formula of the constructor.
     */
    private static final int FPS                    = 600;

    /** Cycles between two clock slices. */
    private int cyclesPerSlice;
    /**
     * Refreshed from clock.checkFast on every pass of execute and returned by isFastMode.
     */
    private boolean fastMode;
    /** Cycles run since the last clock slice. */
    private int cycleRemainder;
    /**
     * The field type is CassetteBase, but kinds 1, 2, 3, 6 and 7 store an InterruptState here. The
     * latch is given to the memory bus and the timing unit, triggered by handleKey and reset by
     * resetMachine.
     */
    private CassetteBase resetLatch;
    /**
     * Holds one of nine memory bus classes, each usable as a MemoryBase. execute adds its
     * takeWaitCycles result after every step, and the image loaders read and write bank 0 through
     * it.
     */
    private MemoryBase memoryBus;
    /**
     * Null only for kind 8.
     */
    private SegmentDisplay segmentDisplay;
    /**
     * KeyboardScan that wraps the inherited openSoundLine result. The constructor hands it to the
     * host object.
     */
    private KeyboardScan soundLine;
    /**
     * Exists for every kind. execute ticks it once per slice, and resetMachine and the finally
     * block reset and exit it.
     */
    private Keyboard keyMatrix;
    /**
     * Holds a Port, ControlPort or SimplePort, all stored as Port. handleKey reads port C and
     * masks port B through it.
     */
    private Port ioPorts;
    private Peripheral peripheral;
    /**
     * Non-null only for kinds 4 to 8. saveScreenshot and loadPalette use it without a check.
     */
    private CrtController crtController;
    /**
     * Created after the per-kind branches. execute steps it instead of the CPU core whenever the
     * core reports no work.
     */
    private TimingUnit timingUnit;
    private BusScheduler ioBus;
    private EmptyHolder extension;
    private InterruptController interruptController;
    /**
     * Value returned by applyModel, from 0 to 8, and passed to createOptionSet.
     */
    private int kindOfMachine;


    /**
     * Main emulation loop. Each pass runs one frame; the cycles are counted and
     * every cyclesPerSlice cycles the clock and the keyboard are serviced.
     */
    protected final void execute()
    {
        // Each pass picks one of 36 loop bodies from four choices made once per pass: CPU core or
        // timing unit, the fast-transition half or the normal half, which display parts exist, and
        // the sign of shift. The bodies differ only in those choices, so a change to the stepping
        // or slice rule has to be repeated in every copy.
        int shift;
        boolean wasFast;
        boolean ready;
        // The while test reads running only between passes, so a frame already in progress
        // finishes before the loop notices the field turned false.
        this.running = true;
        // keyDevice is set only by attachIo when a CRT controller exists. On the other models it is
        // null here.
        this.keyMatrix.attach( this.keyDevice );
        try {
            while ( this.running ) {
                // wasFast is the inherited prevFast as it stood at the start of the pass. Nothing
                // in this method writes prevFast.
                wasFast = this.prevFast;
                // shift scales each step value before the displays see it. 0 leaves it unchanged,
                // a negative value shifts left by its magnitude, and a positive value shifts right
                // without sign. With shift -2, 5 becomes 20; with shift 1, 5 becomes 2.
                shift = this.shift;
                // The controller receives the signed value, before any negation happens further
                // down.
                if ( this.crtController != null )
                    this.crtController.setAccessStep( shift );
                // hasWork chooses the half of the pass. When it is true, the CPU core runs until
                // it reports a frame end. When it is false, the timing unit runs until inFrame
                // goes false.
                ready = this.cpuCore.hasWork();
                // The segment display receives the opposite of inFrame together with the LED panel.
                if ( this.segmentDisplay != null ) {
                    this.segmentDisplay.attachTarget( this.ledPanel, !this.inFrame );
                }
                if ( this.crtController != null ) {
                    // The CRT screen is attached again on every pass, so a device stored by a
                    // later attachIo is picked up at the next pass. keyDevice, by contrast, is
                    // attached only once before the loop.
                    this.crtController.attach( this.crtScreen );
                }
                // fastMode is refreshed on every pass, and isFastMode returns the latest
                // value.
                this.fastMode = this.clock.checkFast();
                // Inside either half, the fast branch is taken only on a pass where fastMode is
                // true and wasFast is false. Every other pass, including one where fast mode
                // simply continues, takes the second branch, which first passes wasFast to the
                // clock.
                if ( ready ) {
                    // run through the CPU core until the frame ends
                    if ( this.fastMode && !wasFast ) {
                        // There are three layouts. Without a CRT controller only the segment
                        // display is used. Without a segment display (MY BASIC 4000) only the
                        // controller is used. With both, the controller's result is fed into the
                        // segment display. Every constructor branch that leaves crtController null
                        // sets segmentDisplay, so the segment display calls in this branch never
                        // see null.
                        if ( this.crtController == null ) {
                            // Before stepping, one slice left over from the previous pass is
                            // serviced if the remainder has already reached cyclesPerSlice. At
                            // most one slice is drained here, and any further slices are serviced
                            // inside the loop.
                            if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                this.cycleRemainder -= this.cyclesPerSlice;
                                this.clock.execute();
                                this.keyMatrix.tick();
                            }
                            if ( 0 == shift ) {
                                do {
                                    // One step flows like this: the core's cycle count plus the
                                    // bus wait cycles goes into segmentDisplay.tick, that result
                                    // goes into clock.tickMuted, and the clock's result is added
                                    // to cycleRemainder. Example: a step of 4 cycles with 1 wait
                                    // cycle feeds 5 into the display.
                                    this.cycleRemainder += this.clock.tickMuted( this.segmentDisplay.tick( this.cpuCore.step() + this.memoryBus.takeWaitCycles() ) );
                                    // The frame-end test runs after the cycles are counted but
                                    // before the slice check. A slice that the last step completes
                                    // is therefore not serviced in this pass, but by the pre-check
                                    // at the start of the next one.
                                    if ( this.cpuCore.isFrameEnd() || !this.inFrame )
                                        break;
                                    if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                        this.cycleRemainder -= this.cyclesPerSlice;
                                        this.clock.execute();
                                        this.keyMatrix.tick();
                                    }
                                } while ( true );
                            } else {
                                if ( shift < 0 ) {
                                    shift = -shift;
                                    do {
                                        // Wait cycles are added after the shift, so they are never
                                        // scaled. Example: a step of 3 with shift -2, negated to
                                        // 2, and 1 wait cycle gives 12 + 1 = 13.
                                        this.cycleRemainder += this.clock.tickMuted( this.segmentDisplay.tick( ( this.cpuCore.step() << shift ) + this.memoryBus.takeWaitCycles() ) );
                                        if ( this.cpuCore.isFrameEnd() || !this.inFrame )
                                            break;
                                        if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                            this.cycleRemainder -= this.cyclesPerSlice;
                                            this.clock.execute();
                                            this.keyMatrix.tick();
                                        }
                                    } while ( true );
                                } else {
                                    do {
                                        // A positive shift uses an unsigned right shift. Example:
                                        // a step of 7 with shift 1 gives 3, and the wait cycles
                                        // are then added unscaled.
                                        this.cycleRemainder += this.clock.tickMuted( this.segmentDisplay.tick( ( this.cpuCore.step() >>> shift ) + this.memoryBus.takeWaitCycles() ) );
                                        if ( this.cpuCore.isFrameEnd() || !this.inFrame )
                                            break;
                                        if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                            this.cycleRemainder -= this.cyclesPerSlice;
                                            this.clock.execute();
                                            this.keyMatrix.tick();
                                        }
                                    } while ( true );
                                }
                            }
                        } else if ( this.segmentDisplay == null ) {
                            if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                this.cycleRemainder -= this.cyclesPerSlice;
                                this.clock.execute();
                                this.keyMatrix.tick();
                            }
                            if ( 0 == shift ) {
                                do {
                                    // With no segment display, the result of the controller's
                                    // advance goes to the clock directly.
                                    this.cycleRemainder += this.clock.tickMuted( this.crtController.advance( this.cpuCore.step() + this.memoryBus.takeWaitCycles() ) );
                                    if ( this.cpuCore.isFrameEnd() || !this.inFrame )
                                        break;
                                    if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                        this.cycleRemainder -= this.cyclesPerSlice;
                                        this.clock.execute();
                                        this.keyMatrix.tick();
                                    }
                                } while ( true );
                            } else {
                                if ( shift < 0 ) {
                                    shift = -shift;
                                    do {
                                        this.cycleRemainder += this.clock.tickMuted( this.crtController.advance( ( this.cpuCore.step() << shift ) + this.memoryBus.takeWaitCycles() ) );
                                        if ( this.cpuCore.isFrameEnd() || !this.inFrame )
                                            break;
                                        if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                            this.cycleRemainder -= this.cyclesPerSlice;
                                            this.clock.execute();
                                            this.keyMatrix.tick();
                                        }
                                    } while ( true );
                                } else {
                                    do {
                                        this.cycleRemainder += this.clock.tickMuted( this.crtController.advance( ( this.cpuCore.step() >>> shift ) + this.memoryBus.takeWaitCycles() ) );
                                        if ( this.cpuCore.isFrameEnd() || !this.inFrame )
                                            break;
                                        if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                            this.cycleRemainder -= this.cyclesPerSlice;
                                            this.clock.execute();
                                            this.keyMatrix.tick();
                                        }
                                    } while ( true );
                                }
                            }
                        } else {
                            if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                this.cycleRemainder -= this.cyclesPerSlice;
                                this.clock.execute();
                                this.keyMatrix.tick();
                            }
                            if ( 0 == shift ) {
                                do {
                                    // When both parts exist, advance runs first and
                                    // segmentDisplay.tick receives its result.
                                    this.cycleRemainder += this.clock.tickMuted( this.segmentDisplay.tick( this.crtController.advance( this.cpuCore.step() + this.memoryBus.takeWaitCycles() ) ) );
                                    if ( this.cpuCore.isFrameEnd() || !this.inFrame )
                                        break;
                                    if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                        this.cycleRemainder -= this.cyclesPerSlice;
                                        this.clock.execute();
                                        this.keyMatrix.tick();
                                    }
                                } while ( true );
                            } else {
                                if ( shift < 0 ) {
                                    shift = -shift;
                                    do {
                                        this.cycleRemainder += this.clock.tickMuted( this.segmentDisplay.tick( this.crtController.advance( ( this.cpuCore.step() << shift ) + this.memoryBus.takeWaitCycles() ) ) );
                                        if ( this.cpuCore.isFrameEnd() || !this.inFrame )
                                            break;
                                        if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                            this.cycleRemainder -= this.cyclesPerSlice;
                                            this.clock.execute();
                                            this.keyMatrix.tick();
                                        }
                                    } while ( true );
                                } else {
                                    do {
                                        this.cycleRemainder += this.clock.tickMuted( this.segmentDisplay.tick( this.crtController.advance( ( this.cpuCore.step() >>> shift ) + this.memoryBus.takeWaitCycles() ) ) );
                                        if ( this.cpuCore.isFrameEnd() || !this.inFrame )
                                            break;
                                        if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                            this.cycleRemainder -= this.cyclesPerSlice;
                                            this.clock.execute();
                                            this.keyMatrix.tick();
                                        }
                                    } while ( true );
                                }
                            }
                        }
                    } else {
                        // The fast flag goes to the clock only on this path. Steps here go through
                        // tickAudible and slices through pulse(wasFast) instead of tickMuted and
                        // execute.
                        this.clock.setFast( wasFast );
                        if ( this.crtController == null ) {
                            if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                this.cycleRemainder -= this.cyclesPerSlice;
                                this.clock.pulse( wasFast );
                                this.keyMatrix.tick();
                            }
                            if ( 0 == shift ) {
                                do {
                                    this.cycleRemainder += this.clock.tickAudible( this.segmentDisplay.tick( this.cpuCore.step() + this.memoryBus.takeWaitCycles() ) );
                                    if ( this.cpuCore.isFrameEnd() || !this.inFrame )
                                        break;
                                    if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                        this.cycleRemainder -= this.cyclesPerSlice;
                                        this.clock.pulse( wasFast );
                                        this.keyMatrix.tick();
                                    }
                                } while ( true );
                            } else {
                                if ( shift < 0 ) {
                                    shift = -shift;
                                    do {
                                        this.cycleRemainder += this.clock.tickAudible( this.segmentDisplay.tick( ( this.cpuCore.step() << shift ) + this.memoryBus.takeWaitCycles() ) );
                                        if ( this.cpuCore.isFrameEnd() || !this.inFrame )
                                            break;
                                        if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                            this.cycleRemainder -= this.cyclesPerSlice;
                                            this.clock.pulse( wasFast );
                                            this.keyMatrix.tick();
                                        }
                                    } while ( true );
                                } else {
                                    do {
                                        this.cycleRemainder += this.clock.tickAudible( this.segmentDisplay.tick( ( this.cpuCore.step() >>> shift ) + this.memoryBus.takeWaitCycles() ) );
                                        if ( this.cpuCore.isFrameEnd() || !this.inFrame )
                                            break;
                                        if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                            this.cycleRemainder -= this.cyclesPerSlice;
                                            this.clock.pulse( wasFast );
                                            this.keyMatrix.tick();
                                        }
                                    } while ( true );
                                }
                            }
                        } else if ( segmentDisplay == null ) {
                            if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                this.cycleRemainder -= this.cyclesPerSlice;
                                this.clock.pulse( wasFast );
                                this.keyMatrix.tick();
                            }
                            if ( 0 == shift ) {
                                do {
                                    this.cycleRemainder += this.clock.tickAudible( this.crtController.advance( this.cpuCore.step() + this.memoryBus.takeWaitCycles() ) );
                                    if ( this.cpuCore.isFrameEnd() || !this.inFrame )
                                        break;
                                    if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                        this.cycleRemainder -= this.cyclesPerSlice;
                                        this.clock.pulse( wasFast );
                                        this.keyMatrix.tick();
                                    }
                                } while ( true );
                            } else {
                                if ( shift < 0 ) {
                                    shift = -shift;
                                    do {
                                        this.cycleRemainder += this.clock.tickAudible( this.crtController.advance( ( this.cpuCore.step() << shift ) + this.memoryBus.takeWaitCycles() ) );
                                        if ( this.cpuCore.isFrameEnd() || !this.inFrame )
                                            break;
                                        if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                            this.cycleRemainder -= this.cyclesPerSlice;
                                            this.clock.pulse( wasFast );
                                            this.keyMatrix.tick();
                                        }
                                    } while ( true );
                                } else {
                                    do {
                                        this.cycleRemainder += this.clock.tickAudible( this.crtController.advance( ( this.cpuCore.step() >>> shift ) + this.memoryBus.takeWaitCycles() ) );
                                        if ( this.cpuCore.isFrameEnd() || !this.inFrame )
                                            break;
                                        if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                            this.cycleRemainder -= this.cyclesPerSlice;
                                            this.clock.pulse( wasFast );
                                            this.keyMatrix.tick();
                                        }
                                    } while ( true );
                                }
                            }
                        } else {
                            if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                this.cycleRemainder -= this.cyclesPerSlice;
                                this.clock.pulse( wasFast );
                                this.keyMatrix.tick();
                            }
                            if ( 0 == shift ) {
                                do {
                                    this.cycleRemainder += this.clock.tickAudible( this.segmentDisplay.tick( this.crtController.advance( this.cpuCore.step() + this.memoryBus.takeWaitCycles() ) ) );
                                    if ( this.cpuCore.isFrameEnd() || !this.inFrame )
                                        break;
                                    if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                        this.cycleRemainder -= this.cyclesPerSlice;
                                        this.clock.pulse( wasFast );
                                        this.keyMatrix.tick();
                                    }
                                } while ( true );
                            } else {
                                if ( shift < 0 ) {
                                    shift = -shift;
                                    do {
                                        this.cycleRemainder += this.clock.tickAudible( this.segmentDisplay.tick( this.crtController.advance( ( this.cpuCore.step() << shift ) + this.memoryBus.takeWaitCycles() ) ) );
                                        if ( this.cpuCore.isFrameEnd() || !this.inFrame )
                                            break;
                                        if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                            this.cycleRemainder -= this.cyclesPerSlice;
                                            this.clock.pulse( wasFast );
                                            this.keyMatrix.tick();
                                        }
                                    } while ( true );
                                } else {
                                    do {
                                        this.cycleRemainder += this.clock.tickAudible( this.segmentDisplay.tick( this.crtController.advance( ( this.cpuCore.step() >>> shift ) + this.memoryBus.takeWaitCycles() ) ) );
                                        if ( this.cpuCore.isFrameEnd() || !this.inFrame )
                                            break;
                                        if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                            this.cycleRemainder -= this.cyclesPerSlice;
                                            this.clock.pulse( wasFast );
                                            this.keyMatrix.tick();
                                        }
                                    } while ( true );
                                }
                            }
                        }
                    }
                    // Whatever ended the loop, inFrame is false afterwards. The next pass
                    // therefore gives the segment display true from !inFrame unless the flag is
                    // set again.
                    this.inFrame = false;
                } else {
                    // run through the timing unit while the frame lasts
                    if ( this.fastMode && !wasFast ) {
                        if ( this.crtController == null ) {
                            if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                this.cycleRemainder -= this.cyclesPerSlice;
                                this.clock.execute();
                                this.keyMatrix.tick();
                            }
                            if ( 0 == shift ) {
                                while ( this.inFrame ) {
                                    do {
                                        // Example with cyclesPerSlice 196608 and a remainder of
                                        // 196000: steps are added until the sum reaches at least
                                        // 196608. If it lands on 196610, the 196608 is subtracted
                                        // below and 2 cycles carry into the next slice.
                                        this.cycleRemainder += this.clock.tickMuted( this.segmentDisplay.tick( this.timingUnit.step() + this.memoryBus.takeWaitCycles() ) );
                                    } while ( this.cycleRemainder < this.cyclesPerSlice );
                                    this.cycleRemainder -= this.cyclesPerSlice;
                                    this.clock.execute();
                                    this.keyMatrix.tick();
                                }
                            } else {
                                if ( shift < 0 ) {
                                    shift = -shift;
                                    while ( this.inFrame ) {
                                        do {
                                            this.cycleRemainder += this.clock.tickMuted( this.segmentDisplay.tick( ( this.timingUnit.step() << shift ) + this.memoryBus.takeWaitCycles() ) );
                                        } while ( this.cycleRemainder < this.cyclesPerSlice );
                                        this.cycleRemainder -= this.cyclesPerSlice;
                                        this.clock.execute();
                                        this.keyMatrix.tick();
                                    }
                                } else {
                                    while ( this.inFrame ) {
                                        do {
                                            this.cycleRemainder += this.clock.tickMuted( this.segmentDisplay.tick( ( this.timingUnit.step() >>> shift ) + this.memoryBus.takeWaitCycles() ) );
                                        } while ( this.cycleRemainder < this.cyclesPerSlice );
                                        this.cycleRemainder -= this.cyclesPerSlice;
                                        this.clock.execute();
                                        this.keyMatrix.tick();
                                    }
                                }
                            }
                        } else if ( segmentDisplay == null ) {
                            if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                this.cycleRemainder -= this.cyclesPerSlice;
                                this.clock.execute();
                                this.keyMatrix.tick();
                            }
                            if ( 0 == shift ) {
                                while ( this.inFrame ) {
                                    do {
                                        this.cycleRemainder += this.clock.tickMuted( this.crtController.advance( this.timingUnit.step() + this.memoryBus.takeWaitCycles() ) );
                                    } while ( this.cycleRemainder < this.cyclesPerSlice );
                                    this.cycleRemainder -= this.cyclesPerSlice;
                                    this.clock.execute();
                                    this.keyMatrix.tick();
                                }
                            } else {
                                if ( shift < 0 ) {
                                    shift = -shift;
                                    while ( this.inFrame ) {
                                        do {
                                            this.cycleRemainder += this.clock.tickMuted( this.crtController.advance( ( this.timingUnit.step() << shift ) + this.memoryBus.takeWaitCycles() ) );
                                        } while ( this.cycleRemainder < this.cyclesPerSlice );
                                        this.cycleRemainder -= this.cyclesPerSlice;
                                        this.clock.execute();
                                        this.keyMatrix.tick();
                                    }
                                } else {
                                    while ( this.inFrame ) {
                                        do {
                                            this.cycleRemainder += this.clock.tickMuted( this.crtController.advance( ( this.timingUnit.step() >>> shift ) + this.memoryBus.takeWaitCycles() ) );
                                        } while ( this.cycleRemainder < this.cyclesPerSlice );
                                        this.cycleRemainder -= this.cyclesPerSlice;
                                        this.clock.execute();
                                        this.keyMatrix.tick();
                                    }
                                }
                            }
                        } else {
                            if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                this.cycleRemainder -= this.cyclesPerSlice;
                                this.clock.execute();
                                this.keyMatrix.tick();
                            }
                            if ( 0 == shift ) {
                                while ( this.inFrame ) {
                                    do {
                                        this.cycleRemainder += this.clock.tickMuted( this.segmentDisplay.tick( this.crtController.advance( this.timingUnit.step() + this.memoryBus.takeWaitCycles() ) ) );
                                    } while ( this.cycleRemainder < this.cyclesPerSlice );
                                    this.cycleRemainder -= this.cyclesPerSlice;
                                    this.clock.execute();
                                    this.keyMatrix.tick();
                                }
                            } else {
                                if ( shift < 0 ) {
                                    shift = -shift;
                                    while ( this.inFrame ) {
                                        do {
                                            this.cycleRemainder += this.clock.tickMuted( this.segmentDisplay.tick( this.crtController.advance( ( this.timingUnit.step() << shift ) + this.memoryBus.takeWaitCycles() ) ) );
                                        } while ( this.cycleRemainder < this.cyclesPerSlice );
                                        this.cycleRemainder -= this.cyclesPerSlice;
                                        this.clock.execute();
                                        this.keyMatrix.tick();
                                    }
                                } else {
                                    while ( this.inFrame ) {
                                        do {
                                            this.cycleRemainder += this.clock.tickMuted( this.segmentDisplay.tick( this.crtController.advance( ( this.timingUnit.step() >>> shift ) + this.memoryBus.takeWaitCycles() ) ) );
                                        } while ( this.cycleRemainder < this.cyclesPerSlice );
                                        this.cycleRemainder -= this.cyclesPerSlice;
                                        this.clock.execute();
                                        this.keyMatrix.tick();
                                    }
                                }
                            }
                        }
                    } else {
                        // The clock receives wasFast once per pass, before the pre-check slice and
                        // before any step.
                        this.clock.setFast( wasFast );
                        if ( this.crtController == null ) {
                            if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                this.cycleRemainder -= this.cyclesPerSlice;
                                this.clock.pulse( wasFast );
                                this.keyMatrix.tick();
                            }
                            if ( 0 == shift ) {
                                while ( this.inFrame ) {
                                    do {
                                        this.cycleRemainder += this.clock.tickAudible( this.segmentDisplay.tick( this.timingUnit.step() + this.memoryBus.takeWaitCycles() ) );
                                    } while ( this.cycleRemainder < this.cyclesPerSlice );
                                    this.cycleRemainder -= this.cyclesPerSlice;
                                    this.clock.pulse( wasFast );
                                    this.keyMatrix.tick();
                                }
                            } else {
                                if ( shift < 0 ) {
                                    shift = -shift;
                                    while ( this.inFrame ) {
                                        do {
                                            this.cycleRemainder += this.clock.tickAudible( this.segmentDisplay.tick( ( this.timingUnit.step() << shift ) + this.memoryBus.takeWaitCycles() ) );
                                        } while ( this.cycleRemainder < this.cyclesPerSlice );
                                        this.cycleRemainder -= this.cyclesPerSlice;
                                        this.clock.pulse( wasFast );
                                        this.keyMatrix.tick();
                                    }
                                } else {
                                    while ( this.inFrame ) {
                                        do {
                                            this.cycleRemainder += this.clock.tickAudible( this.segmentDisplay.tick( ( this.timingUnit.step() >>> shift ) + this.memoryBus.takeWaitCycles() ) );
                                        } while ( this.cycleRemainder < this.cyclesPerSlice );
                                        this.cycleRemainder -= this.cyclesPerSlice;
                                        this.clock.pulse( wasFast );
                                        this.keyMatrix.tick();
                                    }
                                }
                            }
                        } else if ( segmentDisplay == null ) {
                            if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                this.cycleRemainder -= this.cyclesPerSlice;
                                this.clock.pulse( wasFast );
                                this.keyMatrix.tick();
                            }
                            if ( 0 == shift ) {
                                while ( this.inFrame ) {
                                    do {
                                        this.cycleRemainder += this.clock.tickAudible( this.crtController.advance( this.timingUnit.step() + this.memoryBus.takeWaitCycles() ) );
                                    } while ( this.cycleRemainder < this.cyclesPerSlice );
                                    this.cycleRemainder -= this.cyclesPerSlice;
                                    this.clock.pulse( wasFast );
                                    this.keyMatrix.tick();
                                }
                            } else {
                                if ( shift < 0 ) {
                                    shift = -shift;
                                    while ( this.inFrame ) {
                                        do {
                                            this.cycleRemainder += this.clock.tickAudible( this.crtController.advance( ( this.timingUnit.step() << shift ) + this.memoryBus.takeWaitCycles() ) );
                                        } while ( this.cycleRemainder < this.cyclesPerSlice );
                                        this.cycleRemainder -= this.cyclesPerSlice;
                                        this.clock.pulse( wasFast );
                                        this.keyMatrix.tick();
                                    }
                                } else {
                                    while ( this.inFrame ) {
                                        do {
                                            this.cycleRemainder += this.clock.tickAudible( this.crtController.advance( ( this.timingUnit.step() >>> shift ) + this.memoryBus.takeWaitCycles() ) );
                                        } while ( this.cycleRemainder < this.cyclesPerSlice );
                                        this.cycleRemainder -= this.cyclesPerSlice;
                                        this.clock.pulse( wasFast );
                                        this.keyMatrix.tick();
                                    }
                                }
                            }
                        } else {
                            if ( this.cycleRemainder >= this.cyclesPerSlice ) {
                                this.cycleRemainder -= this.cyclesPerSlice;
                                this.clock.pulse( wasFast );
                                this.keyMatrix.tick();
                            }
                            if ( 0 == shift ) {
                                while ( this.inFrame ) {
                                    do {
                                        this.cycleRemainder += this.clock.tickAudible( this.segmentDisplay.tick( this.crtController.advance( this.timingUnit.step() + this.memoryBus.takeWaitCycles() ) ) );
                                    } while ( this.cycleRemainder < this.cyclesPerSlice );
                                    this.cycleRemainder -= this.cyclesPerSlice;
                                    this.clock.pulse( wasFast );
                                    this.keyMatrix.tick();
                                }
                            } else {
                                if ( shift < 0 ) {
                                    shift = -shift;
                                    while ( this.inFrame ) {
                                        do {
                                            this.cycleRemainder += this.clock.tickAudible( this.segmentDisplay.tick( this.crtController.advance( ( this.timingUnit.step() << shift ) + this.memoryBus.takeWaitCycles() ) ) );
                                        } while ( this.cycleRemainder < this.cyclesPerSlice );
                                        this.cycleRemainder -= this.cyclesPerSlice;
                                        this.clock.pulse( wasFast );
                                        this.keyMatrix.tick();
                                    }
                                } else {
                                    while ( this.inFrame ) {
                                        do {
                                            this.cycleRemainder += this.clock.tickAudible( this.segmentDisplay.tick( this.crtController.advance( ( this.timingUnit.step() >>> shift ) + this.memoryBus.takeWaitCycles() ) ) );
                                        } while ( this.cycleRemainder < this.cyclesPerSlice );
                                        this.cycleRemainder -= this.cyclesPerSlice;
                                        this.clock.pulse( wasFast );
                                        this.keyMatrix.tick();
                                    }
                                }
                            }
                        }
                    }
                }
                // After either half the clock finishes the pass, and the inherited refresh then
                // runs once per pass.
                this.clock.finish();
                refresh();
            }
        } catch ( InterruptedException ignore ) {
            // The catch sits outside the while loop, so an InterruptedException ends execute after
            // logging instead of ending only the current pass.
            Log.exception( null, ignore );
        } finally {
            // Every exit runs whether the loop ended normally or by exception. The null checks
            // cover MY BASIC 4000, which has no segment display, and kinds 0 to 3, which have no
            // CRT controller.
            this.clock.exit();
            if ( this.segmentDisplay != null )
                this.segmentDisplay.exit();
            if ( this.crtController != null )
                this.crtController.exit();
            // keyMatrix exists for every kind, so it is exited without a check.
            this.keyMatrix.exit();
        }
    }

    @Override
    public final boolean isFastMode() {
        // Returns the field as the last pass of execute, or the constructor, left it. The clock is
        // not asked again.
        return this.fastMode;
    }


    /**
     * Starts as the applied waitMode from the constructor, and the memory bus receives that
     * starting value in its constructor. toggleFlag flips bits here and passes the whole value on
     * when bit 0 or 1 changes.
     */
    private int flags;

    /**
     * Handles a key or button event.
     *
     * @param   code -2 for the button on port B, otherwise a run/stop request
     * @param   push true when pressed
     * @return  true when the event is finished
     */
    @Override
    public final boolean handleKey( final int code, final boolean push )
    {
        // finished starts as true. Only a press of code -2 and the release of any other code set
        // it to false.
        boolean finished = true;
        // While the machine is not running, every event is ignored and reported as finished.
        if ( !this.running )
            return finished;
        else if ( -2 == code ) {
            if ( push ) {
                // Bit 7 of port C chooses the action. If it is clear, port B is masked with the
                // pair 0xdf and 0x20 and the latch is triggered. If it is set, the pair 0x7f and
                // 0x00 is used and nothing is triggered. Example: port C 0x45 gives 0x45 & 0x80 =
                // 0 and takes the first path, while 0xc0 takes the second.
                if ( ( this.ioPorts.getPortC() & 0x80 ) == 0 ) {
                    this.ioPorts.maskPortB( 0xdf, 0x20 );
                    this.resetLatch.trigger();
                } else
                    this.ioPorts.maskPortB( 0x7f, 0x00 );
                // A release of code -2 falls through with finished still true and changes nothing.
                finished = false;
            }
        } else if ( push ) {
            // For any other code, a press pauses and, on kinds 2, 3, 6 and 7, passes false to
            // setInterrupt. A release calls setRunning(false) and reports the event as unfinished.
            pause();
            if ( this.interruptController != null )
                this.interruptController.setInterrupt( false );
        } else {
            setRunning( false );
            finished = false;
        }
        return finished;
    }

    @Override
    public final boolean toggleFlag( final int index )
    {
        // index is used as a Java shift count, so only its low five bits take effect. Index 32,
        // for example, flips bit 0 but is not forwarded, because the switch below tests the index
        // itself.
        final int bit = ( 1 << index );
        // flags is not written back to mc.waitMode, so after the first toggle the two can differ.
        this.flags ^= bit;
        switch ( index ) {
        case 0:
        case 1:
            // Bits 0 and 1 (WAIT@AllMc, WAIT@RdROM) are forwarded to the memory bus. Other bits
            // change flags alone.
            this.memoryBus.setFlags( this.flags );
            break;
        default:break;
        }
        // Returns true when the bit is now clear. Example: flags 0xfffd and index 0 give bit 1,
        // flags becomes 0xfffc, the bus receives 0xfffc, and the method returns true. Index 1
        // instead gives 0xffff and returns false.
        return ( ( this.flags & bit ) == 0 );
    }

    @Override
    public final boolean isLoaded()
    {
        // ledPanel must have been set by attachIo and not cleared by clearPorts. Otherwise this
        // dereferences null and throws NullPointerException.
        return this.ledPanel.isLoaded();
    }

    @Override
    public final int readStatus( final int offset )
    {
        // This has the same precondition on ledPanel as isLoaded.
        return this.ledPanel.read( offset );
    }

    @Override
    public final File saveScreenshot( final int nth, final File directory )
    {
        // The machine is paused before the controller is asked for the screenshot.
        pause();
        // This requires a CRT controller. crtController is null on MP-80, MITEC-85A, MP-85 and
        // MP-85mkII, so the call throws NullPointerException there.
        this.crtController.saveScreenshot( directory );
        // stillRunning holds the running state after pause. When the machine is no longer running
        // and a CRT screen is attached, it is redrawn with the off colour, as attachIo does when on
        // is false.
        final boolean stillRunning = this.running;
        if ( !stillRunning && this.crtScreen != null )
            this.crtScreen.drawOff( this.crtController.getColor( stillRunning ) );
        // The directory argument is returned exactly as given, not a file created inside it.
        return directory;
    }

    @Override
    public final String getDeviceName()
    {
        // This is a static call, so it works on every kind, including those whose crtController
        // field is null.
        return CrtController.getModelName();
    }

    @Override
    public final void loadPalette( final File file )
    {
        // The machine is paused first. The controller then receives 0 as its first argument and
        // the file exactly as given.
        pause();
        // As in saveScreenshot, this needs a CRT controller to be present.
        this.crtController.loadPalette( 0, file );
    }

    @Override
    public final boolean isSupported()
    {
        // Answers true for every kind.
        return true;
    }

    @Override
    protected final boolean traceMemory( final int event, final boolean signal )
    {
        // Only event 0x0004 is logged, together with the signal. Every event, logged or not,
        // returns signal unchanged.
        switch ( event ) {
        case 0x0004:
            Log.trace( "Memory[TRACE]", signal );
            break;
        default:
            break;
        }
        return signal;
    }

    public final void showDebugMessage()
    {
        // Pauses, then shows a fixed message under the title Debug:1. No machine state changes.
        pause();
        Log.showMessage( "Debug:1", "\u30c7\u30d0\u30c3\u30ac(\u30e1\u30e2\u30ea\u30a8\u30c7\u30a3\u30bf)\u3092\u3054\u5229\u7528\u304f\u3060\u3055\u3044" );
    }

    public final void stepDebugger()
    {
        // Does nothing beyond pausing the machine.
        pause();
    }

    /**
     * Reads a raw binary image into memory; the reader's result packs the start address in the
     * lower 16 bits and the length in the upper bits.
     *
     * @param selectedFile image file
     */
    public final File loadBinaryImage( final File selectedFile ) {
        // Memory is read and written only after the pause.
        pause();
        final int[] buf = new int[ 0x10000 ];
        // The image round-trips through a 0x10000-entry buffer. Bank 0 is copied out first, the
        // reader fills part of the buffer, and only the range the reader reports is written back.
        this.memoryBus.readBank( buf, 0 );
        final int span = ArrayAlloc.readBinaryImage( null, selectedFile, buf, 0 );
        // Example: span 0x00400100 gives start 0x0100 and length 0x0040 for writeBank. Using >>>
        // keeps the length non-negative even when bit 31 of span is set.
        this.memoryBus.writeBank( 0, buf, span & 0xffff, span>>>16 );
        // The core is told of the change only after the whole image has been written back, and
        // only when the image held something.
        if ( span >>> 16 != 0 )
            this.cpuCore.memoryChanged();
        return selectedFile;
    }

    /**
     * Reads an Intel HEX image into memory.
     *
     * @param selectedFile image file
     */
    public final File loadHexImage( final File selectedFile ) {
        pause();
        final int[] buf = new int[ 0x10000 ];
        // As in loadBinaryImage, the buffer first holds bank 0, so untouched entries keep their
        // current values.
        this.memoryBus.readBank( buf, 0 );
        // Uses the same span packing and write-back as loadBinaryImage, but with the hex reader.
        final int span = ArrayAlloc.readHexImage( null, selectedFile, buf, 0 );
        this.memoryBus.writeBank( 0, buf, span & 0xffff, span>>>16 );
        // An image with length 0 still goes through writeBank, but the core is not notified.
        if ( span >>> 16 != 0 )
            this.cpuCore.memoryChanged();
        return selectedFile;
    }
}
