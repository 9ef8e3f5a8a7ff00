/*
 * Models one fighter in the ring: health, stamina, power, combo timing, position, facing and the
 * skinned mesh that shows it, plus any item it carries. Every state change goes through setState,
 * which picks the animation from the shared per-state tables, sets looping and the busy and
 * invulnerable flags, and hands the finished state to snapToSkeleton. performAction turns an input
 * action into an AttackInfo through the moves table, gives it to the opponent as its
 * incomingAttack, and enters the attack state. The three static tables are filled by the first
 * constructor and shared by every instance. reset must run before play, because it sets health,
 * the stamina limits, speed and facing.
 */
package app;

import app.controllers.GameController;
import selmetro.core.Engine;
import selmetro.util.AnimationPlayer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Transform;

public class Channel {
    /**
     * Corner stances: setStance makes 2 and 3 face right and 0 and 1 face left, and each corner
     * gets its own mesh turn.
     */
    private static final byte STANCE_LEFT = 0;
    private static final byte STANCE_LEFT_UP = 1;
    private static final byte STANCE_RIGHT = 2;
    private static final byte STANCE_RIGHT_UP = 3;
    /**
     * Action ids 0 to 16 index moves; texturePieces has as many entries.
     */
    private static final int NUM_ACTIONS = 17;
    /**
     * Length of the shared per-state tables, so every value given to setState must be below 38.
     */
    private static final int STATE_COUNT = 38;
    /**
     * Length of levels and statScales, so getStat takes indexes 0 to 4.
     */
    private static final int STAT_COUNT = 5;
    /**
     * Facing is multiplied into x offsets in dropItem and applyMoveOffset, so the sign sets the
     * direction and the magnitude must stay 1.
     */
    private static final byte DIR_LEFT = -1;
    private static final byte DIR_RIGHT = 1;
    private static final byte ACTION_THROW = 13;
    private static final byte STATE_IDLE = 10;
    private static final byte STATE_ATTACK = 12;

    /**
     * Bit 0x10 marks that drainStart has been stamped. Bit 1 or 2 gives the normal drain, and bit
     * 8 alone gives double drain. reset sets the value to 1.
     */
    public byte drainFlags;
    public long drainStart;
    /**
     * Filled once by the first constructor and shared by all channels. Entries never assigned stay
     * 0.
     */
    public static short[] reach = null;
    public static boolean[] stateLooping;
    /**
     * Animation ids for each state. setState plays only positive entries, so a 0 entry keeps
     * whatever animation is already running.
     */
    public static long[] stateAnimations;
    public boolean walking;
    public boolean inputReleased;
    public boolean holdingItem;
    public boolean instantAction;
    public boolean comboActive;
    public boolean dizzy;
    public boolean lyingDown;
    public boolean exhausted;
    public boolean inRing;
    public boolean onCorner;
    public boolean invulnerable;
    public boolean hitLanded;
    public boolean spiritStage;
    public boolean busy;
    public boolean throwReady = false;
    /**
     * Last id given to playAnimation, which ignores a repeat of it. reset sets -1 so the next id
     * always plays.
     */
    public long currentAnimation;
    public int[] texturePieces;
    public int[] inputHistory;
    public int comboCount;
    public int maxHealth;
    public long comboDuration;
    public long comboStart;
    public long dizzyDuration;
    public long dizzyStart;
    public long lastInputTime;
    public Mesh mainMesh;
    public int remainingHealth;
    /**
     * Kept between 0 and 250 by addPower. reset sets it back to 0.
     */
    public short power;
    public byte[] queryPos;
    public byte ropeBounces;
    public byte comboHits;
    public int stamina;
    public byte facing;
    public byte shieldPoints;
    /**
     * Index into moves for the attack in progress, or -1 when idle. setState sets it to -1 on
     * return to idle.
     */
    public byte moveIndex;
    /**
     * Maps an action id to the attack id passed to GameScreen.getAttack. pickUp rewrites entry 13.
     */
    public byte[] moves;
    /**
     * The last three actions, with [2] the newest and -1 for an empty slot.
     */
    public byte[] actionHistory;
    public byte speed;
    public byte retries;
    public byte state;
    public byte pendingAction;
    public byte previousState;
    public Screen heldItem;
    public byte stance;
    public short jumpStartX;
    public short jumpStartY;
    public short jumpStartZ;
    public long jumpStartTime;
    public short jumpTargetX;
    public short jumpTargetY;
    public short jumpTargetZ;
    public short jumpEndX;
    public short jumpEndY;
    public AttackInfo attack;
    public AttackInfo incomingAttack;
    public AnimationPlayer animator;
    /**
     * Index of the opponent in owner.channels. performAction writes into that channel, so the
     * value must be valid before any action.
     */
    public byte opponentIndex;
    /**
     * x, y and z. Every setter and mover below copies this into the mesh translation.
     */
    public short[] pos;
    /**
     * Filled by reset. [0] and [1] scale with stat 2. [2] scales with stat 0 and is the ceiling
     * regenerateStamina refills to.
     */
    public int[] staminaLimits;
    public boolean isAi = true;
    public byte side;
    public byte[] levels;
    /**
     * Drain per call is frameTime * rate / 10, so 40 gives four times frameTime.
     */
    public static long drainRate = 40L;
    public static long fastDrainRate = 80L;
    public static long regenSeconds = 4L;
    public short damageScale;
    /**
     * Per-mille multipliers on levels. 1000 leaves getStat equal to the raw level.
     */
    public short[] statScales;
    public GameScreen owner;
    /** The 12-byte name shown in menus and hints. */
    public byte[] name;
    /** Held input bits GameController reads: 1 up, 2 down, 4 left, 8 right, 16 attack, 32 grab. */
    public int keys;
    /** Set by GameController.endMatch on the fighter who won the match. */
    public boolean winning;
    /** Set on the loser once the match is won; GameController then stops updating it. */
    public boolean frozen;
    /** Whether the hit reaction to the attack in progress has been handled. */
    public boolean reacted;
    /** Whether the attack in progress must touch (GameController.canHit) before its hit resolves. */
    public boolean needsContact;
    /** Part in a pin or a submission: 3 the one holding, 2 the one held. */
    public byte grappleRole;

    /**
     * Each instance gets its own arrays. The static tables are built only while still null, so
     * only the first construction fills them.
     */
    public Channel(GameScreen owner) {
        this.owner = owner;
        inputHistory = new int[2];
        actionHistory = new byte[3];
        // Three shifts fill every history slot with -1.
        for (int i = 0; i < 3; i++) {
            shiftHistoryLeft((byte) -1);
        }
        moves = new byte[NUM_ACTIONS];
        texturePieces = new int[NUM_ACTIONS];
        pos = new short[3];
        staminaLimits = new int[3];
        statScales = new short[STAT_COUNT];
        for (int i = 0; i < STAT_COUNT; i++) {
            statScales[i] = 1000;
        }
        levels = new byte[STAT_COUNT];
        for (int i = 0; i < NUM_ACTIONS; i++) {
            texturePieces[i] = 0;
        }
        if (stateLooping == null) {
            stateLooping = new boolean[STATE_COUNT];
            stateLooping[0] = false;
            stateLooping[1] = true;
            stateLooping[2] = false;
            stateLooping[3] = false;
            stateLooping[4] = false;
            stateLooping[5] = false;
            stateLooping[6] = false;
            stateLooping[7] = false;
            // Entries 21, 22, 26 to 29 and 35 to 37 are never assigned and stay false, so those
            // states never loop.
            stateLooping[9] = false;
            stateLooping[8] = false;
            stateLooping[10] = true;
            stateLooping[11] = false;
            stateLooping[12] = false;
            stateLooping[13] = false;
            stateLooping[14] = true;
            stateLooping[15] = false;
            stateLooping[16] = false;
            stateLooping[17] = false;
            stateLooping[18] = false;
            stateLooping[19] = false;
            stateLooping[20] = false;
            stateLooping[23] = false;
            stateLooping[24] = false;
            stateLooping[25] = false;
            stateLooping[30] = false;
            stateLooping[34] = true;
            stateLooping[33] = false;
            stateLooping[31] = false;
            stateLooping[32] = false;
        }
        if (stateAnimations == null) {
            stateAnimations = new long[STATE_COUNT];
            stateAnimations[0] = 34716220661859L;
            stateAnimations[1] = 245350006841416L;
            stateAnimations[2] = 46707769355416L;
            stateAnimations[3] = 49211735289443L;
            stateAnimations[4] = 44560285706833L;
            stateAnimations[5] = 62633508092318L;
            stateAnimations[6] = 61740154894541L;
            stateAnimations[7] = 0L;
            stateAnimations[9] = 28273769716234L;
            stateAnimations[8] = 9663676418333L;
            stateAnimations[10] = 63526861290386L;
            stateAnimations[11] = 67645734927958L;
            stateAnimations[12] = 0L;
            stateAnimations[13] = 0L;
            stateAnimations[14] = 280066227503067L;
            stateAnimations[15] = 269509197887333L;
            stateAnimations[16] = 0L;
            stateAnimations[17] = 166L;
            stateAnimations[18] = 87866440962318L;
            stateAnimations[19] = 38830799332552L;
            stateAnimations[23] = 83751862292000L;
            stateAnimations[24] = 277738355228302L;
            stateAnimations[20] = 0L;
            stateAnimations[25] = 0L;
            stateAnimations[30] = 277021095689328L;
            stateAnimations[34] = 267718196524068L;
            stateAnimations[33] = 244276265017083L;
            stateAnimations[31] = 179851755562083L;
            stateAnimations[32] = 180925497386291L;
            stateAnimations[37] = 893353197901L;
        }
        // States with reach 0, and those never assigned, have no reach.
        if (reach == null) {
            reach = new short[STATE_COUNT];
            reach[0] = 5;
            reach[1] = 8;
            reach[2] = 5;
            reach[3] = 5;
            reach[4] = 5;
            reach[5] = 5;
            reach[6] = 5;
            reach[7] = 5;
            reach[9] = 5;
            reach[8] = 5;
            reach[10] = 5;
            reach[11] = 5;
            reach[12] = 7;
            reach[13] = 6;
            reach[14] = 6;
            reach[15] = 0;
            reach[16] = 5;
            reach[17] = 5;
            reach[18] = 0;
            reach[19] = 5;
            reach[23] = 0;
            reach[24] = 0;
            reach[25] = 0;
        }
        attack = null;
        incomingAttack = null;
        busy = false;
        // 42 is the same default that setAnimationSpeed restores for a negative speed.
        animator = new AnimationPlayer();
        animator.setSpeed(42);
        damageScale = 100;
    }

    public void addPower(int amount) {
        // Gain is scaled by stat 4: amount 20 gives 20 at stat 1 and 24 at stat 3. Integer division
        // truncates, and the total is capped at 250.
        power += (short) (amount * (9 + getStat(4)) / 10);

        if (power >= 250) {
            power = 250;
        }
    }

    public void recordInput(int input) {
        // Only while inputReleased: keeps the two latest inputs, with [1] the newest.
        if (inputReleased) {
            inputHistory[0] = inputHistory[1];
            inputHistory[1] = input;
            // Stamped only when the input is actually recorded.
            lastInputTime = System.currentTimeMillis();
        }
    }

    /**
     * Drops the oldest entry at [0] and appends action at [2].
     */
    public void shiftHistoryLeft(byte action) {
        for (int i = 1; i < 3; i++) {
            actionHistory[i - 1] = actionHistory[i];
        }
        actionHistory[2] = action;
    }

    /**
     * The item is taken out of GameController.items while held; dropItem puts it back
     * into the first free slot. Throw action 13 is mapped to move 15 for the duration of the hold.
     */
    public void pickUp(Screen item) {
        this.heldItem = item;
        // Same ±90 turn about Z that setFacing gives a held item.
        if (facing == DIR_RIGHT) {
            this.heldItem.node.setOrientation(90, 0, 0, 1);
        } else {
            this.heldItem.node.setOrientation(-90, 0, 0, 1);
        }
        // The match is by reference. If the item is not in the array, nothing is cleared.
        for (int i = 0; i < GameController.items.length; i++) {
            if (item == GameController.items[i]) {
                GameController.items[i] = null;

                break;
            }
        }
        holdingItem = true;
        this.heldItem.isHeld = true;
        moves[ACTION_THROW] = 15;
        // State 19 marks the fighter busy while the pickup plays.
        setState((byte) 19);
        this.heldItem.state = 0;
    }

    /**
     * Damage grows with skill: strength 100 gives 100 at skill 1 and 120 at skill 3. Health never
     * goes below 0.
     */
    public void reduceHealth(int strength, int skill) {
        remainingHealth -= (short) (strength * (9 + skill) / 10);
        if (remainingHealth < 0) {

            remainingHealth = 0;
        }
    }

    public void makeDizzy() {
        // The dizzy animation does not start in states 17, 11, 35 or 13, or while lying down. The
        // flag and timer are still set.
        if (state != 17 && state != 11 && state != 35 && state != 13 && !lyingDown) {
            playAnimation(54760833037958L);
        }
        // The timer is armed only on the first call; later calls keep the running dizzyDuration
        // until something clears dizzy.
        if (!dizzy) {
            byte hp = getHealthPercent();
            // Recovery wait in seconds grows as health drops: at 100% least 2 and most 3, so the
            // wait is always 2 s; at 0% least 8 and most 12, so a random % 4 + 8 gives 5 to 11 s.
            byte least = (byte) (((100 - hp) * 6 + 200) / 100);
            byte most = (byte) (((100 - hp) * 9 + 300) / 100);
            dizzyDuration = Math.abs((GameController.random.nextInt() % (most - least)) + least) * 1000;
            dizzyStart = System.currentTimeMillis();
        }
        // A -1 entry in the history stops any sequence that was building.
        shiftHistoryLeft((byte) -1);
        dizzy = true;
    }

    /**
     * Drops the mesh and the move and history arrays. Methods that use them fail after this, so
     * call it only once the channel is no longer updated.
     */
    public void releaseResources() {
        mainMesh = null;
        queryPos = null;
        moves = null;
        actionHistory = null;
    }

    public void dropItem() {
        // The flag is cleared even when nothing is held, and in that case the method returns at
        // once.
        holdingItem = false;
        if (heldItem != null) {
            heldItem.state = 7;
            heldItem.isHeld = false;
        } else {
            return;
        }
        if (heldItem.kind == 0) {
            // The released item is pushed ahead in the facing direction, 10 units for kind 0
            // and 5 otherwise.
            heldItem.pos[0] += facing * 10;
        } else {
            heldItem.pos[0] += facing * 5;
        }
        short itemX = heldItem.pos[0];
        short itemY = heldItem.pos[1];
        // Outside the ring, an item that lands between the level-1 edges within 37 of the centre
        // line is pushed 10 past the nearer edge. For example, edges -50 and 50 with x 20 give
        // offsets 70 and 30, so x becomes 60. Otherwise it is nudged 5 back inside the level-2
        // edges.
        if (!inRing) {
            short leftX = GameController.leftEdge(heldItem.pos[1], (byte) 1);
            short rightX = GameController.rightEdge(heldItem.pos[1], (byte) 1);
            short off1 = (short) Math.abs(itemX - leftX);
            short off2 = (short) Math.abs(itemX - rightX);
            short leftX2 = GameController.leftEdge(heldItem.pos[1], (byte) 2);
            short rightX2 = GameController.rightEdge(heldItem.pos[1], (byte) 2);
            if (itemX >= leftX && itemX <= rightX && itemY < 37 && itemY > -37) {
                if (off1 < off2) {
                    heldItem.pos[0] = (short) (leftX - 10);
                } else {
                    heldItem.pos[0] = (short) (rightX + 10);
                }
            } else if (itemX < leftX2) {
                heldItem.pos[0] += 5;
            } else if (itemX > rightX2) {
                heldItem.pos[0] -= 5;
            }
        }
        // If no slot is free, the item is not stored anywhere.
        if (GameController.items != null) {
            for (int i = 0; i < GameController.items.length; i++) {
                if (GameController.items[i] == null) {
                    GameController.items[i] = heldItem;
                    break;
                }
            }
        }
        // Cleared last because everything above still reads heldItem.
        heldItem = null;
    }

    /**
     * Writes state directly rather than through setState, so no animation, looping, busy or
     * previousState change happens.
     */
    public void setPendingAction(byte action) {
        state = 16;
        pendingAction = action;
    }

    /**
     * mainMesh must be set. A value outside 0 to 3 turns nothing and only enters state 2.
     * setFacing does nothing once onCorner is set, but the mesh orientation written below replaces
     * its turn anyway.
     */
    public void setStance(byte corner) {
        stance = corner;
        if (stance == STANCE_RIGHT_UP || stance == STANCE_RIGHT) {
            setFacing(DIR_RIGHT);
            if (stance == STANCE_RIGHT) {
                mainMesh.setOrientation(90, 1, 0, 0);
                mainMesh.postRotate(45, 0, 1, 0);
            } else {
                mainMesh.setOrientation(90, 1, 0, 0);
                mainMesh.postRotate(135, 0, 1, 0);
            }
        } else if (stance == STANCE_LEFT_UP || stance == STANCE_LEFT) {
            setFacing(DIR_LEFT);
            if (stance == STANCE_LEFT) {
                mainMesh.setOrientation(90, 1, 0, 0);
                mainMesh.postRotate(-45, 0, 1, 0);
            } else {
                mainMesh.setOrientation(90, 1, 0, 0);
                mainMesh.postRotate(-135, 0, 1, 0);
            }
        }
        setState((byte) 2);
    }

    public void climbDown() {
        // Cleared before the state change because state 30 calls turnAround, which setFacing would
        // refuse while onCorner is set.
        onCorner = false;
        setState((byte) 30);
    }

    public void startCombo() {
        comboActive = true;
        comboStart = System.currentTimeMillis();
        // Each hit so far shortens the combo window by a second: comboHits 0 gives 6 s, 3 gives 3 s,
        // and 4 or more gives the 2 s floor.
        comboDuration = Math.max((6 - comboHits) * 1000, 2000);
    }

    /**
     * comboStart 0 makes updateCombo find the window already past.
     */
    public void endCombo() {
        comboActive = false;
        comboHits = 0;
        comboStart = 0L;
        shiftHistoryLeft((byte) -1);
    }

    public void turnAround() {
        // A facing of 0 is left unchanged.
        if (facing == DIR_LEFT) {
            setFacing(DIR_RIGHT);
        } else if (facing == DIR_RIGHT) {
            setFacing(DIR_LEFT);
        }
    }

    public void tick() {}

    public Mesh getMesh() {
        return mainMesh;
    }

    /**
     * The index picks the limit: stamina 5000 against a limit of 10000 gives 50.
     */
    public long getStaminaPercent(byte index) {
        return stamina * 100 / staminaLimits[index];
    }

    public short height() {
        return 35;
    }

    public int getAnimationFrame() {
        return animator.getFrame();
    }

    public byte getHealthPercent() {
        // Truncates: 755 of 1000 gives 75.
        return (byte) (remainingHealth * 100 / maxHealth);
    }

    public short getBodyDepth() {
        return 8;
    }

    public boolean isAnimationFinished() {
        // Reports false when there is no animator.
        boolean finished = false;
        if (animator != null) {
            finished = animator.isFinished();
        }
        return finished;
    }

    public void startWalk(byte direction) {
        setState((byte) 1);
        walking = true;
        setFacing(direction);
    }

    /**
     * Only the fields that a new round depends on are reset. texturePieces, moves, levels and
     * statScales are left as they are.
     */
    public void reset() {
        instantAction = false;
        inRing = true;
        holdingItem = false;
        lyingDown = false;
        dizzy = false;
        walking = false;
        onCorner = false;
        invulnerable = false;
        comboActive = false;
        frozen = false;
        winning = false;
        pendingAction = -1;
        state = STATE_IDLE;
        currentAnimation = -1L;
        moveIndex = -1;
        opponentIndex = -1;
        // Must be true first, or the two recordInput calls would not shift, and then both history
        // slots would not become -1.
        inputReleased = true;
        recordInput(-1);
        recordInput(-1);
        ropeBounces = 0;
        comboHits = 0;
        pos[0] = 0;
        pos[1] = 0;
        pos[2] = 0;
        // Stat 2 at level 3 gives 1200 health.
        maxHealth = remainingHealth = 1000 + (getStat(2) - 1) * 100;
        power = 0;
        facing = DIR_LEFT;
        // lyingDown and onCorner were cleared above, so this setFacing takes effect and
        // re-orients the mesh.
        setFacing(DIR_RIGHT);
        // moveIndex is already -1, so the menu is not marked dirty. state already equals 10, so
        // previousState is kept and snapToSkeleton is not called.
        setState(STATE_IDLE);
        comboCount = 0;
        retries = 3;
        // With stat 2 at 3 and stat 0 at 1, the limits are 12000, 120 and 10000.
        staminaLimits[0] = 1000 * (9 + getStat(2));
        staminaLimits[1] = 10 * (9 + getStat(2));
        staminaLimits[2] = 1000 * (9 + getStat(0));
        // 3 * (stat + 9) / 10 gives 3 for stats 1 to 4 and 4 from stat 5; a speed of at least 1 is
        // kept.
        speed = (byte) (3 * (getStat(3) + 9) / 10);
        if (speed <= 0) {
            speed = 1;
        }
        shieldPoints = (byte) (staminaLimits[1] * 0 / 50);
        damageScale = 1000;
        spiritStage = false;
        drainStart = 0L;
        // Clears the 0x10 mark, so the next drainStamina stamps drainStart again, and selects the
        // normal drain rate.
        drainFlags = 1;
    }

    public void refillStamina(byte index) {
        // Takes the limit at that index, which may be above the regenerateStamina ceiling [2].
        stamina = staminaLimits[index];
        exhausted = false;
    }

    public void updateCombo() {
        if (System.currentTimeMillis() - comboStart >= comboDuration) {
            endCombo();
        }
    }

    public void playAnimation(long animation) {
        // The same id is ignored so a running animation does not restart. currentAnimation is
        // updated even without an animator.
        if (this.currentAnimation != animation) {
            this.currentAnimation = animation;
            if (animator != null) {
                animator.play(animation);
            }
        }
    }

    public void setAnimationPaused(boolean paused) {
        if (animator != null) {
            animator.setPaused(paused);
        }
    }

    public void setAnimationLooping(boolean looping) {
        if (animator != null) {
            animator.setLooping(looping);
        }
    }

    public void setAnimationSpeed(int speed) {
        if (animator != null) {
            if (speed > -1) {
                animator.setSpeed(speed);
            } else {
                animator.setSpeed(42);
            }
        }
    }

    public void setMesh(Mesh mesh) {
        this.mainMesh = mesh;
        // The animator always exists after construction, so this call always reaches it.
        animator.setMesh(this.mainMesh);
    }

    // Packs two values into one entry: high in the upper 16 bits, low in the lower ones.
    public void setTexturePiece(int index, int high, int low) {
        // An index of 17 or more is ignored, and a negative one throws. low is ORed in, so it must
        // fit in 16 bits: high 3 and low 5 give 0x30005.
        if (index < NUM_ACTIONS) {
            texturePieces[index] = high << 16 | low;
        }
    }

    /**
     * Ignored entirely while lyingDown or onCorner is set. The mesh is stood up 90 degrees about
     * X, then turned ±90 about Z to face the direction. A held item's billboard is turned to
     * match, so heldItem must be non-null while holding.
     */
    public void setFacing(byte direction) {
        if (!lyingDown && !onCorner) {
            this.facing = direction;
            if (mainMesh != null) {
                if (this.facing == DIR_RIGHT) {
                    mainMesh.setOrientation(90, 1, 0, 0);
                    mainMesh.preRotate(90, 0, 0, 1);
                } else {
                    mainMesh.setOrientation(90, 1, 0, 0);
                    mainMesh.preRotate(-90, 0, 0, 1);
                }
            }
            if (holdingItem) {
                if (this.facing == DIR_RIGHT) {
                    heldItem.node.setOrientation(90, 0, 0, 1);
                } else {
                    heldItem.node.setOrientation(-90, 0, 0, 1);
                }
            }
        }
    }

    public void performAction(byte action) {
        // Actions 9, 7 and 11 are dropped within 250 ms of lastPlayerAttackTime unless
        // instantAction is set; every other action always passes.
        if (action != 9 && action != 7 && action != 11 || instantAction
                || System.currentTimeMillis() - GameController.lastPlayerAttackTime >= 250L) {
            // A new action clears the message and the hit flag of the previous one.
            GameScreen.messageId = 0;
            hitLanded = false;
            this.moveIndex = action;
            // While holding, 9 and 7 become the throw, whose moves entry pickUp set to
            // 15.
            if (holdingItem && (action == 9 || action == 7)) {
                this.moveIndex = ACTION_THROW;
            }
            // The moves entry for the action picks the attack, which may be null for an unset
            // entry.
            attack = GameScreen.getAttack(moves[this.moveIndex]);
            // The opponent sees the chosen move as its incomingAttack, so opponentIndex must be a
            // valid channel index here.
            owner.channels[opponentIndex].incomingAttack = attack;
            // The held item state follows the move: 10 for move 11, otherwise 9 or 8 by otherKind.
            if (holdingItem && attack != null && heldItem != null) {
                if (this.moveIndex == 11) {
                    heldItem.state = 10;
                } else if (heldItem.otherKind == 1) {
                    heldItem.state = 9;
                } else if (heldItem.otherKind == 0) {
                    heldItem.state = 8;
                }
            }
            // Actions 14 and 15 go to state 26, which turns around and sets invulnerable. All
            // others go to state 12, which plays attack.startAnimation, so attack must be
            // non-null unless this is action 11 while holding. A held item swings instead.
            if (action != 14 && action != 15) {
                setState(STATE_ATTACK);
            } else {
                setState((byte) 26);
            }
            // The history records the raw action, not the throw it may have become.
            shiftHistoryLeft(action);
        }
    }

    public void setState(byte newState) {
        // Tested before the idle branch below sets moveIndex back to -1.
        if (moveIndex == 10 && newState == STATE_IDLE) {
            owner.mainMenu.dirty = true;
        }
        // previousState changes only on a real transition, and snapToSkeleton then gets the state
        // being left.
        if (this.state != newState) {
            previousState = this.state;
            this.state = newState;
            snapToSkeleton(previousState);
        }
        // throwReady survives only in state 13, and forward playback is restored in every state
        // but 14.
        if (newState != 13) {
            throwReady = false;
        }
        if (newState != 14) {
            setForward(true);
        }
        // While holding, states 14 and 10 play the carry variants instead of the table entry.
        long animation = stateAnimations[this.state];
        if (animation > 0L) {
            if (holdingItem && newState == 14) {
                playAnimation(281496451613136L);
            } else if (holdingItem && newState == STATE_IDLE) {
                playAnimation(36863704310568L);
            } else {
                playAnimation(animation);
            }
        }
        // Looping is forced off while dizzy and lying down; otherwise it comes from the
        // per-state stateLooping table.
        if (dizzy && lyingDown) {
            setAnimationLooping(false);
        } else {
            setAnimationLooping(stateLooping[this.state]);
        }
        // Cleared on every call. States 26 and 27 set it again below.
        invulnerable = false;
        // Every corner stance from 0 to 3 plays the same corner animation. Any other stance, such
        // as the -1 set by state 30, plays nothing here. Otherwise lying down comes before dizzy,
        // and dizzy before holding.
        if (newState == STATE_IDLE) {
            ropeBounces = 0;
            setForward(true);
            busy = false;
            if (onCorner) {
                if (stance != STANCE_LEFT && stance != STANCE_RIGHT) {
                    if (stance == STANCE_LEFT_UP || stance == STANCE_RIGHT_UP) {
                        playAnimation(272193552447958L);
                    }
                } else {
                    playAnimation(272193552447958L);
                }
            } else if (lyingDown) {
                playAnimation(1610612736916L);
            } else if (dizzy) {
                playAnimation(54760833037958L);
            } else if (holdingItem) {
                heldItem.state = 2;
            }
            attack = null;
            moveIndex = -1;
            if (walking) {
                walking = false;
            }
        } else if (newState == 14) {
            if (holdingItem) {
                heldItem.state = 3;
                playAnimation(281496451613136L);
            } else if (lyingDown) {
                playAnimation(4114578670818L);
            }
        } else if (newState == 11) {
            // Entering state 11 puts the fighter down and busy.
            lyingDown = true;
            busy = true;
            int distance;
            if (this.inRing) {
                if (facing == DIR_LEFT) {
                    distance = pos[0] - GameController.rightEdge(pos[1], (byte) 0);
                } else {
                    distance = pos[0] - GameController.leftEdge(pos[1], (byte) 0);
                }
            } else {
                if (facing == DIR_LEFT) {
                    if (pos[0] < 0) {
                        if (pos[1] < -37 && pos[1] >= 37) {
                            distance = pos[0] - GameController.leftEdge(pos[1], (byte) 1);
                        } else {
                            distance = 100;
                        }
                    } else {
                        distance = pos[0] - GameController.rightEdge(pos[1], (byte) 2);
                    }
                } else if (pos[0] > 0) {
                    if (pos[1] < -37 && pos[1] >= 37) {
                        distance = pos[0] - GameController.rightEdge(pos[1], (byte) 1);
                    } else {
                        distance = 100;
                    }
                } else {
                    distance = pos[0] - GameController.leftEdge(pos[1], (byte) 2);
                }
                if (Math.abs(distance) <= 10) {}
            }
            if (Math.abs(distance) <= 10) {}
        } else if (newState == 2) {
            busy = true;
        } else if (newState == 3) {
            busy = true;
            if (holdingItem) {
                heldItem.state = 5;
            }
        } else if (newState == 4) {
            busy = true;
            if (holdingItem) {
                heldItem.state = 6;
            }
        } else if (newState == STATE_ATTACK) {
            if (moveIndex == 11 && holdingItem) {
                playAnimation(42412802058333L);
            } else {
                playAnimation(holdingItem ? 40621800695401L : attack.startAnimation);
            }
        } else if (newState != 24) {
            if (newState == 25) {
                playAnimation(67108864015708L);
            } else if (newState == 26) {
                invulnerable = true;
                // onCorner is cleared before turnAround so that setFacing accepts the turn.
                onCorner = false;
                turnAround();
                busy = true;
                playAnimation(277021095689328L);
            } else if (newState == 27) {
                invulnerable = true;
                busy = true;
                turnAround();
                // Move 15, the held throw, picks its own animation in states 27 and 28.
                if (moveIndex == 15) {
                    playAnimation(28810640628401L);
                } else {
                    playAnimation(31675383815583L);
                }
            } else if (newState == 28) {
                invulnerable = false;
                busy = true;
                if (moveIndex == 15) {
                    playAnimation(29527900167000L);
                } else {
                    playAnimation(32749125639833L);
                }
            } else if (newState == 29) {
                invulnerable = false;
                busy = true;
                playAnimation(29527900167000L);
            } else if (newState == 30) {
                invulnerable = false;
                busy = true;
                turnAround();
                // -1 matches no corner, so a later idle plays no corner animation.
                stance = -1;
            } else if (newState == 20) {
                busy = true;
                if (heldItem != null) {
                    heldItem.state = 1;
                }
            } else if (newState == 19) {
                busy = true;
            } else if (newState == 6) {
                busy = false;
            } else if (newState == 17) {
                busy = true;
            } else if (newState == 9 || newState == 8) {
                lyingDown = false;
            }
        }
    }

    public void setPosition(short x, short y, short z) {
        pos[0] = x;
        pos[1] = y;
        pos[2] = z;
        // mainMesh must be set before any of these position setters.
        mainMesh.setTranslation(pos[0], pos[1], pos[2]);
    }

    public void setX(short x) {
        pos[0] = x;
        mainMesh.setTranslation(pos[0], pos[1], pos[2]);
    }

    public void setY(short y) {
        pos[1] = y;
        mainMesh.setTranslation(pos[0], pos[1], pos[2]);
    }

    public void setZ(short z) {
        pos[2] = z;
        mainMesh.setTranslation(pos[0], pos[1], pos[2]);
    }

    public void drainStamina() {
        // Only the first call after reset stamps drainStart. There is no clamp, so stamina can
        // fall below 0.
        if ((drainFlags & 0x10) == 0) {
            drainFlags |= 0x10;
            drainStart = System.currentTimeMillis();
        }
        // With frameTime 50, bit 1 or 2 drains 50 * 40 / 10 = 200, bit 8 alone drains 400, and no
        // bit drains nothing.
        if ((drainFlags & 2) <= 0 && (drainFlags & 1) <= 0) {
            if ((drainFlags & 8) > 0) {
                long amount = Engine.frameTime * drainRate * 2L / 10L;
                stamina = (int) (stamina - amount);
            }
        } else {
            long amount = Engine.frameTime * drainRate / 10L;
            stamina = (int) (stamina - amount);
        }
    }

    public void drainStaminaFast() {
        // With frameTime 50, this drains 50 * 80 / 10 = 400 whatever drainFlags holds.
        long amount = Engine.frameTime * fastDrainRate / 10L;
        stamina = (int) (stamina - amount);
    }

    public void regenerateStamina() {
        // The whole staminaLimits[2] refills over regenSeconds seconds: a limit of 10000 with
        // frameTime 50 gives 10000 * 50 / 4000 = 125 per call. It stops at the limit and clears
        // exhausted.
        long amount = Engine.frameTime * staminaLimits[2] / (regenSeconds * 1000L);
        stamina = (int) (stamina + amount);
        if (stamina >= staminaLimits[2]) {
            stamina = staminaLimits[2];
            exhausted = false;
        }
    }

    public void movePosition(short dx, short dy, short dz) {
        // The additions wrap within short range.
        pos[0] += dx;
        pos[1] += dy;
        pos[2] += dz;
        mainMesh.setTranslation(pos[0], pos[1], pos[2]);
    }

    public void moveX(short dx) {
        pos[0] += dx;
        mainMesh.setTranslation(pos[0], pos[1], pos[2]);
    }

    public void moveY(short dy) {
        pos[1] += dy;
        mainMesh.setTranslation(pos[0], pos[1], pos[2]);
    }

    public void updateAnimation() {
        // Unlike the other wrappers, this has no null check, so an animator is required.
        animator.update();
    }

    /**
     * held selects the first offset pair, otherwise the second. Only x is mirrored by facing.
     */
    public void applyMoveOffset(AttackInfo move, boolean held) {
        if (held) {
            movePosition((short) (facing * move.offsetX1), move.offsetY1, (short) 0);
        } else {
            movePosition((short) (facing * move.offsetX2), move.offsetY2, (short) 0);
            // For these moves facing flips after the offset. lyingDown is cleared only so setFacing
            // accepts the turn, and is then left true whatever it was before.
            if (move == GameScreen.getAttack((byte) 6) || move == GameScreen.getAttack((byte) 7)
                    || move == GameScreen.getAttack((byte) 18) || move == GameScreen.getAttack((byte) 19)
                    || move == GameScreen.getAttack((byte) 8) || move == GameScreen.getAttack((byte) 23)
                    || move == GameScreen.getAttack((byte) 21)) {
                lyingDown = false;
                turnAround();
                lyingDown = true;
            }
        }
    }

    // Moves the channel to where the skeleton's root bone ended up after the finished state.
    public void snapToSkeleton(byte oldState) {
        // Only the states 32, 4, 3 and 35 move the body away from its origin, so only they are
        // snapped.
        if (oldState == 32 || oldState == 4 || oldState == 3 || oldState == 35) {
            float[] fs = new float[4];
            Transform transform = new Transform();
            ((SkinnedMesh) mainMesh).getSkeleton().getChild(0).getTranslation(fs);
            mainMesh.getCompositeTransform(transform);
            transform.transform(fs);
            movePosition((short) fs[0], (short) fs[1], (short) 0);
            // Leaving state 3 also puts the fighter back at height 0.
            if (oldState == 3) {
                setZ((short) 0);
            }
        }
    }

    /**
     * Truncates: level 3 at scale 1500 gives 4.
     */
    public byte getStat(int index) {
        return (byte) (levels[index] * statScales[index] / 1000);
    }

    /**
     * attack must be non-null.
     */
    public int getAttackPower() {
        // (getStat(0) - 1) * 100 / 1000 is integer math, so the multiplier stays 1 until stat 0
        // reaches 11. damageScale is per mille: 1000 after reset, 100 from the constructor. Power
        // 80, stat 5 and damageScale 1000 give 80; kind 2 then gives 100.
        int power = attack.power * (1 + (getStat(0) - 1) * 100 / 1000) * damageScale / 1000;
        // Category 2 adds a quarter, truncated: 81 becomes 101.
        if (attack.category == 2) {
            power = power * 5 / 4;
        }
        return power;
    }

    public void setForward(boolean forward) {
        if (animator != null) {
            animator.forward = forward;
        }
    }

    public void setHealth(int health) {
        // No clamp here, unlike reduceHealth.
        remainingHealth = health;
    }

    // Other names callers use for the methods above.
    public void setActive(boolean active) { setAnimationPaused(!active); }
}
