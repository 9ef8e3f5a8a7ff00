/*
 * Checks GameController's match rules directly on a Bout of two fighters, with no screens in
 * between. The rules covered are three-count pins, kick-outs, holds won by draining stamina, rope
 * breaks, count-outs, and when a defender gains power. Each test gets a new Bout in @Before and
 * closes it in @After. In between it places the fighters, sets their key masks, and runs single
 * frames or frames until a condition holds. grapple starts a pin or hold, pinFrame fakes how long
 * the pin has lasted, and climbOut sends the player out of the ring.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.controllers.GameController;

/** The match rules, on a bout of the tests' own between copies of roster wrestlers 1 (the player) and 2. */
public class GameControllerTest {
    Bout bout;
    GameController match;

    @Before
    public void start() throws Exception {
        bout = new Bout(1, 2);
        match = bout.match;
    }

    @After
    public void close() {
        bout.close();
    }

    /** The player grabs the lying rival from behind (pin) or from the front (hold) and waits out its first move. */
    private void grapple(int playerX, int rivalX) {
        // The rival lies down so that key mask 32, held for one frame, grapples. A player at
        // larger x than the rival pins (minigame 1); a player at smaller x holds (minigame 2).
        bout.player.setX((short) playerX);
        bout.rival.setX((short) rivalX);
        bout.rival.lyingDown = true;
        bout.player.keys = 32;
        bout.frame();
        bout.player.keys = 0;
        assertEquals(playerX > rivalX ? 1 : 2, match.minigame);
        // A pin waits until the rival's animation ends and a hold until holdState reaches 1, so
        // each test starts from a settled minigame.
        bout.frames(() -> match.minigame == 1 ? bout.rival.isAnimationFinished() : match.holdState == 1);
    }

    /** One pin frame once the count so far has been shown, the given time into the count. */
    private void pinFrame(long into) {
        // Moving the start time back fakes how long the count has run without waiting in real
        // time.
        match.countShown = true;
        match.minigameStartTime = System.currentTimeMillis() - into;
        bout.frame();
    }

    private void climbOut() {
        // At x -23 the grab key puts the player in state 4. Frames then run until the player is no
        // longer in the ring.
        bout.player.setX((short) -23);
        bout.player.keys = 32;
        bout.frame();
        bout.player.keys = 0;
        assertEquals(4, bout.player.state);
        bout.frames(() -> !bout.player.inRing);
        assertFalse(bout.player.inRing);
    }

    @Test
    public void threeCountsAtThePinIntervalWinTheMatch() throws Exception {
        grapple(5, 0);
        // The bout's level 20 is capped at 15: a count every 3000 - 15 * 133 = 1005 ms.
        pinFrame(800);
        // 800 ms into the count is under the 1005 ms interval, so the count stays 0.
        assertEquals(0, match.pinCount);
        // Each frame is set 1100 ms into the count, passes the interval once and adds exactly one
        // count, so three frames reach 3.
        for (int count = 1; count <= 3; count++) {
            pinFrame(1100);
            assertEquals(count, match.pinCount);
        }
        assertEquals(1, match.phase);
        pinFrame(0);
        bout.frames(() -> match.phase == 2);
        assertEquals(0, match.result);
        assertTrue(bout.player.winning && !bout.rival.winning && bout.rival.frozen);
        // In phase 2 a frame returns false at first. Moving resultStartTime back 5000 ms makes the
        // next frame return true.
        assertFalse(bout.frame());
        match.resultStartTime -= 5000;
        assertTrue(bout.frame());
    }

    @Test
    public void kickOutCountsAgainstAWeakEarlyPressAndBreaksAStrongLateOne() throws Exception {
        grapple(5, 0);
        // The rival holds key 16. With no health, the press is too weak to stop the first count.
        // At full health, three quarters into the interval, the press breaks the pin before a
        // second count.
        bout.rival.keys = 16;
        bout.rival.remainingHealth = 0;
        pinFrame(0);
        assertEquals(1, match.pinCount);
        bout.rival.remainingHealth = bout.rival.maxHealth;
        pinFrame(match.pinInterval * 3 / 4);
        assertEquals(1, match.pinCount);
        bout.rival.keys = 0;
        // One frame after the key is released ends the minigame (-1), and the next returns the
        // match to phase 1 with the player in state 10.
        bout.frame();
        assertEquals(-1, match.minigame);
        bout.frame();
        assertEquals(1, match.phase);
        assertEquals(10, bout.player.state);
    }

    @Test
    public void holdWinsWhenTheVictimsStaminaRunsOutAndTiresTheHolder() throws Exception {
        bout.rival.remainingHealth = bout.rival.maxHealth * 60 / 100;
        grapple(-5, 0);
        // At 60% health the victim starts with 80% of its stamina.
        assertEquals(bout.rival.staminaLimits[0] * 80 / 100, bout.rival.stamina);
        // The player holds key 16 with 1 stamina left. One frame drains the victim below its
        // starting 80% and leaves the holder exhausted at 0. The next frame, while exhausted,
        // leaves the victim's stamina unchanged.
        bout.player.keys = 16;
        bout.player.stamina = 1;
        bout.frame();
        int victim = bout.rival.stamina;
        assertTrue(bout.player.exhausted && bout.player.stamina == 0 && victim < bout.rival.staminaLimits[0] * 80 / 100);
        bout.frame();
        assertEquals(victim, bout.rival.stamina);
        // Once recovered, the holder is at staminaLimits[2]. A victim at 1 stamina is then
        // drained, ending the hold with result 0, a win for the player.
        bout.frames(() -> !bout.player.exhausted);
        assertEquals(bout.player.staminaLimits[2], bout.player.stamina);
        bout.rival.stamina = 1;
        bout.frame();
        bout.player.keys = 0;
        assertEquals(-1, match.minigame);
        bout.frame();
        assertEquals(2, match.phase);
        assertEquals(0, match.result);
        assertTrue(bout.player.winning && !bout.rival.winning);
    }

    @Test
    public void victimCrawlingToTheRopesBreaksTheHold() throws Exception {
        // Facing left, the victim crawls right (key 8), toward the rope at x 23.
        bout.rival.setFacing((byte) -1);
        // Player at 10 and victim at 15: the player's smaller x gives a hold.
        grapple(10, 15);
        bout.rival.keys = 8;
        bout.frame();
        bout.rival.keys = 0;
        // One frame of key 8 moves the victim from 15 to 16. Frames then run until the rope breaks
        // the hold.
        assertEquals(16, bout.rival.pos[0]);
        bout.frames(() -> match.minigame == -1);
        assertEquals(-1, match.minigame);
        bout.frame();
        assertEquals(1, match.phase);
        assertEquals(10, bout.player.state);
    }

    @Test
    public void tenCountsOutsideTheRingLoseTheMatchAndResetClearsIt() throws Exception {
        climbOut();
        assertTrue(match.countingOut);
        for (int count = 1; count <= 10; count++) {
            assertEquals(1, match.phase);
            // Moving countTime back 3001 ms makes each frame add exactly one count. The tenth ends
            // the match with result 2, a rival win.
            match.countTime -= 3001;
            bout.frame();
            assertEquals(count, match.count);
        }
        assertEquals(2, match.phase);
        assertEquals(2, match.result);
        assertTrue(bout.rival.winning && !bout.player.winning);
        // reset must clear phase, result, the count-out flag, the count and finished in one call.
        match.reset();
        assertTrue(match.phase == 0 && match.result == 0 && !match.countingOut && match.count == 0 && !match.finished);
    }

    @Test
    public void noRulesModeHasNoCountOut() throws Exception {
        // Set before the player leaves the ring, so no count-out starts.
        match.noRulesMode = true;
        climbOut();
        assertFalse(match.countingOut);
    }

    @Test
    public void theDefenderGainsPowerOnlyWhenTheHitLands() {
        // A lockup strike (action 8) lands at frame 2 of its animation.
        bout.player.performAction((byte) 8);
        // Steps the strike's animation at most 50 frames and calls resolveHit on each. The rival's
        // power must stay 0 until hitLanded turns true, and be above 0 after.
        for (int frame = 0; frame < 50 && !bout.player.hitLanded; frame++) {
            assertEquals(0, bout.rival.power);
            match.resolveHit(bout.player, bout.rival, bout.player.attack);
            bout.player.updateAnimation();
        }
        assertTrue(bout.player.hitLanded && bout.rival.power > 0);
    }
}
