/*
 * Checks what happens when the game starts in the emulator. The first run asks for a language and
 * sound, later runs keep the saved language and sound choice, music and a sound share the players,
 * and the operator build links to more games. Tests share the midlet that Phone.start returns.
 * Tests that swap players or the emulator, or restart with other properties, put the originals
 * back in finally blocks so later tests find the usual game.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;

import selmetro.core.GameMidlet;

public class GameStartTest {
    static GameMidlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start();
    }

    @Test
    public void firstRunAsksLanguageAndSoundThenShowsTheMainMenu() throws Exception {
        // Phone records these flags while it drives the first run. Slot 210 holding French text
        // shows the chosen language stayed loaded, and the length check covers every slot the
        // tests read.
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
        // Paused so the running screen stands still while a second GameScreen on the same midlet
        // reads the stored settings.
        midlet.pauseGame();
        Phone.waitFor("the interrupted screen", () -> game.state == 4);
        GameScreen second = new GameScreen(midlet);
        assertTrue(second.selectLanguage());
        second.initMenu();
        // firstRunState 1 and loadedLanguage 1 show the stored choice was found, so the language
        // list is skipped.
        assertEquals(1, second.firstRunState);
        assertEquals(1, second.loadedLanguage);
        // startGame resumes the game, and Fire leaves the interrupted screen.
        midlet.startGame();
        Phone.press(midlet.KEY_FIRE);
        Phone.waitFor("the menus again", () -> game.state == 1);
    }

    /** Options, sound on or off, Back (which saves the options). */
    static void sound(boolean on) throws Exception {
        GameMidlet midlet = Phone.midlet;
        GameScreen game = Phone.game;
        Phone.options();
        // Fire toggles sound, so it is pressed only when the setting differs from the wanted
        // value; otherwise a correct setting would be flipped.
        if (game.musicOn != on)
            Phone.step(midlet.KEY_FIRE, "sound " + on, () -> game.musicOn == on);
        // Item 5 of the options is Back, which saves them.
        Phone.downTo(5);
        Phone.step(midlet.KEY_FIRE, "the main menu", () -> game.state == 1 && game.subState == 0);
    }

    @Test
    public void theSoundPromptStartsOnTheChoiceSavedLastTime() throws Exception {
        sound(false);
        midlet = Phone.restart();
        // After a restart the prompt starts on 1 when sound was saved off and on 0 when it was
        // saved on.
        assertEquals(1, Phone.soundPromptIndex);
        assertFalse(midlet.game.musicOn);
        sound(true);
        midlet = Phone.restart();
        assertEquals(0, Phone.soundPromptIndex);
        assertTrue(midlet.game.musicOn);
    }

    /** A player that keeps only whether it is started (400) or not (300), and counts its rewinds. */
    static Player player(int[] rewinds) {
        // The proxy sets the one flag on start and clears it on stop. setMediaTime returns the
        // rewind count and then raises it. getState answers from the flag, and every other call
        // returns null.
        boolean[] started = new boolean[1];
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("start") || method.getName().equals("stop"))
                        started[0] = method.getName().equals("start");
                    else if (method.getName().equals("setMediaTime"))
                        return (long) rewinds[0]++;
                    return method.getName().equals("getState") ? (started[0] ? 400 : 300) : null;
                });
    }

    @Test
    public void theMusicPlaysOnWhileItIsAskedForEachFrameAndStopsForASound() throws Exception {
        // The loop is stopped so no frame calls startPlayer between these direct calls.
        GameLoop.stop();
        GameScreen game = midlet.game;
        Player[] players = game.players.clone();
        boolean music = game.musicOn;
        int[] rewinds = new int[1];
        try {
            game.musicOn = true;
            game.players[0] = player(rewinds);
            game.players[2] = player(new int[1]);
            game.startPlayer(0);
            // A second startPlayer(0) on a player already started must not rewind it, so the count
            // stays 0. Starting slot 2 then stops slot 0 (300) and starts slot 2 (400).
            game.startPlayer(0);
            assertEquals(0, rewinds[0]);
            game.startPlayer(2);
            assertEquals(300, game.players[0].getState());
            assertEquals(400, game.players[2].getState());
        } finally {
            // Puts back the real players, the music flag and activeSlot -1 before resuming,
            // whether or not the asserts passed.
            System.arraycopy(players, 0, game.players, 0, players.length);
            game.musicOn = music;
            game.activeSlot = -1;
            GameLoop.resume();
        }
    }

    /** From the main menu of the operator build, its sixth item: the game link. */
    static void gameLink() throws Exception {
        Phone.downTo(5);
        Phone.press(Phone.midlet.KEY_FIRE);
    }

    /** Starts the game again with the build's application properties GameSelect and GameLinkEnabled set as given. */
    static GameMidlet restartWith(String select, String link) throws Exception {
        // Replaces the default GameSelect and GameLinkEnabled lines in the manifest and writes the
        // result to a temporary .jad. A line that is not present leaves the text unchanged.
        String properties = new String(Files.readAllBytes(Paths.get("src/main/jad/MANIFEST.MF")), "UTF-8")
                .replace("GameSelect: none", "GameSelect: " + select)
                .replace("GameLinkEnabled: false", "GameLinkEnabled: " + link);
        File file = File.createTempFile("operator", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), properties.getBytes("UTF-8"));
        // Common's private propertiesJad is swapped by reflection so the restart reads the
        // temporary file. It is set back in finally so later restarts use the build's file.
        Field jad = Common.class.getDeclaredField("propertiesJad");
        jad.setAccessible(true);
        Object buildJad = jad.get(Phone.emulator);
        jad.set(Phone.emulator, file.toURI().toString());
        try {
            return Phone.restart();
        } finally {
            jad.set(Phone.emulator, buildJad);
        }
    }

    @Test
    public void theOperatorBuildLinksToMoreGamesFromTheMainMenu() throws Exception {
        try {
            midlet = restartWith("gmgwo", "false");
            GameScreen game = midlet.game;
            // With the link off, the menu has 8 items and slot 977 must equal the GameLinkName-fr
            // property, decoded as ISO-8859-1. The link then opens a splash screen (subState 29),
            // which the right soft key leaves.
            assertEquals(8, game.itemCount);
            assertEquals(midlet.getAppProperty("GameLinkName-fr"), new String(midlet.btpData[977], "ISO-8859-1"));
            gameLink();
            Phone.waitFor("the splash screen", () -> game.subState == 29);
            Phone.step(midlet.KEY_SOFT_RIGHT, "the main menu", () -> game.subState == 0);

            midlet = restartWith("gmgwo", "true");
            String[] asked = new String[1];
            // With the link on, a proxy emulator passes every call through except platformRequest.
            // That call records the URL and returns false.
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
                        if (!method.getName().equals("platformRequest"))
                            return method.invoke(Phone.emulator, args);
                        asked[0] = (String) args[0];
                        return false;
                    }));
            gameLink();
            Phone.waitFor("the link", () -> asked[0] != null);
            assertEquals(midlet.getAppProperty("GameUrl-fr"), asked[0]);
        } finally {
            // Puts the real emulator back and restarts with the build's own properties.
            MIDletBridge.setMicroEmulator(Phone.emulator);
            midlet = Phone.restart();
        }
    }
}
