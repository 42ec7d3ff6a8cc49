/*
 * Runs a three-item selection screen on the HUD board. open loads one image, which all three slots
 * share, and four strings that are fetched only on the first open and kept afterwards, then sets
 * up the HUD cursor and selects startIndex. update moves the selection with wrap-around or hands
 * the chosen index to SceneManager2. render letterboxes the board in black around the centred
 * image. selectItem recomputes the image origin and the HUD target, so it may run only once items
 * is filled.
 */
import javax.microedition.lcdui.Graphics;

public final class CarouselMenu {
    public static final int[][] positions = {{399, 880}, {245, 716}, {542, 93}};
    public static Sprite[] items = new Sprite[3];

    public static int startIndex = 0;
    public static int selectedIndex;

    public static int itemX;
    public static int itemY;

    public static String[] labels = new String[4];

    public static final void open() {
        // Every request is queued before loadRequested. The strings are read only after that call,
        // and release comes once the image and the strings have both been taken.
        ResourceLoader.request(33555429);
        if (labels[0] == null) {
            for (int i = 0; i != 3; ++i) {
                ResourceLoader.request(570360538 + i);
            }
            ResourceLoader.request(570360537);
        }
        ResourceLoader.loadRequested();
        items[0] = ImageLoader.load(33555429);
        for (int i = 1; i != 3; ++i) {
            items[i] = items[0];
        }
        if (labels[0] == null) {
            for (int i = 0; i != 3; ++i) {
                labels[i] = ResourceLoader.getString(570360538 + i);
            }
            labels[3] = ResourceLoader.getString(570360537);
        }
        ResourceLoader.release();
        GameHud.pressedMask = 12;
        GameHud.selectedMask = 0;
        GameHud.hasCursor = true;
        // The division happens before the scaling, so an odd cell size rounds down: cellSize 15
        // gives -7 * 1024 = -7168.
        GameHud.curX = -GameHud.cellSize / 2 * 1024;
        GameHud.curY = -GameHud.cellSize / 2 * 1024;

        selectItem(startIndex);
        GameHud.dragState = 0;
    }

    public static final void hide() {
        for (int i = 0; i != items.length; ++i) {
            items[i] = null;
        }

        GameHud.pressedMask = 0;
        GameHud.hasCursor = false;
    }

    public static final void update(int dt) {
        int keys = GameState2.keyFlags;
        GameHud.update(dt, false);

        // Keys are ignored while dragState is 1. Wrap-around with three items: from index 0, bit
        // 32 gives (3 + 0 - 1) % 3 = 2, and bit 64 from index 2 gives 0.
        if (GameHud.dragState != 1) {
            if ((keys & 64) != 0) {
                selectItem((selectedIndex + 1) % items.length);
            } else if ((keys & 32) != 0) {
                selectItem((items.length + selectedIndex - 1) % items.length);
            } else if ((keys & 16) != 0) {
                SceneManager2.levelIndex = selectedIndex;
                SceneManager2.pendingScreen = 2;
                SceneManager2.setState(6);
            }
        }
        if (GameHud.moved) {
            GameHud.startText(labels[selectedIndex]);
        }
    }

    public static final void render(Graphics g) {
        Sprite item = items[selectedIndex];
        int iw = item.width;
        int ih = item.height;

        g.setColor(0);
        int diff = GameHud.boardWidth - iw;
        if (diff > 0) {
            // Each bar is rounded up so that an odd gap is still covered. Any one-pixel overlap is
            // painted over by the image, which is drawn afterwards. A 240-wide board and a
            // 235-wide image give diff 5 and two bars 3 pixels wide.
            g.fillRect(GameHud.marginLeft, GameHud.boardTop, (diff + 1) / 2, GameHud.boardHeight);
            g.fillRect(GameHud.marginLeft + GameHud.boardWidth - (diff + 1) / 2,
                    GameHud.boardTop, (diff + 1) / 2, GameHud.boardHeight);
        }
        diff = GameHud.boardHeight - ih;
        if (diff > 0) {
            g.fillRect(GameHud.marginLeft,
                    GameHud.boardTop, GameHud.boardWidth, (diff + 1) / 2);
            g.fillRect(GameHud.marginLeft,
                    GameHud.boardTop + GameHud.boardHeight - (diff + 1) / 2,
                    GameHud.boardWidth, (diff + 1) / 2);
        }

        item.draw(g, itemX, itemY);
        GameHud.paint(g, false);
    }

    private static void selectItem(int index) {
        selectedIndex = index;
        Sprite item = items[index];
        int iw = item.width;
        int ih = item.height;

        itemX = GameHud.marginLeft + (GameHud.boardWidth - iw) / 2;
        itemY = GameHud.boardTop + (GameHud.boardHeight - ih) / 2;
        // positions are in 1/1024 of the item size
        GameHud.targetX = itemX + (iw * positions[selectedIndex][0] >> 10);
        // Example: a 200x300 image at index 0 gets an x offset of 200 * 399 >> 10 = 77 and a y
        // offset of 300 * 880 >> 10 = 257.
        GameHud.targetY = itemY + (ih * positions[selectedIndex][1] >> 10);

        GameHud.startText(labels[3]);
    }
}
