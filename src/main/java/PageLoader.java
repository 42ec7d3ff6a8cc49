/*
 * Reads pages from a stream and applies their rule lists to an entity. Each page is an Object[5]
 * array. Slot 0 holds two header bytes: a parent page id and a byte that PageController copies
 * into s[41]. Slots 1 to 3 hold rule lists read by VehicleAi.readEntry, and slot 4 holds
 * transition rules read by RuleReader. Entering, exiting and leaving a page run lists 1, 2 and 3,
 * after first running the list-3 chain of the page's parents. resolveTransition picks the next
 * page from slot 4, walking up the parent chain.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads page data and applies page rules.
 */
public final class PageLoader {

    public static final void readPage(Object[][] target, int i, DataInputStream in)
            throws IOException {
        // Slots 1 to 4 start as null and stay null whenever their count byte is 0 or less, so
        // callers must check for null before iterating.
        Object[] obj = target[i] = new Object[5];
        byte[] presence = new byte[2];
        obj[0] = presence;
        presence[0] = in.readByte();
        presence[1] = in.readByte();
        obj[1] = obj[2] = obj[3] = obj[4] = null;
        int j = 1;
        for (; j < 4; j++) {
            byte count = in.readByte();
            if (count > 0) {
                int[][] rules = new int[count][];
                obj[j] = rules;
                for (int k = 0; k < count; k++) {
                    VehicleAi.readEntry(rules, k, in);
                }
            } else {
                obj[j] = null;
            }
        }
        byte ruleCount = in.readByte();
        if (ruleCount > 0) {
            int[][] rules = new int[ruleCount][];
            obj[4] = rules;
            for (int k = 0; k < ruleCount; k++) {
                RuleReader.read(rules, k, in);
            }
        }
    }

    /* reset true only clears the rules' counters and marks them; else the parent page is applied, then the rules */
    private static void applyRules(int idx, Object[][] pages,
                                   Object[] state, int type,
                                   boolean reset) {
        Object[] page = pages[idx];
        byte[] presence = (byte[]) page[0];
        byte parentId = presence[0];
        // A parent is always applied with list 3, whatever list was asked for, and its own parent
        // first, so ancestors run from the root down; the reset pass never touches parents.
        if (!reset && parentId > -1) {
            applyRules(parentId, pages, state, 3, false);
        }
        int[][] rules = (int[][]) page[type];
        if (rules != null) {
            int len = rules.length;
            for (int k = 0; k < len; k++) {
                // Reset only zeroes the counter fields of rule kinds 5, 7 and 8 and then sets bit
                // 4096 in s[7]; other kinds hit continue, so the bit is set only when at least one
                // such rule exists.
                if (reset) {
                    int[] r = rules[k];
                    int[] s = (int[]) state[0];
                    switch (r[0]) {
                        case 5:
                            r[9] = 0;
                            r[11] = 0;
                            r[10]=0;
                            break;
                        case 7:
                            r[6]=0;
                            break;
                        case 8:
                            r[4]=0;
                            r[5]=0;
                            r[6]=0;
                            break;
                        default:
                            continue;
                    }
                    s[7] |= 4096;
                } else {
                    VehicleAi.updateState(rules[k], state);
                }
            }
        }
    }

    /**
     * Order matters: the parents' list 3 and this page's list 1 run first, then this page's list 3
     * counters are cleared so that leave starts from zero.
     */
    public static void enter(int idx, Object[][] pages, Object[] state) {
        applyRules(idx, pages, state, 1, false);
        applyRules(idx, pages, state, 3, true);
    }

    public static void exit(int idx, Object[][] pages, Object[] state) {
        applyRules(idx, pages, state, 2, false);
    }

    public static void leave(int idx, Object[][] pages, Object[] state) {
        applyRules(idx, pages, state, 3, false);
    }

    /**
     * The first matching rule wins and its index 1 is the target page. Only at a page with no
     * parent is an unmatched event 3 or 4 retried as 5. For example, if page 2 has parent 0 and
     * neither matches event 3, the retry with 5 checks page 0 alone. The result is -1 when nothing
     * matches.
     */
    public static int resolveTransition(int idx, Object[][] pages,
                                        Object[] state, int matchVal) {
        Object[] page = pages[idx];
        int[][] rules = (int[][]) page[4];
        if (rules != null) {
            int len = rules.length;
            for (int k = 0; k < len; k++) {
                if (RuleReader.check(rules[k], state, matchVal)) {
                    return rules[k][1];
                }
            }
        }
        byte[] presence = (byte[]) page[0];
        byte parentId = presence[0];
        if (parentId > -1) {
            return resolveTransition(parentId, pages, state, matchVal);
        }
        if (matchVal == 4 || matchVal == 3) {
            return resolveTransition(idx, pages, state, 5);
        }
        return -1;
    }

}
