/*
 * Drives the wrestler editor through the emulated phone's keys and checks what it keeps. Skill
 * points and moves must survive Save and exit and a restart, Exit without saving must drop them,
 * and each letter grid must write back only its own field. The started midlet and its GameScreen
 * sit in static fields, and openEditor refreshes both from Phone because a restart replaces them.
 * forwardTo, save and discard move through the editor phases by soft keys. Each test leaves by
 * save or discard, so the next openEditor starts from the main menu.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import selmetro.core.GameMidlet;

public class EditorTest {
    static GameMidlet midlet;
    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start();
        game = midlet.game;
    }

    /**
     * Takes midlet and game from Phone first, since a restart in an earlier test leaves these
     * fields on the old instances. From the main menu it moves to item 1 and opens it, then waits
     * for subState 2 at phase 0.
     */
    static void openEditor() throws Exception {
        midlet = Phone.midlet;
        game = Phone.game;
        Phone.mainMenu();
        Phone.step(midlet.KEY_DOWN, "Create wrestler", () -> game.cursor == 1);
        Phone.step(midlet.KEY_FIRE, "the editor", () -> game.subState == 2 && game.phase == 0);
    }

    /** On with the editor's Next key to the given phase (1 look, 2 options, 3 moves, 4 save). */
    static void forwardTo(int phase) throws Exception {
        // Presses Next once for each phase and waits for exactly the following phase before
        // pressing again, so no press lands while a change is pending. If the game is already at
        // or past the phase, nothing is pressed.
        while (game.phase < phase) {
            final int next = game.phase + 1;
            Phone.press(midlet.KEY_SOFT_LEFT);
            Phone.waitFor("editor phase " + next, () -> game.phase == next);
        }
    }

    /** Back to the main menu by Save and exit. */
    static void save() throws Exception {
        forwardTo(4);
        Phone.step(midlet.KEY_FIRE, "the main menu", () -> game.state == 1 && game.subState == 0);
    }

    /** Back to the main menu by Exit without saving, Yes. */
    static void discard() throws Exception {
        forwardTo(4);
        // In the save phase Save and exit is cursor 0 and Exit without saving is cursor 1. The
        // prompt it opens is phase 7, with Yes at cursor 0.
        Phone.step(midlet.KEY_DOWN, "exit without saving", () -> game.cursor == 1);
        Phone.step(midlet.KEY_FIRE, "the exit prompt", () -> game.phase == 7);
        Phone.step(midlet.KEY_UP, "yes", () -> game.cursor == 0);
        Phone.press(midlet.KEY_FIRE);
        Phone.waitFor("the main menu", () -> game.state == 1 && game.subState == 0);
    }

    /** The four moves the Moves screen shows. */
    static String[] moves() {
        // Reads text slots 977 to 980 as the game fills them, making new strings on each call so a
        // comparison sees the current text.
        String[] shown = new String[4];
        for (int i = 0; i < 4; i++)
            shown[i] = new String(midlet.btpData[977 + i]);
        return shown;
    }

    static String text(byte[] name) {
        // trim drops the padding around a fixed-length name buffer, so names compare as typed
        // text.
        return new String(name).trim();
    }

    @Test
    public void movesAndSkillsAreKeptBySaveAndExitAndAfterARestart() throws Exception {
        openEditor();
        // Cloned so the later comparison does not read the same array the game changes.
        byte[] before = game.fighters[0].levels.clone();
        Phone.step(midlet.KEY_DOWN, "the first skill", () -> game.cursor == 1);
        // Each Left on skill 0 moves one point into pending as -1, then -2; the two Rights below
        // give skill 1 +2. After saving, levels[0] is 2 lower and levels[1] 2 higher.
        Phone.step(midlet.KEY_LEFT, "a point taken", () -> game.pendingPoints[0] == -1);
        Phone.step(midlet.KEY_LEFT, "two points taken", () -> game.pendingPoints[0] == -2);
        Phone.step(midlet.KEY_DOWN, "the second skill", () -> game.cursor == 2);
        Phone.step(midlet.KEY_RIGHT, "a point given", () -> game.pendingPoints[1] == 1);
        Phone.step(midlet.KEY_RIGHT, "two points given", () -> game.pendingPoints[1] == 2);
        forwardTo(3);
        String[] defaults = moves();
        for (int i = 0; i < 4; i++) {
            final int move = i;
            if (i > 0)
                Phone.step(midlet.KEY_DOWN, "move " + i, () -> game.cursor == move);
            // Right changes moves 0 to 2 and Left changes the last. Each step waits only until the
            // shown text differs from its default, not for a particular move.
            Phone.step(i == 3 ? midlet.KEY_LEFT : midlet.KEY_RIGHT, "another move " + i, () -> !moves()[move].equals(defaults[move]));
        }
        String[] chosen = moves();
        save();
        // Read after save is back at the main menu, so these are the saved values to compare after
        // the restart.
        byte[] levels = game.fighters[0].levels.clone();
        byte[] moveOrder = game.fighters[0].moves.clone();
        assertEquals(before[0] - 2, levels[0]);
        assertEquals(before[1] + 2, levels[1]);

        // Phone.restart returns a new midlet, and the restarted game must show the same levels and
        // moves.
        midlet = Phone.restart();
        game = midlet.game;
        assertArrayEquals(levels, game.fighters[0].levels);
        assertArrayEquals(moveOrder, game.fighters[0].moves);
        openEditor();
        // In the editor's first phase, slot 977 shows the first skill's level as text.
        assertEquals(String.valueOf(levels[0]), text(midlet.btpData[977]));
        forwardTo(3);
        // Waited for rather than asserted, which gives the frames after the phase change time to
        // fill the slots.
        Phone.waitFor("the chosen moves", () -> Arrays.equals(chosen, moves()));
        discard();
    }

    @Test
    public void exitWithoutSavingDropsChangedSkillsPointsAndMoves() throws Exception {
        openEditor();
        // Left on the first skill frees one point, so free + 1 shows the change took effect before
        // it is discarded.
        byte free = game.freePoints;
        byte[] levels = game.fighters[0].levels.clone();
        Phone.step(midlet.KEY_DOWN, "the first skill", () -> game.cursor == 1);
        Phone.step(midlet.KEY_LEFT, "a point freed", () -> game.freePoints == free + 1);
        forwardTo(3);
        String[] saved = moves();
        Phone.step(midlet.KEY_RIGHT, "another strike", () -> !moves()[0].equals(saved[0]));
        discard();

        openEditor();
        // After discarding, the old free points must be back, with zero pending in all six entries
        // and the old levels and moves.
        assertEquals(free, game.freePoints);
        assertArrayEquals(new byte[6], game.pendingPoints);
        assertArrayEquals(levels, game.fighters[0].levels);
        forwardTo(3);
        Phone.waitFor("the saved moves", () -> Arrays.equals(saved, moves()));
        discard();
    }

    @Test
    public void theNameGridStartsFromTheNameAndWritesItAfterTheFinisherWasEdited() throws Exception {
        openEditor();
        // Both texts are taken at open, so the checks below can tell that each grid appended B to
        // its own field only.
        String name = text(game.playerName);
        String finisher = text(game.editedFinisher);
        forwardTo(3);
        // Item 4 on the Moves screen opens the finisher's grid as phase 6.
        Phone.downTo(4);
        Phone.step(midlet.KEY_FIRE, "the finisher's letter grid", () -> game.phase == 6);
        typeB();
        Phone.waitFor("the moves", () -> game.phase == 3);
        assertEquals(finisher + "B", text(game.editedFinisher));
        // Steps back with the right soft key from phase 3 to 0 and waits at each step, because the
        // name grid opens from phase 0.
        for (int phase = 2; phase >= 0; phase--) {
            final int back = phase;
            Phone.press(midlet.KEY_SOFT_RIGHT);
            Phone.waitFor("editor phase " + back, () -> game.phase == back);
        }
        Phone.step(midlet.KEY_FIRE, "the name's letter grid", () -> game.phase == 5);
        // The name grid must start on row 0, holding the current name and not the finisher just
        // typed.
        assertEquals(name, text(game.nameEntry));
        assertEquals(0, game.gridRow);
        typeB();
        Phone.waitFor("the profile screen", () -> game.phase == 0);
        assertEquals(name + "B", text(game.playerName));
        assertEquals(finisher + "B", text(game.editedFinisher));
        save();
        assertEquals(name + "B", text(game.fighters[0].name));
        // Opening with false makes the test fail if the store does not exist. Record 7 must hold
        // the new name, and the store is closed after reading.
        RecordStore store = RecordStore.openRecordStore("WWERMS3d", false);
        assertEquals(name + "B", text(store.getRecord(7)));
        store.closeRecordStore();
        // If name and finisher were equal, the checks above could not tell which field a grid
        // wrote.
        assertFalse(name.equals(finisher));
    }

    /** In a letter grid: B (row 0, column 1), then OK (row 3). */
    static void typeB() throws Exception {
        // Column 1 of row 0 is B. Fire appends it, and inputLength rising by one confirms that.
        // Rows 1 to 3 are then stepped one at a time to reach OK, and the last Fire closes the
        // grid; the caller waits for the phase it returns to.
        Phone.step(midlet.KEY_RIGHT, "column 1", () -> game.gridColumn == 1);
        int length = game.inputLength;
        Phone.step(midlet.KEY_FIRE, "the letter", () -> game.inputLength == length + 1);
        for (int i = 1; i <= 3; i++) {
            final int row = i;
            Phone.step(midlet.KEY_DOWN, "row " + i, () -> game.gridRow == row);
        }
        Phone.press(midlet.KEY_FIRE);
    }

}
