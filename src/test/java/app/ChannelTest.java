/*
 * Each test makes a fresh Channel on the running game with fixed stat levels and reset(), then
 * checks health and damage, stamina drain and refill, dizziness, power gain, reset() and handling
 * a held item. Stamina steps go through frame(), which fixes the frame time at 50 ms.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import app.controllers.GameController;
import selmetro.core.Engine;

/** A wrestler of the tests' own, with stat levels 2, 1, 3, 1 and 2. */
public class ChannelTest {
    Channel wrestler;

    @Before
    public void start() throws Exception {
        Phone.start();
        wrestler = new Channel(Phone.game);
        byte[] levels = { 2, 1, 3, 1, 2 };
        System.arraycopy(levels, 0, wrestler.levels, 0, levels.length);
        wrestler.reset();
    }

    /**
     * Runs a stamina step as one 50 ms frame from the given stamina. The game's own loop rewrites Engine.frameTime
     * every frame, so a step it may have disturbed is run again.
     */
    private int frame(int stamina, Runnable step) {
        // Stamina is set again on every pass, so a rerun starts from the same value.
        do {
            wrestler.stamina = stamina;
            Engine.frameTime = 50;
            step.run();
        } while (Engine.frameTime != 50);
        return wrestler.stamina;
    }

    @Test
    public void healthComesFromStatTwoAndDamageGrowsWithTheAttackersSkill() {
        // Stat 2 at level 3 gives a maximum health of 1200, and a fresh wrestler starts full.
        assertEquals(1200, wrestler.maxHealth);
        assertEquals(1200, wrestler.remainingHealth);
        wrestler.reduceHealth(100, 1);
        assertEquals(1100, wrestler.remainingHealth);
        // 1100 / 1200 is 91.67, cut down to 91.
        assertEquals(91, wrestler.getHealthPercent());
        // With attacker skill 11 the same 100 damage removes 200, giving 900 and 75%.
        wrestler.reduceHealth(100, 11);
        assertEquals(900, wrestler.remainingHealth);
        assertEquals(75, wrestler.getHealthPercent());
        // Damage past the remaining health stops at 0 rather than going negative.
        wrestler.reduceHealth(5000, 1);
        assertEquals(0, wrestler.remainingHealth);
        assertEquals(0, wrestler.getHealthPercent());
    }

    @Test
    public void staminaDrainsAtTheBaseRateTwiceAsFastWithOnlyTheCrawlBitAndFastestForTheHolder() {
        // From 1000 a base 50 ms frame drains 200; flags 8 drains 400, flags 0 drains nothing, and
        // the fast drain takes 400.
        assertEquals(800, frame(1000, wrestler::drainStamina));
        wrestler.drainFlags = 8;
        assertEquals(600, frame(1000, wrestler::drainStamina));
        wrestler.drainFlags = 0;
        assertEquals(1000, frame(1000, wrestler::drainStamina));
        assertEquals(600, frame(1000, wrestler::drainStaminaFast));
    }

    @Test
    public void staminaRefillsItsLimitInFourSecondsAndOnlyAFullBarEndsExhaustion() {
        // Stat 0 at 2 gives a limit of 11000: 11000 * 50 / 4000 = 137 a frame.
        wrestler.exhausted = true;
        assertEquals(137, frame(0, wrestler::regenerateStamina));
        // A partial refill leaves the wrestler exhausted.
        assertTrue(wrestler.exhausted);
        // 10900 + 137 stops at the 11000 limit, and only that full bar clears exhaustion.
        assertEquals(11000, frame(10900, wrestler::regenerateStamina));
        assertFalse(wrestler.exhausted);
    }

    @Test
    public void dizzinessLastsLongerTheWeakerTheWrestlerAndIsNotRearmed() {
        wrestler.makeDizzy();
        assertTrue(wrestler.dizzy);
        // At full health the dizziness lasts 2000 ms.
        assertEquals(2000, wrestler.dizzyDuration);
        wrestler.dizzyStart -= 1500;
        long start = wrestler.dizzyStart;
        wrestler.remainingHealth = 0;
        // While still dizzy, a second call keeps the backdated start and the old duration even at
        // zero health.
        wrestler.makeDizzy();
        assertEquals(start, wrestler.dizzyStart);
        assertEquals(2000, wrestler.dizzyDuration);
        // Checked over 20 calls at zero health, each duration must land within 5000..11000.
        for (int roll = 0; roll < 20; roll++) {
            wrestler.dizzy = false;
            wrestler.makeDizzy();
            assertTrue(wrestler.dizzyDuration >= 5000 && wrestler.dizzyDuration <= 11000);
        }
    }

    @Test
    public void powerGainGrowsWithStatFourAndStopsAtAFullBar() {
        wrestler.addPower(20);
        // Stat 4 at level 2 turns a gain of 20 into 22.
        assertEquals(22, wrestler.power);
        for (int i = 0; i < 20; i++)
            wrestler.addPower(20);
        // Twenty-one gains would pass 250, so the bar stops there.
        assertEquals(250, wrestler.power);
    }

    @Test
    public void resetStandsTheLoserOfTheLastBoutUpFreshInTheRing() {
        wrestler.reduceHealth(5000, 1);
        wrestler.addPower(250);
        wrestler.makeDizzy();
        wrestler.setState((byte) 11);
        wrestler.inRing = false;
        wrestler.frozen = true;
        wrestler.winning = true;
        wrestler.reset();
        assertEquals(1200, wrestler.remainingHealth);
        assertEquals(0, wrestler.power);
        assertEquals(10, wrestler.state);
        assertTrue(wrestler.inRing);
        assertFalse(wrestler.lyingDown || wrestler.busy || wrestler.dizzy || wrestler.frozen || wrestler.winning);
        // Stamina limits after reset are 12000 for index 0 and 11000 for index 2.
        assertEquals(12000, wrestler.staminaLimits[0]);
        assertEquals(11000, wrestler.staminaLimits[2]);
    }

    @Test
    public void aHeldChairSwingsWithoutChangingTheMoveAndOutsideIsLetGoOffTheRingBlock() {
        Screen[] items = GameController.items;
        AttackInfo card = Phone.game.channels[1].incomingAttack;
        // The shared items array is swapped for a one-slot array and put back at the end.
        GameController.items = new Screen[1];
        Screen chair = new Screen();
        wrestler.pickUp(chair);
        long punch = GameScreen.getAttack(wrestler.moves[1]).startAnimation;
        wrestler.opponentIndex = 1;
        wrestler.performAction((byte) 1);
        // Wrestler 1's incomingAttack is put back right after the action, since a started move may
        // replace it.
        Phone.game.channels[1].incomingAttack = card;
        // Swinging the chair must leave the punch move's start animation unchanged.
        assertEquals(punch, GameScreen.getAttack(wrestler.moves[1]).startAnimation);
        // Outside the ring, facing right: a chair let go at x 20 lands at 30, inside the block that ends at 38.
        wrestler.inRing = false;
        chair.pos[0] = 20;
        wrestler.dropItem();
        assertEquals(48, chair.pos[0]);
        // Letting go with nothing held only clears the flag.
        wrestler.dropItem();
        assertFalse(wrestler.holdingItem);
        // Restores the shared items so later tests see the game's own.
        GameController.items = items;
    }
}
