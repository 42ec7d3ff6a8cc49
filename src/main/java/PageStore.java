/*
 * Keeps one RMS record store per page, each named from its page number. Every method opens the
 * store, does one operation and closes it again. RecordStoreException is swallowed throughout, so
 * a failure only shows as a false, null or zero result.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Record store helpers for the saved pages.
 */
public final class PageStore {

    public static void openPages(int count) {
        // Each store is first opened without creating it; openStore creates it only when that open
        // fails.
        for (int i = count - 1; i >= 0; i--) {
            openStore(pageStoreName(i), false);
        }
    }

    private static void openStore(String name, boolean create) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, create);
            closeStore(rs);
        } catch (RecordStoreException e) {
            closeStore(rs);
            // The create flag ends the recursion after one retry, so a store that cannot be
            // created is silently left absent.
            if (create) return;
            openStore(name, true);
        }
    }

    private static String pageStoreName(int page) {
        // Page 3, for example, gives the name "trans.1p_3".
        return new StringBuffer().append("trans.1p").append("_")
                .append(String.valueOf(page)).toString();
    }

    /**
     * A failed delete, such as for a store that does not exist, is ignored, and an empty store is
     * created in either case.
     */
    public static void deletePage(int page) {
        String name = pageStoreName(page);
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
        openStore(name, true);
    }

    public static boolean hasPage(int page) {
        RecordStore rs = null;
        int count = 0;
        try {
            rs = RecordStore.openRecordStore(pageStoreName(page), false);
            count = rs.getNumRecords();
        } catch (RecordStoreException e) {
        }
        closeStore(rs);
        // This is true only when the store opened and holds at least one record; a missing store
        // counts as no page.
        return count != 0;
    }

    public static byte[] readRecord(int page, int recordId) {
        RecordStore rs = null;
        byte[] buf = null;
        try {
            rs = RecordStore.openRecordStore(pageStoreName(page), false);
            // The result is null when the store is missing or the record id is not present.
            buf = rs.getRecord(recordId);
        } catch (RecordStoreException e) {
        }
        closeStore(rs);
        return buf;
    }

    public static boolean writeRecord(int page, int recordId, byte[] data) {
        boolean ok = false;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(pageStoreName(page), false);
            rs.setRecord(recordId, data, 0, data.length);
            ok = true;
        } catch (InvalidRecordIDException e) {
            try {
                // When recordId is not a valid id, the data is appended instead, and the store
                // assigns the new id, which need not equal recordId.
                rs.addRecord(data, 0, data.length);
                ok = true;
            } catch (RecordStoreException e2) {
            }
        } catch (RecordStoreException e) {
        }
        closeStore(rs);
        return ok;
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }
}
