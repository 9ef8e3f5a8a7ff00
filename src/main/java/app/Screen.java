package app;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;

import selmetro.util.AnimationPlayer;

/**
 * A prop of the no-rules matches (a chair or a can). GameScreen keeps one loaded model of each
 * kind (itemModels); GameController.spawnItems makes the props of a match from them.
 */
public class Screen {
    /** Kind: 0 chair, 1 can; the row of GameScreen.itemAnimations it plays. */
    public byte kind;
    /** The other kind (1 for the chair, 0 for the can); picks the state a throw gives the prop. */
    public byte otherKind;
    public Mesh mesh;
    /** The node placed in the scene; it holds the mesh. */
    public Group node = new Group();
    /** The prop's shadow node; the placeholder models have no shadow art, so it is an empty group. */
    public Node shadow = new Group();
    public AnimationPlayer animator = new AnimationPlayer();
    /** Ground position. */
    public short[] pos = new short[3];
    public boolean inRing = true;
    /** Set while a fighter holds the prop. */
    public boolean isHeld;
    /** Animation state 0 to 10, the column of GameScreen.itemAnimations it plays. */
    public byte state;

    /** Takes the kind, node, mesh and animator of a loaded model. */
    public void load(Screen model) {
        // Only references are taken. Props loaded from one model share its node, mesh and
        // animator, so moving or animating one moves all of them. pos, inRing, isHeld and state
        // stay this prop's own.
        kind = model.kind;
        otherKind = model.otherKind;
        mesh = model.mesh;
        node = model.node;
        shadow = model.shadow;
        animator = model.animator;
    }

    /**
     * Keeps pos and the scene node in step. Writing pos directly leaves the node where it was.
     */
    public void setPosition(short x, short y, short z) {
        pos[0] = x;
        pos[1] = y;
        pos[2] = z;
        node.setTranslation(x, y, z);
    }
}
