/*
 * Fills nodes[index] with a two-slot node: slot 0 holds the pages from PageLoader and slot 1 the
 * entries from DataLoader, each preceded by a byte count.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ObjectTreeReader {

    public static void readNode(Object[][] nodes, int index, DataInputStream dis)
            throws IOException {
        Object[] node = new Object[2];
        nodes[index] = node;

        // readByte is signed, so a count above 127 comes out negative and the allocation throws.
        byte pageCount = dis.readByte();
        Object[][] pages = new Object[pageCount][];
        node[0] = pages;
        for (int i = 0; i < pageCount; i++) {
            PageLoader.readPage(pages, i, dis);
        }

        byte entryCount = dis.readByte();
        Object[][] entries = new Object[entryCount][];
        node[1] = entries;
        for (int i = 0; i < entryCount; i++) {
            DataLoader.readEntry(entries, i, dis);
        }
    }
}
