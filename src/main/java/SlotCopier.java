/**
 * Saves arrayA[2] into stack[i + 4] and restores it from there, alongside the AnimState data that
 * uses base index i.
 */
public final class SlotCopier {

    public static final void pushState(int[] arrayA, int[] state, int[] stack, int i) {
        stack[i + 4] = arrayA[2];
        final int si = i + 0;
        AnimState.saveState(state, stack, si);
    }

    public static final void popState(int[] arrayA, int[] state, int[] stack, int i) {
        arrayA[2] = stack[i + 4];
        final int si = i + 0;
        AnimState.restoreState(state, stack, si);
    }
}
