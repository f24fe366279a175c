package emu.mp80.machine;

import hal8999.core.devices.TapeBase;
import hal8999.core.sound.ToneTable;
import hal8999.m80.MachineConfig;
import hal8999.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Cassette recorder whose tone tables are sized from clock 1, and which decodes the lengths of
 * written pulse runs back into bytes for the record file.
 */
public final class CassetteTape extends TapeBase {

    private int gapLength = 0, runLength = 0;

    // recorder state

    private static void fillWave(int[] wave, int amplitude, boolean odd,
            int d) {

        // Fills the table with d square-wave periods at the given amplitude. Samples with sine
        // below -0.01 are 0 and those above 0.01 are the amplitude. Near a zero crossing the sign
        // of the cosine picks the level. The phase of pi makes the table start low.
        int m = wave.length;

        double a = 2 * Math.PI * d / m, p = Math.PI;

        for (int i = 0; i < m; ++i) {

            double y = Math.sin((a * i) + p);

            if (y < -0.01d)

                wave[i] = 0;

            else if (y > 0.01d)

                wave[i] = amplitude;

            else

                wave[i] = Math.cos((a * i) + p) > 0d ? amplitude : 0;
        }
    }

    private int pulseCount, mark, bitIndex, byteValue;
    private int runThreshold, longPulseLimit, shortPulseLimit;

    public CassetteTape(MachineConfig config) {

        super(config, 1);

        pulseCount = 0;
        bitIndex = -1;
        byteValue = 0;

        int clock = config.clocks[1];

        // The rounded clock divided by 1200, 2400 and 4800; a clock of 2400000 gives 2000, 1000
        // and 500.
        int l = (int) Math.round(clock / 1200d),
            m = (int) Math.round(clock / 2400d),
            s = (int) Math.round(clock / 4800d);

        tones = ToneTable.create(l, m, s);

        // runs longer than this threshold count as long pulses

        runThreshold = (tones[0].length + tones[2].length) / 4;

        // Each long run adds one 0 bit, and two short runs in a row add one 1 bit.
        longPulseLimit = 1;
        shortPulseLimit = 2;
    }

    public final int read() {

        // Without input, reads return 0 and neither the spinner nor the tape advances.
        if (input == null) return 0;

            int bit = input.read();

        // update the spinner

        if (counter == 0) {

            Log.write(0, spinner[spinIndex] +

                    Log.pad(input.progress(), 3) + "%", false);

            spinIndex = (spinIndex + 1) & 3;
        }

        // Wraps at 0x4000, so the spinner steps once every 16384 bits.
        counter = (counter + 1) & 0x3fff;

        // add the next input bit

        advance();

        // and return it

        return bit;
    }

    //-------------------------------------------------------------------------;
    //  Decode the lengths of the written pulse runs into bytes and append     ;
    //  each complete byte to the record file.                                 ;
    //-------------------------------------------------------------------------;

    public final void write(int bit) {

        // a value of 32 counts as a gap sample after a run has started

        if (bit == 32) {

            // Gap samples before the first run are ignored, so leading silence never starts a run.
            if (runLength > 0) gapLength++;

            return;
        }

        // no gap yet, so the current run goes on

        if (gapLength == 0) {

            runLength++; return;
        }

        // The first sample after a gap closes the previous run and counts as sample one of the
        // next run.
        int l = runLength;

        gapLength = 0;
        runLength = 1;

        if (l > runThreshold) {

            // A long run after half a short pair drops both the pair and this run.
            if (mark > 0) { mark = 0; return; }

            if (++pulseCount == longPulseLimit) {

                ++bitIndex; pulseCount = 0;
            }
        }

        else {

            if (pulseCount > 0) { pulseCount = 0; return; }

            // Short runs are ignored until a first long run has moved bitIndex off -1.
            if (bitIndex == -1) return;

            if (++mark == shortPulseLimit) {

                // bitIndex is where the next bit goes; a long run leaves a 0 there by only
                // advancing.
                byteValue |= 1 << bitIndex ++; mark = 0;
            }
        }

        // A byte completes once bitIndex passes 8 with bit 8 set: a leading long run, eight data
        // bits, then a short pair. Only bits 0-7 are stored.
        if (bitIndex < 9) return;
        if ((byteValue & 0x0100) == 0) return;

        // clear the bit accumulator, reset the state fields and save

        bit = byteValue & 255;

        byteValue = 0;
        bitIndex = -1;

        mark = 0;
        pulseCount = 0;

        // Without a file the byte is dropped, but the decoder state has already been reset.
        if (file == null) return;

        try {

            if (raf == null) {

                // open the file in read/write mode and position it at the end

                raf = new RandomAccessFile(file, "rw");

                // Appending keeps earlier records, and recordStarted runs once per opening of the
                // file.
                raf.seek(raf.length()); recordStarted();
            }

            raf.write(bit);

            // update the spinner

            if (counter == 0) {

                Log.write(0, writeSpinner[spinIndex], false);

                spinIndex = (spinIndex + 1) & 3;
            }

            // The record spinner steps once every 16 bytes.
            counter = (counter + 1) & 15;
        }
        catch (IOException io) {

            // The byte is lost, but decoding goes on with the next run.
            Log.error("CMT[RECORDER]", io);
        }
    }

    //-------------------------------------------------------------------------;
    //  Change the volume of the CMT tone signal.                              ;
    //-------------------------------------------------------------------------;

    public final int setToneLevel(int level) {

        // compute the new level for the tone

        if (level > 0) {

            // Levels 1 to 5 become 0x400 to 0x4000; zero and negative levels are kept as they are.
            level = 0x4000 >>> (5 - level);
        }

        // Level 3 gives 0x1040, and level 0 gives 64.
        level |= 64;

        // fill the six wave tables with the new level

        fillWave(tones[0], level, false, 1);
        // Tables 1 and 4 hold two periods, and the others hold one.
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

    /**
     * Clears the pulse decoder before the base state, so a new record starts at the leading long
     * run.
     */
    protected final void clearBits() {

        gapLength = 0;
        runLength = 0;

        mark = 0;
        pulseCount = 0;

        bitIndex = -1;
        byteValue = 0;

        super.clearBits();
    }
}
