/** Utility functions for 'enter' keys. */
public final class EnterKeys {
    public static boolean isSelectKey (int key) {
        // Both 10 and 12 count as select keys.
        return key == 10 || key == 12;
    }
}
