package app;

import selmetro.core.Display;
import selmetro.util.DataBuffer;

/**
 * Holds the display, the thirteen slot channels and one board channel; isLoaded sets up all
 * fourteen channels with fixed values.
 */
public final class Game {
    static boolean globalFlag = false;

    public Display display;

    public DataBuffer sourceBuffer;

    public Channel boardState;

    public Channel[] slots;

    public byte cursorRow = 0;

    public boolean hintFlag;

    // Creates the slot channels and the board channel where missing, then fills in
    // each channel's data, level and parameter tables.
    public boolean isLoaded() {
        // An existing slots array is kept as it is. If it holds fewer than 13 entries, the loop
        // below throws ArrayIndexOutOfBoundsException, because it always walks indices 0 to 12.
        if(this.slots == null) {
            this.slots = new Channel[13];
        }
        int n;
        // Only empty entries get a new Channel, so channels that already exist are reused. Calling
        // isLoaded again writes the same values into the same objects and runs each update again,
        // rather than starting from fresh channels.
        for(n = 0; n < 13; ++n) {
            if(this.slots[n] == null) {
                this.slots[n] = new Channel(this);
            }
        }

        if(this.boardState == null) {
            this.boardState = new Channel(this);
        }

        // Needs display to be set and display.btpData to hold at least 975 entries: the slots read
        // entries 963 to 974, each slot a different one. Each channel's data, sampleRate, levels,
        // params and setParam values are all written before its update call, so update sees the
        // complete setup.
        Channel ch9 = this.slots[9];
        ch9.data = this.display.btpData[973];
        // Slots 9, 7, 11, 5, 3 and 1 use sampleRate 1. Slots 12, 10, 8, 6, 4 and 2 use 0. Slot 0
        // and the board channel use 1 again.
        ch9.sampleRate = 1;
        // Each channel gets five level entries, written in the order 0, 1, 3, 2, 4. They are
        // separate array slots, so the order does not change the result, but every channel's
        // levels array needs at least 5 entries.
        ch9.levels[0] = 9;
        ch9.levels[1] = 8;
        ch9.levels[3] = 7;
        ch9.levels[2] = 9;
        ch9.levels[4] = 9;
        // Twelve params entries, 0 to 11, are set on every channel. Entries 0, 2, 3, 4, 7, 8, 9
        // and 11 get the same values on every channel (13, 2, 16, 4, 1, 5, 0, 3). Entries 1, 5, 6
        // and 10 change from channel to channel.
        ch9.params[7] = 1;
        ch9.params[9] = 0;
        ch9.params[11] = 3;
        ch9.params[4] = 4;
        ch9.params[2] = 2;
        ch9.params[1] = 10;
        ch9.params[8] = 5;
        ch9.params[5] = 9;
        ch9.params[6] = 8;
        // params[10] increases by one through the configuration order: 17 here, then 18, 19 and so
        // on up to 28 for slot 2. Slot 0 and the board channel then reuse 19, the same value slot
        // 11 gets.
        ch9.params[10] = 17;
        ch9.params[3] = 16;
        ch9.params[0] = 13;
        // setParam is called for indices 0 to 16 on every channel: 17 calls, each taking two
        // further values. Any channel type used here must accept index 16.
        ch9.setParam(0, 2, 0);
        ch9.setParam(1, 2, 0);
        ch9.setParam(2, 0, 0);
        ch9.setParam(3, 2, 2);
        ch9.setParam(4, 0, 0);
        ch9.setParam(5, 0, 0);
        ch9.setParam(6, 1, 0);
        ch9.setParam(7, 1, 2);
        ch9.setParam(8, 0, 0);
        ch9.setParam(9, 0, 0);
        ch9.setParam(10, 0, 0);
        ch9.setParam(11, 1, 0);
        ch9.setParam(12, 3, 0);
        ch9.setParam(13, 0, 0);
        ch9.setParam(14, 0, 0);
        ch9.setParam(15, 0, 0);
        ch9.setParam(16, 8, 0);
        ch9.update();

        // Slots are set up in the order 9, 7, 11, 5, 3, 1, 12, 10, 8, 6, 4, 2 and then 0, not in
        // index order. Every block has the same shape, so an added slot needs all of its fields
        // plus all 17 setParam calls before its update.
        Channel ch7 = this.slots[7];
        ch7.data = this.display.btpData[969];
        ch7.sampleRate = 1;
        ch7.levels[0] = 10;
        ch7.levels[1] = 8;
        ch7.levels[3] = 7;
        ch7.levels[2] = 8;
        ch7.levels[4] = 7;
        ch7.params[7] = 1;
        ch7.params[9] = 0;
        ch7.params[11] = 3;
        ch7.params[4] = 4;
        ch7.params[2] = 2;
        ch7.params[1] = 10;
        ch7.params[8] = 5;
        ch7.params[5] = 6;
        ch7.params[6] = 8;
        ch7.params[10] = 18;
        ch7.params[3] = 16;
        ch7.params[0] = 13;
        ch7.setParam(0, 2, 0);
        ch7.setParam(1, 2, 0);
        ch7.setParam(2, 0, 0);
        ch7.setParam(3, 2, 0);
        ch7.setParam(4, 7, 0);
        ch7.setParam(5, 0, 2);
        ch7.setParam(6, 1, 0);
        ch7.setParam(7, 0, 0);
        ch7.setParam(8, 0, 0);
        ch7.setParam(9, 0, 0);
        ch7.setParam(10, 5, 0);
        ch7.setParam(11, 0, 0);
        ch7.setParam(12, 0, 2);
        ch7.setParam(13, 0, 0);
        ch7.setParam(14, 0, 0);
        ch7.setParam(15, 0, 0);
        ch7.setParam(16, 0, 0);
        ch7.update();

        Channel ch11 = this.slots[11];
        ch11.data = this.display.btpData[963];
        ch11.sampleRate = 1;
        ch11.levels[0] = 8;
        ch11.levels[1] = 7;
        ch11.levels[3] = 7;
        ch11.levels[2] = 8;
        ch11.levels[4] = 9;
        ch11.params[7] = 1;
        ch11.params[9] = 0;
        ch11.params[11] = 3;
        ch11.params[4] = 4;
        ch11.params[2] = 2;
        ch11.params[1] = 12;
        ch11.params[8] = 5;
        ch11.params[5] = 6;
        ch11.params[6] = 9;
        ch11.params[10] = 19;
        ch11.params[3] = 16;
        ch11.params[0] = 13;
        ch11.setParam(0, 0, 0);
        ch11.setParam(1, 0, 0);
        ch11.setParam(2, 1, 1);
        ch11.setParam(3, 5, 1);
        ch11.setParam(4, 0, 0);
        ch11.setParam(5, 0, 0);
        ch11.setParam(6, 1, 0);
        ch11.setParam(7, 0, 0);
        ch11.setParam(8, 1, 4);
        ch11.setParam(9, 0, 0);
        ch11.setParam(10, 3, 1);
        ch11.setParam(11, 0, 0);
        ch11.setParam(12, 5, 0);
        ch11.setParam(13, 0, 0);
        ch11.setParam(14, 1, 0);
        ch11.setParam(15, 0, 0);
        ch11.setParam(16, 0, 0);
        ch11.update();

        Channel ch5 = this.slots[5];
        ch5.data = this.display.btpData[965];
        ch5.sampleRate = 1;
        ch5.levels[0] = 7;
        ch5.levels[1] = 7;
        ch5.levels[3] = 8;
        ch5.levels[2] = 8;
        ch5.levels[4] = 9;
        ch5.params[7] = 1;
        ch5.params[9] = 0;
        ch5.params[11] = 3;
        ch5.params[4] = 4;
        ch5.params[2] = 2;
        ch5.params[1] = 12;
        ch5.params[8] = 5;
        ch5.params[5] = 7;
        ch5.params[6] = 9;
        ch5.params[10] = 20;
        ch5.params[3] = 16;
        ch5.params[0] = 13;
        ch5.setParam(0, 0, 0);
        ch5.setParam(1, 0, 0);
        ch5.setParam(2, 0, 0);
        ch5.setParam(3, 2, 2);
        ch5.setParam(4, 6, 0);
        ch5.setParam(5, 0, 0);
        ch5.setParam(6, 0, 0);
        ch5.setParam(7, 0, 0);
        ch5.setParam(8, 2, 0);
        ch5.setParam(9, 0, 0);
        ch5.setParam(10, 2, 3);
        ch5.setParam(11, 0, 0);
        ch5.setParam(12, 1, 0);
        ch5.setParam(13, 0, 0);
        ch5.setParam(14, 0, 0);
        ch5.setParam(15, 0, 0);
        ch5.setParam(16, 7, 0);
        ch5.update();

        Channel ch3 = this.slots[3];
        ch3.data = this.display.btpData[964];
        ch3.sampleRate = 1;
        ch3.levels[0] = 7;
        ch3.levels[1] = 7;
        ch3.levels[3] = 7;
        ch3.levels[2] = 8;
        ch3.levels[4] = 8;
        ch3.params[7] = 1;
        ch3.params[9] = 0;
        ch3.params[11] = 3;
        ch3.params[4] = 4;
        ch3.params[2] = 2;
        ch3.params[1] = 10;
        ch3.params[8] = 5;
        ch3.params[5] = 7;
        ch3.params[6] = 9;
        ch3.params[10] = 21;
        ch3.params[3] = 16;
        ch3.params[0] = 13;
        ch3.setParam(0, 0, 0);
        ch3.setParam(1, 0, 0);
        ch3.setParam(2, 0, 0);
        ch3.setParam(3, 2, 1);
        ch3.setParam(4, 5, 0);
        ch3.setParam(5, 0, 0);
        ch3.setParam(6, 1, 0);
        ch3.setParam(7, 1, 0);
        ch3.setParam(8, 0, 0);
        ch3.setParam(9, 0, 0);
        ch3.setParam(10, 3, 2);
        ch3.setParam(11, 0, 0);
        ch3.setParam(12, 4, 0);
        ch3.setParam(13, 0, 0);
        ch3.setParam(14, 0, 0);
        ch3.setParam(15, 0, 0);
        ch3.setParam(16, 6, 0);
        ch3.update();

        Channel ch1 = this.slots[1];
        ch1.data = this.display.btpData[970];
        ch1.sampleRate = 1;
        ch1.levels[0] = 7;
        ch1.levels[1] = 7;
        ch1.levels[3] = 7;
        ch1.levels[2] = 7;
        ch1.levels[4] = 7;
        ch1.params[7] = 1;
        ch1.params[9] = 0;
        ch1.params[11] = 3;
        ch1.params[4] = 4;
        ch1.params[2] = 2;
        ch1.params[1] = 10;
        ch1.params[8] = 5;
        ch1.params[5] = 6;
        ch1.params[6] = 9;
        ch1.params[10] = 22;
        ch1.params[3] = 16;
        ch1.params[0] = 13;
        ch1.setParam(0, 2, 0);
        ch1.setParam(1, 2, 0);
        ch1.setParam(2, 0, 0);
        ch1.setParam(3, 2, 0);
        ch1.setParam(4, 2, 0);
        ch1.setParam(5, 0, 0);
        ch1.setParam(6, 1, 8);
        ch1.setParam(7, 0, 0);
        ch1.setParam(8, 3, 0);
        ch1.setParam(9, 0, 0);
        ch1.setParam(10, 0, 4);
        ch1.setParam(11, 0, 0);
        ch1.setParam(12, 2, 0);
        ch1.setParam(13, 0, 0);
        ch1.setParam(14, 1, 0);
        ch1.setParam(15, 0, 0);
        ch1.setParam(16, 3, 0);
        ch1.update();

        Channel ch12 = this.slots[12];
        ch12.data = this.display.btpData[968];
        // This is the first of the six slots that use sampleRate 0.
        ch12.sampleRate = 0;
        ch12.levels[0] = 9;
        ch12.levels[1] = 8;
        ch12.levels[3] = 6;
        ch12.levels[2] = 10;
        ch12.levels[4] = 8;
        ch12.params[7] = 1;
        ch12.params[9] = 0;
        ch12.params[11] = 3;
        ch12.params[4] = 4;
        ch12.params[2] = 2;
        ch12.params[1] = 11;
        ch12.params[8] = 5;
        ch12.params[5] = 6;
        ch12.params[6] = 9;
        ch12.params[10] = 23;
        ch12.params[3] = 16;
        ch12.params[0] = 13;
        ch12.setParam(0, 1, 0);
        ch12.setParam(1, 1, 0);
        ch12.setParam(2, 0, 0);
        ch12.setParam(3, 2, 0);
        ch12.setParam(4, 4, 0);
        ch12.setParam(5, 0, 0);
        ch12.setParam(6, 0, 0);
        ch12.setParam(7, 0, 0);
        ch12.setParam(8, 2, 0);
        ch12.setParam(9, 0, 0);
        ch12.setParam(10, 1, 1);
        ch12.setParam(11, 2, 1);
        ch12.setParam(12, 6, 0);
        ch12.setParam(13, 1, 0);
        ch12.setParam(14, 0, 0);
        ch12.setParam(15, 1, 0);
        ch12.setParam(16, 0, 0);
        ch12.update();

        Channel ch10 = this.slots[10];
        ch10.data = this.display.btpData[966];
        ch10.sampleRate = 0;
        ch10.levels[0] = 10;
        ch10.levels[1] = 7;
        ch10.levels[3] = 6;
        ch10.levels[2] = 9;
        ch10.levels[4] = 8;
        ch10.params[7] = 1;
        ch10.params[9] = 0;
        ch10.params[11] = 3;
        ch10.params[4] = 4;
        ch10.params[2] = 2;
        ch10.params[1] = 11;
        ch10.params[8] = 5;
        ch10.params[5] = 6;
        ch10.params[6] = 8;
        ch10.params[10] = 24;
        ch10.params[3] = 16;
        ch10.params[0] = 13;
        ch10.setParam(0, 1, 0);
        ch10.setParam(1, 1, 0);
        ch10.setParam(2, 0, 0);
        ch10.setParam(3, 0, 0);
        ch10.setParam(4, 1, 0);
        ch10.setParam(5, 0, 1);
        ch10.setParam(6, 1, 0);
        ch10.setParam(7, 0, 0);
        ch10.setParam(8, 0, 0);
        ch10.setParam(9, 0, 0);
        ch10.setParam(10, 4, 1);
        ch10.setParam(11, 9, 1);
        ch10.setParam(12, 11, 1);
        ch10.setParam(13, 0, 0);
        ch10.setParam(14, 0, 0);
        ch10.setParam(15, 0, 0);
        ch10.setParam(16, 1, 0);
        ch10.update();

        Channel ch8 = this.slots[8];
        ch8.data = this.display.btpData[972];
        ch8.sampleRate = 0;
        ch8.levels[0] = 8;
        ch8.levels[1] = 8;
        ch8.levels[3] = 8;
        ch8.levels[2] = 8;
        ch8.levels[4] = 7;
        ch8.params[7] = 1;
        ch8.params[9] = 0;
        ch8.params[11] = 3;
        ch8.params[4] = 4;
        ch8.params[2] = 2;
        ch8.params[1] = 12;
        ch8.params[8] = 5;
        ch8.params[5] = 6;
        ch8.params[6] = 7;
        ch8.params[10] = 25;
        ch8.params[3] = 16;
        ch8.params[0] = 13;
        ch8.setParam(0, 3, 0);
        ch8.setParam(1, 3, 0);
        ch8.setParam(2, 0, 0);
        ch8.setParam(3, 2, 0);
        ch8.setParam(4, 0, 0);
        ch8.setParam(5, 0, 2);
        ch8.setParam(6, 1, 10);
        ch8.setParam(7, 1, 10);
        ch8.setParam(8, 4, 0);
        ch8.setParam(9, 0, 0);
        ch8.setParam(10, 4, 1);
        ch8.setParam(11, 8, 0);
        ch8.setParam(12, 10, 2);
        ch8.setParam(13, 0, 0);
        ch8.setParam(14, 0, 0);
        ch8.setParam(15, 0, 0);
        ch8.setParam(16, 2, 0);
        ch8.update();

        Channel ch6 = this.slots[6];
        ch6.data = this.display.btpData[967];
        ch6.sampleRate = 0;
        ch6.levels[0] = 9;
        ch6.levels[1] = 7;
        ch6.levels[3] = 6;
        ch6.levels[2] = 9;
        ch6.levels[4] = 7;
        ch6.params[7] = 1;
        ch6.params[9] = 0;
        ch6.params[11] = 3;
        ch6.params[4] = 4;
        ch6.params[2] = 2;
        ch6.params[1] = 11;
        ch6.params[8] = 5;
        ch6.params[5] = 6;
        ch6.params[6] = 8;
        ch6.params[10] = 26;
        ch6.params[3] = 16;
        ch6.params[0] = 13;
        ch6.setParam(0, 2, 0);
        ch6.setParam(1, 2, 0);
        ch6.setParam(2, 0, 0);
        ch6.setParam(3, 2, 0);
        ch6.setParam(4, 0, 0);
        ch6.setParam(5, 0, 0);
        ch6.setParam(6, 0, 0);
        ch6.setParam(7, 0, 0);
        ch6.setParam(8, 3, 0);
        ch6.setParam(9, 0, 0);
        ch6.setParam(10, 5, 0);
        ch6.setParam(11, 0, 0);
        ch6.setParam(12, 7, 0);
        ch6.setParam(13, 1, 0);
        ch6.setParam(14, 0, 0);
        ch6.setParam(15, 0, 0);
        ch6.setParam(16, 4, 0);
        ch6.update();

        Channel ch4 = this.slots[4];
        ch4.data = this.display.btpData[974];
        ch4.sampleRate = 0;
        ch4.levels[0] = 6;
        ch4.levels[1] = 7;
        ch4.levels[3] = 10;
        ch4.levels[2] = 6;
        ch4.levels[4] = 8;
        ch4.params[7] = 1;
        ch4.params[9] = 0;
        ch4.params[11] = 3;
        ch4.params[4] = 4;
        ch4.params[2] = 2;
        ch4.params[1] = 12;
        ch4.params[8] = 5;
        ch4.params[5] = 6;
        ch4.params[6] = 7;
        ch4.params[10] = 27;
        ch4.params[3] = 16;
        ch4.params[0] = 13;
        ch4.setParam(0, 0, 0);
        ch4.setParam(1, 0, 0);
        ch4.setParam(2, 2, 0);
        ch4.setParam(3, 2, 0);
        ch4.setParam(4, 3, 0);
        ch4.setParam(5, 1, 1);
        ch4.setParam(6, 0, 0);
        ch4.setParam(7, 0, 0);
        ch4.setParam(8, 2, 8);
        ch4.setParam(9, 1, 0);
        ch4.setParam(10, 5, 0);
        ch4.setParam(11, 0, 0);
        ch4.setParam(12, 8, 0);
        ch4.setParam(13, 0, 0);
        ch4.setParam(14, 0, 0);
        ch4.setParam(15, 0, 0);
        ch4.setParam(16, 5, 0);
        ch4.update();

        Channel ch2 = this.slots[2];
        ch2.data = this.display.btpData[971];
        ch2.sampleRate = 0;
        ch2.levels[0] = 9;
        ch2.levels[1] = 6;
        ch2.levels[3] = 6;
        ch2.levels[2] = 8;
        ch2.levels[4] = 6;
        ch2.params[7] = 1;
        ch2.params[9] = 0;
        ch2.params[11] = 3;
        ch2.params[4] = 4;
        ch2.params[2] = 2;
        ch2.params[1] = 11;
        ch2.params[8] = 5;
        ch2.params[5] = 6;
        ch2.params[6] = 8;
        ch2.params[10] = 28;
        ch2.params[3] = 16;
        ch2.params[0] = 13;
        ch2.setParam(0, 0, 0);
        ch2.setParam(1, 0, 0);
        ch2.setParam(2, 0, 0);
        ch2.setParam(3, 2, 0);
        ch2.setParam(4, 0, 0);
        ch2.setParam(5, 0, 0);
        ch2.setParam(6, 1, 0);
        ch2.setParam(7, 1, 0);
        ch2.setParam(8, 0, 0);
        ch2.setParam(9, 0, 0);
        ch2.setParam(10, 5, 0);
        ch2.setParam(11, 0, 0);
        ch2.setParam(12, 9, 0);
        ch2.setParam(13, 0, 0);
        ch2.setParam(14, 0, 0);
        ch2.setParam(15, 0, 0);
        ch2.setParam(16, 0, 0);
        ch2.update();
        ch2.update();

        // Unlike the other slots, slot 0 has no data assigned here. It keeps whatever data its
        // Channel already holds.
        Channel ch0 = this.slots[0];
        ch0.sampleRate = 1;
        // All five of slot 0's levels are 5. They are written again, with the same values, in the
        // board section below.
        ch0.levels[0] = 5;
        ch0.levels[1] = 5;
        ch0.levels[3] = 5;
        ch0.levels[2] = 5;
        ch0.levels[4] = 5;
        ch0.params[7] = 1;
        ch0.params[9] = 0;
        ch0.params[11] = 3;
        ch0.params[4] = 4;
        ch0.params[2] = 2;
        ch0.params[1] = 12;
        ch0.params[8] = 5;
        ch0.params[5] = 6;
        ch0.params[6] = 7;
        ch0.params[10] = 19;
        ch0.params[3] = 16;
        ch0.params[0] = 13;
        ch0.setParam(0, 2, 0);
        ch0.setParam(1, 0, 0);
        ch0.setParam(2, 0, 0);
        ch0.setParam(3, 2, 0);
        ch0.setParam(4, 0, 0);
        ch0.setParam(5, 0, 1);
        ch0.setParam(6, 1, 0);
        ch0.setParam(7, 0, 0);
        ch0.setParam(8, 0, 0);
        ch0.setParam(9, 0, 0);
        ch0.setParam(10, 3, 1);
        ch0.setParam(11, 0, 0);
        ch0.setParam(12, 0, 1);
        ch0.setParam(13, 0, 0);
        ch0.setParam(14, 0, 0);
        ch0.setParam(15, 0, 0);
        ch0.setParam(16, 0, 0);
        ch0.update();

        // The board channel's levels are not written here; slot 0's levels are set again instead.
        this.boardState.sampleRate = 1;
        ch0.levels[0] = 5;
        ch0.levels[1] = 5;
        ch0.levels[3] = 5;
        ch0.levels[2] = 5;
        ch0.levels[4] = 5;
        // The board channel's params and setParam values match slot 0's block exactly. Changing
        // one block without the other makes the two channels differ.
        this.boardState.params[7] = 1;
        this.boardState.params[9] = 0;
        this.boardState.params[11] = 3;
        this.boardState.params[4] = 4;
        this.boardState.params[2] = 2;
        this.boardState.params[1] = 12;
        this.boardState.params[8] = 5;
        this.boardState.params[5] = 6;
        this.boardState.params[6] = 7;
        this.boardState.params[10] = 19;
        this.boardState.params[3] = 16;
        this.boardState.params[0] = 13;
        this.boardState.setParam(0, 2, 0);
        this.boardState.setParam(1, 0, 0);
        this.boardState.setParam(2, 0, 0);
        this.boardState.setParam(3, 2, 0);
        this.boardState.setParam(4, 0, 0);
        this.boardState.setParam(5, 0, 1);
        this.boardState.setParam(6, 1, 0);
        this.boardState.setParam(7, 0, 0);
        this.boardState.setParam(8, 0, 0);
        this.boardState.setParam(9, 0, 0);
        this.boardState.setParam(10, 3, 1);
        this.boardState.setParam(11, 0, 0);
        this.boardState.setParam(12, 0, 1);
        this.boardState.setParam(13, 0, 0);
        this.boardState.setParam(14, 0, 0);
        this.boardState.setParam(15, 0, 0);
        this.boardState.setParam(16, 0, 0);
        // The board channel is updated last, after every slot channel.
        this.boardState.update();
        // This always returns true. A missing display, a too-short btpData, or too-short
        // per-channel arrays show up as exceptions, never as false.
        return true;
    }
}
