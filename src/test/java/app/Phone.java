package app;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import selmetro.core.GameMidlet;

/**
 * Test helper: runs the game in MicroEmulator's headless phone, once per test run, through its first-run screens
 * (French is picked, sound stays on) to the main menu, and presses its keys.
 */
public final class Phone {
    static GameMidlet midlet;
    static GameScreen game;
    static boolean sawLanguageList;
    static boolean sawSoundPrompt;
    static boolean frenchShownLive;
    static boolean mainMenuCursorMoved;
    /** The phone, and the sound prompt's highlighted entry at the last restart (0 on, 1 off) */
    static Common emulator;
    static int soundPromptIndex;
    /** Loop threads of games closed by restart(): the phone leaves them waiting for a repaint */
    static final java.util.Set<Thread> closed = new java.util.HashSet<Thread>();

    interface Condition {
        boolean holds();
    }

    public static synchronized GameMidlet start() throws Exception {
        if (midlet != null)
            return midlet;
        Thread phone = new Thread() {
            public void run() {
                Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "src/main/jad/MANIFEST.MF",
                        "selmetro.core.GameMidlet" });
            }
        };
        // Headless.main does not return, so a daemon thread lets the JVM exit when the tests end.
        phone.setDaemon(true);
        phone.start();
        waitFor("the midlet", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        emulator = (Common) MIDletBridge.getMicroEmulator();
        waitFor("the game", () -> midlet.game != null);
        game = midlet.game;
        waitFor("the first-run menus", () -> midlet.phase == 1 && game.confirmMenu != null);
        // Read before the first key press, which moves the screen on.
        sawLanguageList = game.firstRunState == 0;
        // The second entry of the language list; the wait on loadedLanguage == 1 confirms the pick
        // landed.
        press(midlet.KEY_DOWN);
        waitFor("French", () -> game.loadedLanguage == 1);
        // Checks the text bank was swapped while the game runs, not only after a restart.
        frenchShownLive = "Jouer".equals(new String(midlet.btpData[210]));
        press(midlet.KEY_FIRE);
        waitFor("the sound prompt", () -> game.firstRunState == 1);
        sawSoundPrompt = true;
        // step rather than press, so the frame that opens the main menu has passed before Down is
        // pressed.
        step(midlet.KEY_FIRE, "the main menu", () -> game.active && game.state == 1 && game.subState == 0 && !midlet.loadingPending);
        press(midlet.KEY_DOWN);
        waitFor("the cursor on item 1", () -> game.cursor == 1);
        press(midlet.KEY_UP);
        waitFor("the cursor back on item 0", () -> game.cursor == 0);
        mainMenuCursorMoved = true;
        return midlet;
    }

    /** Back to the main menu from whatever screen an earlier test left. */
    static void mainMenu() throws InterruptedException {
        game.requestedState = 1;
        game.requestedSubState = 0;
        waitFor("the main menu", () -> game.state == 1 && game.subState == 0);
    }

    /**
     * Leaves the game by the main menu's Exit, Yes, starts it again on the same phone (its record store kept), takes
     * the sound prompt's highlighted entry and waits for the main menu.
     */
    static GameMidlet restart() throws Exception {
        mainMenu();
        // At most 10 presses, so a menu that never reaches its last item cannot hang here; the
        // exit prompt wait below then times out instead.
        for (int i = 0; i < 10 && game.cursor != game.itemCount - 1; i++)
            press(midlet.KEY_UP);
        press(midlet.KEY_FIRE);
        waitFor("the exit prompt", () -> game.subState == 6);
        // Up moves the exit prompt's cursor onto Yes.
        press(midlet.KEY_UP);
        // Kept so the wait below can tell the closed midlet from its successor.
        GameMidlet old = midlet;
        press(midlet.KEY_FIRE);
        waitFor("the game to close", () -> MIDletBridge.getCurrentMIDlet() != old);
        // Collected before initMIDlet, so only the closed game's loop threads go into the set.
        closed.addAll(GameLoop.loopThreads());
        emulator.initMIDlet(true);
        waitFor("the game again", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet
                && ((GameMidlet) MIDletBridge.getCurrentMIDlet()).game != null);
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
        // Only the sound prompt is waited for here; pauseMenu != null makes sure its entries exist
        // before menuIndex is read.
        waitFor("the sound prompt", () -> midlet.phase == 1 && game.firstRunState == 1 && game.pauseMenu != null);
        soundPromptIndex = game.menuIndex;
        press(midlet.KEY_FIRE);
        waitFor("the main menu", () -> game.active && game.state == 1 && game.subState == 0 && !midlet.loadingPending);
        return midlet;
    }

    /** A key press, then the frames until it shows, and a few more: the frame that changes a screen drops the keys pressed meanwhile. */
    static void step(int key, String what, Condition until) throws InterruptedException {
        press(key);
        waitFor(what, until);
        sleep(150);
    }

    /** Down, one item at a time, from the highlighted item to the given one. */
    static void downTo(int item) throws InterruptedException {
        for (int i = game.cursor + 1; i <= item; i++) {
            final int next = i;
            step(midlet.KEY_DOWN, "item " + i, () -> game.cursor == next);
        }
    }

    /** Main menu, Options. */
    static void options() throws InterruptedException {
        mainMenu();
        downTo(2);
        step(midlet.KEY_FIRE, "the options", () -> game.subState == 3);
    }

    /**
     * Press and release back to back; the 120 ms pause gives the game loop a frame to see the key.
     */
    static void press(int key) {
        midlet.canvas.keyPressed(key);
        midlet.canvas.keyReleased(key);
        sleep(120);
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        // A 30 s deadline. Once the game exists, the failure names its state/subState to show
        // where it got stuck.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what
                        + (game == null ? "" : " in state " + game.state + "/" + game.subState));
            Thread.sleep(20);
        }
    }

    /**
     * Puts a fighter in the winning pose until the result screen shows: the game loop may still move a fighter on from
     * a state set between its frames.
     */
    static void win(Channel fighter, String screen, int subState) throws InterruptedException {
        waitFor(screen, () -> {
            // Reapplied on every poll during the fight phase, because a frame can move the fighter
            // out of the pose between polls.
            if (game.state == 0 && game.gameController.phase == 1 && fighter.state != 18)
                fighter.setState((byte) 18);
            return game.state == 1 && game.subState == subState;
        });
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
