package app;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;

import app.controllers.GameController;

/**
 * Test helper: a match of its own on the running game, between copies of two roster wrestlers with meshes of their
 * own, driven frame by frame by the test. It is set up from the main menu, where the game runs no match of its own;
 * close() gives the game back its camera, its bout start time, its items and the roster's incomingAttacks.
 */
final class Bout {
    final GameController match;
    final Channel player;
    final Channel rival;
    private final long startTime;
    private final AttackInfo[] cards = new AttackInfo[2];
    private final Screen[] items = GameController.items;

    Bout(int first, int second) throws Exception {
        Phone.start();
        Phone.mainMenu();
        startTime = Phone.game.startTime;
        // A move started in the bout is shown to the roster wrestlers 0 and 1 as their incomingAttack.
        cards[0] = Phone.game.channels[0].incomingAttack;
        cards[1] = Phone.game.channels[1].incomingAttack;
        // A new controller clears the items shared by all controllers; close() puts the game's back.
        match = new GameController();
        player = copy(Phone.game.fighters[first]);
        rival = copy(Phone.game.fighters[second]);
        match.init(Phone.game);
        match.setPinDifficulty((byte) 20);
        match.startMatch(player, rival);
        match.startFight();
    }

    static Channel copy(Channel wrestler) throws Exception {
        Channel copy = new Channel(Phone.game);
        System.arraycopy(wrestler.levels, 0, copy.levels, 0, copy.levels.length);
        System.arraycopy(wrestler.moves, 0, copy.moves, 0, copy.moves.length);
        System.arraycopy(wrestler.texturePieces, 0, copy.texturePieces, 0, copy.texturePieces.length);
        copy.setMesh((Mesh) Loader.load("/WWE_MeshSkel_HighResUV.m3g")[0]);
        return copy;
    }

    /** One game frame: both wrestlers' animations, then the match. */
    boolean frame() {
        player.updateAnimation();
        rival.updateAnimation();
        return match.update();
    }

    /** Frames until the condition holds, at most 200. */
    void frames(Phone.Condition until) {
        for (int i = 0; i < 200 && !until.holds(); i++)
            frame();
    }

    void close() {
        ((Group) Phone.game.world).removeChild(match.camera);
        Phone.game.world.setActiveCamera(Phone.game.gameController.camera);
        Phone.game.startTime = startTime;
        Phone.game.channels[0].incomingAttack = cards[0];
        Phone.game.channels[1].incomingAttack = cards[1];
        GameController.items = items;
    }
}
