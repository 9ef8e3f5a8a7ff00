package app;

import org.microemu.MIDletBridge;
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
        phone.setDaemon(true);
        phone.start();
        waitFor("the midlet", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        waitFor("the game", () -> midlet.game != null);
        game = midlet.game;
        waitFor("the first-run menus", () -> midlet.phase == 1 && game.confirmMenu != null);
        sawLanguageList = game.firstRunState == 0;
        press(midlet.KEY_DOWN);
        waitFor("French", () -> game.difficulty == 1);
        frenchShownLive = "Jouer".equals(new String(midlet.btpData[210]));
        press(midlet.KEY_FIRE);
        waitFor("the sound prompt", () -> game.firstRunState == 1);
        sawSoundPrompt = true;
        press(midlet.KEY_FIRE);
        waitFor("the main menu", () -> game.active && game.state == 1 && game.subState == 0 && !midlet.loadingPending);
        press(midlet.KEY_DOWN);
        waitFor("the cursor on item 1", () -> game.cursor == 1);
        press(midlet.KEY_UP);
        waitFor("the cursor back on item 0", () -> game.cursor == 0);
        mainMenuCursorMoved = true;
        return midlet;
    }

    /** Back to the main menu from whatever screen an earlier test left. */
    static void mainMenu() throws InterruptedException {
        game.screenMode = 1;
        game.nextMenuState = 0;
        waitFor("the main menu", () -> game.state == 1 && game.subState == 0);
    }

    static void press(int key) {
        midlet.canvas.keyPressed(key);
        midlet.canvas.keyReleased(key);
        sleep(120);
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what
                        + (game == null ? "" : " in state " + game.state + "/" + game.subState));
            Thread.sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
