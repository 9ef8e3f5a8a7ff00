package app;

import static org.junit.Assert.assertEquals;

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

    @Test
    public void createdWrestlerGetsTheTypedNameAndIsSaved() throws Exception {
        Phone.mainMenu();
        Phone.press(midlet.KEY_DOWN);
        Phone.press(midlet.KEY_FIRE);
        Phone.waitFor("the editor", () -> game.subState == 2 && game.phase == 0);
        Phone.press(midlet.KEY_FIRE);
        Phone.waitFor("the letter grid", () -> game.phase == 5);
        Phone.press(midlet.KEY_RIGHT);
        Phone.press(midlet.KEY_FIRE);
        Phone.press(midlet.KEY_DOWN);
        Phone.press(midlet.KEY_DOWN);
        Phone.press(midlet.KEY_DOWN);
        Phone.press(midlet.KEY_FIRE);
        Phone.waitFor("the profile screen", () -> game.phase == 0);
        assertEquals("B", new String(game.keyA).trim());
        for (int phase = 1; phase <= 4; phase++) {
            final int next = phase;
            Phone.press(midlet.KEY_SOFT_LEFT);
            Phone.waitFor("editor phase " + next, () -> game.phase == next);
        }
        Phone.press(midlet.KEY_FIRE);
        Phone.waitFor("the main menu", () -> game.state == 1 && game.subState == 0);
        assertEquals("B", new String(game.fighters[0].name).trim());
        RecordStore store = RecordStore.openRecordStore("WWERMS3d", false);
        assertEquals("B", new String(store.getRecord(7)).trim());
        store.closeRecordStore();
    }
}
