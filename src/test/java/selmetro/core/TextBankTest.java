/*
 * Checks the game's text bank on the shared phone: loadBtpFile reading a test file, setText
 * keeping its own copy of the bytes, and format putting a padded name in place of a percent sign.
 */
package selmetro.core;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import app.GameLoop;
import app.Phone;

public class TextBankTest {
    static GameMidlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start();
    }

    @Test
    public void aBankReadsIdsAndEscapesSkipsCommentsAndLeavesMissingIdsEmpty() throws Exception {
        byte[][] bank = midlet.btpData;
        // The loop stays stopped while btpData points at the test bank; the finally block puts the
        // game's bank back and resumes the loop even when an assert fails.
        GameLoop.stop();
        try {
            midlet.loadBtpFile("/bank-test.btp");
            // The loaded bank has 1013 entries, and ids the file leaves out read as zero-length
            // arrays rather than null, as entries 1, 4 and 1012 show.
            assertEquals(1013, midlet.btpData.length);
            assertEquals("Zero", text(0));
            assertEquals("", text(1));
            assertEquals("Line\none\ttab", text(2));
            assertEquals("Windows", text(3));
            assertEquals("", text(4));
            assertEquals("last", text(5));
            assertEquals(0, midlet.btpData[1012].length);
        } finally {
            midlet.btpData = bank;
            GameLoop.resume();
        }
    }

    @Test
    public void setTextKeepsACopyOfTheBytes() {
        byte[] old = midlet.btpData[1000];
        byte[] buffer = "12".getBytes();
        midlet.setText(1000, buffer);
        buffer[0] = '9';
        assertEquals("12", text(1000));
        midlet.btpData[1000] = old;
    }

    @Test
    public void formatPutsTheNameWithoutItsPaddingAtTheFirstPercent() {
        byte[] name = { 'A', 'C', 'E', ' ', 0, 0 };
        // Only the first percent sign is replaced, by ACE with its trailing space and zero bytes
        // dropped; the second stays, and a template without one comes back unchanged.
        assertEquals("ACE a gagne % !", new String(midlet.format("% a gagne % !".getBytes(), name)));
        assertEquals("sans nom", new String(midlet.format("sans nom".getBytes(), name)));
    }

    static String text(int id) {
        return new String(midlet.btpData[id]);
    }
}
