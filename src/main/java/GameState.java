/**
 * Global progress and session values shared between screens.
 */
public final class GameState {
    public static int[] counters = new int[399];
    public static boolean[][] visited = new boolean[3][6];
    public static int score, lives, timer;
    public static int[][] slotData = new int[10][3];

    public static byte modeFlag, stateByte, typeByte;
}
