package app;

import selmetro.core.GameMidlet;

/**
 * Test helper: stops the game's loop thread at the main menu (the game shows its interrupted screen) for a test that
 * changes what a running frame reads, and starts it again.
 */
public final class GameLoop {
    /**
     * Lets resume() do nothing unless stop() ran.
     */
    private static boolean stopped;

    public static void stop() throws Exception {
        GameMidlet midlet = Phone.start();
        Phone.mainMenu();
        // The loop leaves run() at the interrupted screen. Joining its thread keeps a running
        // frame from reading what the test changes. Threads listed in Phone.closed are not waited
        // for.
        midlet.pauseGame();
        Phone.waitFor("the interrupted screen", () -> midlet.game.state == 4);
        for (Thread thread : loopThreads())
            if (!Phone.closed.contains(thread))
                thread.join(5000);
        stopped = true;
    }

    static java.util.List<Thread> loopThreads() {
        java.util.List<Thread> loops = new java.util.ArrayList<Thread>();
        // Loop threads are found by a GameMidlet.run frame on their stack.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            for (StackTraceElement frame : thread.getStackTrace())
                if (frame.getClassName().equals(GameMidlet.class.getName()) && frame.getMethodName().equals("run"))
                    loops.add(thread);
        return loops;
    }

    /** Starts the loop again if stop() stopped it, and goes back to the main menu. */
    public static void resume() throws InterruptedException {
        if (!stopped)
            return;
        stopped = false;
        GameScreen game = Phone.game;
        Phone.midlet.startGame();
        // After the restart, Fire leaves the interrupted screen.
        Phone.press(Phone.midlet.KEY_FIRE);
        Phone.waitFor("the main menu", () -> game.state == 1 && game.subState == 0);
    }
}
