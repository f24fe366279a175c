/*
 * Emulates a keyboard matrix as active-low row bytes, where a cleared bit means a pressed key. Key
 * codes carry the row in bits 8–15 and the column mask in bits 0–7. pressMapped and releaseMapped
 * look codes up in keyMap, which bindKey fills, while pressCode and releaseCode take codes
 * directly. scanColumns and getRowMask read the selected rows and merge in rows that share a
 * pressed column, which mimics matrix ghosting. tick drives the key repeat stages and toggles one
 * strobe key at a fixed interval.
 */
package emu.mp80.machine;

import hal8999.core.devices.InputBase;
import hal8999.core.hardware.io.Bus;
import hal8999.m80.MachineConfig;
import hal8999.util.Log;
import hal8999.util.Option;

import java.util.Arrays;

public final class Keyboard extends InputBase implements Bus {

    // keyboard matrix interface

    //-------------------------------------------------------------------------;
    // Key code table, each entry holds two 16-bit halves (see decodeEntry).   ;
    //-------------------------------------------------------------------------;

    private static final int[] keyCodes = {0, 0, -2113633788, 0, 0, 0, 0, -2105507200, 0, -2096987390, 0, -2096609279,
            -2096101375, 25166208, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 134481924, 1208240132, 134350850,
            1208109058, 155191616, 1174554114, 1174685188, 1174947336, 1175471632, 1176520224, 1178617408, 1182811776,
            1191266049, 1191331586, 17057540, 17319688, 18876176, 92276096, 20971840, 121636672, 67073, 132610, 263684,
            525832, 1050128, 2098720, 4195904, 8390272, 16844545, 16910082, 117704452, 117966600, 1192249104,
            1166034304, 1193297696, 1195394880, 33620481, 1107444226, 1107575300, 1107837448, 1108361744, 1109410336,
            1111507520, 1115701888, 1124156161, 1124221698, 1124352772, 1124614920, 1125139216, 1126187808, 1128284992,
            1132479360, 1140933633, 1140999170, 1141130244, 1141392392, 1141916688, 1142965280, 1145062464, 1149256832,
            1157711105, 1157776642, 1157907716, 84411656, 84935952, 85984544, 88081728, 1199589248, 0, 33686018,
            33817092, 34079240, 34603536, 35652128, 37749312, 41943680, 50397953, 50463490, 50594564, 50856712,
            51381008, 52429600, 54526784, 58721152, 67175425, 67240962, 67372036, 67634184, 68158480, 69207072,
            71304256, 75498624, 83952897, 84018434, 84149508, 1158169864, 1158694160, 1159742752, 1161839105, 0,
            352589060, 352392449, 302518792, 339743808, 302256644, 322966336, 320869152, 386930448, 387979040,
            386406152, 302060033, 356521280, 360715648, 335614977, 319820560, 268701700, 287314208, 285282561,
            268963848, 268570626, 386144004, 285479172, 286265616, 390076224, 276828288, 285348098, 268505089,
            289411392, 335680514, 343938176, 302125570, 336073736, 0, 1730176800, 1695048968, 1696621856, 1729128208,
            1732273984, 1711367681, 1711826440, 1646289440, 1712350736, 1713399328, 1715496512, 1719690880, 1728145153,
            1728210690, 1694786820, 621815056, 638068232, 572531232, 638592528, 639641120, 641738304, 605037584,
            578822784, 587277057, 654583556, 570696196, 620832001, 571482640, 604251140, 604054529, 570958344,
            604120066, 570565122, 621028612, 612377728, 604513288, 606086176, 587342594, 637675010, 655370000,
            587735816, 574628416, 608183360, 637806084, 624960832, 629155200, 587473668, 591405888, 622863648,
            658515776, 589308704, 645932672, 654386945, 654452482, 595600256, 588260112, 656418592, 654845704,
            662710144, 637609473, 620897538, 570499585, 621290760, 285741320, 269488144, 270536736, 272633920,
            304091680, 335811588, 303043088, 306188864, 318903042, 327160704, 319034116, 319296264, 310383232,
            318837505, 336598032, 352457986, 337646624, 353375504, 371201568, 373298752, 377493120, 385947393,
            386012930, 369169921, 0, 0, 0, 0, 0, 0, 0, 0};

    //-------------------------------------------------------------------------;
    // Return the upper or the lower half of a key code table entry.           ;
    //-------------------------------------------------------------------------;

    protected final int decodeEntry(int k, boolean flag) {

        // Each table entry packs two 16-bit values; flag true returns the upper half and false the
        // lower, and k must index inside the table.
        int i = keyCodes[k];

        return flag ? (i >>> 16) : (i & 65535);
    }

    protected final int encodeKey(int i) {

        // Moves bits 4–11 of i up to bits 8–15 as the row and turns bits 0–2 into a one-hot column
        // mask; i = 0x23 gives 0x0208, which is row 2, bit 3.
        return ((i & 0x0ff0) << 4) | (1 << (i & 7));

    } private int[] matrix;

    /**
     * Four option toggles, allocated only with a keyboard layout; toggle 0 is SHIFT lock, which
     * readRow reads.
     */
    private boolean[] toggles;

    /**
     * Repeat timing in tick calls: setRepeatRate sets repeatInterval, repeatCounter counts down,
     * and repeatStage counts expiries up to 3.
     */
    private int repeatInterval, repeatCounter, repeatStage;
    /**
     * strobeRow and strobeMask name the one key that tick toggles; strobeCounter counts down to
     * the next toggle, and zero means it is idle.
     */
    private int strobeCounter, strobeRow; private int strobeMask;

    public Keyboard(MachineConfig config)  {

        // Passes -1 (no auto-fire) unless the kind is MITEC-85A BS, MP-85BS, MP-85mkIIBS or
        // MY BASIC 4000.
        super(config, !config.mitec85aBs
                && !config.mp85Bs
                && !config.mp85mkIIBs
                && !config.my4000 ? -1 : 13);

        // Without a layout eight rows are kept; with one, nineteen rows plus the toggles, so
        // readRow only reaches row 18 when toggles exists.
        if (config.keyboardLayout == null) {

            matrix = new int[8];
        }

        else {

            toggles = new boolean[4];

            matrix = new int[19];
        }

        bindDevice(0x00, config.devices[0]);
    }

    public final void hardReset(boolean flush) {

        super.hardReset(flush);

        // Zeroing the counter stops any repeat in progress.
        repeatCounter = 0;
        repeatStage = 0;

        // if the reset involves a keyboard flush then clear it

        if (flush) {

            // Setting every bit marks all keys released, since presses clear bits.
            Arrays.fill(matrix, 0xff);

            Log.info("Keyboard", "CLEAR");
        }
    }

    /**
     * Bits 0–2 of p select rows 0–2 when clear. For example, p = 6 selects row 0; with row 0 =
     * 0xFE, row 1 = 0xFC and row 2 = 0xFF, i becomes 0xFE, then 0xFC because row 1 shares column
     * 0, and the next pass changes nothing, so 0xFC is returned.
     */
    public final int scanColumns(int p) {

        int i = 0xff;

        for (int j = 0; j < 3; ++j) {

            if ((p & 1) == 0) {

                // Repeats until no row adds a pressed column, since each merge can expose another
                // shared column.
                for (i &= matrix[j]; ; ) {

                    int k = i;

                    // A result other than 0xFF means row 0 and i have a pressed column in common.
                    if ((i | matrix[0]) != 0xff) i &= matrix[0];
                    if ((i | matrix[1]) != 0xff) i &= matrix[1];
                    if ((i | matrix[2]) != 0xff) i &= matrix[2];

                    if (i == k) break;
                }
            }

            p >>>= 1;
        }

        return i;
    }

    private void pressKey(int i) {

        // j is the row from bits 8–15 and k the column mask; bits above 15 are ignored here.
        int j = (i & 0xffff) >>> 8, k = i & 255;

        // A strobe key that is still strobing is pressed only when its counter is idle; the
        // press then restarts the strobe.
        if (!strobeEnabled || j != strobeRow || k != strobeMask) {

            matrix[j] &= (~k);
        }

        else {

            if (strobeCounter == 0) {

                matrix[j] &= (~k);

                strobeCounter = strobeInterval;
            }
        }
    }

    public final int readRow(int r) {

        // Rows the matrix lacks read all keys up. SHIFT lock (toggle 0) holds the BS keyboard's
        // SHIFT, row 18 bit 0, down.
        if (r >= matrix.length) return 0xff;

        return (r == 18 && toggles[0]) ? matrix[r] & 0xfe : matrix[r];
    }

    /**
     * Unlike scanColumns, a set bit of p selects a row, so only row r (0–7) is read; any r from 8
     * to 31 leaves i at 0xFF. The closure runs over all eight rows and the low four bits are then
     * inverted, so an all-released matrix gives 0xF0.
     */
    public final int getRowMask(int r) {

        int p = 1 << r, i = 0xff;

        for (int j = 0; j < 8; ++j) {

            if ((p & 1) == 1) {

                for (i &= matrix[j]; ; ) {

                    int k = i;

                    if ((i | matrix[0]) != 0xff) i &= matrix[0];
                    if ((i | matrix[1]) != 0xff) i &= matrix[1];
                    if ((i | matrix[2]) != 0xff) i &= matrix[2];
                    if ((i | matrix[3]) != 0xff) i &= matrix[3];
                    if ((i | matrix[4]) != 0xff) i &= matrix[4];
                    if ((i | matrix[5]) != 0xff) i &= matrix[5];
                    if ((i | matrix[6]) != 0xff) i &= matrix[6];
                    if ((i | matrix[7]) != 0xff) i &= matrix[7];

                    if (i == k) break;
                }
            }

            p >>>= 1;
        }

        return (i ^ 0xf);
    }


    //-------------------------------------------------------------------------;
    // Press/release a key on the keyboard matrix.                             ;
    //-------------------------------------------------------------------------;

    public final boolean pressMapped(int k) {

        // A keyMap entry of -1 marks an unbound key; the return value tells whether the key was
        // handled.
        if (keyMap[k] != -1) {

            pressKey(keyMap[k]); return true;
        }

        return false;
    }

    public final boolean releaseMapped(int k) {

        if (keyMap[k] != -1) {

            // The upper 16 bits of the entry are dropped before the row and mask are split.
            int i = keyMap[k] & 0xffff, j = i >>> 8, l = i & 255;

            if (strobeEnabled && j == strobeRow) {

                // Releasing the strobe key stops its counter, so tick no longer toggles it.
                if (l == strobeMask) {

                    strobeCounter = 0;
                }
            }

            // Setting the mask bits marks the key released, even if it was never pressed.
            matrix[j] |= l; return true;
        }

        return false;
    }

    public final void pressCode(int k) { pressKey(k); }

    public final void releaseCode(int k) {

        int i = k & 0xffff, j = i >>> 8, l = i & 255;

        if (strobeEnabled && j == strobeRow) {

            if (l == strobeMask) {

                strobeCounter = 0;
            }
        }

        matrix[j] |= l;
    }

    /**
     * Flips toggle k and returns its new state; this needs a keyboard layout, because toggles is
     * only allocated then.
     */
    public final boolean toggleOption(int k) { return toggles[k] = !toggles[k]; }

    /**
     * Builds the option for id 0, 1 or 2; any other id returns null.
     */
    public static final Option createOption(int id) {

        Option option = null;

        switch (id) {

            case 0: {

                int[] values = new int[] { 250, 300, 375, 500, 750, 1500, 3000 };

                option = new Option(values, "", " cpm", 500);

                break;
            }

            case 1: {

                option = new Option(new String[] { "SHIFT Lock", null, null, null },

                        new int[] { 0, -1, -2, -3 }, 255);

                break;
            }

            case 2: {

                option = new Option(new int[] { 5, 10, 20 }, "", " shots/sec", -10);

                break;
            }
        }

        return option;
    }

    public final void setRepeatRate(int interval) {

        // The rate is divided into 18000, so 500 gives 36 ticks per stage, and 0 throws
        // ArithmeticException.
        repeatInterval = 18000 / interval;
    }

    protected final void resetStrobe() {

        setStrobe(0x00, 0);
    }

    protected final void setStrobe(int row, int bit) {

        strobeRow = row;
        // Bits above 7 leave a zero mask after the & 255, so no key matches the strobe.
        strobeMask = (1 << bit) & 255;
    }

    //-------------------------------------------------------------------------;
    // Bind a key to a matrix row and bit, ignoring invalid rows and bits.     ;
    //-------------------------------------------------------------------------;

    protected final void bindKey(int k, int r, int b, int c) {

        // Packs c into bits 16 and up, the row into bits 8–15 and a one-hot bit below; r = 2, b =
        // 3, c = 1 gives 0x10208.
        if (r >= 0 && r < matrix.length) {

            if (b >= 0 && b <= 7) {

                keyMap[k] = c << 16 | r << 8 | 1 << b;
            }
        }
    }

    //-------------------------------------------------------------------------;
    // Process the repeat counter and the current strobe key.                  ;
    //-------------------------------------------------------------------------;

    public final void tick() {

        // Each expiry before stage 3 adds another interval and advances the stage. At stage 3 the
        // counter is not reloaded, and if the head queue entry holds a key it is cleared to -1 and
        // the head moves on, wrapping at 256.
        if (repeatCounter > 0 && --repeatCounter <= 0) {

            if (repeatStage == 3) {

                if (queue.buffer[queue.head] != -1) {

                    queue.buffer[queue.head] = -1;
                    queue.head = (queue.head + 1) & 255;
                    queue.update();
                }
            }

            else {

                ++repeatStage;

                repeatCounter += repeatInterval;
            }
        }

        if (strobeCounter > 0 && --strobeCounter <= 0) {

            // XOR flips the strobe key between pressed and released on each expiry, and the
            // counter keeps reloading until the key is released.
            matrix[strobeRow] ^= strobeMask;

            strobeCounter += strobeInterval;
        }
    }

}
