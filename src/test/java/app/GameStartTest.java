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
        assertTrue(Phone.mainMenuCursorMoved);
    }

    @Test
    public void secondRunSkipsTheLanguageListAndKeepsTheLanguage() throws Exception {
        GameScreen game = midlet.game;
        Phone.waitFor("the menus", () -> game.state == 1);
        midlet.pauseGame();
        Phone.waitFor("the interrupted screen", () -> game.state == 4);
        GameScreen second = new GameScreen(midlet);
        assertTrue(second.selectLanguage());
        second.initMenu();
        assertEquals(1, second.firstRunState);
        assertEquals(1, second.difficulty);
        midlet.startGame();
        Phone.press(midlet.KEY_FIRE);
        Phone.waitFor("the menus again", () -> game.state == 1);
    }
}
