/*
 * Checks the story ladder in three ways: how startNextMatch moves the stage, the two unlocked
 * columns, the revealed fighters and the next rival; how the skill points screen spends and
 * refunds points; and whether story progress, scores and an edited wrestler survive a restart and
 * are erased by Reset data. keep takes a snapshot of the ladder fields, revealed fighters, points
 * and the first fighter's levels. restore writes them back, requests the main menu, resumes the
 * loop and waits for that menu. The restart tests reassign this class's midlet and game fields, so
 * restore then works on the restarted game.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import selmetro.core.GameMidlet;

public class StoryLadderTest {
    static GameMidlet midlet;
    static GameScreen game;
    /**
     * Ladder position, columns and points as keep found them; restore writes each one back.
     */
    byte gameMode, stage, side, unlockedSide0, unlockedSide1, opponentIndex, startLevel, attempts, hits, remainingPoints;
    boolean[] revealed;
    boolean noRules;
    long stageStartTime;
    byte[] pendingDelta, pendingPoints, levels;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start();
        game = midlet.game;
    }

    @Before
    public void keep() throws Exception {
        Phone.mainMenu();
        gameMode = game.gameMode;
        stage = game.stage;
        side = game.side;
        unlockedSide0 = game.unlockedSide0;
        unlockedSide1 = game.unlockedSide1;
        opponentIndex = game.opponentIndex;
        startLevel = game.startLevel;
        attempts = game.attempts;
        hits = game.hits;
        stageStartTime = game.stageStartTime;
        // Clones of arrays that the tests fill or write into; restore copies them back in place.
        revealed = game.unlockedFighters.clone();
        noRules = game.gameController.noRulesMode;
        remainingPoints = game.remainingPoints;
        pendingDelta = game.pendingDelta.clone();
        pendingPoints = game.pendingPoints.clone();
        levels = game.fighters[0].levels.clone();
    }

    @After
    public void restore() throws Exception {
        game.gameMode = gameMode;
        game.stage = stage;
        game.side = side;
        game.unlockedSide0 = unlockedSide0;
        game.unlockedSide1 = unlockedSide1;
        game.opponentIndex = opponentIndex;
        game.startLevel = startLevel;
        game.attempts = attempts;
        game.hits = hits;
        game.stageStartTime = stageStartTime;
        System.arraycopy(revealed, 0, game.unlockedFighters, 0, revealed.length);
        game.gameController.noRulesMode = noRules;
        game.remainingPoints = remainingPoints;
        System.arraycopy(pendingDelta, 0, game.pendingDelta, 0, pendingDelta.length);
        System.arraycopy(pendingPoints, 0, game.pendingPoints, 0, pendingPoints.length);
        System.arraycopy(levels, 0, game.fighters[0].levels, 0, levels.length);
        // Only a request: resume lets a stopped loop carry it out, and Phone.mainMenu waits until
        // it has.
        game.requestedState = 1;
        game.requestedSubState = 0;
        GameLoop.resume();
        Phone.mainMenu();
    }

    @Test
    public void aStepOnTheSecondCircuitRaisesItsColumnRevealsTheBeatenCardsAndStartsTheNextRival() throws Exception {
        // The loop is stopped so that what startNextMatch sets stays put for the asserts.
        GameLoop.stop();
        byte[] roster = GameScreen.ladderOpponents;
        game.gameMode = 0;
        game.side = 1;
        game.stage = 1;
        game.unlockedSide0 = 3;
        game.unlockedSide1 = 0;
        // Every card is revealed first, so the false asserts below prove that startNextMatch hides
        // cards past each column.
        Arrays.fill(game.unlockedFighters, true);
        game.startNextMatch();
        assertEquals(2, game.stage);
        // Side 1's column rises from 0 to the new stage, 2, while side 0's stays at 3.
        assertEquals(2, game.unlockedSide1);
        assertEquals(3, game.unlockedSide0);
        // The asserts expect side 1's rivals at roster entries 6 onward: at 2, side 1's column
        // reveals entries 6 and 7, and side 0's column at 3 reveals entry 2 but not 3; entry 8,
        // the new rival, stays hidden.
        assertTrue(game.unlockedFighters[roster[6]] && game.unlockedFighters[roster[7]] && game.unlockedFighters[roster[2]]);
        assertFalse(game.unlockedFighters[roster[8]] || game.unlockedFighters[roster[3]]);
        assertEquals(roster[8], game.opponentIndex);
        assertEquals(GameScreen.stageLevels[2], game.startLevel);
        assertFalse(game.gameController.noRulesMode);
        // The next bout is only requested, state 2 with sub-state -1, for the loop to start.
        assertEquals(2, game.requestedState);
        assertEquals(-1, game.requestedSubState);
    }

    @Test
    public void theFurthestColumnNeverDropsAndTheSixthMatchHasNoRules() throws Exception {
        GameLoop.stop();
        game.gameMode = 0;
        game.side = 0;
        // Stage 4 moves to 5; side 0's column is already 6, above that, so it must not drop to 5,
        // and side 1's is left alone.
        game.stage = 4;
        game.unlockedSide0 = 6;
        game.unlockedSide1 = 1;
        game.startNextMatch();
        assertEquals(6, game.unlockedSide0);
        assertEquals(1, game.unlockedSide1);
        // Stage 5's rival is ladderOpponents[5]; counted from stage 0, this is the sixth match.
        assertEquals(GameScreen.ladderOpponents[5], game.opponentIndex);
        assertTrue(game.gameController.noRulesMode);
    }

    @Test
    public void theStatScreenSpendsOnlyFreePointsUpToElevenAndRefundsThem() throws Exception {
        // Three stored points, with the first skill at 9 and the second at 5: the first can take
        // only two before the cap of 11, so the third Right press below does nothing.
        game.remainingPoints = 3;
        Arrays.fill(game.pendingDelta, (byte) 0);
        game.fighters[0].levels[0] = 9;
        game.fighters[0].levels[1] = 5;
        // The loop keeps running here: the screen is reached by request and driven by key presses.
        game.requestedState = 1;
        game.requestedSubState = 19;
        Phone.waitFor("the skill points screen", () -> game.subState == 19 && game.freePoints == 3);
        Phone.waitFor("the cursor on the first skill", () -> game.cursor == 0);
        for (int i = 0; i < 3; i++)
            Phone.press(midlet.KEY_RIGHT);
        // 9 + 2 reaches 11, and 3 - 2 leaves 1 free point.
        Phone.waitFor("two points on the first skill", () -> game.pendingDelta[0] == 2 && game.freePoints == 1);
        Phone.press(midlet.KEY_DOWN);
        Phone.press(midlet.KEY_RIGHT);
        // The second Right press finds no free point left and is ignored.
        Phone.press(midlet.KEY_RIGHT);
        Phone.waitFor("the last point on the second skill", () -> game.pendingDelta[1] == 1 && game.freePoints == 0);
        // Left takes back the second skill's point, while the first skill keeps its two.
        Phone.press(midlet.KEY_LEFT);
        Phone.waitFor("the point refunded", () -> game.pendingDelta[1] == 0 && game.freePoints == 1);
        assertEquals(2, game.pendingDelta[0]);
    }

    @Test
    public void freePointsAreTheStoredPointsLessThoseGivenToTheFiveSkills() {
        game.remainingPoints = 9;
        System.arraycopy(new byte[] { 1, 2, 0, 0, 3, 4 }, 0, game.pendingDelta, 0, 6);
        System.arraycopy(new byte[] { 0, 0, 5, 0, 0, 4 }, 0, game.pendingPoints, 0, 6);
        // 9 - (1 + 2 + 0 + 0 + 3) = 3: only the first five pendingDelta entries count, and the
        // sixth, 4, does not.
        game.refreshPoints();
        assertEquals(3, game.freePoints);
        game.prepareEntries();
        // After prepareEntries the count is 4, which is 9 less the five skill entries of
        // pendingPoints (0 + 0 + 5 + 0 + 0 = 5).
        assertEquals(4, game.freePoints);
    }

    /** Options, Reset data, Yes: back at the main menu with the saved data erased. */
    static void resetData() throws Exception {
        // Uses Phone's current midlet and screen, which restart replaces, rather than this class's
        // fields.
        GameMidlet midlet = Phone.midlet;
        GameScreen game = Phone.game;
        Phone.options();
        Phone.downTo(4);
        // Reset data is option 4, and its prompt opens on the second answer, so Up moves to Yes
        // before Fire.
        Phone.step(midlet.KEY_FIRE, "the reset prompt", () -> game.subState == 21 && game.cursor == 1);
        Phone.step(midlet.KEY_UP, "yes", () -> game.cursor == 0);
        Phone.step(midlet.KEY_FIRE, "the main menu", () -> game.state == 1 && game.subState == 0);
    }

    /** Play, Story: the story menu (28 to continue, 12 the circuits). */
    static void story() throws Exception {
        GameMidlet midlet = Phone.midlet;
        GameScreen game = Phone.game;
        Phone.mainMenu();
        Phone.step(midlet.KEY_FIRE, "the play menu", () -> game.subState == 7);
        // Fire takes the play menu's first entry; which sub-state follows depends on whether a
        // story match is saved.
        Phone.step(midlet.KEY_FIRE, "the story menu", () -> game.subState == 28 || game.subState == 12);
    }

    @Test
    public void continueStoryAfterARestartGoesOnFromTheSavedMatchAndWithoutOneThereIsNone() throws Exception {
        // With the data erased, the story menu can offer only the circuits, sub-state 12.
        resetData();
        story();
        assertEquals(12, game.subState);
        Phone.step(midlet.KEY_FIRE, "the red circuit", () -> game.subState == 13);
        Phone.step(midlet.KEY_FIRE, "the bout intro", () -> game.state == 0 && game.subState == 2);
        // The bout set up for the first red circuit match, to compare with the one Continue brings
        // back.
        byte savedSide = game.side, savedStage = game.stage, rival = game.opponentIndex, level = game.startLevel;
        MatchTest.quit();
        // restart returns a new midlet with its own screen; the class's fields are pointed at them
        // so that later steps and restore act on the running game.
        midlet = Phone.restart();
        game = midlet.game;
        story();
        // After quitting and restarting, the story menu offers Continue, 28, so the match started
        // above was kept in the record store.
        assertEquals(28, game.subState);
        Phone.step(midlet.KEY_FIRE, "the bout intro", () -> game.state == 0 && game.subState == 2);
        assertEquals(savedSide, game.side);
        assertEquals(savedStage, game.stage);
        assertEquals(rival, game.opponentIndex);
        assertEquals(level, game.startLevel);
        MatchTest.quit();
    }

    @Test
    public void aStoryWinThenQuitKeepsScoresLadderAndWrestlerAfterARestartAndResetDataErasesThem() throws Exception {
        resetData();
        // The score table right after the reset, to tell saved scores apart from the defaults.
        long[] defaults = game.highScores.clone();
        // Types one letter into the wrestler's name with EditorTest's helpers, then saves the
        // profile.
        EditorTest.openEditor();
        Phone.step(midlet.KEY_FIRE, "the name's letter grid", () -> game.phase == 5);
        EditorTest.typeB();
        Phone.waitFor("the profile screen", () -> game.phase == 0);
        EditorTest.save();
        String name = EditorTest.text(game.fighters[0].name);
        MatchTest.storyIntro();
        MatchTest.fight();
        // a lively bout: its score makes the table
        game.gameController.excitement = 2000;
        Phone.win(game.gameController.fighters[0], "the win screen", 22);
        Phone.sleep(150);
        // Next match, with the won point left for later, then Quit match from its intro.
        Phone.step(midlet.KEY_FIRE, "the skill points screen", () -> game.subState == 19);
        // Item 5 leaves the screen; with a point still unspent, the game asks first.
        Phone.downTo(5);
        Phone.step(midlet.KEY_FIRE, "the points reminder", () -> game.subState == 20);
        Phone.step(midlet.KEY_DOWN, "later", () -> game.cursor == 1);
        Phone.step(midlet.KEY_FIRE, "the next bout intro", () -> game.state == 0 && game.subState == 2);
        MatchTest.quit();
        long[] scores = game.highScores.clone();
        byte[] columns = { game.unlockedSide0, game.unlockedSide1 };
        // The win must have changed the score table and raised at least one column.
        assertFalse(Arrays.equals(defaults, scores));
        assertTrue(columns[0] + columns[1] > 0);

        midlet = Phone.restart();
        game = midlet.game;
        // Scores, columns and the edited name must all come back from the store after the restart.
        assertArrayEquals(scores, game.highScores);
        assertArrayEquals(columns, new byte[] { game.unlockedSide0, game.unlockedSide1 });
        assertEquals(name, EditorTest.text(game.fighters[0].name));
        resetData();
        assertArrayEquals(defaults, game.highScores);
        // Reset data zeroes both columns and gives the first fighter bank entry 975 as its name.
        assertArrayEquals(new byte[2], new byte[] { game.unlockedSide0, game.unlockedSide1 });
        assertEquals(EditorTest.text(midlet.btpData[975]), EditorTest.text(game.fighters[0].name));
    }
}
