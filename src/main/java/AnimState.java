import javax.microedition.lcdui.Graphics;

/**
 * The state of a piece walking the map's paths.
 *
 *
 * State layout (4 ints):
 *   state[0] = pathIndex      while active, a path index into LevelController.links; otherwise a node index into LevelController.sprites
 *   state[1] = active         whether it is moving
 *   state[2] = progress       0..path[11], the distance walked along the path
 *   state[3] = direction      the direction, which tells towards which node it walks
 */
public final class AnimState {

    /* Inactive, standing at the node with index pathIdx */
    public static final void setStart(int[] state, int pathIdx) {
        // Inactive with direction 8, so state[0] is read as a node index and state[2] keeps its
        // old value.
        state[0] = pathIdx;
        state[1] = 0;
        state[3] = 8;
    }

    /* Starts along the given path in the given direction */
    public static final void setStartWithDirection(int[] state, int pathIdx, int dir) {
        // Progress restarts at 0, so movement begins at whichever end the direction selects.
        state[0] = pathIdx;
        state[1] = 1;
        state[2] = 0;
        state[3] = dir;
    }

    /* Computes the current (fx,fy), fixed point with 1024 as one */
    public static final int[] computePosition(int[] state) {
        if (state[1] != 0) {
            int[] path = LevelController.links[state[0]];
            int[] p0, p1;
            // When the direction equals path[6], the walk runs from node path[3] to node path[7];
            // otherwise it runs the other way.
            if (state[3] == path[6]) {
                p0 = LevelController.sprites[path[3]];
                p1 = LevelController.sprites[path[7]];
            } else {
                p0 = LevelController.sprites[path[7]];
                p1 = LevelController.sprites[path[3]];
            }
            int[] r = new int[2];
            // Progress is scaled to a 0..1024 ratio of the length path[11]. For example, 50 of 200
            // gives 256. The long shift keeps large progress from overflowing, and path[11] must
            // not be 0.
            int ratio = (int) (((long) state[2] << 10) / path[11]);
            r[0] = DrawUtil.lerp(p0[1] << 10, p1[1] << 10, ratio);
            r[1] = DrawUtil.lerp(p0[2] << 10, p1[2] << 10, ratio);
            return r;
        }
        // When inactive, the position is the node's own coordinates, scaled by 1024.
        int[] node = LevelController.sprites[state[0]];
        int[] r = new int[2];
        r[0] = node[1] << 10;
        r[1] = node[2] << 10;
        return r;
    }

    public static final void draw(int[] state, int slot,
                                  Graphics g, int ox, int oy) {
        Sprite img = LevelController.buttonImages[slot];
        int[] pos = computePosition(state);
        // Shifting right by 10 turns fixed point back into pixels before the offset is added.
        img.draw(g, ox + (pos[0] >> 10), oy + (pos[1] >> 10),
                Graphics.HCENTER | Graphics.VCENTER);
    }

    /* Advances each frame: moves by speed f over ms milliseconds, and at a node goes on to the next one */
    public static final void advance(int[] state, int ms, int f) {
        if (state[1] == 0) return;
        int[] path = LevelController.links[state[0]];
        // Distance grows by f units per second. For example, f=120 and ms=50 adds 6. Integer
        // division drops remainders, so a slow speed over a short frame can add 0.
        state[2] += f * ms / 1000;
        if (state[2] > path[11]) {
            int endIdx = state[3] == path[2] ? 3 : 7;
            int nextNode = path[endIdx];
            int[] node = LevelController.sprites[nextNode];
            // When node[0] is 0 the walk continues along the first linked path, in slot order
            // 0..7, that is not -1 and is not the way back. If there is none, the state stays past
            // the path end.
            if (node[0] == 0) {
                int oppDir = Direction.opposite(state[3]);
                for (int i = 0; i != 8; i++) {
                    int p = node[3 + i];
                    if (p != -1 && i != oppDir) {
                        AnimState.setStartWithDirection(state, p, i);
                        break;
                    }
                }
            } else {
                // Any other node stops the walk, leaving the state inactive at that node.
                AnimState.setStart(state, nextNode);
            }
        }
    }

    /***************** Saving / restoring the state ******************/
    public static final void saveState(int[] src, int[] dst, int offset) {
        // The destination needs room for offset+4 entries.
        dst[offset] = src[0];
        dst[offset + 1] = src[1];
        dst[offset + 2] = src[2];
        dst[offset + 3] = src[3];
    }

    public static final void restoreState(int[] dst, int[] src, int offset) {
        dst[0] = src[offset];
        dst[1] = src[offset + 1];
        dst[2] = src[offset + 2];
        dst[3] = src[offset + 3];
    }

}
