/**
 * Holds three constant tables and no logic. modeEventMasks and animationIndex each have seven
 * rows, and each animationIndex row holds twenty byte indices. Every animations row starts with a
 * count of the ints after it, either one or two. animationIndex values run from 0 to 32, plus 34,
 * which lies past the last of the 33 animations rows.
 */
public final class DataTables {
   public static short[] modeEventMasks = new short[]{2835, 4947, 14109, 5075, 33, 0, 0};
   public static int[][] animations = new int[][]{{1, 2359325}, {1, 2359324}, {1, 2359317}, {2, 1507350, 1638424}, {1, 1769498}, {1, 2359326}, {1, 2}, {2, 262147, 393221}, {2, 524295, 655369}, {1, 2359328}, {1, 2031660}, {1, 65580}, {2, 262188, 393260}, {2, 524332, 655404}, {1, 2359328}, {1, 2359341}, {1, 2359341}, {1, 2359312}, {1, 2359313}, {1, 2359314}, {1, 2359315}, {1, 2359316}, {1, 2359307}, {1, 2359308}, {1, 2359309}, {1, 2359310}, {1, 2359311}, {1, 2359329}, {1, 2031618}, {1, 2359330}, {1, 2359331}, {1, 2359333}, {1, 2359334}};
   public static byte[][] animationIndex = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 34, 34, 34, 34, 34, 34, 28, 29, 30, 34}, {0, 1, 2, 3, 4, 10, 11, 12, 13, 14, 34, 34, 34, 34, 34, 34, 28, 34, 30, 34}, {0, 1, 2, 3, 4, 15, 16, 12, 13, 14, 22, 23, 24, 25, 26, 27, 28, 34, 30, 31}, {0, 1, 2, 3, 4, 10, 11, 12, 13, 14, 22, 23, 24, 34, 26, 27, 28, 34, 30, 34}, {32, 32, 32, 32, 19, 32, 17, 18, 18, 19, 34, 34, 34, 34, 34, 34, 34, 34, 30, 34}, {0, 1, 34, 34, 34, 20, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 30, 34}, {0, 1, 34, 34, 34, 21, 34, 34, 8, 34, 34, 34, 34, 34, 34, 34, 34, 34, 30, 34}};
}
