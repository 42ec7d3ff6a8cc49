/*
 * String helpers for numbered placeholders, ints packed two chars each, Vector conversion and
 * boolean parsing.
 */
import java.util.Vector;

public final class StringUtils {
    /**
     * Each %iS is replaced with args[i]: "%0S of %1S" with {"a","b"} gives "a of b". Any %S left
     * afterwards becomes S.
     */
    public static String formatArgs(String s, String[] args) {
        for (int i = 0; i < args.length; ++i)
            s = replaceAll(s, (new StringBuffer()).append("%").append(i).append("S").toString(), args[i]);

        s = replaceAll(s, "%S", "S");
        return s;
    }

    public static String replaceAll(String str, String p1, String p2) {
        // Each pass searches again from the start of the string.
        int i;
        while ((i = str.indexOf(p1)) != -1)
            str = (new StringBuffer()).append(str.substring(0, i)).append(p2).append(str.substring(i + p1.length())).toString();

        return str;
    }

    public static int readIntAt(String str, int index) {
        // Each int takes two chars, high 16 bits first, so index 1 reads chars 2 and 3.
        return str.charAt(index << 1) << 16 | str.charAt((index << 1) + 1);
    }

    public static String[] toStringArray(Vector vec) {
        String[] ret = new String[vec.size()];

        for (int i = 0; i < ret.length; ++i)
            ret[i] = (String) vec.elementAt(i);

        return ret;
    }

    public static boolean parseBoolean(String str) {
        return str != null && str.toLowerCase().equals("true");
    }
}
