package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import selmetro.core.GameMidlet;

public class GameStartTest {
    static GameMidlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start();
    }

    @Test
    public void firstRunAsksLanguageAndSoundThenShowsTheMainMenu() throws Exception {
        assertTrue(Phone.sawLanguageList);
        assertTrue(Phone.frenchShownLive);
        assertTrue(Phone.sawSoundPrompt);
        assertTrue(midlet.btpData.length >= 1013);
        assertEquals("Jouer", new String(midlet.btpData[210]));
        GameScreen game = midlet.game;
        assertEquals(0, game.cursor);
        Phone.press(midlet.KEY_DOWN);
        Phone.waitFor("the cursor on item 1", () -> game.cursor == 1);
        Phone.press(midlet.KEY_UP);
        Phone.waitFor("the cursor back on item 0", () -> game.cursor == 0);
    }

    @Test
    public void secondRunSkipsTheLanguageListAndKeepsTheLanguage() throws Exception {
        GameScreen second = new GameScreen(midlet);
        assertTrue(second.selectLanguage());
        second.initMenu();
        assertEquals(1, second.firstRunState);
        assertEquals(1, second.difficulty);
    }
}
