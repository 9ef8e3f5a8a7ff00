/*
 * Plays story matches through the emulated keys and the match controller. A won match must unlock
 * the rival and add a skill point, and a count-out win must save the next stage. A match begun
 * after quitting must have a rival that acts, and the hint over a downed rival must name the grab
 * key. storyIntro takes the game from the main menu to the bout intro, fight starts the match, and
 * quit returns to the main menu.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    /** From the main menu to the bout intro of a new story's first match on the first circuit. */
    static void storyIntro() throws Exception {
        midlet = Phone.midlet;
        game = Phone.game;
        StoryLadderTest.story();
        // On subState 28 the cursor moves to item 1, New story, which opens the circuits.
        if (game.subState == 28) {
            Phone.step(midlet.KEY_DOWN, "new story", () -> game.cursor == 1);
            Phone.step(midlet.KEY_FIRE, "the circuits", () -> game.subState == 12);
        }
        Phone.step(midlet.KEY_FIRE, "the red circuit", () -> game.subState == 13);
        Phone.step(midlet.KEY_FIRE, "the bout intro", () -> game.state == 0 && game.subState == 2);
    }

    /** On from the bout intro to the fight. */
    static void fight() throws Exception {
        Phone.step(midlet.KEY_FIRE, "the fight", () -> game.subState == 1 && game.gameController.phase == 1);
    }

    /** Pause, Quit match, Yes: back at the main menu. */
    static void quit() throws Exception {
        midlet = Phone.midlet;
        game = Phone.game;
        Phone.step(midlet.KEY_SOFT_RIGHT, "the pause menu", () -> game.state == 1 && game.subState == 8);
        Phone.downTo(3);
        Phone.step(midlet.KEY_FIRE, "the quit prompt", () -> game.subState == 11 && game.cursor == 1);
        Phone.step(midlet.KEY_UP, "yes", () -> game.cursor == 0);
        Phone.step(midlet.KEY_FIRE, "the main menu", () -> game.state == 1 && game.subState == 0);
    }

    @Test
    public void storyMatchIsFoughtWonAndOpensTheNextRival() throws Exception {
        byte points = game.remainingPoints;
        storyIntro();
        // The first rival of the new story must be ladderOpponents[6].
        assertEquals(GameScreen.ladderOpponents[6], game.opponentIndex);
        fight();
        Channel player = game.gameController.fighters[0];
        Channel rival = game.gameController.fighters[1];
        // The controller must fight the game's own Channel objects, index 0 and opponentIndex, so
        // what happens in the fight lands on those fighters.
        assertTrue(player == game.fighters[0] && rival == game.fighters[game.opponentIndex]);
        Phone.waitFor("the rival to act", () -> rival.keys != 0);
        // A key held on the canvas must reach the player's key mask as bit 8 while it is held.
        midlet.canvas.keyPressed(midlet.KEY_RIGHT);
        Phone.waitFor("the held key to reach the player", () -> (player.keys & 8) != 0);
        midlet.canvas.keyReleased(midlet.KEY_RIGHT);

        // After the win the rival must be unlocked and remainingPoints raised by one.
        Phone.win(player, "the win screen", 22);
        assertTrue(game.unlockedFighters[GameScreen.ladderOpponents[6]]);
        assertEquals(points + 1, game.remainingPoints);
        Phone.press(midlet.KEY_FIRE);
        Phone.waitFor("the skill points screen", () -> game.subState == 19);
    }

    @Test
    public void aStoryWinByCountOutSavesTheNextMatchToContinueFrom() throws Exception {
        storyIntro();
        fight();
        byte stage = game.stage;
        // The rival is put out of the ring and endMatch(2) is called directly instead of waiting
        // out the count. The saved stage must then be the next one, on the same side.
        game.gameController.fighters[1].inRing = false;
        game.gameController.endMatch((byte) 2);
        Phone.waitFor("the win screen", () -> game.state == 1 && game.subState == 22);
        assertEquals(stage + 1, game.savedStage);
        assertEquals(game.side, game.savedSide);
    }

    @Test
    public void aMatchBegunAfterQuittingFromThePauseMenuHasARivalThatActs() throws Exception {
        storyIntro();
        fight();
        quit();
        // The second match below checks that its rival still sends keys after this quit.
        assertFalse(game.gameController.paused);
        storyIntro();
        fight();
        Channel rival = game.gameController.fighters[1];
        Phone.waitFor("the rival to act", () -> rival.keys != 0);
        quit();
    }

    @Test
    public void aDownedRivalsHintNamesTheKeyThatPinsOrHolds() throws Exception {
        storyIntro();
        fight();
        // Free camera mode stays on for the test and is turned off in finally, which also quits
        // the match.
        game.cameraController.setFreeMode(true);
        try {
            Channel player = game.gameController.fighters[0];
            Channel rival = game.gameController.fighters[1];
            String grab = new String(midlet.btpData[891]).split(":")[0];
            // From one side GRAB puts on a hold (2), from the other it pins (1); the hint says so with the key that does it.
            Phone.waitFor("both standing", () -> player.state == 10 && rival.state == 10 && !rival.lyingDown);
            for (int minigame = 2; minigame >= 1; minigame--) {
                rival.lyingDown = true;
                rival.setX((short) 0);
                rival.setY((short) 0);
                player.setY((short) 0);
                // Worked case: for a pin (1) with the rival facing 1, the right-hand side of the
                // check is false, so right is false and the player stands at x -5. A hold (2)
                // flips the side.
                boolean right = (minigame == 1) == (rival.facing != 1);
                player.setX((short) (right ? 5 : -5));
                // Hints 563 and 565 are each followed by their text in the next slot. Slots 979
                // and 980 must show them, and the key name before the colon in slot 981 must match
                // slot 891's.
                int hint = minigame == 1 ? 563 : 565;
                Phone.waitFor("hint " + hint, () -> new String(midlet.btpData[980]).equals(new String(midlet.btpData[hint + 1])));
                assertEquals(new String(midlet.btpData[hint]), new String(midlet.btpData[979]));
                assertEquals(grab, new String(midlet.btpData[981]).split(":")[0]);
                assertTrue(new String(midlet.btpData[hint + 1]).startsWith(grab.trim()));
            }
            // The last placement was the pin side, so soft left there must start minigame 1.
            midlet.canvas.keyPressed(midlet.KEY_SOFT_LEFT);
            Phone.waitFor("the pin", () -> game.gameController.minigame == 1);
            midlet.canvas.keyReleased(midlet.KEY_SOFT_LEFT);
        } finally {
            game.cameraController.setFreeMode(false);
            quit();
        }
    }
}
