/**
 * Helpers for the 8 directions.
 */
public final class Direction {

    public static final int opposite(int dir) {
        // Adds half a turn. For example, 1 gives 5 and 6 gives 2. Negative input gives a negative
        // result.
        return (dir + 4) % 8;
    }

}
