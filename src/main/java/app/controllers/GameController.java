/*
 * Runs one two-fighter ring match through phase 0 (intro text), 1 (fight) and 2 (result), and
 * update() returns true once the result has shown for five seconds. In the fight phase,
 * updateFighter reads each fighter's Input key bits and state byte to move it, resolve hits and
 * possibly hand control to a lockup, pin or submission minigame. That minigame then runs in place
 * of the per-fighter update until endMinigame. update() also drives the M3G camera, either
 * following the fighters or playing a keyframed move, and paint() draws the HUD over the scene.
 * init must run before startMatch. Many methods overwrite the scratch fields current and other,
 * and setPaused shifts the millisecond timers.
 */
package app.controllers;

import app.AttackInfo;
import app.Channel;
import app.GameScreen;
import app.Screen;

import selmetro.core.Input;
import selmetro.util.Prepare3d;
import selmetro.util.VectorMath;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transformable;

public final class GameController {
    /**
     * Stamped in updateFighter whenever a fighter that is not AI-driven finishes an attack
     * animation outside a lockup follow-up; static, so every controller shares one value.
     */
    public static long lastPlayerAttackTime = 0L;
    /**
     * Field of view in degrees for the follow camera, applied by init and resetCamera;
     * cinematicFov replaces it while playCameraMove runs a keyframed move.
     */
    public short fov = 45;
    public short cinematicFov = 55;
    public short cameraAngle = 0;
    public short cameraDistance = 80;
    public short cameraHeight = 15;
    public short cameraLift = 15;
    public short cameraSpanX = 30;
    public short cameraSpanY = 30;
    public short cameraSpanZ = 30;
    public short cameraShiftX = 0;
    public short cameraShiftY = 0;
    public float cameraOffsetX = -20.0F;
    public float cameraOffsetY = -8.0F;
    public float cameraOffsetZ = -8.0F;
    /**
     * Set only through setPaused, which stamps pauseStartTime so resuming can shift the running
     * timers by the paused span.
     */
    public boolean paused;
    public long pauseStartTime;
    /**
     * Crowd meter: raised by each hit's points and by 50 when a pin or submission starts, lowered
     * by one per second in updateFight down to 0, and capped at 1000 only where resolveHit raises
     * it.
     */
    public int excitement;
    /**
     * Shared by every dice roll here: dizzy and knockdown chances, pin kick-outs and item
     * placement. Created in init and reset to null by the constructor, so init must run before any
     * roll.
     */
    public static Random random;
    public byte selection;
    /**
     * Match outcome set by endMatch: 0 and 1 name the winning fighter slot, 2 is a count-out won
     * by the fighter still in the ring, 3 is a count-out with both outside. paintResult shows one
     * text per code.
     */
    public byte result;
    /**
     * 0 intro, 1 fight, 2 result; update() and paint() both branch on it.
     */
    public byte phase;
    /**
     * Start of the result phase; updateResult finishes the match 5000 ms after it.
     */
    public long resultStartTime;
    /**
     * One clock reused by every minigame: the 8000 ms lockup limit, the pin count interval
     * (restamped after each count and each kick-out attempt), and, once a lockup has a winner, the
     * 8000 ms follow-up window of state 9.
     */
    public long minigameStartTime;
    /**
     * Counts for the current pin; at 3 the pin is complete and endPin gives the pinner state 18,
     * which ends the match.
     */
    public byte pinCount;
    /**
     * Milliseconds per pin count, from setPinDifficulty: 3000 minus 133 per level, so level 15
     * gives 1005.
     */
    public long pinInterval;
    public byte lockupShareB;
    public byte lockupShareA;
    /**
     * When the lockup cursor entered its current zone; with zoneHeld set, staying 3000 ms in one
     * zone ends the lockup early.
     */
    public long zoneEnterTime;
    public boolean zoneHeld;
    /**
     * Shared lockup position on a 0..100 scale that both fighters push, wrapping at the ends; the
     * four zone widths add to 100, so the cursor always lands in one of them.
     */
    public short cursor;
    /**
     * Screen anchor of the minigame HUD; paintMinigame sets hudX each paint, and startLockup and
     * startPin set hudY.
     */
    public short hudX;
    public short hudY;
    /**
     * Widths in percent of the lockup bar, laid out as yellow, green, yellow, red. startLockup
     * sets green to 35 plus, and red to 35 minus, twice fighter 0's stat-1 edge, with each yellow
     * at 15, so the total is always 100. Ending in green wins for fighter 0, ending in red for
     * fighter 1.
     */
    public short redZone;
    public short yellowZone;
    public short greenZone;
    /**
     * Zone the lockup cursor is in: 0 and 2 yellow, 1 green, 3 red, -1 before the first check.
     */
    public byte zone;
    /**
     * Fighter slots of the lockup, ordered by x when it starts; the HUD and the blend animation
     * use them, while the winner is chosen by slot number.
     */
    public byte lockupLeft;
    public byte lockupRight;
    /**
     * Active minigame: -1 none, 0 lockup, 1 pin, 2 submission. While it is not -1, updateFight
     * runs updateMinigame instead of updateFighter.
     */
    public byte minigame;
    /**
     * Slots of the fighters in the current pin (pinner, pinned) and submission (holder,
     * holdVictim); set when that minigame starts and read until it ends.
     */
    public byte pinner;
    public byte pinned;
    public byte holder;
    public byte holdVictim;
    /**
     * pinState: 0 counting, 2 partial kick-out that reset the count, 1 kicked out, 3 held for
     * three. holdState: 0 entry, 1 idle, 2 squeezing, 3 victim crawling, 4 broken at the ropes.
     */
    public byte pinState;
    public byte holdState;
    private GameScreen screen;
    /**
     * Two slots, created empty by init and filled by startMatch; each fighter's opponentIndex
     * points at the other slot.
     */
    public Channel[] fighters;
    public boolean initialized;
    /**
     * Set when a minigame's end condition is met, or at once for a lockup against a dizzy
     * opponent; endMinigame clears it.
     */
    public boolean minigameOver;
    /**
     * Winner and loser slots of the last lockup, -1 when none. While both are set, a finished
     * attack or hit reaction returns the fighters to follow-up states 9 and 8 instead of 10; any
     * follow-up action except the first two strikes, or the 8000 ms limit, clears them.
     */
    public byte lockupWinner;
    public byte lockupLoser;
    /**
     * Scratch references reassigned by most minigame and reach methods; their value is only good
     * inside the method that just set them.
     */
    public Channel current;
    public Channel other;
    /**
     * Pickup objects for no-rules matches, itemCount long when built by spawnItems; slots may be
     * null. Static, so it is shared across controllers.
     */
    public static Screen[] items;
    /**
     * Strikes thrown during one lockup follow-up. The third ends the follow-up window, and a
     * finished strike with move index 8 at three or more knocks the opponent down.
     */
    public byte strikeCount;
    /**
     * Count-out clock: countTime is the start of the current 3000 ms step and count the number of
     * completed steps; 10 ends the match.
     */
    public long countTime;
    public boolean countingOut;
    public byte count;
    /**
     * When true, update() calls updateCamera every frame; playCameraMove turns it off and
     * resetCamera turns it back on.
     */
    public boolean cameraFollow;
    public Camera camera;
    public Group cameraTarget;
    /**
     * Returned by update() so the caller knows the match is over.
     */
    public boolean finished;
    public byte pinDifficulty;
    /**
     * Number of fight-phase updates, reset to 0 if it ever overflows to negative.
     */
    public long frameCount;
    /**
     * No-rules matches spawn items, allow pins outside the ring and never start a count-out.
     */
    public boolean noRulesMode;
    /**
     * Last time excitement decayed; updateFight lowers it once per elapsed second.
     */
    public long lastSecondTime;
    public long endTime;
    long introStartTime = 0L;
    /**
     * When the last lockup ended; follow-up state 9 ignores input for 700 ms after it.
     */
    public long lockupEndTime = 0L;
    /**
     * Power bar layout in pixels: barX is recomputed each paint to centre the image, barY and
     * barHeight give the health strip, and the power strip sits barGap below it, powerBarHeight
     * tall. barWidth is the full length of each fighter's bar.
     */
    public int barX = 6;
    public int barY = 14;
    public int barHeight = 4;
    public int barWidth = 56;
    public int barGap = 0;
    public int powerBarHeight = 8;
    public byte hudMode = 0;
    /**
     * Frame of the current HUD number animation for pin counts and count-outs; the paint methods
     * advance it and the updates reset it to 0 to replay it.
     */
    public int hudFrame = 0;
    /**
     * Intro text timing in ms: slide in over introSlide, hold, then slide out. updateIntro starts
     * the fight at 3000 ms whatever these values are.
     */
    public static long introDuration = 2000L;
    public static long introSlide = 250L;
    /**
     * Cycles 0..3, one step per painted bar set; values 2 and 3 show one image and 0 and 1 the
     * other, so full bars flash every two frames.
     */
    byte blink = 0;
    public short lockupOffset = 0;
    /**
     * Mesh translations of fighters 0 and 1, read each camera update; leftX to farY hold their
     * ordered coordinates.
     */
    public float[] posA;
    public float[] posB;
    public float leftX;
    public float rightX;
    public float nearY;
    public float farY;
    /**
     * Camera target and eye in camera space (x, height, negated depth); lookTarget[2] from the
     * previous frame also sets the base of the next eye distance.
     */
    public float[] lookTarget = new float[3];
    public float[] cameraPos = new float[3];
    /**
     * Scratch for the corner view: the unit vector from fighter 0 toward fighter 1, then scaled to
     * point 50 units behind fighter 0.
     */
    public float[] direction = new float[3];
    /**
     * World up axis that lookAt uses to build the camera basis.
     */
    private static final float[] UP = {0.0F, 1.0F, 0.0F};
    /**
     * Preallocated buffers for lookAt, so the camera can be aimed every frame without allocating.
     */
    private float[] matrix = new float[16];
    private float[] axis = new float[3];
    private float[] sideVec = new float[3];
    private float[] upVec = new float[3];
    private float[] quat = new float[4];
    private float[] fromVec = new float[3];
    private float[] toVec = new float[3];
    private float[] targetPos = new float[3];
    private float[] eyePos = new float[3];
    /**
     * Packed keys of the current cinematic camera move: time in ms in the upper 16 bits, fighter
     * animation offset in the lower 16. cameraKeyIndex is the next key to fire.
     */
    int[] cameraKeys;
    int cameraKeyIndex;
    /**
     * During a pin this is false while the count number animation plays. The pin timer is held and
     * the HUD strip shown full until it is true.
     */
    public boolean countShown = false;
    /**
     * Whether the holder squeezed in the previous submission update; the first press of a run
     * clears the on-screen message.
     */
    public boolean holdPressed;
    /**
     * Number of item slots in items, 0 to 4.
     */
    public byte itemCount;
    /**
     * True while a keyframed camera move runs; update() then steps the camera animation by 42 ms
     * per frame.
     */
    public boolean cameraAnimating = false;
    /**
     * Buffer for the animated camera translation; all zeros means the keyframes hand the view back
     * to updateCamera.
     */
    public float[] cameraTranslation = new float[3];

    /**
     * Leaves the controller unusable until init: no screen, no fighters, no camera. random and
     * items are static, so constructing a controller also clears what another one set.
     */
    public GameController() {
        screen = null;
        random = null;
        fighters = null;
        minigame = -1;
        lockupWinner = -1;
        lockupLoser = -1;
        minigameOver = false;
        initialized = false;
        selection = -1;
        items = null;
        paused = false;
        pauseStartTime = 0L;
        camera = null;
    }

    /**
     * Pushes two fighters apart on x until the right one is at least 6 units past the left one, or
     * until 50 rounds have run; the cap ends the loop when ropes or walls hold them together. The
     * left one is chosen by x; on a tie, a fighter facing -1 becomes the right one. Speeds are
     * forced to 1 for the loop and restored after, so each round asks for one-unit steps before
     * moveFighter's collision rules and the arena clamp apply.
     */
    public void separateFighters(Channel first, Channel second) {
        int tries = 0;
        Channel left;
        Channel right;
        if (first.pos[0] < second.pos[0]) {
            left = first;
            right = second;
        } else if (first.pos[0] > second.pos[0]) {
            left = second;
            right = first;
        } else if (first.facing == -1) {
            left = second;
            right = first;
        } else {
            left = first;
            right = second;
        }
        byte leftSpeed = left.speed;
        byte rightSpeed = right.speed;
        left.speed = 1;
        right.speed = 1;
        // Each round moves left toward -x and right toward +x, then clamps both, so a fighter
        // stopped by the ropes holds its place while the other keeps going.
        for (; right.pos[0] - left.pos[0] < 6L && tries < 50; tries++) {
            moveFighter(left, right, 4);
            moveFighter(right, left, 8);
            clampIfActive((byte) 0);
            clampIfActive((byte) 1);
        }
        left.speed = leftSpeed;
        right.speed = rightSpeed;
    }

    /**
     * Same separation as separateFighters, but only when the fighters are within 6 units on y and
     * at their own speeds, so one round can move a fighter several units.
     */
    public void separateIfClose(Channel first, Channel second) {
        int tries = 0;
        if (Math.abs(first.pos[1] - second.pos[1]) > 6) {
            return;
        }
        Channel left;
        Channel right;
        if (first.pos[0] < second.pos[0]) {
            left = first;
            right = second;
        } else if (first.pos[0] > second.pos[0]) {
            left = second;
            right = first;
        } else if (first.facing == -1) {
            left = second;
            right = first;
        } else {
            left = first;
            right = second;
        }
        for (; right.pos[0] - left.pos[0] < 6 && tries < 50; tries++) {
            moveFighter(left, right, 4);
            moveFighter(right, left, 8);
            clampIfActive((byte) 0);
            clampIfActive((byte) 1);
        }
    }

    /**
     * x of the left boundary for an area: 0 is the ropes of the ring square, 1 and 2 the side of
     * the block the ring stands on, and other areas give 0. y is not used, so every edge is a
     * straight line.
     */
    public static short leftEdge(short y, byte area) {
        if (area == 0) {
            return -23;
        }
        if (area == 1) {
            return -38;
        }
        if (area == 2) {
            return -38;
        }
        return 0;
    }

    /**
     * Right-hand counterpart of leftEdge for areas 0 and 1; any other area gives 0, and y is not
     * used.
     */
    public static short rightEdge(short y, byte area) {
        if (area == 0) {
            return 23;
        }
        if (area == 1) {
            return 38;
        }
        return 0;
    }

    /**
     * Keeps one fighter inside its zone through setX and setY. In the ring that zone is the square
     * of ±23; outside it is the arena of ±64 on x and ±59 on y, and never inside the ring block.
     * Busy fighters and fighters on a corner are left alone. The x and y read at the start drive
     * every test, so an earlier clamp in the same call does not change a later test.
     */
    public void clampToArena(byte index) {
        current = fighters[index];
        short x = current.pos[0];
        short y = current.pos[1];
        if (!current.busy && !current.onCorner) {
            if (current.inRing) {
                if (current.lyingDown) {
                    // A lying fighter is kept its body depth inside the ropes on x so the body does
                    // not cross them.
                    if (x < -23) {
                        current.setX((short) (-23 + current.getBodyDepth()));
                    } else if (x > 23) {
                        current.setX((short) (23 - current.getBodyDepth()));
                    }
                    if (y > 23) {
                        current.setY((short) 23);
                    } else if (y < -23) {
                        current.setY((short) -23);
                    }
                } else {
                    if (x < -23) {
                        current.setX((short) -23);
                    } else if (x > 23) {
                        current.setX((short) 23);
                    }
                    if (y > 23) {
                        current.setY((short) 23);
                    } else if (y < -23) {
                        current.setY((short) -23);
                    }
                }
            } else {
                if (x > 64) {
                    current.setX((short) 64);
                } else if (x < -64) {
                    current.setX((short) -64);
                }
                if (y < -59) {
                    current.setY((short) -59);
                } else if (y > 59) {
                    current.setY((short) 59);
                }
                // Outside the ring: push the fighter out to the nearest side of the ring block
                if (y > -37 && y < 37 && x > -38 && x < 38) {
                    int left = -38;
                    int right = 38;
                    short toLeft = (short) Math.abs(x - left);
                    short toRight = (short) Math.abs(right - x);
                    short toTop = (short) Math.abs(y - 37);
                    short toBottom = (short) Math.abs(-37 - y);
                    // The side with the smallest distance wins; ties go to the first of left,
                    // right, top, bottom. Example: x -30 and y 10 give distances 8, 68, 27 and 47,
                    // so the fighter goes to x -38.
                    short nearest = (short) Math.min(Math.min(toLeft, toRight), Math.min(toTop, toBottom));
                    // After the snap, the fighter also slides one speed step along that side, away
                    // from the centre line, toward the nearer corner of the block; in the example
                    // above y is positive, so it moves +y.
                    int stepX = current.speed;
                    int stepY = stepX;
                    boolean alongX = false;
                    if (toLeft == nearest) {
                        current.setX((short) left);
                        if (current.pos[1] < 0) {
                            stepY = -stepY;
                        }
                    } else if (toRight == nearest) {
                        current.setX((short) right);
                        if (current.pos[1] < 0) {
                            stepY = -stepY;
                        }
                    } else if (toTop == nearest) {
                        current.setY((short) 37);
                        if (current.pos[0] < 0) {
                            stepX = -stepX;
                        }
                        alongX = true;
                    } else if (toBottom == nearest) {
                        current.setY((short) -37);
                        if (current.pos[0] < 0) {
                            stepX = -stepX;
                        }
                        alongX = true;
                    }
                    // alongX is set for the top and bottom sides, where the slide runs on x; on
                    // the left and right sides it runs on y.
                    if (alongX) {
                        current.moveX((short) stepX);
                    } else {
                        current.moveY((short) stepY);
                    }
                }
            }
        }
    }

    /**
     * Reports whether two fighters are close enough to touch, in mode 0 only; other modes return
     * false. Both must be on the same side of the ropes, and neither may be busy or on a corner.
     * The x gap must be below the sum of the reach values for their current states, and the y gap
     * at most 5. Example: if those reach values add to 10, an x gap of 9 with a y gap of 4 is in
     * reach, and an x gap of 10 is not.
     */
    public boolean inReach(byte index, byte targetIndex, byte mode) {
        boolean reached = false;
        if (mode == 0) {
            this.current = fighters[index];
            this.other = fighters[targetIndex];
            if ((this.current.inRing && this.other.inRing || !this.current.inRing && !this.other.inRing)
                    && !this.current.busy && !this.other.busy
                    && !this.current.onCorner && !this.other.onCorner) {
                Channel left;
                Channel right;
                if (this.current.pos[0] > this.other.pos[0]) {
                    left = this.other;
                    right = this.current;
                } else {
                    left = this.current;
                    right = this.other;
                }
                int dx = 1000;
                int dy = left.pos[1] - right.pos[1];
                int margin = 0;
                // Always true here because of the test above, so dx always takes the real gap.
                if (left.inRing == right.inRing) {
                    dx = Math.abs(left.pos[0] - right.pos[0]);
                }
                if (dx < margin + Channel.reach[left.state] + Channel.reach[right.state] && Math.abs(dy) <= 5) {
                    reached = true;
                }
            }
        }
        return reached;
    }

    /**
     * Buckets the distance from one fighter to a target into a level 0..4 by squared distance:
     * below 25 is 0, and 25, 64, 100 and 225 start levels 1 to 4. Mode 0 measures to the other
     * fighter, 1 to an item slot, 2 and 3 to the left and right ropes, 6 and 7 to the arena walls,
     * 8 and 9 to the sides of the ring block. Any case that cannot be measured keeps 1000 and
     * gives level 4.
     */
    public byte distanceLevel(byte index, byte targetIndex, byte mode) {
        int dx = 1000;
        int dy = 1000;
        Channel fighter = fighters[index];
        if (mode == 0) {
            Channel target = fighters[targetIndex];
            Channel left = fighter.pos[0] < target.pos[0] ? fighter : target;
            Channel right = left == fighter ? target : fighter;
            // Fighters on opposite sides of the ropes are never treated as near each other, so
            // their level stays 4.
            if (left.inRing == right.inRing) {
                dx = Math.abs(left.pos[0] - right.pos[0]);
                dy = Math.abs(left.pos[1] - right.pos[1]);
            }
        } else if (mode == 2) {
            if (fighter.inRing) {
                // Only x is measured for the rope and wall modes, and squaring drops the sign: x
                // -20 gives dx -3, squared 9, level 0.
                dx = -23 - fighter.pos[0];
                dy = 0;
            }
        } else if (mode == 3) {
            if (fighter.inRing) {
                dx = fighter.pos[0] - 23;
                dy = 0;
            }
        } else if (mode == 1) {
            // targetIndex is the item slot; the item is only measured when it is on the same side
            // of the ropes as the fighter.
            if (targetIndex < 4) {
                Screen item = items[targetIndex];
                if (item != null && fighter != null && fighter.inRing == item.inRing) {
                    if (fighter.pos[0] < item.pos[0]) {
                        dx = fighter.pos[0] - item.pos[0];
                    } else {
                        dx = item.pos[0] - fighter.pos[0];
                    }
                    dy = Math.abs(fighter.pos[1] - item.pos[1]);
                }
            }
        } else if (mode == 6) {
            dy = 0;
            dx = fighter.pos[0] - -64;
        } else if (mode == 7) {
            dy = 0;
            dx = 64 - fighter.pos[0];
        } else if (mode == 8) {
            // The ring block sides only count while the fighter is level with the block, within
            // ±37 on y; past its ends the level is 4.
            if (fighter.pos[1] >= -37 && fighter.pos[1] <= 37) {
                dx = -38 - fighter.pos[0];
            } else {
                dx = 1000;
            }
            dy = 0;
        } else if (mode == 9) {
            if (fighter.pos[1] >= -37 && fighter.pos[1] <= 37) {
                dx = fighter.pos[0] - 38;
            } else {
                dx = 1000;
            }
            dy = 0;
        }
        // Example: dx 6 and dy 8 give 100, level 3; dx 4 and dy 4 give 32, level 1.
        int squared = dx * dx + dy * dy;
        int level;
        if (squared >= 225L) {
            level = 4;
        } else if (squared >= 100L) {
            level = 3;
        } else if (squared >= 64L) {
            level = 2;
        } else if (squared >= 25L) {
            level = 1;
        } else {
            level = 0;
        }
        return (byte) level;
    }

    /**
     * Clamps one fighter to the arena unless it is busy; clampToArena repeats that test and also
     * skips fighters on a corner.
     */
    public void clampIfActive(byte index) {
        if (fighters[index].busy) {
            return;
        }
        clampToArena(index);
    }

    /**
     * Adds an attack-timing rule to inReach. While the fighter is in state 12 or 27, a hit only
     * counts during the attack's active frames (activeStart to activeEnd inclusive), and only
     * against a target that is neither busy nor on a corner. In any other state the result is
     * inReach alone.
     */
    public boolean canHit(byte index, byte targetIndex, byte mode) {
        if (mode == 0) {
            Channel fighter = fighters[index];
            if (fighters[index].state == 12 || fighters[index].state == 27) {
                byte frame = fighter.animator.frameIndex();
                if (frame < fighter.attack.activeStart || frame > fighter.attack.activeEnd) {
                    return false;
                }
                // A target that is busy or up on a corner cannot be hit.
                if (fighters[targetIndex].busy || fighters[targetIndex].onCorner) {
                    return false;
                }
            }
        }
        return inReach(index, targetIndex, mode);
    }

    /**
     * Drops the screen and both fighters. Every update and paint method reads fighters, so none
     * may run after this until init is called again.
     */
    public void release() {
        screen = null;
        fighters[0] = null;
        fighters[1] = null;
        fighters = null;
    }

    /**
     * Starts the lockup: both fighters enter state 7 with combos ended, looping animations and
     * facing each other, and the lockup camera move begins. It orders the pair by x into
     * lockupLeft and lockupRight and builds the zone bar from stat 1 of each slot. The caller,
     * startMinigame, stamps the 8000 ms clock after this returns.
     */
    public void startLockup(byte first, byte second) {
        zoneHeld = false;
        zone = -1;
        fighters[first].setState((byte) 7);
        fighters[second].setState((byte) 7);
        fighters[first].endCombo();
        fighters[second].endCombo();
        // Equal x would leave the left and right order undecided, so the first fighter is nudged
        // one speed step: toward the centre in the ring, away from it outside.
        if (fighters[first].pos[0] == fighters[second].pos[0]) {
            if (fighters[first].pos[0] > 0) {
                if (fighters[first].inRing) {
                    fighters[first].moveX((short) -fighters[first].speed);
                } else {
                    fighters[first].moveX((short) fighters[first].speed);
                }
            } else if (fighters[first].inRing) {
                fighters[first].moveX((short) fighters[first].speed);
            } else {
                fighters[first].moveX((short) -fighters[first].speed);
            }
        }
        if (fighters[first].pos[0] < fighters[second].pos[0]) {
            this.lockupLeft = first;
            this.lockupRight = second;
        } else if (fighters[first].pos[0] > fighters[second].pos[0]) {
            this.lockupLeft = second;
            this.lockupRight = first;
        }
        current = fighters[this.lockupLeft];
        other = fighters[this.lockupRight];
        hudY = 40;
        // Example: stat 1 of 5 for fighter 0 and 3 for fighter 1 give green 39 and red 31; with
        // both yellows at 15 the bar still totals 100.
        greenZone = (short) (35 + 2 * (fighters[0].getStat(1) - fighters[1].getStat(1)));
        redZone = (short) (35 + 2 * (fighters[1].getStat(1) - fighters[0].getStat(1)));
        yellowZone = 15;
        // The cursor starts in the middle of the green zone, at 34 in the example above.
        cursor = (short) (yellowZone + (greenZone >> 1));
        // Both fighters draw their lockup stamina from stamina slot 1.
        current.refillStamina((byte) 1);
        other.refillStamina((byte) 1);
        strikeCount = 0;
        fighters[first].setAnimationLooping(true);
        fighters[second].setAnimationLooping(true);
        if (fighters[this.lockupLeft].pos[0] < fighters[this.lockupRight].pos[0]) {
            fighters[this.lockupLeft].setFacing((byte) 1);
            fighters[this.lockupRight].setFacing((byte) -1);
        } else {
            fighters[this.lockupLeft].setFacing((byte) -1);
            fighters[this.lockupRight].setFacing((byte) 1);
        }
        playCameraMove(3);
        if (current.pos[1] > -37) {
            lockupOffset = -5;
        } else {
            lockupOffset = 20;
        }
        fighters[first].lyingDown = false;
        fighters[second].lyingDown = false;
    }

    /**
     * Common start for all three minigames. It clears the message, the lockup result and
     * dizziness, makes both fighters drop held items, then runs the type-specific setup. Type 0 is
     * lockup, 1 pin and 2 submission; any other value sets minigame but starts nothing.
     */
    public void startMinigame(byte type, byte first, byte second) {
        GameScreen.messageId = 0;
        this.minigame = type;
        lockupWinner = -1;
        lockupLoser = -1;
        fighters[first].dizzy = false;
        fighters[second].dizzy = false;
        if (fighters[first].holdingItem) {
            fighters[first].dropItem();
        }
        if (fighters[second].holdingItem) {
            fighters[second].dropItem();
        }
        if (this.minigame == 0) {
            startLockup(first, second);
        } else if (this.minigame == 1) {
            startPin(first, second);
        } else if (this.minigame == 2) {
            startSubmission(first, second);
        }
        // Stamped after the setup, so each minigame's timer starts when its setup is done.
        minigameStartTime = System.currentTimeMillis();
    }

    /**
     * Moves the pinner onto the pinned fighter's position with grapple roles 3 and 2, the same
     * roles a submission gives holder and victim. Both fighters go to state 10, the pinner gains
     * 50 power and excitement rises by 50.
     */
    public void startPin(byte pinnerIndex, byte pinnedIndex) {
        // countShown true with hudFrame 14 means no count animation is playing, so the first
        // interval starts at once.
        countShown = true;
        this.pinner = pinnerIndex;
        this.pinned = pinnedIndex;
        current = fighters[this.pinner];
        other = fighters[this.pinned];
        pinCount = 0;
        current.setFacing(other.facing);
        current.grappleRole = 3;
        other.grappleRole = 2;
        current.setPosition(other.pos[0], other.pos[1], other.pos[2]);
        hudY = 65;
        pinState = 0;
        current.setAnimationLooping(false);
        other.setAnimationLooping(false);
        current.setState((byte) 10);
        other.setState((byte) 10);
        current.addPower(50);
        excitement += 50;
        hudFrame = 14;
        // The pinner ends up facing opposite to the pinned fighter, overriding the setFacing
        // above.
        if (other.facing == -1) {
            current.setFacing((byte) 1);
        } else {
            current.setFacing((byte) -1);
        }
    }

    /**
     * Switches to the result phase, stores the result code and sets each fighter's winning flag. A
     * count-out (2) also idles both fighters. Held items are dropped, and the result screen's 5000
     * ms starts now.
     */
    public void endMatch(byte result) {
        phase = 2;
        this.result = result;
        // A count-out (2) is won by the fighter still in the ring.
        fighters[0].winning = this.result == 0 || this.result == 2 && fighters[0].inRing;
        fighters[1].winning = this.result == 1 || this.result == 2 && fighters[1].inRing;
        if (this.result == 2) {
            fighters[0].setState((byte) 10);
            fighters[1].setState((byte) 10);
        }
        if (fighters[0].holdingItem) {
            fighters[0].dropItem();
        }
        if (fighters[1].holdingItem) {
            fighters[1].dropItem();
        }
        endTime = resultStartTime = System.currentTimeMillis();
    }

    /**
     * Starts the intro phase; clearItems runs here, before startMatch puts the new fighters in
     * their slots.
     */
    public void startIntro() {
        phase = 0;
        lastSecondTime = System.currentTimeMillis();
        introStartTime = System.currentTimeMillis();
        clearItems();
    }

    /**
     * Starts a submission. The holder is moved onto the victim's x and y with grapple roles 3 and
     * 2, neither stays dizzy, and the hold begins in holdState 0. The holder gets stamina slot 2
     * and the victim slot 0, and the victim's stamina is cut by half its lost health percent.
     */
    public void startSubmission(byte holderIndex, byte victimIndex) {
        this.holder = holderIndex;
        this.holdVictim = victimIndex;
        this.current = fighters[this.holder];
        other = fighters[this.holdVictim];
        other.dizzy = false;
        this.current.dizzy = false;
        this.current.grappleRole = 3;
        other.grappleRole = 2;
        this.current.setX(other.pos[0]);
        this.current.setY(other.pos[1]);
        holdState = 0;
        this.current.refillStamina((byte) 2);
        other.refillStamina((byte) 0);
        byte health = other.getHealthPercent();
        // Example: 60 percent health means 40 lost, a reduction of 20, so stamina 500 becomes 400.
        if (health < 100) {
            int reduction = (100 - health) / 2;
            other.stamina = other.stamina * (100 - reduction) / 100;
        }
        this.current.setAnimationLooping(false);
        other.setAnimationLooping(false);
        // drainFlags 1 is the baseline; the victim's crawl in updateSubmission sets bit 8 on top
        // of it.
        this.current.drainFlags = 1;
        other.drainFlags = 1;
        excitement += 50;
        if (other.facing == -1) {
            this.current.setFacing((byte) 1);
        } else {
            this.current.setFacing((byte) -1);
        }
    }

    /**
     * Ends a lockup. When a winner exists, the loser is placed at the winner's x. Both fighters
     * are set active, and lockupEndTime starts the 700 ms input pause of the follow-up state.
     */
    public void endLockup() {
        zoneHeld = false;
        if (lockupWinner != -1 && lockupLoser != -1) {
            fighters[lockupLoser].setX(fighters[lockupWinner].pos[0]);
        }
        fighters[0].setActive(true);
        fighters[1].setActive(true);
        lockupEndTime = System.currentTimeMillis();
    }

    /**
     * Ends the running minigame. The camera returns to follow mode first, so a camera call made by
     * endPin or endSubmission comes after the reset; then the type-specific end runs and minigame
     * returns to -1.
     */
    public void endMinigame() {
        GameScreen.messageId = 0;
        minigameOver = false;
        resetCamera();
        if (minigame == 0) {
            endLockup();
        } else if (minigame == 1) {
            endPin();
        } else if (minigame == 2) {
            endSubmission();
        }
        minigame = -1;
    }

    /**
     * Ends a pin. With three counts the pinner goes to state 18, which updateFighter turns into a
     * match win. Otherwise the pinner moves off by 7 on x and -13 on y and lies down, and both
     * return to state 10. The count is cleared either way.
     */
    public void endPin() {
        current = fighters[pinner];
        other = fighters[pinned];
        if (pinCount >= 3) {
            current.setState((byte) 18);
            other.setState((byte) 10);
            playCameraMove(1);
        } else {
            current.lyingDown = false;
            // A failed pin moves the pinner off the victim. lyingDown is cleared so the movement
            // is not limited by the body depth, then set again.
            current.movePosition((short) 7, (short) -13, (short) 0);
            current.setFacing(other.facing);
            current.lyingDown = true;
            current.setState((byte) 10);
            other.setState((byte) 10);
        }
        pinCount = 0;
    }

    public void finish() {
        finished = true;
    }

    /**
     * Begins the fight phase; no-rules matches get two items here. screen.startTime marks when
     * fight time starts for the screen.
     */
    public void startFight() {
        phase = 1;
        if (noRulesMode) {
            spawnItems((byte) 2);
        }
        screen.startTime = System.currentTimeMillis();
    }

    /**
     * Ends a submission. A victim with no stamina left loses: the holder stands and enters state
     * 18, which wins the match, and the victim lies down. Otherwise the holder lies down and both
     * return to state 10. drainFlags is reset to 1 either way.
     */
    public void endSubmission() {
        current = fighters[holder];
        other = fighters[holdVictim];
        if (other.stamina <= 0) {
            current.lyingDown = false;
            current.setState((byte) 18);
            other.lyingDown = true;
            other.setState((byte) 10);
            playCameraMove(1);
        } else {
            current.lyingDown = true;
            current.setState((byte) 10);
            other.setState((byte) 10);
        }
        current.drainFlags = 1;
        other.drainFlags = 1;
    }

    /**
     * Prepares the controller for matches: an empty two-slot fighter array, the shared random, the
     * position buffers, and a perspective camera using fov, the screen's aspect ratio and a depth
     * range of 1 to 32767. The camera is added to the screen's world and made active. Must run
     * before startMatch, which fills the slots and calls resetCamera.
     */
    public void init(GameScreen screen) {
        this.screen = screen;
        fighters = new Channel[2];
        fighters[0] = null;
        fighters[1] = null;
        random = new Random();
        cameraFollow = true;
        posA = new float[3];
        posB = new float[3];
        camera = new Camera();
        cameraTarget = new Group();
        // Aspect is width over height in floats, so a 240 by 320 screen gives 0.75.
        camera.setPerspective(fov, (float) this.screen.width / this.screen.height, 1.0F, 32767.0F);
        ((Group) this.screen.world).addChild(camera);
        this.screen.world.setActiveCamera(camera);
        initialized = true;
    }

    /**
     * Draws the HUD for the current phase over the 3D scene; the power bars come first so the
     * phase overlays sit on top.
     */
    public void paint(Graphics graphics) {
        paintPowerBars(graphics);
        if (phase == 0) {
            paintIntro(graphics);
        } else if (phase == 2) {
            paintResult(graphics);
        } else if (phase == 1) {
            if (countingOut) {
                paintCountOut(graphics);
            }
            if (minigame != -1) {
                paintMinigame(graphics);
            }
        }
    }

    /**
     * Draws the lockup HUD while the lockup runs: a white strip showing the time left of the 8000
     * ms limit, and below it a window onto the zone bar shifted by the cursor. current and other
     * are only reassigned here.
     */
    public void paintLockup(Graphics graphics) {
        current = fighters[0];
        other = fighters[1];
        if (!minigameOver) {
            screen.hud.setVisible(true);
            screen.hud.setAnimation(18);
            int frameWidth = screen.hud.frameWidth(screen.hud.currentFrame);
            int frameHeight = screen.hud.frameHeight(screen.hud.currentFrame);
            screen.hud.setPosition(hudX, hudY);
            screen.hud.draw(graphics);
            // Remaining time of the 8 second lockup
            byte timeWidth = (byte) ((8000L - (System.currentTimeMillis() - minigameStartTime)) * 100L / 8000L
                    * (frameWidth - 6) / 100L);
            // Example: 2000 ms elapsed leaves 75 percent, so a frame 86 wide gives a strip of 75 *
            // 80 / 100 = 60 pixels.
            graphics.setColor(16777215);
            graphics.fillRect(hudX + 3, hudY + 3, timeWidth, frameHeight - 6);
            int barTop = hudY + frameHeight;
            screen.hud.setAnimation(0);
            screen.hud.setPosition(hudX, barTop);
            int barFrameWidth = screen.hud.frameWidth(screen.hud.currentFrame);
            int barFrameHeight = screen.hud.frameHeight(screen.hud.currentFrame);
            int inset = 2;
            short span = (short) (barFrameWidth - 2 * inset);
            // Clips to the inside of the bar frame so the wrapped strip shows only there; the clip
            // is reset at the end.
            graphics.clipRect(hudX + inset, barTop + 2, span, barFrameHeight - 4);
            // start moves the strip left as the cursor grows, so the cursor's value stays at one
            // spot in the window. Example: span 80 with cursor 50 gives start 0, and cursor 75
            // gives -20.
            short start = (short) (span * (50 - cursor) / 100);
            short x = (short) (start + yellowZone * span / 200);
            // The zone strip is drawn three times so it wraps around the cursor
            for (int i = 0; i < 3; i++) {
                short yellowWidth = (short) (span * yellowZone / 100);
                graphics.setColor(16776960);
                graphics.fillRect(hudX + x - span, barTop + 3, yellowWidth, barFrameHeight - 4);
                short greenX = (short) (x + yellowWidth);
                short greenWidth = (short) (span * greenZone / 100);
                graphics.setColor(65280);
                graphics.fillRect(hudX + greenX - span, barTop + 3, greenWidth, barFrameHeight - 4);
                short yellowX = (short) (greenX + greenWidth);
                short secondYellowWidth = (short) (span * yellowZone / 100);
                graphics.setColor(16776960);
                graphics.fillRect(hudX + yellowX - span, barTop + 3, secondYellowWidth, barFrameHeight - 4);
                short redX = (short) (yellowX + secondYellowWidth);
                short redWidth = (short) (span * redZone / 100);
                graphics.setColor(16711680);
                graphics.fillRect(hudX + redX - span, barTop + 3, redWidth, barFrameHeight - 4);
                // Each copy ends about span further right, because the four widths add to span
                // when the zones add to 100. The copies therefore start at x - span, x and x +
                // span, which covers the window whatever the shift.
                x = (short) (redX + redWidth);
            }
            screen.hud.draw(graphics);
        }
        // Restores the full-screen clip for later drawing.
        graphics.setClip(0, 0, screen.width, screen.height);
    }

    /**
     * Draws health and power for both fighters by clipping one bar image. Each strip grows outward
     * from the centre: the left fighter's on the left half, the right fighter's on the right half.
     * A full power bar of 250 flashes between the normal and flash images. Skipped during a
     * submission, which draws its own bars in this spot.
     */
    public void paintPowerBars(Graphics graphics) {
        Channel first = fighters[0];
        Channel second = fighters[1];
        if (minigame != 2) {
            Image barImage = screen.hudImages[0];
            Image flashImage = screen.hudImages[1];
            // Space between the two bars: the image width less both bars and 6 pixels of margin.
            byte gapWidth = (byte) (barImage.getWidth() - (short) (2 * barWidth) - 6);
            barX = screen.main.centerX - (barImage.getWidth() >> 1);
            // Example: barWidth 56 at half health gives 28, so the left health clip starts 28
            // pixels into the left bar and only its inner half shows.
            byte leftHealth = (byte) (barWidth * first.remainingHealth / first.maxHealth);
            // One clip spans the left fighter's health, the gap and the right fighter's health, so
            // a single image draw shows both health bars.
            int clipWidth = gapWidth + leftHealth + (byte) (barWidth * second.remainingHealth / second.maxHealth);
            graphics.setClip(barX + 3 + barWidth - leftHealth, barY, clipWidth, barHeight);
            graphics.drawImage(barImage, barX, barY, Graphics.TOP | Graphics.LEFT);
            int width = barImage.getWidth();
            // Power runs 0..250, scaled to barWidth: 125 with barWidth 56 shows 28 pixels.
            int leftPower = first.power * barWidth / 250;
            int rightPower = second.power * barWidth / 250;
            blink++;
            blink %= 4;
            graphics.setClip(barX + 3 + (barWidth - leftPower), barY + barHeight + barGap, leftPower, powerBarHeight);
            if (fighters[0].power == 250) {
                if (blink >= 2) {
                    graphics.drawImage(barImage, barX, barY, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(flashImage, barX, barY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                graphics.drawImage(barImage, barX, barY, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(barX + width - barWidth - 3, barY + barHeight + barGap, rightPower, powerBarHeight);
            if (fighters[1].power == 250) {
                if (blink >= 2) {
                    graphics.drawImage(barImage, barX, barY, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(flashImage, barX, barY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                graphics.drawImage(barImage, barX, barY, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, screen.width, screen.height);
    }

    /**
     * Positions and draws the HUD of the running minigame. hudX starts at the left lockup
     * fighter's screen x; lockup and pin then replace it with values centred on the screen.
     */
    public void paintMinigame(Graphics graphics) {
        hudX = screen.toScreenX((short) (fighters[lockupLeft].pos[0] - 20 + 7));
        if (minigame == 0) {
            hudX = (short) ((screen.width >> 1) - 40 + 7);
            paintLockup(graphics);
        } else if (minigame == 1) {
            hudX = (short) (screen.width >> 1);
            paintPin(graphics);
        } else if (minigame == 2) {
            paintSubmission(graphics);
        }
    }

    /**
     * Draws the pin HUD while counting (pinState 0 or 2): a white strip that fills as the current
     * count interval runs, then the number animation for the current count.
     */
    public void paintPin(Graphics graphics) {
        if (pinState != 1 && pinState != 3) {
            short x = this.hudX;
            short y = this.hudY;
            screen.hud.setAnimation(18);
            int frameWidth = screen.hud.frameWidth(screen.hud.currentFrame);
            int frameHeight = screen.hud.frameHeight(screen.hud.currentFrame);
            screen.hud.setPosition(x - (frameWidth >> 1), y);
            screen.hud.draw(graphics);
            // Example: 1500 ms into a 3000 ms interval is 50, so the strip fills half of
            // frameWidth - 6.
            long progress = (int) ((System.currentTimeMillis() - minigameStartTime) * 100L / pinInterval);
            if (!countShown) {
                progress = 100L;
            }
            byte barLength = (byte) (progress * (frameWidth - 6) / 100L);
            graphics.setColor(16777215);
            graphics.fillRect(x - (frameWidth >> 1) + 3, y + 3, barLength, frameHeight - 6);
            // Animation 21 + pinCount shows the current count. hudFrame steps one per paint up to
            // 14, and reaching it marks the count as shown.
            screen.hud.setAnimation(21 + pinCount);
            screen.hud.setFrame(hudFrame);
            screen.hud.setPosition(x, y);
            screen.hud.draw(graphics);
            if (hudFrame < 14) {
                hudFrame++;
            } else {
                countShown = true;
            }
        }
    }

    /**
     * Centres the result text for result codes 0 to 3, taken from the screen's text table.
     */
    public void paintResult(Graphics graphics) {
        byte[] text = null;
        if (result == 0) {
            text = screen.main.btpData[282];
        } else if (result == 1) {
            text = screen.main.btpData[283];
        } else if (result == 2) {
            text = screen.main.btpData[284];
        } else if (result == 3) {
            text = screen.main.btpData[285];
        }
        screen.smallFont.drawText(graphics, text, (screen.width >> 1) - (screen.smallFont.measure(text) >> 1),
                (screen.height >> 1) - (screen.smallFont.lineHeight >> 1));
    }

    /**
     * Slides the intro text in from the left edge to the centre, holds it, then slides it right.
     * Example with introDuration 2000 and introSlide 250: at 125 ms it is halfway in, it holds
     * until 1500 ms, and at 1750 ms its x reaches the screen width.
     */
    public void paintIntro(Graphics graphics) {
        byte[] text = screen.main.btpData[795];
        // Subtraction binds tighter than the shift, so this is (width - text width) / 2, the x
        // that centres the text.
        int centerX = screen.width - screen.smallFont.measure(text) >> 1;
        long elapsed = System.currentTimeMillis() - introStartTime;
        long slideOutStart = introDuration - 2L * introSlide;
        int x;
        if (elapsed <= introSlide) {
            x = (int) (elapsed * centerX / introSlide);
        } else if (elapsed <= slideOutStart) {
            x = centerX;
        } else {
            x = centerX + (int) ((elapsed - slideOutStart) * (screen.width - centerX) / introSlide);
        }
        // By the same precedence, y is (height - 4 line heights) / 2.
        screen.smallFont.drawText(graphics, text, x, screen.height - (screen.smallFont.lineHeight << 2) >> 1);
    }

    /**
     * Draws the submission grip bars in the power bar spot. The holder's stamina (slot 2) and the
     * victim's (slot 0) are shown as percentages scaled to barWidth, each on its own fighter's
     * side. An exhausted holder's bar alternates between the flash and dim images.
     */
    public void paintSubmission(Graphics graphics) {
        screen.toScreenX(fighters[holder].pos[0]);
        hudY = (short) (screen.toScreenY(fighters[holder].pos[1]) - (fighters[holder].height() + 20));
        Image image = screen.hudImages[4];
        Image flashImage = screen.hudImages[3];
        Image dimImage = screen.hudImages[2];
        barX = screen.main.centerX - (image.getWidth() >> 1);
        int width = image.getWidth();
        // The grip bars are scaled over 100 to barWidth. The holder's bar blinks while the holder
        // is exhausted.
        int holderWidth = (int) fighters[holder].getStaminaPercent((byte) 2) * barWidth / 100;
        int victimWidth = (int) fighters[holdVictim].getStaminaPercent((byte) 0) * barWidth / 100;
        blink++;
        blink %= 4;
        // Fighter 0's bar is the left one, so the holder's bar is on the left when the holder is
        // slot 0 and on the right otherwise.
        if (holder == 0) {
            graphics.setClip(barX + 3 + (barWidth - holderWidth), barY, holderWidth, image.getHeight());
            if (fighters[0].exhausted) {
                if (blink >= 2) {
                    graphics.drawImage(flashImage, barX, barY, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(dimImage, barX, barY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                graphics.drawImage(image, barX, barY, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(barX + width - barWidth - 3, barY, victimWidth, image.getHeight());
            graphics.drawImage(image, barX, barY, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setClip(barX + 3 + (barWidth - victimWidth), barY, victimWidth, image.getHeight());
            graphics.drawImage(image, barX, barY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(barX + width - barWidth - 3, barY, holderWidth, image.getHeight());
            if (fighters[1].exhausted) {
                if (blink >= 2) {
                    graphics.drawImage(flashImage, barX, barY, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(dimImage, barX, barY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                graphics.drawImage(image, barX, barY, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, screen.width, screen.height);
    }

    /**
     * Moves the shared lockup cursor for one fighter: key 4 lowers it and key 8 raises it by the
     * fighter's stat 0, wrapping around 0..100. An exhausted fighter cannot move it. Example:
     * cursor 2 with stat 5, pressing down, gives -3, which wraps to 97.
     */
    public void moveLockupCursor(byte index) {
        current = fighters[index];
        if (!current.exhausted) {
            if (Input.isPressed(current.keys, 4)) {
                cursor -= 1 * current.getStat(0);
                if (cursor < 0) {
                    cursor += 100;
                }
            } else if (Input.isPressed(current.keys, 8)) {
                cursor += 1 * current.getStat(0);
                if (cursor > 100) {
                    cursor -= 100;
                }
            }
        }
    }

    /**
     * Aims the follow camera at the fighters while the screen is not sliding. The target sits near
     * fighter 0, shifted toward fighter 1, and the eye distance grows with how far apart they are.
     * Corners, ring exits and jumps get their own views, and lookAt then points the camera.
     */
    public void updateCamera() {
        if (this.screen.slideStage == 0) {
            ((Transformable) fighters[0].getMesh()).getTranslation(posA);
            ((Transformable) fighters[1].getMesh()).getTranslation(posB);
            // During an attack (state 12) the positions are shifted by the attack's x offsets,
            // scaled by facing, before the framing is worked out. attackerPos and defenderPos
            // alias posA and posB, so the shift carries into everything below.
            float[] attackerPos = fighters[0].state == 12 ? posA : posB;
            float[] defenderPos = fighters[0].state == 13 ? posA : posB;
            Channel attacker = fighters[0].state == 12 ? fighters[0] : fighters[1];
            if (attacker.state == 12) {
                if (attacker.moveIndex != 5 && attacker.moveIndex != 6) {
                    // For ordinary moves the shift applies only after the first two camera keys
                    // have fired. Attacks 22 and 24 use their own signs, and attack 21 gets no
                    // shift.
                    if (cameraKeyIndex > 1) {
                        if (GameScreen.getAttack((byte) 22) == attacker.attack) {
                            attackerPos[0] += attacker.attack.offsetX1 * attacker.facing;
                            defenderPos[0] += attacker.attack.offsetX2 * attacker.facing;
                        } else if (GameScreen.getAttack((byte) 24) == attacker.attack) {
                            attackerPos[0] += attacker.attack.offsetX1 * attacker.facing;
                            defenderPos[0] += attacker.attack.offsetX2 * attacker.facing * -1;
                        } else if (GameScreen.getAttack((byte) 21) != attacker.attack) {
                            attackerPos[0] += attacker.attack.offsetX1 * attacker.facing * -1;
                            defenderPos[0] += attacker.attack.offsetX2 * attacker.facing * -1;
                        }
                    }
                } else if (attacker.moves[attacker.moveIndex] == 9) {
                    attackerPos[0] += attacker.attack.offsetX1 * attacker.facing * -2;
                    defenderPos[0] += attacker.attack.offsetX2 * attacker.facing * 2;
                } else {
                    attackerPos[0] += attacker.attack.offsetX1 * attacker.facing * -1;
                    defenderPos[0] += attacker.attack.offsetX2 * attacker.facing * -1;
                }
            }
            // dirX points from fighter 0 toward fighter 1 on x; dirZ is +1 when fighter 0 has the
            // larger or equal depth value.
            int dirX = posA[0] < posB[0] ? 1 : -1;
            int dirZ = posA[2] < posB[2] ? -1 : 1;
            leftX = dirX == 1 ? posA[0] : posB[0];
            rightX = dirX == -1 ? posA[0] : posB[0];
            nearY = dirZ == 1 ? posA[1] : posB[1];
            farY = dirZ == -1 ? posA[1] : posB[1];
            float distX = Math.abs(leftX - rightX);
            float distY = Math.abs(nearY - farY);
            float targetX;
            // The target sits halfway between the fighters on x, but no more than 10 from fighter
            // 0: a gap of 8 puts it 4 away, a gap of 30 puts it 10 away.
            if (distX > 20.0F) {
                targetX = posA[0] + dirX * 10;
            } else {
                targetX = posA[0] + dirX * (distX / 2.0F);
            }
            float minDistance = 40.0F;
            float maxDistance = 70.0F;
            float baseZ = lookTarget[2];
            float eyeZ;
            // The eye backs off from 40 to 70 as the combined x and depth gap grows to 35.
            // Example: a combined gap of 17.5 gives 40 + 0.5 * 30 = 55 beyond the previous target
            // depth.
            if (distX + distY > 35.0F) {
                eyeZ = baseZ + maxDistance;
            } else {
                eyeZ = baseZ + ((distX + distY) / 35.0F * (maxDistance - minDistance) + minDistance);
            }
            float targetY = posA[1];
            float targetZ = posA[2] + 10.0F;
            // Fighters that nearly coincide skip the corner view, which would otherwise normalize
            // an almost zero vector.
            boolean overlapping = Math.abs(posA[0] - posB[0]) + Math.abs(posA[1] - posB[1]) < 0.6F;
            float eyeX = posA[0];
            float eyeY = 18.0F;
            // In normal ring play the eye is pulled 18 percent toward the centre on x. On a corner
            // or in state 2, the eye goes 50 units behind fighter 0, on the side away from fighter
            // 1, and looks at fighter 1.
            if (fighters[0].inRing && fighters[0].state != 3 && fighters[0].state != 4) {
                if (!fighters[0].onCorner && fighters[0].state != 2) {
                    eyeX = (float) (eyeX * 0.82);
                } else if (!overlapping) {
                    direction[0] = posB[0] - posA[0];
                    direction[1] = posB[1] - posA[1];
                    direction[2] = posB[2] - posA[2];
                    VectorMath.normalize(direction);
                    direction[0] *= -50.0F;
                    direction[1] *= -50.0F;
                    direction[2] *= -50.0F;
                    eyeX = direction[0] + posA[0];
                    eyeY = direction[2] + posA[2] + 30.0F;
                    eyeZ = -(direction[1] + posA[1]);
                    targetX = posB[0];
                    targetY = posB[1];
                    targetZ = posB[2] + 18.0F;
                }
            } else {
                // Outside the ring, or while climbing in or out (states 3 and 4), the eye moves 20
                // percent further out on x and higher up. While climbing, target and eye also
                // shift 10 toward the side of fighter 0 away from fighter 1.
                if (fighters[0].state == 3 || fighters[0].state == 4) {
                    targetX += -dirX * 10;
                    eyeX += -dirX * 10;
                }
                eyeX = (float) (eyeX * 1.2);
                eyeY = 31.0F;
            }
            // The camera holds still during jump states 26 and 27, and during state 24 unless the
            // fighters overlap. smoothing 1 moves the camera all the way each frame; a larger
            // value would ease it in.
            if (fighters[0].state != 26 && fighters[0].state != 27
                    && (fighters[0].state != 24 || fighters[0].state == 24 && overlapping)) {
                float smoothing = 1.0F;
                lookTarget[0] += (targetX - lookTarget[0]) / smoothing;
                lookTarget[1] += (targetZ - lookTarget[1]) / smoothing;
                lookTarget[2] += (-targetY - lookTarget[2]) / smoothing;
                cameraPos[0] += (eyeX - cameraPos[0]) / smoothing;
                cameraPos[1] += (eyeY - cameraPos[1]) / smoothing;
                cameraPos[2] += (eyeZ - cameraPos[2]) / smoothing;
            }
            ((Transformable) camera).setTranslation(cameraPos[0], cameraPos[1], cameraPos[2]);
            ((Transformable) cameraTarget).setTranslation(lookTarget[0], lookTarget[1], lookTarget[2]);
            lookAt(camera, cameraTarget);
        }
    }

    /**
     * Turns the camera to look at the target node from its own position, with world up as
     * reference. It builds an orthonormal basis stored as rows (right, up, back, where back points
     * from the target to the eye), converts it to a quaternion, and passes it to M3G as an angle
     * in degrees about an axis.
     */
    private void lookAt(Camera camera, Node target) {
        ((Transformable) target).getTranslation(targetPos);
        ((Transformable) camera).getTranslation(eyePos);
        matrix[3] = matrix[7] = matrix[11] = 0.0F;
        axis[0] = targetPos[0] - eyePos[0];
        axis[1] = targetPos[1] - eyePos[1];
        axis[2] = targetPos[2] - eyePos[2];
        VectorMath.normalize(axis);
        matrix[4] = UP[0];
        matrix[5] = UP[1];
        matrix[6] = UP[2];
        matrix[8] = -axis[0];
        matrix[9] = -axis[1];
        matrix[10] = -axis[2];
        // right = up × back, normalized below.
        matrix[0] = matrix[5] * matrix[10] - matrix[6] * matrix[9];
        matrix[1] = matrix[6] * matrix[8] - matrix[4] * matrix[10];
        matrix[2] = matrix[4] * matrix[9] - matrix[5] * matrix[8];
        axis[0] = matrix[0];
        axis[1] = matrix[1];
        axis[2] = matrix[2];
        VectorMath.normalize(axis);
        matrix[0] = axis[0];
        matrix[1] = axis[1];
        matrix[2] = axis[2];
        // up = back × right, recomputed so it is exactly perpendicular to back.
        matrix[4] = matrix[9] * matrix[2] - matrix[10] * matrix[1];
        matrix[5] = matrix[10] * matrix[0] - matrix[8] * matrix[2];
        matrix[6] = matrix[8] * matrix[1] - matrix[9] * matrix[0];
        VectorMath.normalizeAt(matrix, 4, 3);
        // right is rebuilt from the corrected up and back and normalized again.
        matrix[0] = matrix[5] * matrix[10] - matrix[6] * matrix[9];
        matrix[1] = matrix[6] * matrix[8] - matrix[4] * matrix[10];
        matrix[2] = matrix[4] * matrix[9] - matrix[5] * matrix[8];
        VectorMath.normalizeAt(matrix, 0, 3);
        ((Transformable) camera).setOrientation(0.0F, 1.0F, 1.0F, 1.0F);
        // Rotation matrix to quaternion
        float trace = matrix[0] + matrix[5] + matrix[10] + 1.0F;
        // Uses the trace case when the trace is positive; otherwise it branches on the largest
        // diagonal element, which avoids dividing by a small number.
        if (trace > 0.0F) {
            float scale = 0.5F / (float) Math.sqrt(trace);
            quat[0] = 0.25F / scale;
            quat[1] = -(matrix[9] - matrix[6]) * scale;
            quat[2] = -(matrix[2] - matrix[8]) * scale;
            quat[3] = -(matrix[4] - matrix[1]) * scale;
        } else if (matrix[0] > matrix[5] && matrix[0] > matrix[10]) {
            float scale = (float) Math.sqrt(1.0F + matrix[0] - matrix[5] - matrix[10]) * 2.0F;
            quat[1] = -0.25F * scale;
            quat[2] = -(matrix[1] + matrix[4]) / scale;
            quat[3] = -(matrix[2] + matrix[8]) / scale;
            quat[0] = (matrix[6] - matrix[9]) / scale;
        } else if (matrix[5] > matrix[10]) {
            float scale = (float) Math.sqrt(1.0 + matrix[5] - matrix[0] - matrix[10]) * 2.0F;
            quat[1] = -(matrix[1] + matrix[4]) / scale;
            quat[2] = -0.25F * scale;
            quat[3] = -(matrix[6] + matrix[9]) / scale;
            quat[0] = (matrix[2] - matrix[8]) / scale;
        } else {
            float scale = (float) Math.sqrt(1.0F + matrix[10] - matrix[0] - matrix[5]) * 2.0F;
            quat[1] = -(matrix[2] + matrix[8]) / scale;
            quat[2] = -(matrix[6] + matrix[9]) / scale;
            quat[3] = -0.25F * scale;
            quat[0] = (matrix[1] - matrix[4]) / scale;
        }
        // Replaces negative zero with positive zero
        if (Math.abs(quat[1]) == 0.0F) {
            quat[1] = 0.0F;
        }
        if (Math.abs(quat[2]) == 0.0F) {
            quat[2] = 0.0F;
        }
        if (Math.abs(quat[3]) == 0.0F) {
            quat[3] = 0.0F;
        }
        if (Math.abs(quat[0]) == 0.0F) {
            quat[0] = 0.0F;
        }
        // Normalized so quat[0] is the cosine of half the angle; 360 * acos / π is twice that
        // angle in degrees, as setOrientation expects. A NaN from rounding past 1 falls back to no
        // rotation.
        VectorMath.normalize(quat);
        float angle = (float) (360.0 * VectorMath.acos(quat[0]) / 3.141592653589793);
        ((Transformable) camera).setOrientation(Float.isNaN(angle) ? 0.0F : angle, quat[1], quat[2], quat[3]);
    }

    /**
     * Punishes repeating a category-0 move. When the attacker's last three actions are all this
     * move index, a dizzy opponent is knocked down (state 11) and a steady one is made dizzy; both
     * histories then shift so the streak starts over. Category 5 and 6 moves just leave the
     * opponent lying. applyHitReaction calls it with the attacker's slot first.
     */
    public void checkRepeatedMove(byte attackerIndex, byte targetIndex, byte moveIndex) {
        current = fighters[attackerIndex];
        other = fighters[targetIndex];
        AttackInfo attack = GameScreen.getAttack(current.moves[moveIndex]);
        if (attack.category == 0) {
            if (current.actionHistory[0] == moveIndex && current.actionHistory[1] == moveIndex
                    && current.actionHistory[2] == moveIndex) {
                if (other.dizzy) {
                    current.shiftHistoryLeft((byte) -1);
                    other.shiftHistoryLeft((byte) -1);
                    other.setState((byte) 11);
                } else {
                    other.makeDizzy();
                    current.shiftHistoryLeft((byte) -1);
                    other.shiftHistoryLeft((byte) -1);
                }
            }
        } else if (attack.category == 5) {
            other.lyingDown = true;
        } else if (attack.category == 6) {
            other.lyingDown = true;
        }
    }

    public void orientOnCorner(Channel fighter, Channel opponent) {
        if (!fighter.onCorner) {
            return;
        }
        ((Transformable) fighter.mainMesh).setOrientation(90.0F, 1.0F, 0.0F, 0.0F);
        // Sets the corner pose: stood up 90 degrees about x, then turned about y by stance, so 0
        // gives 135, 1 gives 45, 2 gives -135 and 3 gives -45. updateFighter numbers corners 0 and
        // 2 on the -23 y side and 1 and 3 on the +23 side. The opponent is not used.
        if (fighter.stance == 3) {
            ((Transformable) fighter.mainMesh).postRotate(-45.0F, 0.0F, 1.0F, 0.0F);
        } else if (fighter.stance == 2) {
            ((Transformable) fighter.mainMesh).postRotate(-135.0F, 0.0F, 1.0F, 0.0F);
        } else if (fighter.stance == 1) {
            ((Transformable) fighter.mainMesh).postRotate(45.0F, 0.0F, 1.0F, 0.0F);
        } else if (fighter.stance == 0) {
            ((Transformable) fighter.mainMesh).postRotate(135.0F, 0.0F, 1.0F, 0.0F);
        }
    }

    /**
     * Adjusts positions and facing before a throw, by moveIndex. For move id 9, an attacker facing
     * the centre (facing 1 at x below 0, or -1 above 0) steps both fighters 5 along its facing and
     * turns both. For other moves, an attacker facing away from the centre turns both around. A
     * move-21 attacker facing the centre swaps x with the defender and turns both.
     */
    public void adjustThrow(Channel attacker, Channel defender, byte moveIndex) {
        if (attacker.moves[moveIndex] == 9) {
            if (attacker.facing == 1 && attacker.pos[0] < 0 || attacker.facing == -1 && attacker.pos[0] > 0) {
                short shift = (short) (5 * attacker.facing);
                attacker.moveX(shift);
                defender.moveX(shift);
                attacker.turnAround();
                defender.turnAround();
            }
        } else if (attacker.facing == -1 && attacker.pos[0] < 0 || attacker.facing == 1 && attacker.pos[0] > 0) {
            attacker.turnAround();
            defender.turnAround();
        } else if ((attacker.facing == 1 && attacker.pos[0] < 0 || attacker.facing == -1 && attacker.pos[0] > 0)
                && attacker.moves[moveIndex] == 21) {
            short x = attacker.pos[0];
            attacker.setX(defender.pos[0]);
            defender.setX(x);
            attacker.turnAround();
            defender.turnAround();
        }
    }

    /**
     * Moves one fighter a speed step in a direction (1 +y, 2 -y, 4 -x, 8 +x, matching the input
     * key bits) and keeps it off the obstacle fighter. Each fighter is a 6 by 6 box around its
     * position. Unless either fighter is lying, or the obstacle is on a corner or in state 1, a
     * step that would overlap is replaced by a spot just clear of the obstacle on the mover's side
     * plus a one-unit sidestep. The held item follows the mover.
     */
    public void moveFighter(Channel mover, Channel obstacle, int direction) {
        int obstacleLeft = obstacle.pos[0] - 3;
        int obstacleRight = obstacle.pos[0] + 3;
        int obstacleFar = obstacle.pos[1] + 3;
        int obstacleNear = obstacle.pos[1] - 3;
        int x = mover.pos[0];
        int y = mover.pos[1];
        if (direction == 1) {
            y += mover.speed;
        } else if (direction == 2) {
            y -= mover.speed;
        } else if (direction == 4) {
            x -= mover.speed;
            // While in state 14, the forward flag records whether this step goes the way the
            // fighter faces.
            if (mover.state == 14) {
                if (mover.facing == 1) {
                    mover.setForward(false);
                } else {
                    mover.setForward(true);
                }
            }
        } else if (direction == 8) {
            x += mover.speed;
            if (mover.state == 14) {
                if (mover.facing == -1) {
                    mover.setForward(false);
                } else {
                    mover.setForward(true);
                }
            }
        }
        // Each test checks one edge of the mover's box against the obstacle's box; a collision
        // needs both an x edge and a y edge inside.
        boolean rightOverlap = x + 3 >= obstacleLeft && x + 3 <= obstacleRight;
        boolean leftOverlap = x - 3 <= obstacleRight && x - 3 >= obstacleLeft;
        boolean farOverlap = y + 3 >= obstacleNear && y + 3 <= obstacleFar;
        boolean nearOverlap = y - 3 <= obstacleFar && y - 3 >= obstacleNear;
        short ringLeft = leftEdge(mover.pos[1], (byte) 0);
        short ringRight = rightEdge(mover.pos[1], (byte) 0);
        int arenaLeft = -64;
        int arenaRight = 64;
        short apronLeft = leftEdge(mover.pos[1], (byte) 1);
        short apronRight = rightEdge(mover.pos[1], (byte) 1);
        boolean snapBefore = false;
        boolean snapAfter = false;
        if (!obstacle.lyingDown && !mover.lyingDown) {
            if (!obstacle.onCorner && obstacle.state != 1 && (farOverlap || nearOverlap) && (leftOverlap || rightOverlap)) {
                int step = 1;
                if (direction == 1) {
                    // Moving +y into the obstacle stops the mover 7 below the obstacle's centre,
                    // leaving the boxes one unit apart. It then sidesteps one unit on x away from
                    // the obstacle, so repeated presses slide around it.
                    mover.setPosition((short) x, (short) (obstacleNear - 3 - 1), mover.pos[2]);
                    if (mover.pos[0] > obstacle.pos[0]) {
                        mover.moveX((short) step);
                    } else {
                        mover.moveX((short) -step);
                    }
                    // If that sidestep reaches the ropes, the arena wall or a side of the ring
                    // block, a snap flag moves the mover to one unit beside the obstacle's x
                    // instead.
                    if (mover.inRing) {
                        if (mover.pos[0] <= ringLeft) {
                            snapAfter = true;
                        } else if (mover.pos[0] >= ringRight) {
                            snapBefore = true;
                        }
                    } else {
                        if (mover.pos[0] <= arenaLeft) {
                            snapAfter = true;
                        } else if (mover.pos[0] >= arenaRight) {
                            snapBefore = true;
                        }
                        int toApronLeft = Math.abs(mover.pos[0] - apronLeft);
                        int toApronRight = Math.abs(mover.pos[0] - apronRight);
                        if (mover.pos[1] > -37 && mover.pos[1] < 37) {
                            if (toApronLeft <= toApronRight) {
                                if (mover.pos[0] >= apronLeft) {
                                    snapBefore = true;
                                }
                            } else if (mover.pos[0] <= apronRight) {
                                snapAfter = true;
                            }
                        }
                    }
                } else if (direction == 2) {
                    mover.setPosition((short) x, (short) (obstacleFar + 3 + 1), mover.pos[2]);
                    if (mover.pos[0] > obstacle.pos[0]) {
                        mover.moveX((short) step);
                    } else {
                        mover.moveX((short) -step);
                    }
                    if (mover.inRing) {
                        if (mover.pos[0] <= ringLeft) {
                            snapAfter = true;
                        } else if (mover.pos[0] >= ringRight) {
                            snapBefore = true;
                        }
                    } else {
                        if (mover.pos[0] <= arenaLeft) {
                            snapAfter = true;
                        } else if (mover.pos[0] >= arenaRight) {
                            snapBefore = true;
                        }
                        int toApronLeft = Math.abs(mover.pos[0] - apronLeft);
                        int toApronRight = Math.abs(mover.pos[0] - apronRight);
                        if (mover.pos[1] > -37 && mover.pos[1] < 37) {
                            if (toApronLeft <= toApronRight) {
                                if (mover.pos[0] >= apronLeft) {
                                    snapBefore = true;
                                }
                            } else if (mover.pos[0] <= apronRight) {
                                snapAfter = true;
                            }
                        }
                    }
                } else if (direction == 4) {
                    // Moving -x into the obstacle leaves the mover 7 to its right, the side it
                    // came from. Example: obstacle at x 10, mover at 18 with speed 2 steps to 16;
                    // its left edge 13 touches the obstacle's right edge 13, so the mover is set
                    // to 17. It then sidesteps one unit on y away from the obstacle.
                    mover.setPosition((short) (obstacleRight + 3 + 1), (short) y, mover.pos[2]);
                    if (mover.pos[1] > obstacle.pos[1]) {
                        mover.moveY((short) step);
                    } else {
                        mover.moveY((short) -step);
                    }
                } else if (direction == 8) {
                    mover.setPosition((short) (obstacleLeft - 3 - 1), (short) y, mover.pos[2]);
                    if (mover.pos[1] > obstacle.pos[1]) {
                        mover.moveY((short) step);
                    } else {
                        mover.moveY((short) -step);
                    }
                }
            } else {
                mover.setPosition((short) x, (short) y, mover.pos[2]);
            }
        } else {
            mover.setPosition((short) x, (short) y, mover.pos[2]);
        }
        // The snaps run after the move, so they override the sidestep's x.
        if (snapBefore) {
            mover.setX((short) (obstacle.pos[0] - 1));
        }
        if (snapAfter) {
            mover.setX((short) (obstacle.pos[0] + 1));
        }
        // A held item is moved to the mover's final position.
        if (mover.holdingItem) {
            mover.heldItem.setPosition(mover.pos[0], mover.pos[1], mover.pos[2]);
        }
    }

    /**
     * Returns the first item slot, in slot order, that nobody holds and that lies within 5 units
     * of the fighter (squared distance up to 25), or -1.
     */
    public int findNearbyItem(byte index) {
        for (int i = 0; i < itemCount; i++) {
            if (items[i] != null) {
                int dx = fighters[index].pos[0] - items[i].pos[0];
                int dy = fighters[index].pos[1] - items[i].pos[1];
                if (dx * dx + dy * dy <= 25 && !items[i].isHeld) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Runs one fighter's frame; it stops at once if the opponent has won (state 18) or the fighter
     * is frozen. Every state except 10, 14 and 34 has its own branch, which mostly waits for the
     * animation to end. Those three states read the input keys to move, attack, grapple, climb or
     * pick up items. The distance level is taken once at the start, so every choice this frame
     * uses positions from before any move. Afterwards a special move keeps trying to land, key
     * release is tracked, and the fighter is clamped.
     */
    public void updateFighter(byte index) {
        byte opponentIndex = fighters[index].opponentIndex;
        Channel fighter = fighters[index];
        Channel opponent = fighters[opponentIndex];
        if (opponent.state == 18) {
            return;
        }
        if (fighter.frozen) {
            return;
        }
        byte state = fighter.state;
        byte opponentState = opponent.state;
        byte distance = distanceLevel(index, opponentIndex, (byte) 0);
        // AI fighters record an empty input (-1) every frame, human fighters only after 400 ms
        // without input; the run check below compares inputHistory[0] and [1].
        if (fighter.isAi) {
            fighter.recordInput(-1);
        } else if (System.currentTimeMillis() - fighter.lastInputTime >= 400L) {
            fighter.recordInput(-1);
        }
        // Re-applies the corner pose each frame; it does nothing when the fighter is off a corner.
        orientOnCorner(fighter, opponent);
        if (state != 14 && state != 10 && state != 34) {
            if (state == 1) {
                // Outside the ring, state 1 moves at 1.5 times speed (speed 2 gives 3 per frame)
                // until it reaches level 0 to the wall or ring block ahead. Hitting it costs 50
                // health and plays state 25.
                if (!fighter.inRing) {
                    byte toWall = 4;
                    byte toRingBlock = 4;
                    if (fighter.facing == -1) {
                        toWall = distanceLevel(index, (byte) -1, (byte) 6);
                        toRingBlock = distanceLevel(index, (byte) -1, (byte) 9);
                    } else if (fighter.facing == 1) {
                        toWall = distanceLevel(index, (byte) -1, (byte) 7);
                        toRingBlock = distanceLevel(index, (byte) -1, (byte) 8);
                    }
                    if (toWall != 0 && toRingBlock != 0) {
                        if (fighter.facing == -1) {
                            fighter.moveX((short) -(fighter.speed * 3 / 2));
                        } else if (fighter.facing == 1) {
                            fighter.moveX((short) (fighter.speed * 3 / 2));
                        }
                    } else {
                        fighter.setState((byte) 25);
                        fighter.reduceHealth(50, 1);
                        this.screen.mainMenu.dirty = true;
                    }
                } else if (fighter.ropeBounces <= 2) {
                    if (fighter.facing == -1) {
                        fighter.moveX((short) -(fighter.speed * 2));
                    } else if (fighter.facing == 1) {
                        fighter.moveX((short) (fighter.speed * 2));
                    }
                    if (fighter.inRing) {
                        short toRopes = 4;
                        if (fighter.facing == -1) {
                            toRopes = (short) (fighter.pos[0] - leftEdge(fighter.pos[1], (byte) 0));
                        } else if (fighter.facing == 1) {
                            toRopes = (short) (rightEdge(fighter.pos[1], (byte) 0) - fighter.pos[0]);
                        }
                        if (toRopes <= 0) {
                            fighter.ropeBounces++;
                            fighter.turnAround();
                        }
                    }
                    // Key 1 or 2 stops the run unless the walking flag is set.
                    if (!fighter.walking && (Input.isPressed(fighter.keys, 1) || Input.isPressed(fighter.keys, 2))) {
                        fighter.setState((byte) 10);
                    }
                    // Run attack (action 2) when within level 2 of an open opponent: not lying,
                    // busy, invulnerable, on a corner, or in state 16 or 33. With the walking flag
                    // set, it waits for the second bounce.
                    if ((!fighter.walking || fighter.ropeBounces == 2) && distance <= 2 && !opponent.lyingDown
                            && !opponent.busy && !opponent.invulnerable && !opponent.onCorner
                            && opponent.state != 16 && opponent.state != 33) {
                        fighter.performAction((byte) 2);
                    }
                } else {
                    fighter.setState((byte) 10);
                }
            } else if (state == 33) {
                if (fighter.isAnimationFinished()) {
                    fighter.turnAround();
                    fighter.setState((byte) 1);
                }
            } else if (state == 12) {
                AttackInfo attack = fighter.attack;
                if (fighter.isAnimationFinished()) {
                    if (lockupLoser != -1 && this.lockupWinner != -1) {
                        fighter.setState((byte) 9);
                        opponent.reacted = false;
                        fighter.reacted = false;
                    } else {
                        if (!fighter.isAi) {
                            lastPlayerAttackTime = System.currentTimeMillis();
                        }
                        // A move index 4 that never landed leaves the attacker lying, with 25
                        // damage.
                        if (fighter.moveIndex == 4 && !fighter.hitLanded) {
                            fighter.lyingDown = true;
                            fighter.reduceHealth(25, 1);
                            this.screen.mainMenu.dirty = true;
                        }
                        // A landed hit applies the move's end offsets to both fighters and
                        // releases a defender still in reaction state 13 or 11. After three lockup
                        // strikes, a move-index-8 strike knocks the defender down.
                        if (opponent.state != 35 && fighter.hitLanded) {
                            opponent.applyMoveOffset(fighter.attack, false);
                            if (opponentState == 13 || opponentState == 11) {
                                opponent.setState((byte) 10);
                            }
                            if (fighter.moveIndex == 8 && this.strikeCount >= 3) {
                                opponent.lyingDown = false;
                                opponent.setState((byte) 11);
                            }
                            fighter.applyMoveOffset(fighter.attack, true);
                        }
                        opponent.reacted = false;
                        fighter.setState((byte) 10);
                        fighter.reacted = false;
                    }
                } else if (opponent.state != 13 && opponent.state != 11 && opponent.state != 35
                        || !opponent.isAnimationFinished() || attack == null) {
                    // An opponent in state 0 is only hit by attacks with a nonzero effect; in any
                    // other state the opponent must not have reacted yet.
                    if ((!opponent.reacted && opponentState != 0 || opponentState == 0 && attack != null && attack.effect != 0)
                            && opponentState != 13 && opponentState != 11 && opponentState != 35) {
                        boolean canResolve = false;
                        // Moves that need contact must pass canHit; a missed move index 4 leaves
                        // the attacker lying with 25 damage.
                        if (fighter.needsContact) {
                            if (canHit(index, fighter.opponentIndex, (byte) 0)) {
                                canResolve = true;
                            } else if (fighter.moveIndex == 4) {
                                fighter.lyingDown = true;
                                fighter.reduceHealth(25, 1);
                                this.screen.mainMenu.dirty = true;
                            }
                        } else {
                            canResolve = true;
                        }
                        if (canResolve) {
                            resolveHit(fighter, opponent, fighter.attack);
                            // Move id 16 puts the defender in state 35, which ends in damage and
                            // possibly a fall out of the ring.
                            if (fighter.moves[fighter.moveIndex] == 16) {
                                opponent.setState((byte) 35);
                            }
                        }
                    }
                } else {
                    opponent.reacted = true;
                }
            } else if (state == 13) {
                if (fighter.isAnimationFinished() && !fighter.reacted) {
                    if (lockupLoser != -1 && this.lockupWinner != -1) {
                        fighter.setState((byte) 8);
                    } else {
                        fighter.setState((byte) 10);
                        fighter.reacted = true;
                        faceEachOther(fighter, opponent);
                    }
                }
            } else if (state == 35) {
                if (fighter.isAnimationFinished()) {
                    fighter.setState((byte) 10);
                    if (fighter.inRing) {
                        fighter.reduceHealth(50, 1);
                        this.screen.mainMenu.dirty = true;
                        if (fighter.pos[0] < leftEdge(fighter.pos[1], (byte) 1) - -5) {
                            fighter.setX((short) (leftEdge(fighter.pos[1], (byte) 1) - 0));
                            fighter.inRing = false;
                            fighter.setZ((short) -10);
                            startCountOut();
                        } else if (fighter.pos[0] > rightEdge(fighter.pos[1], (byte) 1) - 5) {
                            fighter.setX((short) (rightEdge(fighter.pos[1], (byte) 1) + 0));
                            fighter.inRing = false;
                            fighter.setZ((short) -10);
                            startCountOut();
                        }
                    } else {
                        fighter.reduceHealth(100, 1);
                        this.screen.mainMenu.dirty = true;
                    }
                }
            } else if (state == 6) {
                if (!opponent.lyingDown && !opponent.onCorner && !opponent.invulnerable && !opponent.busy
                        && (opponentState == 10 || opponentState == 14)) {
                    separateFighters(fighter, opponent);
                    opponent.setY(fighter.pos[1]);
                    opponent.setState((byte) 5);
                    if (!opponent.dizzy) {
                        startMinigame((byte) 0, index, opponentIndex);
                    } else {
                        startMinigame((byte) 0, index, opponentIndex);
                        this.minigameOver = true;
                        this.lockupWinner = index;
                        lockupLoser = fighter.opponentIndex;
                    }
                } else if (fighter.isAnimationFinished()) {
                    fighter.setState((byte) 10);
                }
            } else if (state == 0) {
                if (fighter.isAnimationFinished() && (opponent.state == 10 || opponent.state == 14 || opponent.isAnimationFinished())) {
                    fighter.setState((byte) 10);
                }
            } else if (state == 11) {
                if (fighter.isAnimationFinished()) {
                    fighter.setState((byte) 10);
                }
            } else if (state == 17) {
                if (fighter.isAnimationFinished()) {
                    fighter.busy = false;
                    fighter.lyingDown = false;
                    fighter.setState((byte) 10);
                }
            } else if (state == 9) {
                if (System.currentTimeMillis() - lockupEndTime > 700L) {
                    if (System.currentTimeMillis() - minigameStartTime < 8000L) {
                        if (Input.isPressed(fighter.keys, 4)) {
                            this.lockupWinner = -1;
                            lockupLoser = -1;
                            GameScreen.messageId = 0;
                            fighter.setState((byte) 31);
                            opponent.setState((byte) 32);
                            // Both fighters are turned around together when the winner faces -1
                            // for key 4, or +1 for key 8.
                            if (fighter.facing == -1) {
                                fighter.turnAround();
                                opponent.turnAround();
                            }
                        } else if (Input.isPressed(fighter.keys, 8)) {
                            this.lockupWinner = -1;
                            lockupLoser = -1;
                            GameScreen.messageId = 0;
                            fighter.setState((byte) 31);
                            opponent.setState((byte) 32);
                            if (fighter.facing == 1) {
                                fighter.turnAround();
                                opponent.turnAround();
                            }
                        } else if (Input.isPressed(fighter.keys, 16)) {
                            this.strikeCount++;
                            if (this.strikeCount >= 3) {
                                this.lockupWinner = -1;
                                lockupLoser = -1;
                            }
                            fighter.performAction((byte) 8);
                            fighter.needsContact = false;
                        } else if (Input.isPressed(fighter.keys, 1)) {
                            this.lockupWinner = -1;
                            lockupLoser = -1;
                            // adjustThrow runs before performAction, so the throw starts from the
                            // adjusted positions and facing; sound 3 plays when music is on.
                            adjustThrow(fighter, opponent, (byte) 5);
                            fighter.performAction((byte) 5);
                            fighter.needsContact = false;
                            if (this.screen.musicOn) {
                                this.screen.startPlayer(3);
                            }
                        } else if (Input.isPressed(fighter.keys, 2)) {
                            this.lockupWinner = -1;
                            lockupLoser = -1;
                            adjustThrow(fighter, opponent, (byte) 6);
                            fighter.performAction((byte) 6);
                            fighter.needsContact = false;
                            if (this.screen.musicOn) {
                                this.screen.startPlayer(3);
                            }
                        }
                    } else {
                        // When the window runs out, both fighters return to 10 and are separated
                        // if they are close on y.
                        this.lockupWinner = -1;
                        lockupLoser = -1;
                        fighter.setState((byte) 10);
                        opponent.setState((byte) 10);
                        separateIfClose(fighter, opponent);
                    }
                }
            } else if (state == 3) {
                if (fighter.isAnimationFinished()) {
                    fighter.inRing = true;
                    fighter.setState((byte) 10);
                    if (opponent.inRing) {
                        stopCountOut();
                    }
                    if (fighter.heldItem != null) {
                        fighter.heldItem.inRing = true;
                    }
                }
            } else if (state == 4) {
                if (fighter.isAnimationFinished()) {
                    fighter.setState((byte) 10);
                    fighter.inRing = false;
                    fighter.setZ((short) -10);
                    startCountOut();
                    if (fighter.heldItem != null) {
                        fighter.heldItem.inRing = false;
                    }
                }
            } else if (state == 16) {
                if (Input.isPressed(fighter.keys, 2) || Input.isPressed(fighter.keys, 1)) {
                    fighter.setState((byte) 10);
                }
                if (canHit(index, opponentIndex, (byte) 0)) {
                    fighter.performAction((byte) 3);
                    fighter.needsContact = false;
                }
            } else if (state == 18) {
                fighter.setAnimationLooping(false);
                if (index == 0) {
                    opponent.frozen = true;
                    endMatch((byte) 0);
                } else if (index == 1) {
                    endMatch((byte) 1);
                }
            } else if (state == 2) {
                // onCorner is cleared only around turnAround so the model is placed normally,
                // then restored, and the corner orientation is applied.
                if (fighter.isAnimationFinished()) {
                    fighter.onCorner = true;
                    fighter.setState((byte) 10);
                    fighter.onCorner = false;
                    fighter.turnAround();
                    fighter.onCorner = true;
                    orientOnCorner(fighter, opponent);
                }
            } else if (state == 19) {
                if (fighter.isAnimationFinished()) {
                    fighter.setState((byte) 10);
                }
            } else if (state == 23) {
                if (fighter.isAnimationFinished()) {
                    fighter.setState((byte) 10);
                }
            } else if (state == 24) {
                if (fighter.isAnimationFinished()) {
                    fighter.reduceHealth(50, opponent.getStat(0));
                    this.screen.mainMenu.dirty = true;
                    fighter.lyingDown = true;
                    fighter.setState((byte) 10);
                    fighter.lyingDown = false;
                    opponent.turnAround();
                    fighter.lyingDown = true;
                }
            } else if (state == 25) {
                if (fighter.isAnimationFinished()) {
                    fighter.setState((byte) 10);
                }
            } else if (state == 26) {
                if (fighter.isAnimationFinished()) {
                    fighter.jumpStartX = fighter.pos[0];
                    fighter.jumpStartY = fighter.pos[1];
                    fighter.jumpStartZ = fighter.pos[2];
                    fighter.jumpStartZ += 14;
                    fighter.setPosition(fighter.jumpStartX, fighter.jumpStartY, fighter.jumpStartZ);
                    fighter.setState((byte) 27);
                    fighter.jumpStartTime = System.currentTimeMillis();
                }
            } else if (state == 27) {
                // Jump from the turnbuckle, lasting 400 ms
                long elapsed = System.currentTimeMillis() - fighter.jumpStartTime;
                // At 400 ms the jump lands on its target x and y. If the target is 20 or more away
                // from the opponent (squared, with 7 taken off the height gap), the jump misses:
                // the jumper falls into state 29 and takes 50 damage, or 100 if the opponent is
                // outside. Otherwise it hits (state 28), and the opponent takes 50 and reacts with
                // state 37, or 11 for move index 14.
                if (elapsed >= 400L) {
                    if ((fighter.jumpTargetX - opponent.pos[0]) * (fighter.jumpTargetX - opponent.pos[0])
                            + (fighter.jumpTargetY - opponent.pos[1]) * (fighter.jumpTargetY - opponent.pos[1])
                            + (fighter.jumpTargetZ - opponent.pos[2] - 7) * (fighter.jumpTargetZ - opponent.pos[2] - 7) >= 20) {
                        fighter.lyingDown = true;
                        fighter.setState((byte) 29);
                        if (!opponent.inRing) {
                            fighter.reduceHealth(100, 1);
                        } else {
                            fighter.reduceHealth(50, 1);
                        }
                        this.screen.mainMenu.dirty = true;
                        fighter.onCorner = false;
                        fighter.setZ((short) 0);
                    } else {
                        fighter.setState((byte) 28);
                        if (fighter.moveIndex != 14) {
                            opponent.setState((byte) 37);
                        } else {
                            opponent.setState((byte) 11);
                        }
                        opponent.reduceHealth(50, 1);
                        this.screen.mainMenu.dirty = true;
                        fighter.onCorner = false;
                        fighter.setZ((short) 0);
                    }
                    fighter.setX(fighter.jumpTargetX);
                    fighter.setY(fighter.jumpTargetY);
                } else {
                    // x and y move in a straight line over 400 ms. Height is 14 plus a rise of 15
                    // per 80 ms up to 133 ms, giving 29 at 80 ms; after that it falls linearly to
                    // 0 at 400 ms, giving 14 at 240 ms.
                    short x = (short) (fighter.jumpStartX + elapsed * (fighter.jumpEndX - fighter.jumpStartX) / 400L);
                    short lift = 0;
                    short y = (short) (fighter.jumpStartY + elapsed * (fighter.jumpEndY - fighter.jumpStartY) / 400L);
                    short height = 0;
                    if (elapsed <= 133L) {
                        height = 14;
                        lift = (short) (15L * elapsed / 80L);
                    } else if (elapsed <= 400L) {
                        height = (short) (-145L * (elapsed - 400L) / 1600L);
                        lift = 0;
                    }
                    fighter.setPosition(x, y, (short) (height + lift));
                }
            } else if (state == 28) {
                // State 28 ends a landed dive. Move index 14 lays the opponent down and, in the
                // ring, starts a pin with pinState 0 and message 5; the jumper ends up on the
                // opponent's side of the ropes.
                if (fighter.isAnimationFinished()) {
                    if (fighter.moveIndex == 14) {
                        fighter.lyingDown = false;
                        opponent.lyingDown = true;
                        fighter.setState((byte) 10);
                        opponent.setState((byte) 10);
                        if (opponent.inRing) {
                            startMinigame((byte) 1, index, opponentIndex);
                            pinState = 0;
                            GameScreen.messageId = 5;
                        }
                        fighter.lyingDown = false;
                        fighter.onCorner = false;
                        fighter.turnAround();
                        fighter.inRing = opponent.inRing;
                    } else {
                        fighter.lyingDown = true;
                        fighter.setState((byte) 10);
                    }
                    // The y is forced to 3 after the landing. turnAround is called with lyingDown
                    // cleared so the standing pose places the model.
                    fighter.pos[1] = 3;
                    fighter.lyingDown = false;
                    fighter.turnAround();
                    fighter.lyingDown = true;
                }
            } else if (state == 29) {
                if (fighter.isAnimationFinished()) {
                    fighter.lyingDown = false;
                    fighter.turnAround();
                    fighter.lyingDown = true;
                    fighter.setState((byte) 10);
                }
                fighter.pos[1] = 3;
            } else if (state == 37) {
                if (fighter.isAnimationFinished()) {
                    fighter.setState((byte) 10);
                }
            } else if (state == 30) {
                if (fighter.isAnimationFinished()) {
                    fighter.turnAround();
                    fighter.setState((byte) 10);
                }
            } else if (state == 31) {
                fighter.lyingDown = false;
                if (fighter.isAnimationFinished()) {
                    fighter.setState((byte) 10);
                    fighter.turnAround();
                }
            } else if (state == 32) {
                fighter.lyingDown = false;
                if (fighter.isAnimationFinished()) {
                    fighter.startWalk(opponent.facing == 1 ? (byte) -1 : (byte) 1);
                }
            } else if (state == 34) {
                if (fighter.isAnimationFinished()) {
                    fighter.setState((byte) 10);
                }
            } else if (state == 20 && fighter.isAnimationFinished()) {
                fighter.dropItem();
                fighter.setState((byte) 10);
            }
        } else {
            // In states 10, 14 and 34 the fighter always faces the opponent on x, unless it is
            // lying.
            if (!fighter.lyingDown) {
                if (fighter.pos[0] > opponent.pos[0] && fighter.facing != -1) {
                    fighter.setFacing((byte) -1);
                } else if (fighter.pos[0] < opponent.pos[0] && fighter.facing != 1) {
                    fighter.setFacing((byte) 1);
                }
            }
            if (!fighter.onCorner) {
                if (!fighter.dizzy) {
                    // With no direction key held, key 16 attacks and key 32 acts; with neither,
                    // the fighter goes to state 10.
                    if (!Input.isPressed(fighter.keys, 1) && !Input.isPressed(fighter.keys, 2)
                            && !Input.isPressed(fighter.keys, 8) && !Input.isPressed(fighter.keys, 4)) {
                        if (Input.isPressed(fighter.keys, 16)) {
                            // Key 16 while lying gets up. Against a lying opponent it stomps at
                            // level 1 (action 4, not while holding an item) or hits at level 0
                            // (action 11).
                            if (fighter.lyingDown) {
                                fighter.setState((byte) 17);
                                separateIfClose(fighter, opponent);
                            } else if (opponent.lyingDown && opponent.state != 11 && opponent.state != 17) {
                                if (distance == 1 && !fighter.holdingItem) {
                                    fighter.performAction((byte) 4);
                                    fighter.turnAround();
                                } else if (distance == 0) {
                                    fighter.performAction((byte) 11);
                                }
                            } else if (opponentState != 1 && opponentState != 33 || fighter.onCorner || fighter.busy) {
                                if (opponent.onCorner && !opponent.busy) {
                                    int move = -1;
                                    if (distance <= 1) {
                                        move = 3;
                                    }
                                    if (move != -1) {
                                        if (fighter.holdingItem) {
                                            fighter.dropItem();
                                        }
                                        // A corner attack pulls the opponent off its corner onto
                                        // the attacker's spot. It makes the opponent busy for the
                                        // corner move.
                                        opponent.setPosition(fighter.pos[0], fighter.pos[1], (short) 0);
                                        fighter.setState((byte) 23);
                                        opponent.onCorner = false;
                                        opponent.turnAround();
                                        opponent.busy = true;
                                        opponent.setState((byte) 24);
                                    }
                                } else if (distance >= GameScreen.getAttack(fighter.moves[7]).range) {
                                    fighter.performAction((byte) 7);
                                    fighter.needsContact = true;
                                } else if (distance == GameScreen.getAttack(fighter.moves[9]).range || distance == 0) {
                                    fighter.performAction((byte) 9);
                                    fighter.needsContact = true;
                                }
                            } else if (distance >= GameScreen.getAttack(fighter.moves[1]).range) {
                                fighter.performAction((byte) 1);
                            }
                        } else if (Input.isPressed(fighter.keys, 32)) {
                            // Key 32 with an item in a no-rules match: at the ropes the fighter
                            // leaves the ring (state 4), and beside the ring block within 29 of
                            // the centre on y it climbs in (state 3). Anywhere else it throws the
                            // item (state 20).
                            if (noRulesMode && fighter.holdingItem) {
                                if (fighter.inRing) {
                                    if (fighter.pos[0] <= leftEdge(fighter.pos[1], (byte) 0) + 1) {
                                        fighter.setFacing((byte) -1);
                                        fighter.setState((byte) 4);
                                    } else if (fighter.pos[0] >= rightEdge(fighter.pos[1], (byte) 0) - 1) {
                                        fighter.setFacing((byte) 1);
                                        fighter.setState((byte) 4);
                                    } else {
                                        fighter.setState((byte) 20);
                                    }
                                } else {
                                    short x = fighter.pos[0];
                                    short y = fighter.pos[1];
                                    boolean climbing = false;
                                    if (Math.abs(leftEdge(y, (byte) 1) - x) <= 1 || Math.abs(rightEdge(y, (byte) 1) - x) <= 1) {
                                        if (x < 0) {
                                            fighter.setFacing((byte) 1);
                                        } else {
                                            fighter.setFacing((byte) -1);
                                        }
                                        if (fighter.pos[1] > -29 && fighter.pos[1] < 29) {
                                            fighter.setState((byte) 3);
                                            if (opponent.inRing) {
                                                stopCountOut();
                                            }
                                            climbing = true;
                                        }
                                    }
                                    if (!climbing) {
                                        fighter.setState((byte) 20);
                                    }
                                }
                            } else {
                                boolean handled = false;
                                // Within level 1, a lying, free opponent is pinned or held
                                // depending on the side. Standing on the side the opponent faces
                                // starts a submission (in the ring only); the other side starts a
                                // pin (in the ring, or anywhere in no-rules).
                                if (distance <= 1 && !handled) {
                                    if (!fighter.lyingDown && opponent.lyingDown && opponent.state != 11 && opponent.state != 17
                                            && !opponent.busy && !opponent.onCorner) {
                                        if (opponent.facing == 1) {
                                            if (fighter.pos[0] > opponent.pos[0]) {
                                                if (fighter.inRing) {
                                                    startMinigame((byte) 2, index, opponentIndex);
                                                    handled = true;
                                                }
                                            } else if (noRulesMode || fighter.inRing) {
                                                startMinigame((byte) 1, index, opponentIndex);
                                                handled = true;
                                            }
                                        } else if (fighter.pos[0] < opponent.pos[0]) {
                                            if (fighter.inRing) {
                                                startMinigame((byte) 2, index, opponentIndex);
                                                handled = true;
                                            }
                                        } else if (noRulesMode || fighter.inRing) {
                                            startMinigame((byte) 1, index, opponentIndex);
                                            handled = true;
                                        }
                                    }
                                    // Next come picking up a nearby item in no-rules, then,
                                    // against a standing free opponent, the special move or a
                                    // grapple attempt (state 6).
                                    if (noRulesMode && !handled) {
                                        int item = findNearbyItem(index);
                                        if (item != -1 && !fighter.holdingItem) {
                                            fighter.pickUp(items[item]);
                                            handled = true;
                                        }
                                    }
                                    if (opponent.state != 12 && !fighter.onCorner && !opponent.onCorner && !opponent.busy
                                            && !handled && !fighter.lyingDown && !opponent.lyingDown) {
                                        if (fighter.power >= 250 && distance <= GameScreen.getAttack(fighter.moves[10]).range) {
                                            // Special move with a full power bar
                                            opponent.reacted = false;
                                            fighter.performAction((byte) 10);
                                            opponent.setState((byte) 10);
                                            // The opponent is idled, made busy, moved onto the
                                            // attacker and turned to face it, and the reaction
                                            // applies at once; the special move's damage comes
                                            // from resolveHit in later frames.
                                            opponent.busy = true;
                                            adjustThrow(fighter, opponent, (byte) 10);
                                            playCameraMove(fighter.moves[10]);
                                            if (this.screen.musicOn) {
                                                this.screen.startPlayer(4);
                                            }
                                            opponent.setPosition(fighter.pos[0], fighter.pos[1], fighter.pos[2]);
                                            opponent.setFacing((byte) (fighter.facing * -1));
                                            opponent.needsContact = false;
                                            applyHitReaction(fighter, opponent, fighter.attack);
                                        } else if (!fighter.lyingDown && !opponent.lyingDown && opponent.state != 12
                                                && opponent.state != 11 && opponent.state != 17) {
                                            fighter.setState((byte) 6);
                                        }
                                    }
                                } else if (!handled) {
                                    if (noRulesMode && !handled) {
                                        int item = findNearbyItem(index);
                                        if (item != -1 && !fighter.holdingItem) {
                                            fighter.pickUp(items[item]);
                                            handled = true;
                                        }
                                    }
                                    if (!handled) {
                                        if (fighter.inRing && !fighter.lyingDown) {
                                            int corner = -1;
                                            if (fighter.pos[1] == -23) {
                                                if (fighter.pos[0] <= leftEdge(fighter.pos[1], (byte) 0) + 1) {
                                                    corner = 0;
                                                } else if (fighter.pos[0] >= rightEdge(fighter.pos[1], (byte) 0) - 1) {
                                                    corner = 2;
                                                }
                                            } else if (fighter.pos[1] == 23) {
                                                if (fighter.pos[0] <= leftEdge(fighter.pos[1], (byte) 0) + 1) {
                                                    corner = 1;
                                                } else if (fighter.pos[0] >= rightEdge(fighter.pos[1], (byte) 0) - 1) {
                                                    corner = 3;
                                                }
                                            }
                                            if (corner != -1) {
                                                if (!opponent.onCorner || opponent.stance != corner) {
                                                    fighter.setStance((byte) corner);
                                                }
                                            } else if (fighter.pos[0] <= leftEdge(fighter.pos[1], (byte) 0) + 1) {
                                                fighter.setFacing((byte) -1);
                                                fighter.setState((byte) 4);
                                            } else if (fighter.pos[0] >= rightEdge(fighter.pos[1], (byte) 0) - 1) {
                                                fighter.setFacing((byte) 1);
                                                fighter.setState((byte) 4);
                                            }
                                        } else if (!fighter.lyingDown) {
                                            short x = fighter.pos[0];
                                            short y = fighter.pos[1];
                                            if (Math.abs(leftEdge(y, (byte) 1) - x) <= 1 || Math.abs(rightEdge(y, (byte) 1) - x) <= 1) {
                                                if (x < 0) {
                                                    fighter.setFacing((byte) 1);
                                                } else {
                                                    fighter.setFacing((byte) -1);
                                                }
                                                if (fighter.pos[1] > -29 && fighter.pos[1] < 29) {
                                                    fighter.setState((byte) 3);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            fighter.setState((byte) 10);
                        }
                    } else {
                        // Any direction key walks (state 14), or gives state 34 while lying, and
                        // the step goes through moveFighter.
                        if (fighter.lyingDown) {
                            fighter.setState((byte) 34);
                        } else {
                            fighter.setState((byte) 14);
                        }
                        int direction = -1;
                        if (Input.isPressed(fighter.keys, 1)) {
                            direction = 1;
                            moveFighter(fighter, opponent, 1);
                        } else if (Input.isPressed(fighter.keys, 2)) {
                            direction = 2;
                            moveFighter(fighter, opponent, 2);
                        } else if (Input.isPressed(fighter.keys, 4)) {
                            // Key 4 gets a lying fighter up. A standing fighter facing +1 that
                            // meets the opponent running at it (state 1, facing -1, within 5 on y,
                            // same side of the ropes) queues pending action 0 at levels 1 and
                            // above. At level 0 it counters with action 3 if canHit allows;
                            // otherwise it steps left.
                            direction = 4;
                            if (fighter.lyingDown) {
                                fighter.setState((byte) 17);
                                separateIfClose(fighter, opponent);
                            } else if (!fighter.lyingDown && !fighter.onCorner && !fighter.busy) {
                                if (opponent.state == 1 && fighter.facing == 1 && opponent.facing == -1
                                        && Math.abs(opponent.pos[1] - fighter.pos[1]) <= 5 && !fighter.holdingItem) {
                                    if (fighter.inRing && opponent.inRing || !fighter.inRing && !opponent.inRing) {
                                        if (distance < 15 && distance > 0) {
                                            fighter.setPendingAction((byte) 0);
                                        } else if (canHit(index, opponentIndex, (byte) 0)) {
                                            fighter.performAction((byte) 3);
                                            opponent.setState((byte) 10);
                                            fighter.needsContact = false;
                                        }
                                    }
                                } else {
                                    moveFighter(fighter, opponent, 4);
                                }
                            }
                        } else if (Input.isPressed(fighter.keys, 8)) {
                            // Key 8 mirrors key 4 for the other side.
                            direction = 8;
                            if (fighter.lyingDown) {
                                fighter.setState((byte) 17);
                                separateIfClose(fighter, opponent);
                            } else if (!fighter.lyingDown && !fighter.onCorner && !fighter.busy) {
                                if (opponent.state == 1 && fighter.facing == -1 && opponent.facing == 1
                                        && Math.abs(opponent.pos[1] - fighter.pos[1]) <= 5 && !fighter.holdingItem) {
                                    if (fighter.inRing && opponent.inRing || !fighter.inRing && !opponent.inRing) {
                                        if (distance < 15 && distance > 0) {
                                            fighter.setPendingAction((byte) 0);
                                        } else if (canHit(index, opponentIndex, (byte) 0)) {
                                            fighter.performAction((byte) 3);
                                            opponent.setState((byte) 10);
                                            fighter.needsContact = false;
                                        }
                                    }
                                } else {
                                    moveFighter(fighter, opponent, 8);
                                }
                            }
                        }
                        // The direction, or -1, is recorded every frame. Two equal horizontal
                        // entries in a row start a run (state 1) that way, unless the fighter is
                        // lying or holding an item.
                        fighter.recordInput(direction);
                        if (!fighter.lyingDown) {
                            // Double tap in one direction starts a run
                            if (fighter.inputHistory[1] == fighter.inputHistory[0] && fighter.inputHistory[0] == 8) {
                                fighter.setFacing((byte) 1);
                                if (!fighter.holdingItem) {
                                    fighter.setState((byte) 1);
                                }
                            } else if (fighter.inputHistory[1] == fighter.inputHistory[0] && fighter.inputHistory[0] == 4) {
                                fighter.setFacing((byte) -1);
                                if (!fighter.holdingItem) {
                                    fighter.setState((byte) 1);
                                }
                            }
                        }
                    }
                    // Holding away from an attacking or grappling opponent (state 12 or 6) that
                    // faces this fighter, within level 2 and in reach, blocks: the fighter enters
                    // state 0 and the opponent's action history shifts.
                    if (distance <= 2 && !fighter.busy && canHit(index, fighter.opponentIndex, (byte) 0)
                            && (opponentState == 12 || opponentState == 6)
                            && (Input.isPressed(fighter.keys, 4) && opponent.facing == -1
                            || Input.isPressed(fighter.keys, 8) && opponent.facing == 1)) {
                        opponent.shiftHistoryLeft((byte) -1);
                        fighter.setState((byte) 0);
                    }
                } else {
                    // A dizzy fighter can press key 16 to shorten the spell. With r whole seconds
                    // left, the r values (i * (12 / r) + keyTimer) mod 14 are checked, and a 0 or
                    // 1 among them takes off one second. Example: r 3 checks keyTimer, keyTimer +
                    // 4 and keyTimer + 8, mod 14. With no time left the loop does not run, so 12 /
                    // r is never evaluated.
                    if (Input.isPressed(fighter.keys, 16)) {
                        int remaining = (int) ((int) (fighter.dizzyDuration / 1000L)
                                - (System.currentTimeMillis() - fighter.dizzyStart) / 1000L);
                        for (int i = 0; i < remaining; i++) {
                            byte slot = (byte) ((i * (12 / remaining) + this.screen.keyTimer) % 14);
                            if (slot == 0 || slot == 1 || slot == 14) {
                                fighter.dizzyDuration -= 1000L;
                                break;
                            }
                        }
                    }
                    // Dizziness ends once dizzyDuration has passed since dizzyStart.
                    if (System.currentTimeMillis() - fighter.dizzyStart > fighter.dizzyDuration) {
                        fighter.dizzy = false;
                        fighter.setState((byte) 10);
                    }
                }
            } else if (fighter.onCorner) {
                if (!Input.isPressed(fighter.keys, 2) && !Input.isPressed(fighter.keys, 131072)) {
                    if (Input.isPressed(fighter.keys, 16)) {
                        if (!opponent.lyingDown && opponent.inRing) {
                            fighter.performAction((byte) 14);
                        } else {
                            fighter.performAction((byte) 15);
                        }
                        int distanceSquared = (fighter.pos[0] - opponent.pos[0]) * (fighter.pos[0] - opponent.pos[0])
                                + (fighter.pos[1] - opponent.pos[1]) * (fighter.pos[1] - opponent.pos[1])
                                + (fighter.pos[2] - opponent.pos[2]) * (fighter.pos[2] - opponent.pos[2]);
                        // The dive aims at the opponent, 7 higher, when the fighter is farther
                        // from the origin than from the opponent and the opponent is in the ring;
                        // otherwise it aims at the origin. Example: from (23, 23, 14) the origin
                        // is 1254 away squared and an opponent at (10, 10, 0) is 534, so the dive
                        // aims at the opponent.
                        if (fighter.pos[0] * fighter.pos[0] + fighter.pos[1] * fighter.pos[1] + fighter.pos[2] * fighter.pos[2]
                                > distanceSquared && opponent.inRing) {
                            fighter.jumpTargetX = opponent.pos[0];
                            fighter.jumpTargetY = opponent.pos[1];
                            fighter.jumpTargetZ = opponent.pos[2];
                            fighter.jumpTargetZ += 7;
                        } else {
                            fighter.jumpTargetX = 0;
                            fighter.jumpTargetY = 0;
                            fighter.jumpTargetZ = 0;
                        }
                        fighter.jumpEndX = fighter.jumpTargetX;
                        fighter.jumpEndY = fighter.jumpTargetY;
                    }
                } else {
                    fighter.climbDown();
                }
            }
        }
        // The special move (index 10) keeps resolving every frame, whatever the state, until it
        // lands.
        if (fighter.moveIndex == 10 && !fighter.hitLanded) {
            resolveHit(fighter, opponent, fighter.attack);
        }
        // inputReleased follows whether the key stored at inputHistory[1] is still held.
        if (fighter.inputHistory[1] != -1 && !Input.isPressed(fighter.keys, fighter.inputHistory[1])) {
            fighter.inputReleased = true;
        } else if (fighter.inputHistory[1] != -1 && Input.isPressed(fighter.keys, fighter.inputHistory[1])) {
            fighter.inputReleased = false;
        }
        // Fighters on a corner keep their corner position and are not clamped.
        if (!fighter.onCorner) {
            clampIfActive(index);
        }
    }

    /**
     * Advances the match one frame: the phase logic first, then the camera. A keyframed camera
     * move steps 42 ms per call, and each camera key that comes due shifts both fighters'
     * animation time by its offset. Returns finished, which becomes true once the result screen is
     * done.
     */
    public boolean update() {
        if (phase == 0) {
            updateIntro();
        } else if (phase == 1) {
            updateFight();
        } else if (phase == 2) {
            updateResult();
        }
        if (cameraFollow) {
            updateCamera();
        }
        if (cameraAnimating) {
            int time = screen.cameraFrame * 42;
            screen.cameraFrame++;
            ((Object3D) camera).animate(time);
            ((Transformable) camera).getTranslation(cameraTranslation);
            // A zero translation comes from the all-zero keyframes of a camera move, and the
            // follow camera takes over for that frame.
            if (cameraTranslation[0] == 0.0F && cameraTranslation[1] == 0.0F && cameraTranslation[2] == 0.0F) {
                updateCamera();
            }
            if (cameraKeys != null) {
                // Each key holds its time in the upper 16 bits and an animation offset in the lower 16 bits
                int offset = (short) (cameraKeys[cameraKeyIndex] & 0xffff);
                int keyTime = (cameraKeys[cameraKeyIndex] & ~0xffff) >> 16;
                // Nonzero offsets are reduced by 84 more. Example: a key with time 714 and offset
                // -168 shifts both animations by -252 once the camera time reaches 714. The extra
                // last slot of cameraKeys is 0, so reaching it shifts nothing.
                if (offset != 0) {
                    offset -= 84;
                }
                if (time >= keyTime) {
                    fighters[1].animator.setTime(fighters[1].animator.time + offset);
                    fighters[0].animator.setTime(fighters[0].animator.time + offset);
                    // The index stops at the last slot, so every later frame checks that slot
                    // again.
                    if (cameraKeyIndex < cameraKeys.length - 1) {
                        cameraKeyIndex++;
                    }
                }
            }
        }
        return finished;
    }

    public void setCameraFollow(boolean cameraFollow) {
        this.cameraFollow = cameraFollow;
    }

    /**
     * Runs one lockup frame. The lockup ends after 8000 ms, or after 3000 ms in one zone. Ending
     * in green makes fighter 0 the winner and red fighter 1; the winner goes to state 9, the loser
     * to 8, and the clock restarts, while yellow leaves both idle. Until then it finds the
     * cursor's zone, lets both fighters push the cursor, and sets both push animations from the
     * new position.
     */
    public void updateLockup() {
        fighters[lockupLeft].lyingDown = false;
        fighters[lockupRight].lyingDown = false;
        if (System.currentTimeMillis() - minigameStartTime >= 8000L
                || zoneHeld && System.currentTimeMillis() - zoneEnterTime >= 3000L) {
            minigameOver = true;
        }
        if (minigameOver) {
            // zone holds the result of the last frame's check, so the cursor's latest move does
            // not count toward the result.
            if (zone == 3) {
                lockupWinner = 1;
                lockupLoser = 0;
            } else if (zone == 1) {
                lockupWinner = 0;
                lockupLoser = 1;
            }
            if (lockupWinner != -1 && lockupWinner != -1) {
                fighters[lockupWinner].setState((byte) 9);
                fighters[lockupLoser].setState((byte) 8);
                minigameStartTime = System.currentTimeMillis();
            } else {
                fighters[0].setState((byte) 10);
                fighters[1].setState((byte) 10);
            }
        } else {
            // Entering a new zone restarts its 3000 ms timer; staying in the same zone leaves the
            // timer running.
            if (this.cursor < yellowZone) {
                if (zone != 0) {
                    zoneHeld = true;
                    zone = 0;
                    zoneEnterTime = System.currentTimeMillis();
                }
            } else if (this.cursor < yellowZone + greenZone) {
                if (zone != 1) {
                    zoneHeld = true;
                    zone = 1;
                    zoneEnterTime = System.currentTimeMillis();
                }
            } else if (this.cursor < 2 * yellowZone + greenZone) {
                if (zone != 2) {
                    zoneHeld = true;
                    zone = 2;
                    zoneEnterTime = System.currentTimeMillis();
                }
            } else if (this.cursor < 100 && zone != 3) {
                zoneHeld = true;
                zone = 3;
                zoneEnterTime = System.currentTimeMillis();
            }
            moveLockupCursor(lockupLeft);
            moveLockupCursor(lockupRight);
            // Midpoints of the four zones. The blend rises from 50 at the first yellow midpoint to
            // 98 at green's, falls back to 50 and then to 0 at red's, and climbs to 50 again
            // across the wrap to the first yellow midpoint.
            int firstYellowMid = yellowZone / 2;
            int greenMid = yellowZone + greenZone / 2;
            int secondYellowMid = yellowZone + greenZone + yellowZone / 2;
            int redMid = yellowZone + greenZone + yellowZone + redZone / 2;
            int fromValue;
            int toValue;
            int fromPos;
            int toPos;
            int position;
            if (this.cursor >= firstYellowMid && this.cursor < greenMid) {
                fromValue = 50;
                toValue = 98;
                fromPos = firstYellowMid;
                toPos = greenMid;
                position = this.cursor;
            } else if (this.cursor >= greenMid && this.cursor < secondYellowMid) {
                fromValue = 98;
                toValue = 50;
                fromPos = greenMid;
                toPos = secondYellowMid;
                position = this.cursor;
            } else if (this.cursor >= secondYellowMid && this.cursor < redMid) {
                fromValue = 50;
                toValue = 0;
                fromPos = secondYellowMid;
                toPos = redMid;
                position = this.cursor;
            } else {
                fromValue = 0;
                toValue = 50;
                fromPos = redMid;
                toPos = firstYellowMid + 100;
                // Values below the first yellow midpoint count as past 100, so the red-to-yellow
                // stretch is continuous. Example: yellow 15, green 35 and red 35 put red's
                // midpoint at 82; cursor 3 counts as 103 and blends to (103 - 82) * 50 / 25 = 42.
                if (this.cursor < firstYellowMid) {
                    position = this.cursor + 100;
                } else {
                    position = this.cursor;
                }
            }
            // Blend the push animation of both fighters by the cursor position
            // The blend is a straight-line interpolation between two zone
            // midpoints, then clamped to 0..98. Example: yellow 15 and green 35
            // give firstYellowMid 7 and greenMid 32. At cursor 20 the blend is 50
            // + 13*48/25 = 74. The left fighter's animation time is then 2375 +
            // 42*74, and the right fighter mirrors it with 100 - 74.
            byte blend = (byte) (fromValue + (position - fromPos) * (toValue - fromValue) / (toPos - fromPos));
            if (blend < 0) {
                blend = 0;
            }
            if (blend >= 99) {
                blend = 98;
            }
            // Both fighters play the same animation at mirrored times: the left one runs from 2375
            // to 6491 as blend rises, and the right one from 6575 down to 2459.
            fighters[lockupLeft].playAnimation(10200547334541L);
            fighters[lockupLeft].animator.setTime(2375 + 42 * blend);
            fighters[lockupRight].playAnimation(10200547334541L);
            fighters[lockupRight].animator.setTime(2375 + 42 * (100 - blend));
        }
        // The result states are set again and the minigame ends within this same update.
        if (minigameOver) {
            if (lockupWinner != -1) {
                fighters[lockupWinner].setState((byte) 9);
                fighters[lockupLoser].setState((byte) 8);
            }
            endMinigame();
        }
    }

    /**
     * Runs one fight frame. Without a minigame, each fighter is updated, with fighter 0 first only
     * when it is attacking (12) a fighter in reaction (13), and fighter 1 first otherwise. The
     * second update is skipped if the first started a minigame. Combos, excitement decay and the
     * count-out run every frame, minigame or not.
     */
    public void updateFight() {
        frameCount += 1L;
        if (frameCount < 0L) {
            frameCount = 0L;
        }
        if (minigame != -1) {
            updateMinigame();
        } else {
            boolean attackerFirst = false;
            if (fighters[0].state == 12 && fighters[1].state == 13) {
                attackerFirst = true;
            }
            if (attackerFirst) {
                if (minigame == -1) {
                    updateFighter((byte) 0);
                }
                if (minigame == -1) {
                    updateFighter((byte) 1);
                }
            } else {
                if (minigame == -1) {
                    updateFighter((byte) 1);
                }
                if (minigame == -1) {
                    updateFighter((byte) 0);
                }
            }
        }
        if (fighters[0].comboActive) {
            fighters[0].updateCombo();
        }
        if (fighters[1].comboActive) {
            fighters[1].updateCombo();
        }
        // Excitement drops by one per whole second, measured from the last drop.
        if (System.currentTimeMillis() - lastSecondTime >= 1000L) {
            excitement--;
            if (excitement < 0) {
                excitement = 0;
            }
            lastSecondTime = System.currentTimeMillis();
        }
        if (countingOut) {
            updateCountOut();
        }
    }

    public void updateMinigame() {
        if (minigame == 0) {
            updateLockup();
        } else if (minigame == 1) {
            updatePin();
        } else if (minigame == 2) {
            updateSubmission();
        }
    }

    /**
     * Runs one pin frame for the pinned fighter (current) and the pinner (other). Each count needs
     * a full interval after the count animation has shown, and the pinned fighter can press 16 to
     * roll for a kick-out. The pin ends when it is kicked out (pinState 1), or when the third
     * count's animation has finished (pinState 3).
     */
    public void updatePin() {
        current = fighters[pinned];
        other = fighters[pinner];
        if (pinState == 0) {
            other.setAnimationLooping(true);
            other.playAnimation(235149459511291L);
            current.setAnimationLooping(true);
            current.playAnimation(1610612736916L);
        } else if (pinState == 2) {
            other.playAnimation(233714940433844L);
            current.playAnimation(232284716323943L);
        } else if (pinState == 1) {
            other.playAnimation(238546778642802L);
            current.playAnimation(237653425445068L);
        } else if (pinState == 3) {
            other.setAnimationLooping(true);
            other.playAnimation(166L);
            current.setAnimationLooping(true);
            current.playAnimation(1610612736916L);
        }
        // While the pinned fighter's animation or the count animation runs, the interval start is
        // restamped, so time only counts once both are done.
        if (pinState != 1 && (pinState != 3 || !current.isAnimationFinished())) {
            if (current.isAnimationFinished() && countShown) {
                pinState = 0;
                if (pinCount >= 3) {
                    pinState = 3;
                } else if (System.currentTimeMillis() - minigameStartTime >= pinInterval) {
                    pinCount++;
                    hudFrame = 0;
                    countShown = false;
                } else if (Input.isPressed(current.keys, 16)) {
                    // Kick-out attempt: the roll grows with health and with lateness in the count
                    int minRoll = -1;
                    int maxRoll = -1;
                    // Base range by health: 100 percent rolls 4..10, 75 rolls 3..8, 50 rolls 2..6,
                    // 25 rolls 1..4, and below that 0..2.
                    byte health = fighters[pinned].getHealthPercent();
                    if (health >= 100) {
                        minRoll = 4;
                        maxRoll = 10;
                    } else if (health >= 75) {
                        minRoll = 3;
                        maxRoll = 8;
                    } else if (health >= 50) {
                        minRoll = 2;
                        maxRoll = 6;
                    } else if (health >= 25) {
                        minRoll = 1;
                        maxRoll = 4;
                    } else if (health >= 0) {
                        minRoll = 0;
                        maxRoll = 2;
                    }
                    // timing is the percent of the interval used; later presses add up to 4 to the
                    // roll.
                    byte timing = (byte) ((System.currentTimeMillis() - minigameStartTime) * 100L / pinInterval);
                    byte roll = (byte) (Math.abs(random.nextInt() % (maxRoll - minRoll + 1)) + minRoll);
                    if (timing <= 30) {
                        roll += 0;
                    } else if (timing <= 55) {
                        roll++;
                    } else if (timing <= 75) {
                        roll += 2;
                    } else if (timing <= 90) {
                        roll += 3;
                    } else if (timing <= 100) {
                        roll += 4;
                    }
                    minigameStartTime = System.currentTimeMillis();
                    // Exactly 5 resets the count to 0 (pinState 2), 6 or more kicks out, and below
                    // 5 adds a count. Example: 80 percent health rolls 3..8, and pressing 60
                    // percent through the interval adds 2, so a roll of 3 resets and 4 or more
                    // kicks out.
                    if (roll == 5) {
                        pinCount = 0;
                        pinState = 2;
                        hudFrame = 14;
                    } else if (roll >= 6) {
                        minigameOver = true;
                        pinState = 1;
                    } else if (roll < 5) {
                        pinCount++;
                        hudFrame = 0;
                    }
                    countShown = false;
                }
            } else {
                minigameStartTime = System.currentTimeMillis();
            }
        } else {
            endMinigame();
        }
    }

    /**
     * Finishes the match 5000 ms after the result appears.
     */
    public void updateResult() {
        if (System.currentTimeMillis() - resultStartTime >= 5000L) {
            finish();
        }
    }

    /**
     * Starts the fight 3000 ms after the intro began.
     */
    public void updateIntro() {
        if (System.currentTimeMillis() - introStartTime >= 3000L) {
            startFight();
        }
    }

    /**
     * Runs one submission frame for the holder (current) and the victim (other). After the entry
     * animation, the holder presses 16 to squeeze, draining both staminas, while the victim crawls
     * toward the ropes. Reaching the ropes breaks the hold after its animation; the victim's
     * stamina reaching 0 ends the hold at once. endSubmission then decides the winner from that
     * stamina.
     */
    public void updateSubmission() {
        current = fighters[holder];
        other = fighters[holdVictim];
        // The animation for the current holdState is set every frame, so changes made below take
        // effect on the next call.
        if (holdState == 0) {
            current.playAnimation(77309411346458L);
            other.playAnimation(6979321858083L);
        } else if (holdState == 2) {
            current.playAnimation(263242840600927L);
            other.playAnimation(260919263293250L);
        } else if (holdState == 3) {
            current.playAnimation(255370165545276L);
            other.playAnimation(251612069160401L);
        } else if (holdState == 1) {
            current.playAnimation(258771779644708L);
            other.playAnimation(256624295996208L);
        }
        if (holdState == 0) {
            if (current.isAnimationFinished()) {
                holdState = 1;
                current.setAnimationLooping(false);
                other.setAnimationLooping(false);
                current.playAnimation(258771779644708L);
                other.playAnimation(256624295996208L);
            }
        } else {
            // A victim facing 1 crawls toward -x and checks the left ropes (mode 2); one facing -1
            // crawls toward +x and checks the right ropes (mode 3).
            byte toRopes = 4;
            if (other.facing == 1) {
                toRopes = distanceLevel(holdVictim, (byte) -1, (byte) 2);
            } else if (other.facing == -1) {
                toRopes = distanceLevel(holdVictim, (byte) -1, (byte) 3);
            }
            // distanceLevel returns a level from 0 to 4. A level of 1 or less means the victim is
            // within 5 units of the rope edge it faces. Once there, the hold-break animation plays
            // and the minigame ends when it finishes.
            if (toRopes <= 1) {
                // Victim reached the ropes: the hold is broken
                if (holdState != 4) {
                    holdState = 4;
                    current.setAnimationLooping(false);
                    other.setAnimationLooping(false);
                    current.playAnimation(250001456424109L);
                    other.playAnimation(248571232314166L);
                } else if (current.isAnimationFinished()) {
                    endMinigame();
                }
            } else {
                // Squeezing is refused while the holder is exhausted; a holder who drops below 0
                // becomes exhausted, with stamina 0.
                if (Input.isPressed(current.keys, 16) && !current.exhausted) {
                    current.drainStaminaFast();
                    other.drainStamina();
                    if (current.stamina < 0) {
                        current.exhausted = true;
                        current.stamina = 0;
                    }
                    // return skips the rest of the frame once the minigame has ended.
                    if (other.stamina <= 0) {
                        endMinigame();
                        return;
                    }
                    holdState = 2;
                    current.setAnimationLooping(true);
                    other.setAnimationLooping(true);
                    if (!holdPressed) {
                        GameScreen.messageId = 0;
                    }
                    holdPressed = true;
                } else {
                    current.setAnimationLooping(false);
                    other.setAnimationLooping(false);
                    holdState = 1;
                    holdPressed = false;
                }
                int crawlKey = 0;
                if (other.facing == 1) {
                    crawlKey = 4;
                } else if (other.facing == -1) {
                    crawlKey = 8;
                }
                // Each crawl press moves the victim one unit and drags the holder onto it.
                if (Input.isPressed(other.keys, crawlKey)) {
                    other.drainFlags |= 8;
                    if (other.facing == 1) {
                        other.moveX((short) -1);
                    } else if (other.facing == -1) {
                        other.moveX((short) 1);
                    }
                    current.setPosition(other.pos[0], other.pos[1], other.pos[2]);
                    holdState = 3;
                    current.setAnimationLooping(true);
                    other.setAnimationLooping(true);
                } else {
                    other.drainFlags &= 0xf;
                    GameScreen.messageId = 0;
                }
                // Outside a squeeze the holder regains stamina, never past the full value of slot
                // 2.
                if (holdState != 2) {
                    current.regenerateStamina();
                    if (current.stamina >= current.staminaLimits[2]) {
                        current.refillStamina((byte) 2);
                    }
                }
            }
        }
        this.screen.mainMenu.dirty = true;
    }

    /**
     * Starts a new match with two fighters. Counters and the count-out are cleared, the intro
     * starts, and both fighters are reset and placed at x -10 facing +1 and x 10 facing -1 in
     * state 10, each pointing at the other as opponent. The camera returns to follow mode, the HUD
     * animation is loaded if needed, and all items are cleared. init must have run.
     */
    public void startMatch(Channel first, Channel second) {
        countingOut = false;
        finished = false;
        frameCount = 0L;
        excitement = 0;
        startIntro();
        first.reset();
        second.reset();
        fighters[0] = first;
        fighters[1] = second;
        // Only fighter 0's statScales are primed to 1000.
        for (int i = 0; i < 5; i++) {
            fighters[0].statScales[i] = 1000;
        }
        first.setFacing((byte) 1);
        second.setFacing((byte) -1);
        first.opponentIndex = 1;
        second.opponentIndex = 0;
        // Fighter 0 is the player; fighter 1 is driven by the AI (CameraController).
        first.isAi = false;
        second.isAi = true;
        first.setState((byte) 10);
        second.setState((byte) 10);
        first.setX((short) -10);
        second.setX((short) 10);
        resetCamera();
        byte firstStrength = first.getStat(1);
        byte secondStrength = second.getStat(1);
        byte difference = (byte) Math.abs(firstStrength - secondStrength);
        if (firstStrength > secondStrength) {
            lockupShareA += difference * 2;
            lockupShareB -= difference;
        } else if (firstStrength < secondStrength) {
            lockupShareA -= difference * 2;
            lockupShareB += difference;
        }
        lockupShareA = 35;
        lockupShareB = 35;
        // The HUD animation is loaded on first use.
        if (this.screen.hud != null) {
            this.screen.hud.setAnimation(19);
        } else {
            this.screen.loadHudAnim();
            this.screen.hud.setAnimation(19);
        }
        minigame = -1;
        clearItems();
    }

    /**
     * Removes every item. A fighter holding one drops it and forgets it; then each slot's node and
     * shadow are detached from the scene and the slot is emptied, while itemCount and the array
     * stay. Works even before any fighter or item exists.
     */
    public void clearItems() {
        if (fighters != null) {
            if (fighters[0] != null && fighters[0].heldItem != null) {
                fighters[0].dropItem();
                fighters[0].heldItem = null;
            }
            if (fighters[1] != null && fighters[1].heldItem != null) {
                fighters[1].dropItem();
                fighters[1].heldItem = null;
            }
        }
        if (items != null) {
            for (int i = 0; i < itemCount; i++) {
                if (items[i] != null) {
                    Prepare3d.detach((Node) items[i].node);
                    Prepare3d.detach(items[i].shadow);
                }
                items[i] = null;
            }
        }
    }

    /**
     * Starts or restarts the ten-step count-out from 0; ignored in no-rules matches.
     */
    public void startCountOut() {
        if (!noRulesMode) {
            countingOut = true;
            countTime = System.currentTimeMillis();
            hudFrame = 0;
            count = 0;
        }
    }

    /**
     * Stops the count-out; ignored in no-rules matches, where it never starts.
     */
    public void stopCountOut() {
        if (!noRulesMode) {
            countingOut = false;
        }
    }

    /**
     * Adds one to the count every 3000 ms. At 10, about 30 seconds, the match ends as a count-out:
     * result 3 if both fighters are outside, otherwise 2, won by the fighter in the ring.
     */
    public void updateCountOut() {
        if (System.currentTimeMillis() - countTime > 3000L) {
            count++;
            hudFrame = 0;
            countTime = System.currentTimeMillis();
        }
        if (count >= 10) {
            if (!fighters[0].inRing && !fighters[1].inRing) {
                endMatch((byte) 3);
            } else {
                endMatch((byte) 2);
            }
        }
    }

    /**
     * Draws the count number as HUD animation 7 + count, stepping through its first three frames;
     * during a lockup it sits in the bottom right corner, otherwise centred near the top.
     */
    public void paintCountOut(Graphics graphics) {
        screen.hud.setAnimation(7 + count);
        int frameWidth = screen.hud.frameWidth(screen.hud.currentFrame);
        int frameHeight = screen.hud.frameHeight(screen.hud.currentFrame);
        screen.hud.setFrame(hudFrame);
        if (hudFrame < 2) {
            hudFrame++;
        }
        if (minigame == 0) {
            screen.hud.setPosition(screen.width - frameWidth, screen.height - frameHeight);
        } else {
            screen.hud.setPosition((screen.width >> 1) - (frameWidth >> 1), frameHeight);
        }
        screen.hud.draw(graphics);
    }

    /**
     * Call with true before false, since the shift is measured from pauseStartTime. Example: after
     * a 4000 ms pause that began 2000 ms into a lockup, the lockup still shows 2000 ms run on
     * resuming.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            pauseStartTime = System.currentTimeMillis();
        } else {
            // Shift all running timers by the paused time
            long pausedFor = System.currentTimeMillis() - pauseStartTime;
            countTime += pausedFor;
            introStartTime += pausedFor;
            resultStartTime += pausedFor;
            zoneEnterTime += pausedFor;
            minigameStartTime += pausedFor;
            if (fighters != null) {
                if (fighters[1] != null) {
                    // Each fighter's jump clock is always shifted; combo and dizzy clocks only
                    // while they are active.
                    fighters[1].jumpStartTime += pausedFor;
                    if (fighters[1].comboActive) {
                        fighters[1].comboStart += pausedFor;
                    }
                    if (fighters[1].dizzy) {
                        fighters[1].dizzyStart += pausedFor;
                    }
                }
                if (fighters[0] != null) {
                    fighters[0].jumpStartTime += pausedFor;
                    if (fighters[0].comboActive) {
                        fighters[0].comboStart += pausedFor;
                    }
                    if (fighters[0].dizzy) {
                        fighters[0].dizzyStart += pausedFor;
                    }
                }
            }
        }
    }

    /**
     * Stores the pin difficulty and sets the count interval: level 0 gives 3000 ms, 5 gives 2335,
     * and anything above 15 acts as 15, giving 1005.
     */
    public void setPinDifficulty(byte pinDifficulty) {
        this.pinDifficulty = pinDifficulty;
        byte level = pinDifficulty;
        if (level > 15) {
            level = 15;
        }
        pinInterval = 3000L - 133L * level;
    }

    /**
     * Replaces the items with up to four new ones (a negative count makes none), slot i using
     * model and animation i. Each item gets a random spot, is turned -90 degrees about z, added to
     * the scene group and animated. An exception while building stops the loop and is printed,
     * leaving later slots null while itemCount keeps the requested count.
     */
    public void spawnItems(byte amount) {
        try {
            clearItems();
            if (amount > 4) {
                amount = 4;
            }
            if (amount < 0) {
                amount = 0;
            }
            this.itemCount = amount;
            items = new Screen[amount];
            for (int i = 0; i < amount; i++) {
                items[i] = new Screen();
                Screen item = items[i];
                item.load(GameScreen.itemModels[i]);
                int x;
                int y;
                do {
                    // nextInt() % n can be negative, so x falls in -63..63 and y in -31..31.
                    x = random.nextInt() % 64;
                    y = random.nextInt() % 32;
                } while (y < -37);
                items[i].setPosition((short) x, (short) y, (short) 0);
                // Spots inside the rope square stay in the ring at height 0; other items are
                // marked out of the ring and placed at height -9.
                if (x <= rightEdge((short) 23, (byte) 0) && x >= leftEdge((short) 23, (byte) 0) && y <= 23 && y >= -23) {
                    short itemX = items[i].pos[0];
                    short left = leftEdge(items[i].pos[1], (byte) 0);
                    short right = rightEdge(items[i].pos[1], (byte) 0);
                    if (itemX < left) {
                        items[i].pos[0] = (short) (left + 10);
                    } else if (itemX > right) {
                        items[i].pos[0] = (short) (right - 10);
                    }
                } else {
                    if (y > 37) {
                        y = 62;
                    } else if (y < -37) {
                        y = 27;
                    } else {
                        short right = rightEdge((short) 37, (byte) 1);
                        short left = leftEdge((short) 37, (byte) 1);
                        if (x < right) {
                            x = right + 10;
                        } else if (x > left) {
                            x = left - 10;
                        }
                    }
                    items[i].inRing = false;
                    short itemX = items[i].pos[0];
                    short apronLeft = leftEdge(items[i].pos[1], (byte) 1);
                    short apronRight = rightEdge(items[i].pos[1], (byte) 1);
                    short toLeft = (short) Math.abs(itemX - apronLeft);
                    short toRight = (short) Math.abs(itemX - apronRight);
                    short outerLeft = leftEdge(items[i].pos[1], (byte) 2);
                    short outerRight = rightEdge(items[i].pos[1], (byte) 2);
                    if (itemX >= apronLeft && itemX <= apronRight) {
                        if (toLeft < toRight) {
                            items[i].pos[0] = (short) (apronLeft - 10);
                        } else {
                            items[i].pos[0] = (short) (apronRight + 10);
                        }
                    } else if (itemX < outerLeft) {
                        items[i].pos[0] = (short) (outerLeft + 10);
                    } else if (itemX > outerRight) {
                        items[i].pos[0] = (short) (outerRight - 10);
                    }
                    items[i].setPosition((short) x, (short) y, (short) -9);
                }
                ((Transformable) items[i].node).setOrientation(-90.0F, 0.0F, 0.0F, 1.0F);
                this.screen.sceneGroup.addChild(items[i].node);
                items[i].animator.setAnimation(GameScreen.itemAnimations[i][0]);
                items[i].animator.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lands the attacker's current attack once, when the animation reaches the hit frame;
     * hitLanded makes later calls do nothing. A landing applies the reaction, damage scaled by the
     * attacker's stat 0, combo and power scoring, excitement and a dizzy roll. For a special move
     * (index 10) it also empties the attacker's power.
     */
    public void resolveHit(Channel attacker, Channel defender, AttackInfo attack) {
        if (!attacker.hitLanded) {
            int frame = attacker.getAnimationFrame();
            // Power is given at the hit frame by one of two tests, depending on move and state, so
            // the defender gains it once per resolved hit.
            if (frame >= attack.hitFrame && attacker.moveIndex != 13 && (attacker.moveIndex != 11 || !attacker.holdingItem)
                    && defender.state != 1) {
                defender.addPower(attack.powerGain);
            }
            byte hitFrame = attack.hitFrame;
            // An item strike (move index 11 while holding an item) lands at frame 5, whatever the
            // attack's hit frame.
            if (attacker.moveIndex == 11 && attacker.holdingItem) {
                hitFrame = 5;
            }
            if (frame >= hitFrame && !attacker.hitLanded) {
                if (attacker.moveIndex == 13 || attacker.moveIndex == 11 && attacker.holdingItem || defender.state == 1) {
                    defender.addPower(attack.powerGain);
                }
                applyHitReaction(attacker, defender, attack);
                if (attacker.moveIndex == 10) {
                    attacker.power = 0;
                }
                attacker.hitLanded = true;
                // Damage comes after applyHitReaction, so the knockdown roll there sees the health
                // from before this hit, while the dizzy roll below sees it after.
                defender.reduceHealth((short) attacker.getAttackPower(), attacker.getStat(0));
                int points = attack.points;
                attacker.comboHits++;
                this.screen.mainMenu.dirty = true;
                if (attacker.comboHits >= 99) {
                    attacker.comboHits = 99;
                }
                // A second hit in a row starts a combo. While one runs, points are multiplied by 1
                // + hits / 4, so the 8th hit scores three times its points.
                if (attacker.comboHits >= 2) {
                    attacker.startCombo();
                }
                if (attacker.comboActive) {
                    points *= 1 + attacker.comboHits / 4;
                }
                attacker.addPower(points);
                this.excitement += points;
                // Vibrates for 500 ms when fighter 0 fills its power bar, if vibration is on.
                if (attacker == fighters[0] && attacker.power >= 250 && this.screen.vibrationOn) {
                    this.screen.main.display.vibrate(500);
                }
                if (this.excitement > 1000) {
                    this.excitement = 1000;
                }
                this.screen.mainMenu.dirty = true;
                byte health = defender.getHealthPercent();
                // The dizzy chance is attack.dizzyChance percent, plus 10 at 25 percent health or
                // less, so 20 becomes 30 for a defender at 20 percent.
                boolean dizzied = Math.abs(random.nextInt() % 100) < attack.dizzyChance + (health > 25 ? 0 : 10);
                if (!defender.dizzy && dizzied) {
                    defender.makeDizzy();
                }
                if ((attacker.moves[attacker.moveIndex] == 9 || attacker.moves[attacker.moveIndex] == 8
                        || attacker.moves[attacker.moveIndex] == 6 || attacker.moves[attacker.moveIndex] == 7
                        || attacker.moves[attacker.moveIndex] == 16) && this.screen.musicOn) {
                    this.screen.startPlayer(5);
                }
            }
        }
    }

    /**
     * Sets the defender's reaction to a hit: its combo ends, a repeat check runs for attacks that
     * ask for it, and a held item is dropped. A standing defender is knocked down (state 11) on a
     * roll of attack.knockdownChance percent, plus 25 at 25 percent health or less; move index 8
     * never knocks down. Otherwise the defender gains power and reacts in state 13, except for
     * move index 3.
     */
    public void applyHitReaction(Channel attacker, Channel defender, AttackInfo attack) {
        byte health = defender.getHealthPercent();
        defender.endCombo();
        if (attack.checksRepeat) {
            // Each fighter's opponentIndex is the other's slot, so this passes the attacker's slot
            // first and the defender's second.
            checkRepeatedMove(defender.opponentIndex, attacker.opponentIndex, attacker.moveIndex);
        }
        if (defender.holdingItem) {
            defender.dropItem();
        }
        boolean knockedDown = false;
        if (attacker.moveIndex != 8) {
            knockedDown = Math.abs(random.nextInt() % 100) < attack.knockdownChance + (health > 25 ? 0 : 25);
        }
        if (!defender.lyingDown && knockedDown) {
            defender.setState((byte) 11);
        } else {
            if (attacker.moveIndex != 3) {
                defender.setState((byte) 13);
            }
            defender.addPower(attack.powerGain);
        }
    }

    /**
     * Turns the fighters toward each other; on equal x the first faces +1.
     */
    public void faceEachOther(Channel first, Channel second) {
        if (first.pos[0] <= second.pos[0]) {
            first.setFacing((byte) 1);
            second.setFacing((byte) -1);
        } else {
            first.setFacing((byte) -1);
            second.setFacing((byte) 1);
        }
    }

    /**
     * Starts the keyframed camera move for a move id, switching to the cinematic field of view and
     * turning the follow camera off. Keyframe positions are offsets from fighter 0's mesh
     * translation, written as (x, height, negated depth). side is +1 when fighter 0 is at positive
     * x; yaw angles are multiplied by side and x offsets by -side, so the shot mirrors with
     * fighter 0's half of the ring.
     */
    public void playCameraMove(int move) {
        cameraAnimating = true;
        float[] fighterPos = new float[3];
        ((Transformable) fighters[0].getMesh()).getTranslation(fighterPos);
        int side = fighterPos[0] > 0.0F ? 1 : -1;
        cameraKeyIndex = 0;
        float[] cameraStart = new float[3];
        float[] cameraOrientation = new float[4];
        ((Transformable) camera).getTranslation(cameraStart);
        ((Transformable) camera).getOrientation(cameraOrientation);
        camera.setPerspective(cinematicFov, (float) screen.width / screen.height, 1.0F, 32767.0F);
        // Move 3 is the lockup shot: a 5000 ms pan from above fighter 0 to 20 units along its
        // facing, turning 40 degrees; it sets no fighter animation keys.
        if (move == 3) {
            int facingSign = fighters[0].facing == 1 ? 1 : -1;
            float[][] positions = new float[2][3];
            positions[0][0] = fighterPos[0] + 0.0F;
            positions[0][1] = fighterPos[2] + 15.0F;
            positions[0][2] = -fighterPos[1] + 20.0F;
            positions[1][0] = fighterPos[0] + facingSign * 20.0F;
            positions[1][1] = fighterPos[2] + 15.0F;
            positions[1][2] = -fighterPos[1] + 20.0F;
            float[][] rotations = {{0.0F, 0.0F, 0.0F}, {0.0F, facingSign * 40.0F, 0.0F}};
            int[] times = {0, 5000};
            screen.setNodeAnimation(camera, positions, rotations, times, 176);
            setCameraFollow(false);
        } else if (move == 25) {
            float[][] rotations = new float[5][3];
            rotations[0][0] = 0.0F;
            rotations[0][1] = 0.0F;
            rotations[0][2] = 0.0F;
            rotations[1][0] = -7.8143787F;
            rotations[1][1] = -37.874527F * side;
            rotations[1][2] = -5.743657e-06F;
            rotations[2][0] = 20.818409F;
            rotations[2][1] = -116.91851F * side;
            rotations[2][2] = -1.8770314e-05F;
            rotations[3][0] = 0.0F;
            rotations[3][1] = 0.0F;
            rotations[3][2] = 0.0F;
            rotations[4][0] = 0.0F;
            rotations[4][1] = 0.0F;
            rotations[4][2] = 0.0F;
            int flip = side < 0 ? 1 : -1;
            float[][] positions = new float[5][3];
            positions[0][0] = 0.0F;
            positions[0][1] = 0.0F;
            positions[0][2] = 0.0F;
            positions[1][0] = fighterPos[0] + 13.724965F * flip;
            positions[1][1] = fighterPos[2] + 13.785584F;
            positions[1][2] = 13.870653F - fighterPos[1];
            positions[2][0] = fighterPos[0] + 18.58424F * flip;
            positions[2][1] = fighterPos[2] + 5.412774F;
            positions[2][2] = -6.4860783F - fighterPos[1];
            positions[3][0] = 0.0F;
            positions[3][1] = 0.0F;
            positions[3][2] = 0.0F;
            positions[4][0] = 0.0F;
            positions[4][1] = 0.0F;
            positions[4][2] = 0.0F;
            int[] times = new int[5];
            times[0] = 0;
            times[1] = 714;
            times[2] = 1176;
            times[3] = 1428;
            times[4] = 100000;
            short[] offsets = new short[5];
            offsets[0] = 0;
            offsets[1] = -168;
            offsets[2] = -168;
            offsets[3] = -126;
            offsets[4] = 0;
            cameraKeys = new int[times.length + 1];
            for (int k = 0; k < times.length; k++) {
                // Packs the time into the upper 16 bits and the offset into the lower 16. Example:
                // 714 and -168 pack as (714 << 16) | 0xFF58, and update() reads back 714 and -168.
                cameraKeys[k] = times[k] << 16 | offsets[k] & 0xffff;
            }
            screen.setNodeAnimation(camera, positions, rotations, times, 180);
            screen.cameraStartTime = System.currentTimeMillis();
            setCameraFollow(false);
        } else if (move == 24) {
            float[][] rotations = new float[5][3];
            rotations[0][0] = 0.0F;
            rotations[0][1] = 0.0F;
            rotations[0][2] = 0.0F;
            rotations[1][0] = 25.111124F;
            rotations[1][1] = -62.80497F * side;
            rotations[1][2] = -1.0232228e-05F;
            rotations[2][0] = -34.0555F;
            rotations[2][1] = 26.435688F * side;
            rotations[2][2] = 4.5203637e-06F;
            rotations[3][0] = 0.0F;
            rotations[3][1] = 0.0F;
            rotations[3][2] = 0.0F;
            rotations[4][0] = 0.0F;
            rotations[4][1] = 0.0F;
            rotations[4][2] = 0.0F;
            int flip = side < 0 ? 1 : -1;
            float[][] positions = new float[5][3];
            positions[0][0] = 0.0F;
            positions[0][1] = 0.0F;
            positions[0][2] = 0.0F;
            positions[1][0] = fighterPos[0] + 15.749359F * flip;
            positions[1][1] = fighterPos[2] + 6.6044073F;
            positions[1][2] = 8.310898F - fighterPos[1];
            positions[2][0] = fighterPos[0] + -5.1120577F * flip;
            positions[2][1] = fighterPos[2] + 22.46662F;
            positions[2][2] = 17.626205F - fighterPos[1];
            positions[3][0] = 0.0F;
            positions[3][1] = 0.0F;
            positions[3][2] = 0.0F;
            positions[4][0] = 0.0F;
            positions[4][1] = 0.0F;
            positions[4][2] = 0.0F;
            int[] times = new int[5];
            times[0] = 0;
            times[1] = 630;
            times[2] = 1134;
            times[3] = 1428;
            times[4] = 100000;
            short[] offsets = new short[5];
            offsets[0] = 0;
            offsets[1] = -336;
            offsets[2] = -168;
            offsets[3] = -168;
            offsets[4] = 0;
            cameraKeys = new int[times.length + 1];
            for (int k = 0; k < times.length; k++) {
                cameraKeys[k] = times[k] << 16 | offsets[k] & 0xffff;
            }
            screen.setNodeAnimation(camera, positions, rotations, times, 180);
            screen.cameraStartTime = System.currentTimeMillis();
            setCameraFollow(false);
        } else if (move == 26) {
            float[][] rotations = new float[5][3];
            rotations[0][0] = 0.0F;
            rotations[0][1] = 0.0F;
            rotations[0][2] = 0.0F;
            rotations[1][0] = 0.0F;
            rotations[1][1] = -57.037193F * side;
            rotations[1][2] = -6.78806e-06F;
            rotations[2][0] = 33.65852F;
            rotations[2][1] = -119.01815F * side;
            rotations[2][2] = -2.312515F;
            rotations[3][0] = 0.0F;
            rotations[3][1] = 0.0F;
            rotations[3][2] = 0.0F;
            rotations[4][0] = 0.0F;
            rotations[4][1] = 0.0F;
            rotations[4][2] = 0.0F;
            int flip = side < 0 ? 1 : -1;
            float[][] positions = new float[5][3];
            positions[0][0] = 0.0F;
            positions[0][1] = 0.0F;
            positions[0][2] = 0.0F;
            positions[1][0] = fighterPos[0] + 22.654648F * flip;
            positions[1][1] = fighterPos[2] + 13.383736F;
            positions[1][2] = 8.679723F - fighterPos[1];
            positions[2][0] = fighterPos[0] + 26.547047F * flip;
            positions[2][1] = fighterPos[2] + 0.15876167F;
            positions[2][2] = -10.720019F - fighterPos[1];
            positions[3][0] = 0.0F;
            positions[3][1] = 0.0F;
            positions[3][2] = 0.0F;
            positions[4][0] = 0.0F;
            positions[4][1] = 0.0F;
            positions[4][2] = 0.0F;
            int[] times = new int[5];
            times[0] = 0;
            times[1] = 378;
            times[2] = 798;
            times[3] = 1428;
            times[4] = 100000;
            short[] offsets = new short[5];
            offsets[0] = 0;
            offsets[1] = -252;
            offsets[2] = 0;
            offsets[3] = -588;
            offsets[4] = 0;
            cameraKeys = new int[times.length + 1];
            for (int k = 0; k < times.length; k++) {
                cameraKeys[k] = times[k] << 16 | offsets[k] & 0xffff;
            }
            screen.setNodeAnimation(camera, positions, rotations, times, 180);
            screen.cameraStartTime = System.currentTimeMillis();
            setCameraFollow(false);
        } else if (move == 18) {
            float[][] rotations = new float[6][3];
            rotations[0][0] = 0.0F;
            rotations[0][1] = 0.0F;
            rotations[0][2] = 0.0F;
            rotations[1][0] = 27.735334F;
            rotations[1][1] = -133.36375F * side;
            rotations[1][2] = -2.1727714e-05F;
            rotations[2][0] = -21.051731F;
            rotations[2][1] = -105.857994F * side;
            rotations[2][2] = -1.5582711e-05F;
            rotations[3][0] = 6.249514F;
            rotations[3][1] = -77.52487F * side;
            rotations[3][2] = -1.0938545e-05F;
            rotations[4][0] = 0.0F;
            rotations[4][1] = 0.0F;
            rotations[4][2] = 0.0F;
            rotations[5][0] = 0.0F;
            rotations[5][1] = 0.0F;
            rotations[5][2] = 0.0F;
            int flip = side < 0 ? 1 : -1;
            float[][] positions = new float[6][3];
            positions[0][0] = 0.0F;
            positions[0][1] = 0.0F;
            positions[0][2] = 0.0F;
            positions[1][0] = fighterPos[0] + 16.952133F * flip;
            positions[1][1] = fighterPos[2] + 2.929283F;
            positions[1][2] = -13.112799F - fighterPos[1];
            positions[2][0] = fighterPos[0] + 35.610165F * flip;
            positions[2][1] = fighterPos[2] + 22.350992F;
            positions[2][2] = -8.287292F - fighterPos[1];
            positions[3][0] = fighterPos[0] + 28.5247F * flip;
            positions[3][1] = fighterPos[2] + 4.796817F;
            positions[3][2] = 4.934361F - fighterPos[1];
            positions[4][0] = 0.0F;
            positions[4][1] = 0.0F;
            positions[4][2] = 0.0F;
            positions[5][0] = 0.0F;
            positions[5][1] = 0.0F;
            positions[5][2] = 0.0F;
            int[] times = new int[6];
            times[0] = 0;
            times[1] = 630;
            times[2] = 1512;
            times[3] = 1932;
            times[4] = 2478;
            times[5] = 100000;
            short[] offsets = new short[6];
            offsets[0] = 0;
            offsets[1] = -588;
            offsets[2] = -294;
            offsets[3] = -378;
            offsets[4] = -84;
            offsets[5] = 0;
            cameraKeys = new int[times.length + 1];
            for (int k = 0; k < times.length; k++) {
                cameraKeys[k] = times[k] << 16 | offsets[k] & 0xffff;
            }
            screen.setNodeAnimation(camera, positions, rotations, times, 180);
            screen.cameraStartTime = System.currentTimeMillis();
            setCameraFollow(false);
        } else if (move == 19) {
            float[][] rotations = new float[6][3];
            rotations[0][0] = 0.0F;
            rotations[0][1] = 0.0F;
            rotations[0][2] = 0.0F;
            rotations[1][0] = -4.809055F;
            rotations[1][1] = -64.13881F * side;
            rotations[1][2] = -1.0422885e-05F;
            rotations[2][0] = 29.412588F;
            rotations[2][1] = -84.4111F * side;
            rotations[2][2] = -1.42496065e-05F;
            rotations[3][0] = -44.694168F;
            rotations[3][1] = 85.64413F * side;
            rotations[3][2] = -0.6542429F;
            rotations[4][0] = 0.0F;
            rotations[4][1] = 0.0F;
            rotations[4][2] = 0.0F;
            rotations[5][0] = 0.0F;
            rotations[5][1] = 0.0F;
            rotations[5][2] = 0.0F;
            int flip = side < 0 ? 1 : -1;
            float[][] positions = new float[6][3];
            positions[0][0] = 0.0F;
            positions[0][1] = 0.0F;
            positions[0][2] = 0.0F;
            positions[1][0] = fighterPos[0] + 18.545187F * flip;
            positions[1][1] = fighterPos[2] + 14.133551F;
            positions[1][2] = 7.656752F - fighterPos[1];
            positions[2][0] = fighterPos[0] + 19.867378F * flip;
            positions[2][1] = fighterPos[2] + 1.0075706F;
            positions[2][2] = 2.1185567F - fighterPos[1];
            positions[3][0] = fighterPos[0] + -2.0890007F * flip;
            positions[3][1] = fighterPos[2] + 19.929256F;
            positions[3][2] = 2.175578F - fighterPos[1];
            positions[4][0] = 0.0F;
            positions[4][1] = 0.0F;
            positions[4][2] = 0.0F;
            positions[5][0] = 0.0F;
            positions[5][1] = 0.0F;
            positions[5][2] = 0.0F;
            int[] times = new int[6];
            times[0] = 0;
            times[1] = 672;
            times[2] = 1092;
            times[3] = 1554;
            times[4] = 100000;
            times[5] = 110000;
            short[] offsets = new short[6];
            offsets[0] = 0;
            offsets[1] = -210;
            offsets[2] = 0;
            offsets[3] = -84;
            offsets[4] = 0;
            offsets[5] = 0;
            cameraKeys = new int[times.length + 1];
            for (int k = 0; k < times.length; k++) {
                cameraKeys[k] = times[k] << 16 | offsets[k] & 0xffff;
            }
            screen.setNodeAnimation(camera, positions, rotations, times, 180);
            screen.cameraStartTime = System.currentTimeMillis();
            setCameraFollow(false);
        } else if (move == 28) {
            float[][] rotations = new float[5][3];
            rotations[0][0] = 0.0F;
            rotations[0][1] = 0.0F;
            rotations[0][2] = 0.0F;
            rotations[1][0] = -7.277116F;
            rotations[1][1] = -102.37924F * side;
            rotations[1][2] = -0.00028337247F;
            rotations[2][0] = 20.824516F;
            rotations[2][1] = -71.167145F * side;
            rotations[2][2] = -0.0002858994F;
            rotations[3][0] = 0.0F;
            rotations[3][1] = 0.0F;
            rotations[3][2] = 0.0F;
            rotations[4][0] = 0.0F;
            rotations[4][1] = 0.0F;
            rotations[4][2] = 0.0F;
            int flip = side < 0 ? 1 : -1;
            float[][] positions = new float[5][3];
            positions[0][0] = 0.0F;
            positions[0][1] = 0.0F;
            positions[0][2] = 0.0F;
            positions[1][0] = fighterPos[0] + 21.133572F * flip;
            positions[1][1] = fighterPos[2] + 14.667245F;
            positions[1][2] = -3.4061174F - fighterPos[1];
            positions[2][0] = fighterPos[0] + 21.626457F * flip;
            positions[2][1] = fighterPos[2] + 3.452165F;
            positions[2][2] = 5.9984474F - fighterPos[1];
            positions[3][0] = 0.0F;
            positions[3][1] = 0.0F;
            positions[3][2] = 0.0F;
            positions[4][0] = 0.0F;
            positions[4][1] = 0.0F;
            positions[4][2] = 0.0F;
            int[] times = new int[5];
            times[0] = 0;
            times[1] = 588;
            times[2] = 1008;
            times[3] = 1302;
            times[4] = 100000;
            short[] offsets = new short[5];
            offsets[0] = 0;
            offsets[1] = 0;
            offsets[2] = -168;
            offsets[3] = -252;
            offsets[4] = 0;
            cameraKeys = new int[times.length + 1];
            for (int k = 0; k < times.length; k++) {
                cameraKeys[k] = times[k] << 16 | offsets[k] & 0xffff;
            }
            screen.setNodeAnimation(camera, positions, rotations, times, 180);
            setCameraFollow(false);
        } else if (move == 17) {
            float[][] rotations = new float[4][3];
            rotations[0][0] = 0.0F;
            rotations[0][1] = 0.0F;
            rotations[0][2] = 0.0F;
            rotations[1][0] = 24.82984F;
            rotations[1][1] = -44.36486F * side;
            rotations[1][2] = -2.4359178e-05F;
            rotations[2][0] = 0.0F;
            rotations[2][1] = 0.0F;
            rotations[2][2] = 0.0F;
            rotations[3][0] = 0.0F;
            rotations[3][1] = 0.0F;
            rotations[3][2] = 0.0F;
            int flip = side < 0 ? 1 : -1;
            float[][] positions = new float[4][3];
            positions[0][0] = 0.0F;
            positions[0][1] = 0.0F;
            positions[0][2] = 0.0F;
            positions[1][0] = fighterPos[0] + 16.004187F * flip;
            positions[1][1] = fighterPos[2] + 0.8336369F;
            positions[1][2] = 13.904951F - fighterPos[1];
            positions[2][0] = 0.0F;
            positions[2][1] = 0.0F;
            positions[2][2] = 0.0F;
            positions[3][0] = 0.0F;
            positions[3][1] = 0.0F;
            positions[3][2] = 0.0F;
            int[] times = new int[4];
            times[0] = 0;
            times[1] = 378;
            times[2] = 100000;
            times[3] = 110000;
            short[] offsets = new short[4];
            offsets[0] = 0;
            offsets[1] = -168;
            offsets[2] = 0;
            offsets[3] = 0;
            cameraKeys = new int[times.length + 1];
            for (int k = 0; k < times.length; k++) {
                cameraKeys[k] = times[k] << 16 | offsets[k] & 0xffff;
            }
            screen.setNodeAnimation(camera, positions, rotations, times, 180);
            screen.cameraStartTime = System.currentTimeMillis();
            setCameraFollow(false);
        } else if (move == 21) {
            float[][] rotations = new float[4][3];
            rotations[0][0] = 0.0F;
            rotations[0][1] = 0.0F;
            rotations[0][2] = 0.0F;
            rotations[1][0] = 30.423958F;
            rotations[1][1] = 116.93475F * side;
            rotations[1][2] = -0.00029708154F;
            rotations[2][0] = 0.0F;
            rotations[2][1] = 0.0F;
            rotations[2][2] = 0.0F;
            rotations[3][0] = 0.0F;
            rotations[3][1] = 0.0F;
            rotations[3][2] = 0.0F;
            int flip = side < 0 ? 1 : -1;
            float[][] positions = new float[4][3];
            positions[0][0] = 0.0F;
            positions[0][1] = 0.0F;
            positions[0][2] = 0.0F;
            positions[1][0] = fighterPos[0] + -12.292072F * flip;
            positions[1][1] = fighterPos[2] + 0.3573726F;
            positions[1][2] = -7.6261296F - fighterPos[1];
            positions[2][0] = 0.0F;
            positions[2][1] = 0.0F;
            positions[2][2] = 0.0F;
            positions[3][0] = 0.0F;
            positions[3][1] = 0.0F;
            positions[3][2] = 0.0F;
            int[] times = new int[4];
            times[0] = 0;
            times[1] = 336;
            times[2] = 714;
            times[3] = 100000;
            short[] offsets = new short[4];
            offsets[0] = 0;
            offsets[1] = -42;
            offsets[2] = -168;
            offsets[3] = 0;
            cameraKeys = new int[times.length + 1];
            for (int k = 0; k < times.length; k++) {
                cameraKeys[k] = times[k] << 16 | offsets[k] & 0xffff;
            }
            screen.setNodeAnimation(camera, positions, rotations, times, 180);
            screen.cameraStartTime = System.currentTimeMillis();
            setCameraFollow(false);
        } else if (move == 20) {
            float[][] rotations = new float[4][3];
            rotations[0][0] = 0.0F;
            rotations[0][1] = 0.0F;
            rotations[0][2] = 0.0F;
            rotations[1][0] = 26.784506F;
            rotations[1][1] = 125.68828F * side;
            rotations[1][2] = 0.00020494808F;
            rotations[2][0] = 0.0F;
            rotations[2][1] = 0.0F;
            rotations[2][2] = 0.0F;
            rotations[3][0] = 0.0F;
            rotations[3][1] = 0.0F;
            rotations[3][2] = 0.0F;
            int flip = side < 0 ? 1 : -1;
            float[][] positions = new float[4][3];
            positions[0][0] = 0.0F;
            positions[0][1] = 0.0F;
            positions[0][2] = 0.0F;
            positions[1][0] = fighterPos[0] + -6.4692936F * flip;
            positions[1][1] = fighterPos[2] + 1.3441423F;
            positions[1][2] = -9.021559F - fighterPos[1];
            positions[2][0] = 0.0F;
            positions[2][1] = 0.0F;
            positions[2][2] = 0.0F;
            positions[3][0] = 0.0F;
            positions[3][1] = 0.0F;
            positions[3][2] = 0.0F;
            int[] times = new int[4];
            times[0] = 0;
            times[1] = 378;
            times[2] = 672;
            times[3] = 100000;
            short[] offsets = new short[4];
            offsets[0] = 0;
            offsets[1] = -210;
            offsets[2] = -252;
            offsets[3] = 0;
            cameraKeys = new int[times.length + 1];
            for (int k = 0; k < times.length; k++) {
                cameraKeys[k] = times[k] << 16 | offsets[k] & 0xffff;
            }
            screen.setNodeAnimation(camera, positions, rotations, times, 180);
            screen.cameraStartTime = System.currentTimeMillis();
            setCameraFollow(false);
        } else if (move == 22) {
            float[][] rotations = new float[4][3];
            rotations[0][0] = 0.0F;
            rotations[0][1] = 0.0F;
            rotations[0][2] = 0.0F;
            rotations[1][0] = 4.7254863F;
            rotations[1][1] = -109.95504F * side;
            rotations[1][2] = 0.0001979362F;
            rotations[2][0] = 0.0F;
            rotations[2][1] = 0.0F;
            rotations[2][2] = 0.0F;
            rotations[3][0] = 0.0F;
            rotations[3][1] = 0.0F;
            rotations[3][2] = 0.0F;
            int flip = side < 0 ? 1 : -1;
            float[][] positions = new float[4][3];
            positions[0][0] = 0.0F;
            positions[0][1] = 0.0F;
            positions[0][2] = 0.0F;
            positions[1][0] = fighterPos[0] + 45.213097F * flip;
            positions[1][1] = fighterPos[2] + 2.7897606F;
            positions[1][2] = -6.9942284F - fighterPos[1];
            positions[2][0] = 0.0F;
            positions[2][1] = 0.0F;
            positions[2][2] = 0.0F;
            positions[3][0] = 0.0F;
            positions[3][1] = 0.0F;
            positions[3][2] = 0.0F;
            int[] times = new int[4];
            times[0] = 0;
            times[1] = 252;
            times[2] = 840;
            times[3] = 100000;
            short[] offsets = new short[4];
            offsets[0] = 0;
            offsets[1] = -294;
            offsets[2] = 0;
            offsets[3] = 0;
            cameraKeys = new int[times.length + 1];
            for (int k = 0; k < times.length; k++) {
                cameraKeys[k] = times[k] << 16 | offsets[k] & 0xffff;
            }
            screen.setNodeAnimation(camera, positions, rotations, times, 180);
            screen.cameraStartTime = System.currentTimeMillis();
            setCameraFollow(false);
        } else if (move == 23) {
            float[][] rotations = new float[5][3];
            rotations[0][0] = 0.0F;
            rotations[0][1] = 0.0F;
            rotations[0][2] = 0.0F;
            rotations[1][0] = -10.902238F;
            rotations[1][1] = -91.65812F * side;
            rotations[1][2] = -1.4815263e-05F;
            rotations[2][0] = -10.902238F;
            rotations[2][1] = -42.46634F * side;
            rotations[2][2] = -6.800905e-06F;
            rotations[3][0] = 0.0F;
            rotations[3][1] = 0.0F;
            rotations[3][2] = 0.0F;
            rotations[4][0] = 0.0F;
            rotations[4][1] = 0.0F;
            rotations[4][2] = 0.0F;
            int flip = side < 0 ? 1 : -1;
            float[][] positions = new float[5][3];
            positions[0][0] = 0.0F;
            positions[0][1] = 0.0F;
            positions[0][2] = 0.0F;
            positions[1][0] = fighterPos[0] + 26.76564F * flip;
            positions[1][1] = fighterPos[2] + 14.884922F;
            positions[1][2] = 1.2797276F - fighterPos[1];
            positions[2][0] = fighterPos[0] + 16.460524F * flip;
            positions[2][1] = fighterPos[2] + 10.673918F;
            positions[2][2] = 15.024672F - fighterPos[1];
            positions[3][0] = 0.0F;
            positions[3][1] = 0.0F;
            positions[3][2] = 0.0F;
            positions[4][0] = 0.0F;
            positions[4][1] = 0.0F;
            positions[4][2] = 0.0F;
            int[] times = new int[5];
            times[0] = 0;
            times[1] = 630;
            times[2] = 924;
            times[3] = 100000;
            times[4] = 110000;
            short[] offsets = new short[5];
            offsets[0] = 0;
            offsets[1] = -42;
            offsets[2] = -126;
            offsets[3] = 0;
            offsets[4] = 0;
            cameraKeys = new int[times.length + 1];
            for (int k = 0; k < times.length; k++) {
                cameraKeys[k] = times[k] << 16 | offsets[k] & 0xffff;
            }
            screen.setNodeAnimation(camera, positions, rotations, times, 180);
            screen.cameraStartTime = System.currentTimeMillis();
            setCameraFollow(false);
        } else if (move == 27) {
            float[][] rotations = new float[5][3];
            rotations[0][0] = 0.0F;
            rotations[0][1] = 0.0F;
            rotations[0][2] = 0.0F;
            rotations[1][0] = 19.457209F;
            rotations[1][1] = 39.548874F * side;
            rotations[1][2] = -0.00030713133F;
            rotations[2][0] = -18.481037F;
            rotations[2][1] = -51.265335F * side;
            rotations[2][2] = -0.00032192026F;
            rotations[3][0] = 0.0F;
            rotations[3][1] = 0.0F;
            rotations[3][2] = 0.0F;
            rotations[4][0] = 0.0F;
            rotations[4][1] = 0.0F;
            rotations[4][2] = 0.0F;
            int flip = side < 0 ? 1 : -1;
            float[][] positions = new float[5][3];
            positions[0][0] = 0.0F;
            positions[0][1] = 0.0F;
            positions[0][2] = 0.0F;
            positions[1][0] = fighterPos[0] + -9.667251F * flip;
            positions[1][1] = fighterPos[2] + 5.610214F;
            positions[1][2] = 13.004132F - fighterPos[1];
            positions[2][0] = fighterPos[0] + 21.741207F * flip;
            positions[2][1] = fighterPos[2] + 16.984842F;
            positions[2][2] = 12.5122595F - fighterPos[1];
            positions[3][0] = 0.0F;
            positions[3][1] = 0.0F;
            positions[3][2] = 0.0F;
            positions[4][0] = 0.0F;
            positions[4][1] = 0.0F;
            positions[4][2] = 0.0F;
            int[] times = new int[5];
            times[0] = 0;
            times[1] = 462;
            times[2] = 840;
            times[3] = 1218;
            times[4] = 100000;
            short[] offsets = new short[5];
            offsets[0] = 0;
            offsets[1] = -294;
            offsets[2] = -294;
            offsets[3] = 0;
            offsets[4] = 0;
            cameraKeys = new int[times.length + 1];
            for (int k = 0; k < times.length; k++) {
                cameraKeys[k] = times[k] << 16 | offsets[k] & 0xffff;
            }
            screen.setNodeAnimation(camera, positions, rotations, times, 180);
            screen.cameraStartTime = System.currentTimeMillis();
            setCameraFollow(false);
        } else {
            cameraAnimating = false;
        }
    }

    /**
     * Returns to the follow camera: clears the node animation and restores the normal field of
     * view.
     */
    public void resetCamera() {
        setCameraFollow(true);
        screen.setNodeAnimation(camera, (float[][]) null, (float[][]) null, null, 0);
        cameraAnimating = false;
        camera.setPerspective(fov, (float) screen.width / screen.height, 1.0F, 32767.0F);
    }

    /**
     * Clears the match for leaving or restarting it: items, camera, phase, result, count-out,
     * minigame, the finished flag and a pause. The fighters stay set; release() drops them.
     */
    public void reset() {
        clearItems();
        // The camera exists only after init, so reset can also run before init.
        if (camera != null) {
            resetCamera();
        }
        phase = 0;
        result = 0;
        countingOut = false;
        count = 0;
        minigame = -1;
        minigameOver = false;
        lockupWinner = -1;
        lockupLoser = -1;
        pinCount = 0;
        finished = false;
        paused = false;
    }
}
