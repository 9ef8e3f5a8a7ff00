package app;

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
    byte gameMode, stage, side, altSlot, keyHeld, opponentIndex, startLevel, attempts, hits, remainingPoints;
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
        altSlot = game.altSlot;
        keyHeld = game.keyHeld;
        opponentIndex = game.opponentIndex;
        startLevel = game.startLevel;
        attempts = game.attempts;
        hits = game.hits;
        stageStartTime = game.stageStartTime;
        revealed = game.cardRevealed.clone();
        noRules = game.gameController.altMode;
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
        game.altSlot = altSlot;
        game.keyHeld = keyHeld;
        game.opponentIndex = opponentIndex;
        game.startLevel = startLevel;
        game.attempts = attempts;
        game.hits = hits;
        game.stageStartTime = stageStartTime;
        System.arraycopy(revealed, 0, game.cardRevealed, 0, revealed.length);
        game.gameController.altMode = noRules;
        game.remainingPoints = remainingPoints;
        System.arraycopy(pendingDelta, 0, game.pendingDelta, 0, pendingDelta.length);
        System.arraycopy(pendingPoints, 0, game.pendingPoints, 0, pendingPoints.length);
        System.arraycopy(levels, 0, game.fighters[0].levels, 0, levels.length);
        game.screenMode = 1;
        game.nextMenuState = 0;
        GameLoop.resume();
        Phone.mainMenu();
    }

    @Test
    public void aStepOnTheSecondCircuitRaisesItsColumnRevealsTheBeatenCardsAndStartsTheNextRival() throws Exception {
        GameLoop.stop();
        byte[] roster = GameScreen.rosterIds;
        game.gameMode = 0;
        game.side = 1;
        game.stage = 1;
        game.altSlot = 3;
        game.keyHeld = 0;
        Arrays.fill(game.cardRevealed, true);
        game.advance();
        assertEquals(2, game.stage);
        assertEquals(2, game.keyHeld);
        assertEquals(3, game.altSlot);
        assertTrue(game.cardRevealed[roster[6]] && game.cardRevealed[roster[7]] && game.cardRevealed[roster[2]]);
        assertFalse(game.cardRevealed[roster[8]] || game.cardRevealed[roster[3]]);
        assertEquals(roster[8], game.opponentIndex);
        assertEquals(GameScreen.scratchBuffer[2], game.startLevel);
        assertFalse(game.gameController.altMode);
        assertEquals(2, game.screenMode);
        assertEquals(-1, game.nextMenuState);
    }

    @Test
    public void theFurthestColumnNeverDropsAndTheSixthMatchHasNoRules() throws Exception {
        GameLoop.stop();
        game.gameMode = 0;
        game.side = 0;
        game.stage = 4;
        game.altSlot = 6;
        game.keyHeld = 1;
        game.advance();
        assertEquals(6, game.altSlot);
        assertEquals(1, game.keyHeld);
        assertEquals(GameScreen.rosterIds[5], game.opponentIndex);
        assertTrue(game.gameController.altMode);
    }

    @Test
    public void theStatScreenSpendsOnlyFreePointsUpToElevenAndRefundsThem() throws Exception {
        game.remainingPoints = 3;
        Arrays.fill(game.pendingDelta, (byte) 0);
        game.fighters[0].levels[0] = 9;
        game.fighters[0].levels[1] = 5;
        game.screenMode = 1;
        game.nextMenuState = 19;
        Phone.waitFor("the skill points screen", () -> game.subState == 19 && game.freePoints == 3);
        Phone.waitFor("the cursor on the first skill", () -> game.cursor == 0);
        for (int i = 0; i < 3; i++)
            Phone.press(midlet.KEY_RIGHT);
        Phone.waitFor("two points on the first skill", () -> game.pendingDelta[0] == 2 && game.freePoints == 1);
        Phone.press(midlet.KEY_DOWN);
        Phone.press(midlet.KEY_RIGHT);
        Phone.press(midlet.KEY_RIGHT);
        Phone.waitFor("the last point on the second skill", () -> game.pendingDelta[1] == 1 && game.freePoints == 0);
        Phone.press(midlet.KEY_LEFT);
        Phone.waitFor("the point refunded", () -> game.pendingDelta[1] == 0 && game.freePoints == 1);
        assertEquals(2, game.pendingDelta[0]);
    }

    @Test
    public void freePointsAreTheStoredPointsLessThoseGivenToTheFiveSkills() {
        game.remainingPoints = 9;
        System.arraycopy(new byte[] { 1, 2, 0, 0, 3, 4 }, 0, game.pendingDelta, 0, 6);
        System.arraycopy(new byte[] { 0, 0, 5, 0, 0, 4 }, 0, game.pendingPoints, 0, 6);
        game.refreshPoints();
        assertEquals(3, game.freePoints);
        game.prepareEntries();
        assertEquals(4, game.freePoints);
    }
}
