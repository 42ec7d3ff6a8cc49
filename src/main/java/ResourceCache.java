/**
 * Caches and loads a stage's resources.
 */
public final class ResourceCache {

    /**
     * The actions of loadResources.
     */
    public static final int RESET = -2000000008;
    public static final int LOAD_TYPE = -2000000006;

    /**
     * Only sprites is filled by loadResources; the byte arrays are only cleared there, by RESET.
     */
    public static Sprite[] sprites;
    public static byte[] spriteData;
    public static byte[] collisionData;
    public static byte[] mapData;
    public static byte[] tileData;

    public static void loadResources(int action, int stage) {
        int i;

        switch (action) {
            case RESET:
                i = 0;
                sprites = null;
                spriteData = null;
                collisionData = null;
                mapData = null;
                tileData = null;

                break;
            case LOAD_TYPE:
                // One table is loaded per count in entries[stage][1], from ids at entries[stage][2
                // + i]; each table is released right after reading, and its lengths are summed to
                // size sprites.
                int[][] buf = new int[LevelIndex.entries[stage][1]][];
                int tot = 0;
                for (i = 0; i < buf.length; i++) {
                    int n = 629015509 + LevelIndex.entries[stage][2 + i];
                    buf[i] = ResourceLoader.loadTable(n);
                    tot += buf[i].length;
                    ResourceLoader.release(n);
                }
                int k = 0;
                // entries[stage][6] gives the number of palette ids at index 7 onward; each id
                // other than -1 is passed to release, with its offset, before loadRequested.
                for (i = 0, k = LevelIndex.entries[stage][6]; i < k; i++) {
                    int n = LevelIndex.entries[stage][7 + i];
                    if (n == -1) continue;
                    ResourceLoader.release(604570077 + n);
                }
                ResourceLoader.loadRequested();
                sprites = new Sprite[tot];
                // Table i uses the palette at entries[stage][7 + i], or 0 when that is -1. Sprites
                // are packed table by table: tables of 3 and 2 ids give slots 0–2 and 3–4.
                for (i = 0, tot = 0; i < buf.length; i++) {
                    int q = LevelIndex.entries[stage][7 + i];
                    int paletteId = 0;
                    if (q != -1) {
                        paletteId = 604570077 + q;
                    }
                    for (int j = 0; j < buf[i].length; j++) {
                        sprites[tot++] = ImageLoader.load(buf[i][j], paletteId);
                    }
                }
                ResourceLoader.release();
                System.gc();
                break;
        }
    }
}
