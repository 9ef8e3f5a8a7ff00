/* Stand-in for the JSR-184 API (javax.microedition.m3g): the members the game calls, scene graph kept, no drawing. */
package javax.microedition.m3g;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Loads model files from the classpath (as Class.getResourceAsStream). The stand-in reads its own
 * plain text format instead of binary M3G files:
 *
 * <pre>
 * One statement per line, words separated by blanks; empty lines and lines starting with '#'
 * are skipped. ID is the object's user id.
 *   mesh ID [N]      opens a Mesh with N submeshes (default 1), each with its own Appearance
 *   skin ID [N]      opens a SkinnedMesh; the first group opened inside it is its skeleton
 *   group ID         opens a Group
 *   end              closes the innermost open object
 *   translate X Y Z  sets the translation of the innermost open object
 *   orient A X Y Z   sets its orientation: A degrees about the axis X Y Z
 *   track P I D K    adds an animation track to the innermost open object: property P
 *                    (translation or orientation), interpolation I (linear, spline, squad or
 *                    step), duration D, K keyframes; valid range all keys, repeat mode constant
 *   key T V...       the next keyframe of the last track: time T, then x y z (translation) or a
 *                    quaternion x y z w (orientation)
 * </pre>
 *
 * An object opened inside a group becomes its next child. Objects opened outside any other are
 * returned, in file order. All tracks of one file share one new AnimationController.
 */
public class Loader {

    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        // M3G treats the name as a URI, such as an http one; here it is always a classpath
        // resource.
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException("model not found: " + name);
        Vector roots = new Vector();
        Vector open = new Vector();
        AnimationController controller = new AnimationController();
        KeyframeSequence keys = null;
        int keyCount = 0;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] w = line.trim().split("\\s+");
                if (w[0].length() == 0 || w[0].startsWith("#"))
                    continue;
                Object3D top = open.isEmpty() ? null : (Object3D) open.lastElement();
                if (w[0].equals("mesh") || w[0].equals("skin") || w[0].equals("group")) {
                    int submeshes = w.length > 2 ? Integer.parseInt(w[2]) : 1;
                    Node node = w[0].equals("group") ? new Group()
                            : w[0].equals("mesh") ? new Mesh(submeshes) : new SkinnedMesh(submeshes);
                    node.userID = Integer.parseInt(w[1]);
                    if (top == null)
                        roots.addElement(node);
                    else if (top instanceof Group)
                        ((Group) top).addChild(node);
                    else if (top instanceof SkinnedMesh && ((SkinnedMesh) top).getSkeleton() == null)
                        ((SkinnedMesh) top).setSkeleton((Group) node);
                    else
                        throw new IOException("no place for a child: " + line);
                    open.addElement(node);
                } else if (w[0].equals("end")) {
                    open.removeElementAt(open.size() - 1);
                } else if (w[0].equals("translate")) {
                    ((Transformable) top).setTranslation(number(w[1]), number(w[2]), number(w[3]));
                } else if (w[0].equals("orient")) {
                    ((Transformable) top).setOrientation(number(w[1]), number(w[2]), number(w[3]), number(w[4]));
                } else if (w[0].equals("track")) {
                    boolean orientation = w[1].equals("orientation");
                    if (!orientation && !w[1].equals("translation"))
                        throw new IOException("unknown property: " + line);
                    keys = new KeyframeSequence(Integer.parseInt(w[4]), orientation ? 4 : 3, interpolation(w[2]));
                    keys.setDuration(Integer.parseInt(w[3]));
                    keyCount = 0;
                    AnimationTrack track = new AnimationTrack(keys,
                            orientation ? AnimationTrack.ORIENTATION : AnimationTrack.TRANSLATION);
                    track.setController(controller);
                    top.addAnimationTrack(track);
                } else if (w[0].equals("key")) {
                    float[] value = new float[w.length - 2];
                    for (int i = 0; i < value.length; i++)
                        value[i] = number(w[i + 2]);
                    keys.setKeyframe(keyCount++, Integer.parseInt(w[1]), value);
                } else {
                    throw new IOException("unknown statement: " + line);
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("bad model file " + name + ": " + e);
        } finally {
            in.close();
        }
        if (!open.isEmpty())
            throw new IOException("bad model file " + name + ": missing end");
        Object3D[] objects = new Object3D[roots.size()];
        roots.copyInto(objects);
        return objects;
    }

    private static float number(String word) {
        return Float.parseFloat(word);
    }

    private static int interpolation(String word) throws IOException {
        if (word.equals("linear"))
            return KeyframeSequence.LINEAR;
        if (word.equals("spline"))
            return KeyframeSequence.SPLINE;
        if (word.equals("squad"))
            return KeyframeSequence.SQUAD;
        if (word.equals("step"))
            return KeyframeSequence.STEP;
        throw new IOException("unknown interpolation: " + word);
    }
}
