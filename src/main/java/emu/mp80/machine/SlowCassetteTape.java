/*
 * Builds cassette tone tables from the clock and refills them as square waves whenever the tone
 * level changes. The constructor passes the clock divided by 1000, 2000 and 4000 to
 * ToneTable.create. setToneLevel scales a level into an amplitude, fills all six tables, hands
 * them to ToneTable.release and returns the amplitude.
 */
package emu.mp80.machine;

import hal8999.core.devices.TapeBase;
import hal8999.core.sound.ToneTable;
import hal8999.m80.MachineConfig;

public final class SlowCassetteTape extends TapeBase {

    private static void fillWave(int[] wave, int amplitude, boolean odd,
            int d) {

        int m = wave.length;

        double a = 2 * Math.PI * d / m, p = Math.PI;

        for (int i = 0; i < m; ++i) {

            // The sine is shifted by pi, so each cycle starts low; samples near a zero crossing
            // take their side from the sign of the cosine, and d sets the number of cycles per
            // table.
            double y = Math.sin((a * i) + p);

            if (y < -0.01d)

                wave[i] = 0;

            else if (y > 0.01d)

                wave[i] = amplitude;

            else

                wave[i] = Math.cos((a * i) + p) > 0d ? amplitude : 0;
        }
    }

    public SlowCassetteTape(MachineConfig config) {

        super(config, 1);

        int clock = config.clocks[1];

        tones = ToneTable.create(

                (int) Math.round(clock / 1000.0),
                (int) Math.round(clock / 2000.0),
                (int) Math.round(clock / 4000.0));
    }

    public final int setToneLevel(int level) {

        // compute the new level for the tone

        if (level > 0) {

            // Level 5 gives 0x4000 and level 1 gives 0x400; after the OR, level 3 gives 0x1040 and
            // level 0 gives 64.
            level = 0x4000 >>> (5 - level);
        }

        level |= 64;

        // fill the six wave tables with the new level

        fillWave(tones[0], level, false, 1);
        // Tables 1 and 4 hold two cycles; the other tables hold one.
        fillWave(tones[1], level, false, 2);
        fillWave(tones[2], level, false, 1);

        fillWave(tones[3], level, false, 1);
        fillWave(tones[4], level, false, 2);
        fillWave(tones[5], level, false, 1);

        ToneTable.release(tones);

        return level;
    }

    //-------------------------------------------------------------------------;
    //  Reset the cassette peripheral.                                         ;
    //-------------------------------------------------------------------------;

    public final void reset() {

        // setup the internal state fields

        super.reset();

        // the motor is OFF

        setMotor(false);
    }

    protected final void clearBits() {

        super.clearBits();
    }
}
