/*
 * Each test builds a Bout between roster wrestlers 1 and 2, swaps its controller in as the game's,
 * and aims a CameraController at the bout's rival. A test places the player, runs ai.update() and
 * reads the keys and state the AI leaves on the rival. After each test the game's controller is
 * restored before the bout is closed.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.controllers.CameraController;
import app.controllers.GameController;

/** The opponent AI, following the rival of a bout of its own that stands in for the game's match meanwhile. */
public class CameraControllerTest {
    Bout bout;
    GameController saved;
    CameraController ai;

    @Before
    public void start() throws Exception {
        bout = new Bout(1, 2);
        // Kept so close() can put the game's own controller back.
        saved = Phone.game.gameController;
        Phone.game.gameController = bout.match;
        ai = new CameraController(Phone.game);
        ai.setFighter(bout.rival);
    }

    @After
    public void close() {
        // This must come before bout.close(), which makes the active camera
        // Phone.game.gameController.camera; in the other order it would pick the bout's camera it
        // has just removed.
        Phone.game.gameController = saved;
        bout.close();
    }

    /** Milliseconds until the AI first attacks or grabs the player standing next to it. */
    private long firstMove(int level) {
        // Level is set before reset(), and the player is placed 3 away, so each call starts from
        // the same position.
        ai.setLevel((byte) level);
        ai.reset();
        bout.player.setX((short) 3);
        long start = System.currentTimeMillis();
        do {
            ai.update();
            Phone.sleep(5);
        } while ((bout.rival.keys & 48) == 0 && System.currentTimeMillis() - start < 3000);
        return System.currentTimeMillis() - start;
    }

    @Test
    public void closesInOnThePlayerAndAttacksOrGrabs() throws Exception {
        ai.setLevel((byte) 20);
        bout.player.setX((short) -20);
        ai.update();
        // With the player far away, one step sets exactly key value 4 and no other bit.
        assertEquals(4, bout.rival.keys);
        long end = System.currentTimeMillis() + 3000;
        // Each pass runs one AI step and one bout frame 20 ms apart until the rival leaves states
        // 10 and 14, failing after 3 s.
        while (bout.rival.state == 10 || bout.rival.state == 14) {
            assertTrue("the rival never attacked", System.currentTimeMillis() < end);
            ai.update();
            bout.frame();
            Phone.sleep(20);
        }
        assertTrue(bout.rival.state == 12 || bout.rival.state == 6);
        assertTrue(bout.match.distanceLevel((byte) 1, (byte) 0, (byte) 0) <= 2);
    }

    @Test
    public void leavesItsFighterIdleWhilePausedInFreeModeOrOutsideTheFight() throws Exception {
        bout.player.setX((short) -20);
        ai.setPaused(true);
        ai.update();
        assertEquals(0, bout.rival.keys);
        ai.setPaused(false);
        ai.setFreeMode(true);
        ai.update();
        assertEquals(0, bout.rival.keys);
        ai.setFreeMode(false);
        // Phase 0 blocks the keys; phase 1 brings back the value 4 under the same setup.
        bout.match.phase = 0;
        ai.update();
        assertEquals(0, bout.rival.keys);
        bout.match.phase = 1;
        ai.update();
        assertEquals(4, bout.rival.keys);
    }

    @Test
    public void higherLevelReactsSooner() throws Exception {
        assertTrue(firstMove(20) < 700);
        // Level 20 must move within 700 ms and level 1 not before 860 ms.
        assertTrue(firstMove(1) >= 860);
    }

    @Test
    public void waitsInTheRingWhileThePlayerIsCountedOut() throws Exception {
        bout.player.inRing = false;
        bout.player.setX((short) -45);
        ai.update();
        assertEquals(0, bout.rival.keys);
        // Out of the ring the player gets no approach, unless no-rules mode is on.
        bout.match.noRulesMode = true;
        ai.update();
        assertEquals(4, bout.rival.keys);
    }

    @Test
    public void kicksOutLateInThePinCountAndBreaksIt() throws Exception {
        ai.setLevel((byte) 20);
        bout.match.setPinDifficulty((byte) 0);
        bout.match.startMinigame((byte) 1, (byte) 0, (byte) 1);
        bout.frame();
        // Up to 200 frames until the rival's animation finishes, so the pin is fully under way.
        bout.frames(() -> bout.rival.isAnimationFinished());
        ai.update();
        assertEquals(0, bout.rival.keys);
        // Backdates the start so 92% of the pin interval has passed; for a 1000 ms interval it
        // started 920 ms ago.
        bout.match.minigameStartTime = System.currentTimeMillis() - bout.match.pinInterval * 92 / 100;
        ai.update();
        assertEquals(16, bout.rival.keys);
        bout.frame();
        bout.frame();
        // Two frames after the key, the minigame ends (-1) and the player is back in state 10.
        assertEquals(-1, bout.match.minigame);
        assertEquals(10, bout.player.state);
    }
}
