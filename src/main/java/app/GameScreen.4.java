package app;

import selmetro.core.ResourceStore;

public final class GameScreen {
    static boolean globalFlag = false;
    public static byte[] defaultIds;
    public static byte[] extraData;
    public ResourceStore resources;
    public boolean ready;
    public boolean optionEnabled;
    public boolean refreshNeeded;
    public boolean redrawNeeded;
    public boolean defaultOption;
    public byte venue;
    public Wrestler[] wrestlers;
    public Wrestler selectedWrestler;
    public byte wins;
    public byte losses;
    public byte streak;
    public byte matches;
    public byte difficulty;
    public byte level;
    public byte[] baseAttributes;
    public byte[] defaultUpgrades;
    public boolean[] unlocked;
    public byte firstSelection;
    public byte secondSelection;
    public byte thirdSelection;
    public String[] highScoreNames = null;
    public long[] highScores = null;
    public int score = 0;
    public int multiplier = 1;
    public int bonus;
    public int combo;
    public byte[] upgrades = new byte[12];
    public static byte currentLevel = 0;
    public boolean optionLocked = false;

    public void reset() {

        isLoaded();
        baseAttributes = new byte[12];
        wrestlers[0].attributes = new byte[12];
        byte[] attributeData = resources.readBytes(975);
        // Copies as many bytes as the resource holds into a 12-byte array, so a resource longer
        // than 12 bytes throws ArrayIndexOutOfBoundsException and a shorter one leaves the
        // remaining slots zero.
        System.arraycopy(attributeData, 0, baseAttributes, 0, attributeData.length);

        defaultUpgrades = new byte[12];
        byte[] upgradeData = resources.readBytes(313);
        System.arraycopy(upgradeData, 0, defaultUpgrades, 0, upgradeData.length);

        upgrades = new byte[12];
        // upgrades gets its own copy, so later changes to upgrades leave defaultUpgrades intact
        // for the next reset.
        System.arraycopy(defaultUpgrades, 0, upgrades, 0, defaultUpgrades.length);

        selectedWrestler.attributes = new byte[12];
        // The selected wrestler and wrestlers[0] each get separate arrays filled from
        // baseAttributes, so editing one wrestler's attributes never touches the other or the base
        // values.
        System.arraycopy(baseAttributes, 0, selectedWrestler.attributes, 0, baseAttributes.length);

        System.arraycopy(baseAttributes, 0, wrestlers[0].attributes, 0, baseAttributes.length);

        if (unlocked != null) {
            // Clears exactly 13 slots, so unlocked must hold at least 13 entries; then entry 0 and
            // the two default ids are switched back on.
            for (int i = 0; i < 13; i++) {
                unlocked[i] = false;
            }
            unlocked[0] = true;
            // The unlock flags are indexed by the values in defaultIds, so those entries must lie
            // in 0..12, and defaultIds must be set before reset runs.
            unlocked[defaultIds[6]] = true;
            unlocked[defaultIds[0]] = true;
        }

        level = 0;
        currentLevel = level;
        wins = 0;
        losses = 0;
        streak = 0;
        matches = 0;

        // A locked option keeps its current value across a reset; otherwise it goes back to the
        // default.
        if (!optionLocked)
            optionEnabled = defaultOption;

        if (!optionEnabled) {
            disableOption();
        }

        // default high-score table
        highScores = new long[10];
        highScoreNames = new String[10];

        highScoreNames[0] = "John Cena";
        highScoreNames[1] = "Undertaker";
        highScoreNames[2] = "Triple H";
        highScoreNames[3] = "Batista";
        highScoreNames[4] = "B.Lashley";
        highScoreNames[5] = "Marcus";
        highScoreNames[6] = "Shawn";
        highScoreNames[7] = "Kane";
        highScoreNames[8] = "Randy Orton";
        highScoreNames[9] = "Mysterio";

        // Scores run in descending order to match the names above, from 2,000,000 down to 200,000.
        highScores[0] = 2000000L;
        highScores[1] = 1500000L;
        highScores[2] = 1000000L;
        highScores[3] = 800000L;
        highScores[4] = 700000L;
        highScores[5] = 600000L;
        highScores[6] = 500000L;
        highScores[7] = 400000L;
        highScores[8] = 300000L;
        highScores[9] = 200000L;

        // -1 marks each selection slot as empty.
        firstSelection = -1;
        secondSelection = -1;
        thirdSelection = -1;

        score = 0;
        // Reset leaves multiplier at 0, while a newly constructed screen starts it at 1.
        multiplier = 0;
        bonus = 0;
        combo = 0;
        refreshNeeded = true;
        redrawNeeded = true;
    }

    /**
     * Returns an id chosen by kind (4 or 5), venue (0..4) and, for kind 4, difficulty (1..4). Any
     * other combination falls through and returns 0.
     */
    public short lookupId(byte kind) {
        if (kind == 4) {
            if (difficulty == 1) {
                if (venue == 0)
                    return 'S';
                if (venue == 1)
                    return 'S';
                if (venue == 2)
                    return 'S';
                if (venue == 3)
                    return 'S';
                if (venue == 4)
                    return 'S';
            }
            if (difficulty == 2) {
                if (venue == 0)
                    return '\025';
                if (venue == 1)
                    return '\025';
                if (venue == 2)
                    return '\025';
                if (venue == 3)
                    return '\025';
                if (venue == 4)
                    return '\025';
            }
            if (difficulty == 3) {
                if (venue == 0)
                    return '\024';
                if (venue == 1)
                    return '\024';
                if (venue == 2)
                    return '\024';
                if (venue == 3)
                    return '\024';
                if (venue == 4)
                    return '\024';
            }
            // Only difficulty 4 varies by venue; the lower difficulties return one id for every
            // venue.
            if (difficulty == 4) {
                if (venue == 0)
                    return '\024';
                if (venue == 1)
                    return '\025';
                if (venue == 2)
                    return '\023';
                if (venue == 3)
                    return '\025';
                if (venue == 4)
                    return '\024';
            }
        } else if (kind == 5) {
            if (venue == 0)
                return 'x';
            if (venue == 1)
                return '|';
            if (venue == 2)
                return 'x';
            if (venue == 3)
                return '}';
            if (venue == 4)
                return 'y';
        }
        return 0;
    }
}
