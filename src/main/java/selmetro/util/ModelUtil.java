package selmetro.util;

import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;

/**
 * Helpers for the loaded models.
 */
public final class ModelUtil {

	/** Poses a mesh (and its skeleton) at the start of the game's timeline. */
	public static void prepareMesh(Mesh mesh) {
		mesh.animate(AnimationTimer.trackTime(0));
	}

	/**
	 * Gives the bone, and each bone below it with the user id of a node below anim, the tracks of
	 * the matching anim node in place of its own, driven by controller.
	 */
	public static void bindAnimation(Group anim, Group bone, AnimationController controller) {
		bind(anim, bone, controller);
	}

	private static void bind(Node anim, Node bone, AnimationController controller) {
		while (bone.getAnimationTrackCount() > 0)
			bone.removeAnimationTrack(bone.getAnimationTrack(0));
		for (int i = 0; i < anim.getAnimationTrackCount(); i++) {
			AnimationTrack track = anim.getAnimationTrack(i);
			AnimationTrack copy = new AnimationTrack(track.getKeyframeSequence(), track.getTargetProperty());
			copy.setController(controller);
			bone.addAnimationTrack(copy);
		}
		if (anim instanceof Group) {
			Group group = (Group) anim;
			for (int i = 0; i < group.getChildCount(); i++) {
				Node child = group.getChild(i);
				Object3D target = bone.find(child.getUserID());
				if (target instanceof Node)
					bind(child, (Node) target, controller);
			}
		}
	}
}
