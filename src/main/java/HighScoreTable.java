/*
 * Keeps a five-entry score table, sorted from high to low, in static arrays. load and save read
 * and write entryCount and then five name and score pairs in the same order, so the two formats
 * must stay in step. addScore uses findInsertIndex to pick a slot, then shifts lower entries down
 * and drops the last one.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class HighScoreTable {

    private static int[] scores = new int[5];
    private static String[] names = new String[5];
    public static int entryCount = 0;


    public static void load(DataInputStream stream) throws IOException {
        entryCount  = stream.readInt();
        for (int i = 0; i < 5; i++) {
            names[i] = stream.readUTF();
            scores[i] = stream.readInt();
        }
    }

    public static void save(DataOutputStream stream) throws IOException {
        stream.writeInt(entryCount);
        for (int i = 0; i < 5; i++) {
            stream.writeUTF(names[i]);
            stream.writeInt(scores[i]);
        }
    }
    

    public static void fillDefaults(String name) {
        for (int i = 0; i < 5; i++) {
            // This gives scores 50, 40, 30, 20, 10, so the table starts out sorted.
            scores[i] = (5 - i) * 10;
            names[i] = new StringBuffer().append(name).append(" ").append(i + 1).toString();
        }
    }
    

    public static void addScore(int score, String name) {
        int index = findInsertIndex(score);
        if (index == 5) {
            return;
        }
        for (int j = 4; j > index; j--) {
            scores[j] = scores[j - 1];
            names[j] = names[j - 1];
        }
        scores[index] = score;
        names[index] = name;
    }
    

    /**
     * Scans from the bottom for the slot where scores[j] < score <= scores[j-1]. For example, with
     * 50, 40, 30, 20, 10, a score of 35 returns 2, and a tie of 30 returns 3, below the existing
     * entry. A score not above scores[4] returns 5, which means it is rejected.
     */
    private static int findInsertIndex(int score) {
        for (int j = 4; j > 0; j--) {
            if (score > scores[j] && score <= scores[j - 1]) {
                return j;
            }
        }
        return score > scores[0] ? 0 : 5;
    }

    /**
     * Returns the live array, so a caller that writes to it changes the table.
     */
    public static String[] getNames() {
        return names;
    }
    public static int[] getScores() {
        return scores;
    }
}
