package app;

/**
 * One move record. GameScreen.initRecords fills the 30 of them (the index is the move id that a
 * fighter's moves hold) and GameScreen.getAttack hands them out.
 */
public class AttackInfo {
    /**
     * Kind of move: 0 item, 2 jump, 3 ground attack, 4 counter, 5 throw, 6 running attack,
     * 7 strike. checkRepeatedMove acts on 0, 5 and 6; kind 2 hits a quarter harder.
     */
    public byte category;
    /** Distance level (GameController.distanceLevel) the move is done from. */
    public byte range;
    /** Damage before the attacker's stats. */
    public short power;
    /** Chance in percent that a hit leaves the defender dizzy. */
    public byte dizzyChance;
    /** Chance in percent that a hit knocks a standing defender down. */
    public byte knockdownChance;
    /** Power and excitement the attacker scores for a hit, before the combo bonus. */
    public byte points;
    /**
     * Stored as bytes, so each of the fields below holds -128..127.
     */
    public byte targetSlot;
    public boolean melee;
    /** Non-zero when a block does not stop the move. */
    public byte effect;
    /** First and last animation frame in which the move can touch the defender. */
    public byte activeStart;
    /**
     * As a byte the last active frame is at most 127, and so is hitFrame.
     */
    public byte activeEnd;
    /** Animation range id the attacker plays. */
    public long startAnimation;
    /** Animation range id of the defender's part. */
    public long endAnimation;
    /** Animation frame at which the hit lands. */
    public byte hitFrame;
    public boolean guard;
    public boolean showsEffect;
    public boolean ultimate;
    /**
     * Ground x and y by which the attacker (1) and the defender (2) are moved, along their own
     * facing, when the move ends; the follow camera shifts by the x values while it plays. The z
     * values are not applied.
     */
    public byte offsetX1;
    /**
     * One move shifts a fighter by at most 128 ground units either way, as each offset is a byte.
     */
    public byte offsetY1;
    public byte offsetZ1;
    public byte offsetX2;
    public byte offsetY2;
    public byte offsetZ2;
    /** Power the defender gains from a hit (no record sets it, so every move gives this). */
    public byte powerGain = 2;
    /** Whether a hit runs GameController.checkRepeatedMove (no record sets it). */
    public boolean checksRepeat = true;
}
