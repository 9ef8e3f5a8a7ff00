package app.controllers;

import app.Channel;
import app.GameScreen;

import java.util.Random;

/**
 * The opponent's AI. Each fight frame it writes the key bits of the fighter it follows, as
 * GameController reads them (1 up, 2 down, 4 left, 8 right, 16 attack, 32 grab, pin, item and
 * ropes), from what it sees: distance, both fighters' states, power, the ring and the minigames.
 * A higher level reacts sooner and presses harder.
 */
public final class CameraController {
    /**
     * Up, down, attack and right. A fighter that has won a lockup (state 9) presses one of them,
     * each with about equal odds.
     */
    private static final int[] LOCKUP_KEYS = {1, 2, 16, 8};
    /** While set the AI leaves its fighter idle (cheat key). */
    public boolean freeMode;
    private GameScreen screen;
    private Channel fighter;
    private byte level = 1;
    private boolean paused;
    private long pauseStartTime;
    private Random random = new Random();
    /** No new attack, grab or getting up before this time. */
    private long nextActionTime;
    private byte lastState = -1;
    private byte lastOpponentState = -1;
    private byte lastMinigame = -1;
    /** Whether to hold back against the opponent's current attack. */
    private boolean guarding;
    /** Share of the pin count interval, in percent, at which to try a kick-out; -1 not chosen. */
    private int kickOutAt = -1;

    public CameraController(GameScreen screen) {
        this.screen = screen;
    }

    public void setLevel(byte level) {
        this.level = level;
    }

    public void setFreeMode(boolean freeMode) {
        this.freeMode = freeMode;
    }

    public void setFighter(Channel fighter) {
        this.fighter = fighter;
        reset();
    }

    public void setPaused(boolean paused) {
        long now = System.currentTimeMillis();
        // The reaction timer does not run while paused.
        if (this.paused && !paused) {
            nextActionTime += now - pauseStartTime;
        }
        pauseStartTime = now;
        this.paused = paused;
    }

    public void reset() {
        paused = false;
        nextActionTime = 0L;
        lastState = -1;
        lastOpponentState = -1;
        lastMinigame = -1;
        guarding = false;
        kickOutAt = -1;
        if (fighter != null) {
            fighter.keys = 0;
        }
    }

    public void update() {
        GameController match = screen.gameController;
        if (fighter == null || match == null || match.fighters == null) {
            return;
        }
        // Falls back to slot 0. The check below returns when the fighter is in neither slot.
        int me = match.fighters[1] == fighter ? 1 : 0;
        Channel opponent = match.fighters[1 - me];
        if (match.fighters[me] != fighter || opponent == null) {
            return;
        }
        // Cleared before the early returns, so a paused, free or non-fighting AI stops pressing
        // rather than repeating its last keys.
        fighter.keys = 0;
        if (paused || freeMode || match.phase != 1) {
            return;
        }
        long now = System.currentTimeMillis();
        // Every state the fighter enters is acted on only after a reaction time, longer lying down
        // the weaker it is, and each attack of the opponent is guarded against or not by one roll.
        if (fighter.state != lastState || match.minigame != lastMinigame) {
            lastState = fighter.state;
            lastMinigame = match.minigame;
            // Extra wait while lying down. At 25% health that is 75 * 40 = 3000 ms.
            long down = fighter.lyingDown ? (100 - fighter.getHealthPercent()) * 40L : 0L;
            // The max keeps a longer wait that is already running.
            nextActionTime = Math.max(nextActionTime, now + reactionTime() + down);
        }
        if (opponent.state != lastOpponentState) {
            lastOpponentState = opponent.state;
            // At level 1 it guards 14% of the time, at level 10 50%.
            guarding = chance(10 + 4 * level);
        }
        boolean ready = now >= nextActionTime;
        int keys = 0;
        if (match.minigame == 0) {
            keys = lockup(match, me);
        } else if (match.minigame == 1) {
            if (match.pinned == me) {
                keys = kickOut(match, now);
            }
        } else if (match.minigame == 2) {
            if (match.holder == me) {
                keys = !fighter.exhausted && chance(30 + 3 * level) ? 16 : 0;
            } else if (chance(5 + 3 * level)) {
                // Crawl toward the ropes the held fighter faces.
                keys = fighter.facing == 1 ? 4 : 8;
            }
        } else if (fighter.onCorner) {
            if (ready) {
                keys = opponent.inRing ? 16 : 2;
            }
        } else if (fighter.state == 9) {
            // Won the lockup: throw, strike or whip.
            if (ready) {
                keys = LOCKUP_KEYS[Math.abs(random.nextInt() % LOCKUP_KEYS.length)];
            }
        } else if (fighter.state == 10 || fighter.state == 14 || fighter.state == 34) {
            keys = fight(match, me, opponent, ready);
        }
        // 48 is attack or grab (16 | 32). Pressing either restarts the reaction timer, so neither
        // is pressed on every frame.
        if ((keys & 48) != 0) {
            nextActionTime = now + reactionTime();
        }
        fighter.keys = keys;
    }

    private int fight(GameController match, int me, Channel opponent, boolean ready) {
        if (fighter.dizzy) {
            return chance(20 + 4 * level) ? 16 : 0;
        }
        if (fighter.lyingDown) {
            return ready ? 16 : 0;
        }
        // Out of the ring it goes back in when the opponent is in, or late in the count-out.
        if (!fighter.inRing && (opponent.inRing || match.count >= 5)) {
            return climbIn(ready);
        }
        if (fighter.inRing && !opponent.inRing) {
            // With the count-out on it waits in the ring; without it, it follows (clear of the
            // corners at y = +-23, where key 32 climbs the turnbuckle).
            if (!match.noRulesMode) {
                return 0;
            }
            // Stops at y within ±18 so it never lines up with a corner post.
            int keys = walkTo(opponent.pos[0] < 0 ? -23 : 23, Math.max(-18, Math.min(18, (int) fighter.pos[1])));
            // Key 32 only once it stands there and the reaction time is over.
            return keys != 0 || !ready ? keys : 32;
        }
        byte distance = match.distanceLevel((byte) me, (byte) (1 - me), (byte) 0);
        int side = fighter.pos[0] < opponent.pos[0] ? -1 : 1;
        if (opponent.lyingDown) {
            if (opponent.state == 11 || opponent.state == 17) {
                return 0;
            }
            // In the ring key 32 pins from behind the opponent's facing (or level with it) and
            // holds from the front; a hold is worth it far from the ropes the opponent faces and
            // while it is still strong.
            int x = opponent.pos[0];
            if (fighter.inRing) {
                // For example, x = -10 facing 1 gives 13. That is under 16, so it takes the
                // -facing side at x - 5.
                int ropeGap = 23 + x * opponent.facing;
                side = ropeGap < 16 || opponent.getHealthPercent() < 60 ? -opponent.facing : opponent.facing;
                // Clamped to ±22 so the target point stays inside the ropes.
                x = Math.max(-22, Math.min(22, x + 5 * side));
            } else {
                x += 5 * side;
            }
            int keys = walkTo(x, opponent.pos[1]);
            if (keys != 0 || !ready) {
                return keys;
            }
            return chance(40 + 3 * level) ? 32 : 16;
        }
        if (guarding && distance <= 2 && (opponent.state == 12 || opponent.state == 6)) {
            return opponent.facing == -1 ? 4 : 8;
        }
        if (opponent.state == 1 || opponent.state == 33) {
            return ready && distance <= 3 ? 16 : 0;
        }
        if (ready && match.noRulesMode && !fighter.holdingItem && match.findNearbyItem((byte) me) != -1) {
            return 32;
        }
        if (distance <= 1) {
            if (!ready) {
                return 0;
            }
            // A full power bar or a plain grab both go through key 32; a cornered opponent is hit.
            if (fighter.power >= 250) {
                return 32;
            }
            return !opponent.onCorner && chance(30 + 2 * level) ? 32 : 16;
        }
        if (distance == 2 && ready && chance(20 + 3 * level)) {
            return 16;
        }
        // Stands 5 units off the opponent on its own side, the side worked out above.
        return walkTo(opponent.pos[0] + 5 * side, opponent.pos[1]);
    }

    /** Walks to the apron edge beside the ring block and climbs in there. */
    private int climbIn(boolean ready) {
        int x = fighter.pos[0];
        int y = fighter.pos[1];
        // Inside |x| < 38 it walks out toward the nearer end. It then lines up within |y| <= 28
        // and holds at |x| 38..39, the only place it presses 32.
        if (x > -38 && x < 38) {
            return x < 0 ? 4 : 8;
        }
        if (y > 28) {
            return 2;
        }
        if (y < -28) {
            return 1;
        }
        if (x < -39) {
            return 8;
        }
        if (x > 39) {
            return 4;
        }
        return ready ? 32 : 0;
    }

    /** One step toward a ground point, lining up on y first (within 4, as reach allows 5). */
    private int walkTo(int x, int y) {
        int dx = x - fighter.pos[0];
        int dy = y - fighter.pos[1];
        if (dy > 4) {
            return 1;
        }
        if (dy < -4) {
            return 2;
        }
        if (dx > 1) {
            return 8;
        }
        if (dx < -1) {
            return 4;
        }
        return 0;
    }

    /** Pushes the lockup cursor toward the zone that makes this fighter the winner. */
    private int lockup(GameController match, int me) {
        // For example, yellow 20, green 30 and red 20 give 80 for slot 1 and 35 for slot 0.
        int target = me == 1 ? 2 * match.yellowZone + match.greenZone + match.redZone / 2
                : match.yellowZone + match.greenZone / 2;
        int diff = target - match.cursor;
        // The cursor wraps around 0..100, so the shorter way may be the other one.
        if (diff > 50) {
            diff -= 100;
        } else if (diff < -50) {
            diff += 100;
        }
        // Within stat 0 of the target it stops pushing.
        if (Math.abs(diff) <= fighter.getStat(0) || !chance(30 + 3 * level)) {
            return 0;
        }
        return diff > 0 ? 8 : 4;
    }

    /**
     * Presses once per count interval. Late presses score better, so a higher level waits
     * closer to the end of the interval.
     */
    private int kickOut(GameController match, long now) {
        if (kickOutAt < 0) {
            // Level 1 picks 34..90, level 10 picks 61..90. From level 20 the max gives 1, so it
            // always picks 90.
            kickOutAt = 90 - Math.abs(random.nextInt() % Math.max(1, 60 - 3 * level));
        }
        // The max avoids a division by zero when pinInterval is 0.
        if ((now - match.minigameStartTime) * 100L / Math.max(1L, match.pinInterval) < kickOutAt) {
            return 0;
        }
        // Cleared so the next interval rolls a new point.
        kickOutAt = -1;
        return 16;
    }

    private long reactionTime() {
        // Level 1 waits 860..1059 ms. From level 19 the base stays at 150.
        return Math.max(150, 900 - 40 * level) + Math.abs(random.nextInt() % 200);
    }

    private boolean chance(int percent) {
        // The roll is 0..99, so 100 or more always succeeds and 0 or less never does.
        return Math.abs(random.nextInt() % 100) < percent;
    }
}
