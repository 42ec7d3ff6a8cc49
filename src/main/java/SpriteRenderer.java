import javax.microedition.lcdui.Graphics;

/** Action for a painter. */
public final class SpriteRenderer {
    public static int[] tempBounds = new int[4];

    public static void reset (int[][] sprite) {
        setFrame (sprite, -1, -1, -1, 1);
    }
    
    public static void setFrame (int[][] sprite, int group, int level, int frame, int side) {
        int[] spriteState = sprite[2];
        spriteState[0] = group;
        spriteState[1] = level;
        spriteState[2] = frame;
        if (frame != -1) {
            // The group index must be non-negative whenever a frame is given.
            SpriteFrames.apply (sprite, LevelLoader.animationDelays[group][frame],
                    1,
                    1,
                    false,
                    0);
            spriteState[3] = side;
        } else {
            // With frame -1 the sprite is cleared and the other painting calls skip it.
            sprite[1] = null;
        }
    }

    /** Draws the parts of a frame, or, when no Graphics is given, records
     * their vertical bounds in tempBounds. */
    private static void drawParts (int[][] sprite, int frame, Object graphicsOrBounds, int x, int y) {
        int[] spriteState = sprite[2];
        int spriteType = spriteState[0];
        int spriteLevel = spriteState[1];
        int side = spriteState[3];
        
        int numParts = LevelLoader.framePartCounts[spriteType][frame];
        for (int k = 0; k < numParts; k++) {
            int partIndex = LevelLoader.framePartTiles[spriteType][frame][k];
            int dx = 0;
            if (side == 1) {
                dx = LevelLoader.framePartX[spriteType][frame][k];
            } else {
                // Mirror part positions to fit left-facing sprites.
                dx = -(LevelLoader.framePartX[spriteType][frame][k] + (LevelLoader.tileWidths[spriteType][partIndex] - 1));
            }
            int dy = LevelLoader.framePartY[spriteType][frame][k];
            int drawX = x + dx;
            int drawY = y + dy;

            // Skip parts whose group is not shown on this level.
            if (!LevelLoader.variantEnabled[spriteType][spriteLevel][LevelLoader.tileGroups[spriteType][partIndex]]) {
                continue;
            }

            int height = LevelLoader.tileHeights[spriteType][partIndex];
            if (graphicsOrBounds instanceof Graphics) {
                // Draw the part.
                Graphics g = (Graphics)graphicsOrBounds;
                short imageId = LevelLoader.tileIds[spriteType][partIndex];
                
                // The part's flip bit is XORed with the left side, so a flipped part facing left
                // uses the unflipped image table.
                Sprite partSprite = (Sprite)LevelLoader.spriteCache[((LevelLoader.tileFlags[spriteType][partIndex] & 2) != 0) ^ (side == -1) ? 1 : 0].get (
                    LevelLoader.packKey (LevelLoader.variantPalettes[spriteType][spriteLevel][LevelLoader.tileGroupMap[imageId]], imageId));
                partSprite.draw (g, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            } else {
                // Store active sprite bounds.
                int minY = drawY;
                int maxY = drawY + height - 1;
                if (minY < tempBounds[1]) {
                    tempBounds[1] = minY;
                }
                if (maxY > tempBounds[3]) {
                    tempBounds[3] = maxY;
                }
            }
        }
    }

    public static int measureHeight (int[][] sprite, int frame) {
        if (sprite[2][2] != -1) {
            // Starting from the extreme values lets any part replace them; with no visible part
            // they stay crossed and the extent is 0.
            tempBounds[1] = Integer.MAX_VALUE;
            tempBounds[3] = Integer.MIN_VALUE;
            drawParts (sprite, frame, tempBounds, 0, 0);
            // Returns the vertical extent, which is the height minus 1.
            return tempBounds[3] < tempBounds[1] ? 0 : tempBounds[3] - tempBounds[1];
        }
        return 0;
    }

    public static void paintAt (int[][] sprite, Graphics g, int x, int y) {
        int[] spriteState = sprite[2];
        int frame = spriteState[2];
        if (frame != -1) {
            // Slot 8 of the entity state selects the variant of the frame.
            drawParts (sprite, LevelLoader.animationFrames[spriteState[0]][frame][sprite[0][8]], g, x, y);
        }
    }

    /** Advances the active frame. */
    public static void advanceFrame (int[][] sprite, int screenTime) {
        if (sprite[2][2] != -1) {
            SpriteFrames.advance (sprite, screenTime);
        }
    }

}
