/*
 * Checks the high score table in GameScreen: where insertScore puts a score and the player's name,
 * what the high scores screen shows, and how timeBonus comes out. Each test starts from ten known
 * scores, 1000 down to 100 named N0 to N9, with player name ME. @After restores every field the
 * tests change from copies taken in @Before.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import selmetro.core.GameMidlet;

public class HighScoreTest {
    static GameMidlet midlet;
    static GameScreen game;
    long[] scores;
    String[] names;
    byte[] playerName;
    boolean dirty;
    long startTime;
    long endTime;
    int excitement;
    byte startLevel;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start();
        game = midlet.game;
    }

    @Before
    public void setTable() throws Exception {
        Phone.mainMenu();
        // The arrays are cloned because restore copies values back into the game's own arrays with
        // arraycopy. playerName is replaced as a whole, so keeping the reference is enough.
        scores = game.highScores.clone();
        names = game.highScoreNames.clone();
        playerName = game.playerName;
        dirty = game.scoresDirty;
        startTime = game.startTime;
        endTime = game.gameController.endTime;
        excitement = game.gameController.excitement;
        startLevel = game.startLevel;
        for (int i = 0; i < 10; i++) {
            game.highScores[i] = 1000 - 100 * i;
            game.highScoreNames[i] = "N" + i;
        }
        // ME padded with zero bytes to 12 bytes.
        game.playerName = Arrays.copyOf("ME".getBytes(), 12);
    }

    @After
    public void restore() throws Exception {
        Phone.mainMenu();
        System.arraycopy(scores, 0, game.highScores, 0, 10);
        System.arraycopy(names, 0, game.highScoreNames, 0, 10);
        game.playerName = playerName;
        game.scoresDirty = dirty;
        game.highlightLast = false;
        game.startTime = startTime;
        game.gameController.endTime = endTime;
        game.gameController.excitement = excitement;
        game.startLevel = startLevel;
    }

    @Test
    public void aHigherScoreGoesInOrderUnderThePlayersNameAndTheTenthDropsOut() {
        game.scoresDirty = false;
        // 650 falls between 700 at index 3 and 600 at index 4, so it goes in at 4. Each lower
        // entry moves down one place and the last, 100, drops out.
        game.insertScore(650);
        assertArrayEquals(new long[] { 1000, 900, 800, 700, 650, 600, 500, 400, 300, 200 }, game.highScores);
        assertEquals("N3", game.highScoreNames[3]);
        assertEquals(new String(game.playerName), game.highScoreNames[4]);
        assertEquals("N4", game.highScoreNames[5]);
        assertEquals("N8", game.highScoreNames[9]);
        assertTrue(game.scoresDirty);
    }

    @Test
    public void aScoreNotAboveTheTenthChangesNothingAndATieGoesBelowTheEarlierScore() {
        // 100 equals the tenth score without beating it, so nothing changes. 700 ties index 3 and
        // goes in below it, at 4.
        game.insertScore(100);
        assertEquals(100, game.highScores[9]);
        assertEquals("N9", game.highScoreNames[9]);
        game.insertScore(700);
        assertEquals("N3", game.highScoreNames[3]);
        assertEquals(700, game.highScores[4]);
        assertEquals(new String(game.playerName), game.highScoreNames[4]);
        assertEquals("N4", game.highScoreNames[5]);
    }

    @Test
    public void theHighScoresScreenListsPlacesNamesAndScores() throws Exception {
        // Asking for state 1, subState 26 opens the screen on a later frame. Slots 977 to 986 hold
        // places, 988 to 997 names and 999 to 1008 scores. Slots 987, 998 and 1009 stay blank.
        game.requestedState = 1;
        game.requestedSubState = 26;
        Phone.waitFor("the high scores", () -> game.subState == 26);
        assertEquals("1.", text(977));
        assertEquals("10.", text(986));
        assertEquals("N0", text(988));
        assertEquals("N9", text(997));
        assertEquals("1000", text(999));
        assertEquals("100", text(1008));
        assertEquals("", text(987).trim() + text(998).trim() + text(1009).trim());
        // With highlightLast set, fillScoreEntries puts slot 888's text into slot 998.
        game.highlightLast = true;
        game.fillScoreEntries();
        assertEquals(text(888), text(998));
        assertEquals("", text(987).trim() + text(1009).trim());
    }

    @Test
    public void theTimeBonusPaysForWhatIsLeftOfFiveMinutesTimesTheLevel() {
        // Worked case: 121000 - 1000 = 120000 ms is 120 s, which leaves 180 s of the five minutes.
        // With excitement 10 and start level 1 the result must be 3600, which is 20 for each
        // remaining second.
        game.startTime = 1000;
        game.gameController.endTime = 121000;
        game.gameController.excitement = 10;
        game.startLevel = 1;
        assertEquals(3600, game.timeBonus());
    }

    static String text(int id) {
        return new String(midlet.btpData[id]);
    }
}
