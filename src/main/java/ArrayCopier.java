/**
 * Helpers for rectangles stored as four consecutive ints (x, y, width, height) starting at an
 * offset inside int arrays. copyRect copies one such block. intersect clips one rectangle against
 * another by working on edge coordinates.
 */
public final class ArrayCopier {
    public static int[] copyRect(int[] out, int outOff, int[] src, int srcOff) {
        for(int i = 0; i < 4; ++i) {
            out[outOff + i] = src[srcOff + i];
        }

        return out;
    }

    // Writes the intersection of two x, y, width, height rectangles to out (if given) and tells whether it is non-empty.
    public static boolean intersect(int[] out, int outOff, int[] r1, int r1Off, int[] r2, int r2Off) {
        int r1x = r1[r1Off + 0x0];
        int r1y = r1[r1Off + 0x1];
        int r1r = r1[r1Off + 0x2] + r1x;
        int r1b = r1[r1Off + 0x3] + r1y;
        int r2x = r2[r2Off + 0x0];
        int r2y = r2[r2Off + 0x1];
        int r2r = r2[r2Off + 0x2] + r2x;
        int r2b = r2[r2Off + 0x3] + r2y;
        if(r1x < r2x) {
            r1x = r2x;
        }

        if(r1y < r2y) {
            r1y = r2y;
        }

        if(r1r > r2r) {
            r1r = r2r;
        }

        if(r1b > r2b) {
            r1b = r2b;
        }

        // Turns the clipped right and bottom edges back into width and height; e.g. 0,0,10,10
        // against 5,5,10,10 clips to edges 5,5,10,10 and gives 5,5,5,5.
        r1r -= r1x;
        r1b -= r1y;
        if(out != null) {
            out[outOff + 0x0] = r1x;
            out[outOff + 0x1] = r1y;
            out[outOff + 0x2] = r1r;
            out[outOff + 0x3] = r1b;
        }

        // Disjoint or merely touching rectangles leave a zero or negative size, which is still
        // written to out but reported as false.
        if(r1r <= 0x0 || r1b <= 0x0) {
            return false;
        } else {
            return true;
        }
    }
}
