package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import selmetro.core.GameMidlet;

public class MatchTest {
    static GameMidlet midlet;
    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start();
        game = midlet.game;
    }

    @Test
    public void storyMatchIsFoughtWonAndOpensTheNextRival() throws Exception {
        Phone.mainMenu();
        Phone.press(midlet.KEY_FIRE);
        Phone.waitFor("the play menu", () -> game.subState == 7);
        Phone.press(midlet.KEY_FIRE);
        Phone.waitFor("the story menu", () -> game.subState == 28 || game.subState == 12);
        if (game.subState == 28) {
            Phone.press(midlet.KEY_DOWN);
            Phone.press(midlet.KEY_FIRE);
            Phone.waitFor("the circuits", () -> game.subState == 12);
        }
        Phone.press(midlet.KEY_FIRE);
        Phone.waitFor("the red circuit", () -> game.subState == 13);
        byte points = game.remainingPoints;
        Phone.press(midlet.KEY_FIRE);
        Phone.waitFor("the bout intro", () -> game.state == 0 && game.subState == 2);
        assertEquals(GameScreen.rosterIds[6], game.opponentIndex);
        Phone.press(midlet.KEY_FIRE);
        Phone.waitFor("the fight", () -> game.subState == 1 && game.gameController.phase == 1);
        Channel player = game.gameController.fighters[0];
        Channel rival = game.gameController.fighters[1];
        assertTrue(player == game.fighters[0] && rival == game.fighters[game.opponentIndex]);
        Phone.waitFor("the rival to act", () -> rival.keys != 0);
        midlet.canvas.keyPressed(midlet.KEY_RIGHT);
        Phone.waitFor("the held key to reach the player", () -> (player.keys & 8) != 0);
        midlet.canvas.keyReleased(midlet.KEY_RIGHT);

        player.setState((byte) 18);
        Phone.waitFor("the win screen", () -> game.state == 1 && game.subState == 22);
        assertTrue(game.cardRevealed[GameScreen.rosterIds[6]]);
        assertEquals(points + 1, game.remainingPoints);
        Phone.press(midlet.KEY_FIRE);
        Phone.waitFor("the skill points screen", () -> game.subState == 19);
    }
}
