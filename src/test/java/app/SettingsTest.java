/*
 * Checks two things on the shared headless phone that Phone starts once: a language change keeps
 * edited names, and saved progress, names, scores, options and language load back from the record
 * store. Before each test, keep goes to the main menu and takes a snapshot of the text bank, the
 * name buffers and text blocks, the stats, the scores, the options and every record of the store.
 * After each test, restore writes all of it back, sets French again and resumes the game loop. The
 * tests that call setLanguage stop the loop first, so that no frame runs while the language
 * changes.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import selmetro.core.GameMidlet;

public class SettingsTest {
    static GameMidlet midlet;
    static GameScreen game;
    /**
     * The text bank as keep found it, and the store's records in record order.
     */
    byte[][] bank, records;
    /**
     * Kept by reference, so restore puts the very same arrays back; the tests replace these fields
     * with new arrays instead of writing into them.
     */
    byte[] playerName, finisher, code, fighterName, customName, customMoves, headerBlock, scoreText, textBuffer;
    /**
     * Copies of arrays the game keeps and changes in place; restore copies them back into the same
     * arrays.
     */
    int[] stats, customStats;
    String linkName;
    String[] linkLines;
    byte unlockedSide0, unlockedSide1, remainingPoints, savedLanguage;
    long topScore;
    String topName;
    boolean vibrationOn;

    @BeforeClass
    public static void start() throws Exception {
        // Phone.start runs the game only on its first call, so every test class shares one phone
        // and its state.
        midlet = Phone.start();
        game = midlet.game;
    }

    @Before
    public void keep() throws Exception {
        Phone.mainMenu();
        // The store must already exist, because the create flag is false; record ids start at 1,
        // hence i + 1.
        RecordStore store = RecordStore.openRecordStore("WWERMS3d", false);
        records = new byte[store.getNumRecords()][];
        for (int i = 0; i < records.length; i++)
            records[i] = store.getRecord(i + 1);
        store.closeRecordStore();
        bank = midlet.btpData;
        playerName = game.playerName;
        finisher = game.finisherName;
        code = game.editedFinisher;
        fighterName = game.fighters[0].name;
        customName = game.editedProfile.name;
        // Cloned, unlike the fields above, because restore copies these back into the game's own
        // arrays with System.arraycopy.
        customMoves = game.editedProfile.moves.clone();
        headerBlock = game.headerBlock;
        scoreText = game.scoreText;
        textBuffer = midlet.textBuffer.clone();
        linkName = game.gameLinkName;
        linkLines = game.gameLinkLines.clone();
        stats = game.fighters[0].texturePieces.clone();
        customStats = game.editedProfile.texturePieces.clone();
        unlockedSide0 = game.unlockedSide0;
        unlockedSide1 = game.unlockedSide1;
        remainingPoints = game.remainingPoints;
        savedLanguage = game.savedLanguage;
        topScore = game.highScores[0];
        topName = game.highScoreNames[0];
        vibrationOn = game.vibrationOn;
    }

    @After
    public void restore() throws Exception {
        midlet.btpData = bank;
        // Both language fields go back to 1, French, the language Phone picked on first run, to
        // match the bank put back on the line above.
        game.loadedLanguage = game.language = 1;
        game.playerName = playerName;
        game.finisherName = finisher;
        game.editedFinisher = code;
        game.fighters[0].name = fighterName;
        game.editedProfile.name = customName;
        System.arraycopy(customMoves, 0, game.editedProfile.moves, 0, customMoves.length);
        game.headerBlock = headerBlock;
        game.scoreText = scoreText;
        System.arraycopy(textBuffer, 0, midlet.textBuffer, 0, textBuffer.length);
        game.gameLinkName = linkName;
        System.arraycopy(linkLines, 0, game.gameLinkLines, 0, linkLines.length);
        System.arraycopy(stats, 0, game.fighters[0].texturePieces, 0, stats.length);
        System.arraycopy(customStats, 0, game.editedProfile.texturePieces, 0, customStats.length);
        game.unlockedSide0 = unlockedSide0;
        game.unlockedSide1 = unlockedSide1;
        game.remainingPoints = remainingPoints;
        game.savedLanguage = savedLanguage;
        game.highScores[0] = topScore;
        game.highScoreNames[0] = topName;
        game.vibrationOn = vibrationOn;
        RecordStore store = RecordStore.openRecordStore("WWERMS3d", false);
        // Each kept record goes back under its own id; a null record is written with length 0.
        for (int i = 0; i < records.length; i++)
            store.setRecord(i + 1, records[i], 0, records[i] == null ? 0 : records[i].length);
        store.closeRecordStore();
        // Restarts the loop that the language tests stop.
        GameLoop.resume();
    }

    @Test
    public void aNameThePlayerEditedSurvivesALanguageChange() throws Exception {
        GameLoop.stop();
        // Padded with zeros to the 12 bytes of the game's name buffers; trim drops those zero
        // chars before the compare.
        game.playerName = Arrays.copyOf("BOB".getBytes(), 12);
        game.setLanguage(0);
        // Phone saw entry 210 read Jouer in French; after the switch to language 0 it must read
        // Play.
        assertEquals("Play", new String(midlet.btpData[210]));
        assertEquals("BOB", new String(game.playerName).trim());
    }

    @Test
    public void anUneditedDefaultNameTakesTheNewLanguagesDefault() throws Exception {
        GameLoop.stop();
        // Both names are set to the French bank's entries 975 and 313, so they count as unedited;
        // after the switch they must equal the same entries of the new bank.
        game.playerName = Arrays.copyOf(midlet.btpData[975], 12);
        game.finisherName = Arrays.copyOf(midlet.btpData[313], 12);
        game.setLanguage(0);
        assertEquals(new String(midlet.btpData[975]), new String(game.playerName).trim());
        assertEquals(new String(midlet.btpData[313]), new String(game.finisherName).trim());
    }

    @Test
    public void savedNamesScoresProgressOptionsAndLanguageLoadBack() {
        game.unlockedSide0 = 4;
        game.unlockedSide1 = 2;
        game.remainingPoints = 3;
        game.playerName = Arrays.copyOf("SAVED".getBytes(), 12);
        game.finisherName = Arrays.copyOf("SLAM".getBytes(), 12);
        game.highScores[0] = 4321;
        game.highScoreNames[0] = "BEST";
        game.vibrationOn = false;
        game.saveRecords();
        // Clears every saved field, savedLanguage included, so each value asserted below can only
        // have come back from the record store.
        game.unlockedSide0 = game.unlockedSide1 = game.remainingPoints = game.savedLanguage = 0;
        game.playerName = game.finisherName = new byte[12];
        game.highScores[0] = 0;
        game.highScoreNames[0] = "";
        game.vibrationOn = true;
        game.loadRecords();
        assertEquals(4, game.unlockedSide0);
        assertEquals(2, game.unlockedSide1);
        assertEquals(3, game.remainingPoints);
        assertEquals("SAVED", new String(game.playerName).trim());
        // loadRecords also gives the loaded player name to the first fighter.
        assertEquals("SAVED", new String(game.fighters[0].name).trim());
        assertEquals("SLAM", new String(game.finisherName).trim());
        assertEquals(4321, game.highScores[0]);
        assertEquals("BEST", game.highScoreNames[0]);
        assertFalse(game.vibrationOn);
        // 1 is French, the language in use when saveRecords ran.
        assertEquals(1, game.savedLanguage);
    }
}
