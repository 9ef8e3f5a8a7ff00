/*
 * Plays a versus bout through the menus on the shared phone: it picks the player, a rival and a
 * level, starts the fight, pauses with the right soft key, resumes, and then lets the rival win to
 * reach the defeat screen. Checks that the chosen fighters and level reach the bout, that both
 * pause flags follow the pause menu, and that the match clock leaves out the time spent paused.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import selmetro.core.GameMidlet;

public class VersusTest {
    static GameMidlet midlet;
    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start();
        game = midlet.game;
    }

    @Test
    public void versusMatchPausesResumesAndEndsOnTheResultScreen() throws Exception {
        Phone.mainMenu();
        Phone.step(midlet.KEY_FIRE, "the play menu", () -> game.subState == 7);
        Phone.press(midlet.KEY_DOWN);
        Phone.step(midlet.KEY_FIRE, "the versus types", () -> game.subState == 16);
        Phone.step(midlet.KEY_FIRE, "the player choice", () -> game.subState == 18);
        Phone.step(midlet.KEY_FIRE, "the rival choice", () -> game.subState == 17);
        // Fire on the first rival, the fighter the player took, keeps the rival choice open; Right
        // moves to the next one, hence opponentIndex 1 below.
        Phone.press(midlet.KEY_FIRE);
        assertEquals(17, game.subState);
        Phone.press(midlet.KEY_RIGHT);
        Phone.step(midlet.KEY_FIRE, "the level choice", () -> game.subState == 15);
        Phone.press(midlet.KEY_DOWN);
        Phone.step(midlet.KEY_FIRE, "the bout intro", () -> game.state == 0 && game.subState == 2);
        assertEquals(1, game.gameMode);
        assertEquals(0, game.playerIndex);
        assertEquals(1, game.opponentIndex);
        assertEquals(4, game.startLevel);
        Phone.step(midlet.KEY_FIRE, "the fight", () -> game.subState == 1 && game.gameController.phase == 1);

        Phone.sleep(1500);
        // The clock reading after about 1.5 s of fighting, taken just before the pause.
        long fought = System.currentTimeMillis() - game.startTime;
        Phone.step(midlet.KEY_SOFT_RIGHT, "the pause menu", () -> game.state == 1 && game.subState == 8);
        assertTrue("matchPaused " + game.matchPaused + " paused " + game.gameController.paused, game.matchPaused && game.gameController.paused);
        // Two seconds paused: if the clock counted them, elapsed would exceed fought by more than
        // 1.5 s and fail the check below.
        Phone.sleep(2000);
        Phone.step(midlet.KEY_FIRE, "the fight again", () -> game.state == 0 && game.subState == 1);
        assertTrue(!game.matchPaused && !game.gameController.paused);
        // The clock goes on from where the pause stopped it.
        long elapsed = System.currentTimeMillis() - game.startTime;
        assertTrue("clock " + elapsed + " ms after " + fought + " ms fought", elapsed >= fought && elapsed < fought + 1500);

        // The rival is held in the winning pose, so the bout ends on the defeat screen, 23.
        Phone.win(game.gameController.fighters[1], "the defeat screen", 23);
    }
}
