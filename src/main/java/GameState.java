/**
 * Static storage for saved map state, visited flags, a pending queue and three byte levels.
 */
public final class GameState {
    public static int[] savedMapState = new int[399];
    public static boolean[][] visited = new boolean[3][6];
    public static int savedLevelIndex, savedMeterValue, savedPendingTail;
    public static int[][] savedPendingQueue = new int[10][3];

    public static byte dropLevel, throwLevel, launchLevel;
}
