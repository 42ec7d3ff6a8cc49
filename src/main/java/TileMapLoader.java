/*
 * Loads a level's tile attribute tables and its stacked tile layers through ResourceLoader,
 * answers collision queries on one layer, and paints the map. handleCommand -2000000004 builds the
 * 24-pixel image cache and a fresh tileMap buffer; -2000000006 then fills that buffer, sets the
 * map size and camera bounds, and marks the map loaded; -2000000008 marks it unloaded. Collision
 * code works in fixed point, where 1024 units are one map cell, and reads the layer given by entry
 * 13 of the level's LevelIndex row. paintMap draws some layers through the cache and the rest cell
 * by cell, 8 pixels per cell. The statics tileIndex, layerOffset and rowOffset are overwritten by
 * these calls.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapLoader {
    /**
     * A ring of 24x24 images indexed modulo cacheRows and cacheColumns; each slot holds 3x3 map
     * cells.
     */
    public static Image[][] tileImages = null;
    /**
     * mapWidth and mapHeight are in cells and come from the first layer's header; layerOffset,
     * tileIndex and rowOffset keep whatever the last call left in them.
     */
    public static int mapWidth, mapHeight, cacheColumns, cacheRows, layerCount, layerOffset, tileIndex, rowOffset;
    /**
     * All layers are stored back to back, each mapWidth*mapHeight bytes, and each byte is a tile
     * id used to index the ResourceCache tables.
     */
    public static byte[] tileMap;
    public static boolean loaded = false;
    /**
     * This is the LevelIndex row of the loaded level: entry 13 gives the collision layer, and
     * entries from 15 on give two parallax factors per layer.
     */
    public static int levelIndex = 0;

    /**
     * Reads two ignored bytes, then a tile count, then four bytes per tile id: sprite, collision,
     * map id and tile data.
     */
    public static void loadTiles(int levelId, boolean firstLoad) {
        int[] tileLoc = ResourceLoader.loadTable(629015491);
        DataInputStream dis = null;

        try {
            dis = new DataInputStream(ResourceLoader.openStream(tileLoc[LevelIndex.entries[levelId][0]]));
            dis.readByte();
            dis.readByte();
            byte count = dis.readByte();

            // Arrays are allocated only on a first load; otherwise the existing arrays must
            // already hold count entries.
            if (firstLoad) {
                ResourceCache.spriteData = new byte[count];
                ResourceCache.collisionData = new byte[count];
                ResourceCache.mapData = new byte[count];
                ResourceCache.tileData = new byte[count];
            }

            for (int i = 0; i < count; ++i) {
                ResourceCache.spriteData[i] = dis.readByte();
                ResourceCache.collisionData[i] = dis.readByte();
                ResourceCache.mapData[i] = dis.readByte();
                ResourceCache.tileData[i] = dis.readByte();

                // Stored collision code 1 becomes 15 and code 2 becomes 3, which are the only
                // attributes the collision checks react to.
                if (ResourceCache.collisionData[i] == 1) {
                    ResourceCache.collisionData[i] = 15;
                } else if (ResourceCache.collisionData[i] == 2) {
                    ResourceCache.collisionData[i] = 3;
                }
            }

            dis.close();
        } catch (Exception e) {
        }
    }

    public static void handleCommand(int command, int param) {
        switch (command) {
            case -2000000008:
                loaded = false;
                break;
            case -2000000006:
                // The level's entry 0 selects its attribute file, and its layer files sit at five
                // slots per level, starting at offset*5.
                int offset = LevelIndex.entries[param][0];
                int[] levelLoc = ResourceLoader.loadTable(629015492);
                layerCount = LevelIndex.entries[param][12];

                for (int i = 0; i < layerCount; ++i) {
                    // The level's layer resources and attribute file are released and purged
                    // before they are read again below.
                    ResourceLoader.release(levelLoc[offset * 5 + i]);
                }

                ResourceLoader.release((ResourceLoader.loadTable(629015491))[offset]);
                ResourceLoader.purge();

                try {
                    loadTiles(param, true);
                    int tileCount = 0;
                    DataInputStream dis = null;

                    for (int j = 0; j < layerCount; ++j) {
                        dis = new DataInputStream(ResourceLoader.openStream(levelLoc[offset * 5 + j]));

                        if (j == 0) {
                            mapWidth = dis.readUnsignedShort();
                            mapHeight = dis.readUnsignedShort();
                        } else {
                            dis.readShort();
                            dis.readShort();
                        }

                        // Each layer is appended after the bytes already read, and tileCount
                        // advances only by what read returned. The size comes from the first layer
                        // only, so every layer is taken to be mapWidth by mapHeight; for example,
                        // a 100x20 map with 3 layers fills 6000 of the 9972 bytes.
                        tileCount += dis.read(tileMap, tileCount, mapHeight * mapWidth);
                        dis.close();
                    }
                } catch (Exception ex) {
                    // A failure here stops with an Error, whereas loadTiles ignores its
                    // exceptions.
                    throw new Error(ex.toString());
                }

                Camera.worldMinX = 0;
                Camera.worldMinY = 0;
                // Bounds are in fixed units, so a map 64 cells wide gives worldMaxX 65536.
                Camera.worldMaxX = mapWidth << 10;
                Camera.worldMaxY = mapHeight << 10;
                // Positions kept from the previous map are clamped into the new bounds.
                Camera.currentX = Camera.clampPosition(Camera.currentX, true);
                Camera.currentY = Camera.clampPosition(Camera.currentY, false);
                Camera.targetX = Camera.clampPosition(Camera.targetX, true);
                Camera.targetY = Camera.clampPosition(Camera.targetY, false);
                loaded = true;
                levelIndex = param;
                ResourceLoader.purge();
                System.gc();
                break;
            case -2000000004:
                // The cache is built once and reused on later calls; one column is added to the
                // columns needed to cover the view, so partial tiles at both edges fit. For
                // example, maxRight 240 gives 10 + 1 = 11 columns.
                if (tileImages == null) {
                    cacheColumns = (Camera.maxRight + 24 - 1) / 24 + 1;
                    cacheRows = (Camera.maxBottom + 24 - 1) / 24 + 1;
                    tileImages = new Image[cacheRows][cacheColumns];
                    for (int i = 0; i < cacheRows; ++i) {
                        for (int j = 0; j < cacheColumns; ++j) {
                            tileImages[i][j] = Image.createImage(24, 24);
                        }
                    }
                }

                // The map buffer is replaced on every call of this command, so it must run before
                // -2000000006 fills it.
                tileMap = new byte[9972];
                break;
        }
    }

    /**
     * Reassigns the collision attribute of every tile whose map id equals mapId.
     */
    public static void setTileAttribute(int mapId, int attribute) {
        // Every tile id whose map id matches is updated, so one map id can change several tiles.
        for (int i = ResourceCache.mapData.length - 1; i > -1; --i) {
            if (ResourceCache.mapData[i] == mapId)
                ResourceCache.collisionData[i] = (byte) attribute;
        }
    }

    /**
     * Tests a line of cells from (x,y) to (endX,endY) on the collision layer for a tile that blocks the
     * given direction; inputs are fixed point and are reduced to cell units first. Only direction
     * 3 or 12 walks horizontally and 5 or 10 vertically; any other dir advances nothing and checks
     * one cell.
     */
    public static boolean checkTileHit(int x, int y, int endX, int endY, byte dir, int filter) {
        boolean collision = false;
        byte tileAttr = 0;

        // These shifts turn fixed-point coordinates into whole cells.
        x >>= 10;
        y >>= 10;
        endX >>= 10;
        endY >>= 10;
        int dx = 0;
        int dy = 0;

        switch (dir) {
            case 3: //down
            case 12: //up
                dx = 1;
                break;
            case 5: //right
            case 10: //left
                dy = 1;
                break;
            default:
                break;
        }

        int i = 0;
        int rowStep = dy * mapWidth;
        // The index is the cell (x, y) inside the collision layer. For example, with width 100,
        // height 20, layer 1 and cell (5, 2), it is 2*100 + 5 + 2000 = 2205.
        tileIndex = y * mapWidth + x + LevelIndex.entries[levelIndex][13] * mapHeight * mapWidth;

        for (i = x; !collision && i <= endX && y <= endY; i += dx, y += dy) {
            // Cells outside the map are skipped, but the index still advances so it stays in line
            // with i and y.
            if (i >= 0 && i < mapWidth && y >= 0 && y < mapHeight) {
                boolean found = false;
                tileAttr = ResourceCache.collisionData[tileMap[tileIndex]];
                switch (tileAttr) {
                    case 3:
                        // Attribute 3 only counts for movers with bit 4 in filter, attribute 15 for
                        // those with bit 1.
                        found = (filter & 4) != 0;
                        break;
                    case 15:
                        found = (filter & 1) != 0;
                        break;
                    default:
                        found = false;
                        break;
                }

                // Attribute 15 contains every direction value (3, 5, 10, 12), so it blocks any
                // sweep; attribute 3 matches only dir 3, because 3&12, 3&5 and 3&10 all differ
                // from their dir.
                if (found && (tileAttr & dir) == dir)
                    collision = true;
            }

            tileIndex += dx + rowStep;
        }

        return collision;
    }

    /**
     * Reports whether any cell covered by box {left, top, width, height}, shifted by offX and
     * offY, has attribute 15; attribute 3 is ignored here.
     */
    public static boolean hasBlockingTile(int[] box, int offX, int offY) {
        int left = box[0] + offX;
        int top = box[1] + offY;

        // Addition binds tighter than the shift, so the edge is (left + width) >> 10 and is
        // inclusive. For example, left 2048 and width 1024 cover columns 2 and 3.
        int rightEdge = left + box[2] >> 10;
        int bottomEdge = top + box[3] >> 10;
        int startCol = left >> 10;
        int startRow = top >> 10;
        byte tileAttr = 0;
        // This local shadows the static field; the loop below reuses it as the running row start.
        int layerOffset = LevelIndex.entries[levelIndex][13] * mapHeight * mapWidth;
        int mapOffset = startRow * mapWidth;

        // The first pass starts at the layer base plus startRow*mapWidth; after that, each pass
        // adds mapWidth to the previous row start.
        for (tileIndex = layerOffset + mapOffset; startRow <= bottomEdge; tileIndex = layerOffset + mapOffset) {
            // Rows outside the map are skipped, but startRow and the row start still advance.
            if (startRow > -1 && startRow < mapHeight) {

                for (int col = startCol; col <= rightEdge; ++col) {
                    if (col > -1 && col < mapWidth) {
                        tileAttr = ResourceCache.collisionData[tileMap[tileIndex + col]];
                        switch (tileAttr) {
                            case 15:
                                return true;
                        }
                    }
                }
            }
            ++startRow;
            // next row starts one map width further
            layerOffset = tileIndex;
            mapOffset = mapWidth;
        }

        return false;
    }

    /**
     * Sweeps the bounding box in a straight line from (state[16], state[17]) to (state[5],
     * state[6]) and returns the first blocking edge as a fraction of that path, in 1/1024 steps.
     * It returns 2048 when nothing is hit or the filter is zero. When state[0] is not 1, both
     * points are equal, so neither pass runs.
     */
    public static int sweepCollision(Object[] entity) {
        int ret = 2048;
        int[] state = (int[]) entity[0];

        int filter = 0;
        // With state[15] equal to 1, filter 255 lets both attributes count; otherwise the filter
        // comes from frame data slot 6+state[30], and zero skips collision entirely.
        if (state[15] == 1)
            filter = 255;
        else {
            int[] frameData = EntityState.getFrameData(entity);
            filter = frameData[6 + state[30]];
            if (filter == 0) {
                return 2048;
            }
        }

        int originX = state[5];
        int originY = state[6];
        int curX = originX;
        int curY = originY;
        if (state[0] == 1) {
            curX = state[16];
            curY = state[17];
        }

        int[] box = EntityState.getBounds(entity);
        int curLeft = curX + box[0];
        int curTop = curY + box[1];
        int curRight = curLeft + box[2];
        int curBottom = curTop + box[3];
        int oriLeft = originX + box[0];
        int oriTop = originY + box[1];
        int oriRight = oriLeft + box[2];
        int oriBottom = oriTop + box[3];
        int resultX = originX;
        int resultY = originY;
        byte hitDir = 3;
        int i, dir, polarity, start, to;

        // The vertical pass tests one cell boundary per step, starting just past the box's leading
        // edge. Moving down with curBottom 5000 starts at 5120; moving up with curTop 5000 starts
        // at 4095.
        if (originY != curY) {
            polarity = 1024;
            start = curBottom;
            to = oriBottom;
            i = (curBottom >> 10) + 1 << 10;
            dir = 3;

            if (originY < curY) {
                polarity = -1024;
                start = curTop;
                to = oriTop;
                i = (curTop >> 10 << 10) - 1;
                dir = 12;
            }

            while ((polarity > 0 && i <= to) || (polarity < 0 && i >= to)) {
                // Linear interpolation gives the box left at this row; long keeps the product from
                // overflowing. For example, curLeft 0, oriLeft 2048, start 5000, to 9000 and i
                // 7000 give 1024.
                int projected = curLeft + (int) ((long) ((oriLeft - curLeft)) * (i - start) / (to - start));

                if (checkTileHit(projected, i, projected + box[2], i, (byte) dir, filter)) {
                    // The same example gives (2000 << 10) / 4000 = 512, which is halfway along the
                    // path.
                    int fraction = (int) ((((long) ((i - start))) << 10) / (to - start));

                    if (fraction < ret) {
                        ret = fraction;
                        hitDir = (byte) dir;
                        resultX = projected - box[0];
                        resultY = i - box[1];

                        // Moving down, the box's bottom rests on row i, so its height is
                        // subtracted; moving up, its top sits at i.
                        if (originY > curY) {
                            resultY -= box[3];
                        }
                        break;
                    }
                }
                i += polarity;
            }
        }

        // The horizontal pass replaces the result only when its hit comes earlier on the path than
        // the vertical one.
        if (originX != curX) {
            polarity = 1024;
            start = curRight;
            to = oriRight;
            i = (curRight >> 10) + 1 << 10;
            dir = 5;
            if (originX < curX) {
                polarity = -1024;
                start = curLeft;
                to = oriLeft;
                i = (curLeft >> 10 << 10) - 1;
                dir = 10;
            }

            while ((polarity > 0 && i <= to) || (polarity < 0 && i >= to)) {
                int projected = curTop + (int) ((long) ((oriTop - curTop)) * (i - start) / (to - start));

                if (checkTileHit(i, projected, i, projected + box[3], (byte) dir, filter)) {
                    int fraction = (int) ((((long) ((i - start))) << 10) / (to - start));

                    if (fraction < ret) {
                        ret = fraction;
                        hitDir = (byte) dir;
                        resultX = i - box[0];

                        if (originX > curX) {
                            resultX -= box[2];
                        }
                        resultY = projected - box[1];
                    }
                    // The pass stops at its first hit even if that hit lies further along the path
                    // than the vertical one.
                    break;
                }
                i += polarity;
            }
        }

        // Any hit yields a fraction of at most 1024, so the entity is placed at the contact point,
        // with the side it struck, exactly when some pass found a hit.
        if (ret <= 1024) {
            ActorState2.setPosition(entity, hitDir, resultX, resultY);
        }

        return ret;
    }

    /**
     * Type bits are tested in order. Bit 1 draws the cached layers, then the following layers up
     * to the collision layer. Bit 2 draws only the collision layer. Bit 4 draws the layers above
     * it. Bit 8 draws layers 1 up to it. With no bit set, the view is cleared and layers 0 up to
     * the collision layer are drawn.
     */
    public static void paintMap(Graphics g, int type) {
        int layerEnd = 0;
        int layerStart = 0;
        boolean updateCache = false;
        int x = 0;
        int y = 0;

        if (!loaded) {
            return;
        }

        if ((type & 1) != 0) {
            // Parallax factors are in 1/1024, so 1024 means the layer moves with the camera.
            int parallaxX = LevelIndex.entries[levelIndex][15];
            int parallaxY = LevelIndex.entries[levelIndex][16];
            // The part of the map wider than the view is scaled by (1024 - p)/2048. Parallax 1024
            // adds nothing, leaving Camera.anchorX, and parallax 512 shifts the layer by a quarter
            // of that extra width.
            int contentWidth = (int) ((long) ((mapWidth << 10) - Camera.toFixedUnits(Camera.maxRight)) * (1024 - parallaxX) >> 11);
            int anchorX = -Camera.toScreenUnits(contentWidth) + (int) ((long) Camera.anchorX * parallaxX >> 10);
            contentWidth = (int) ((long) ((mapHeight << 10) - Camera.toFixedUnits(Camera.maxBottom)) * (1024 - parallaxY) >> 11);
            int anchorY = -Camera.toScreenUnits(contentWidth) + (int) ((long) Camera.anchorY * parallaxY >> 10);

            // leading layers sharing the first layer's parallax are drawn through the cached tiles
            int j = 1;
            // Layer j's factors sit at entries 15+2j and 16+2j; all layers before layerStart are
            // drawn into the cache.
            while (j < layerCount && LevelIndex.entries[levelIndex][15 + j * 2 + 0] == parallaxX && LevelIndex.entries[levelIndex][15 + j * 2 + 1] == parallaxY) {
                ++j;
            }
            layerStart = j;

            int parallaxCamX = Camera.currentX * parallaxX >> 10;
            int parallaxCamY = Camera.currentY * parallaxY >> 10;
            x = Camera.toScreenUnits(parallaxCamX) - anchorX;
            y = Camera.toScreenUnits(parallaxCamY) - anchorY;

            int firstCol = x / 24;
            int firstRow = y / 24;

            int prevX;
            int prevY;
            // Cached slots are refreshed only while dirtyFlags bit 1 is set; otherwise the
            // existing images are drawn unchanged.
            if ((Camera.dirtyFlags & 1) != 0) {
                prevX = Camera.toScreenUnits(parallaxX * Camera.paintedX >> 10) - anchorX;
                prevY = Camera.toScreenUnits(parallaxY * Camera.paintedY >> 10) - anchorY;
                int scrollRight = (Camera.maxRight + 24 - 1) / 24 * 24;
                int scrollBottom = (Camera.maxBottom + 24 - 1) / 24 * 24;

                int leftCols = 0;
                int rightCols = 0;
                int topRows = 0;
                int bottomRows = 0;
                int colCount = cacheColumns;
                int rowCount = cacheRows;

                // Clamping the old position to within one view of the new one keeps the strip
                // counts below within the cache size.
                if (prevY < y - scrollBottom) {
                    prevY = y - scrollBottom;
                }

                if (prevY > y + scrollBottom) {
                    prevY = y + scrollBottom;
                }

                if (prevX < x - scrollRight) {
                    prevX = x - scrollRight;
                }

                if (prevX > x + scrollRight) {
                    prevX = x + scrollRight;
                }

                // columns that scrolled into view on the left or right
                if (firstCol < prevX / 24) {
                    updateCache = true;
                    // For example, prevX 100 is column 4 and x 50 is column 2, so 2 new columns
                    // are painted on the left.
                    leftCols = prevX / 24 - firstCol;
                } else {
                    int newRight = (x + Camera.maxRight - 1) / 24;
                    int oldRight = (prevX + Camera.maxRight - 1) / 24;
                    if (newRight > oldRight) {
                        updateCache = true;
                        rightCols = newRight - oldRight;
                        // The region is cut off at the new right edge, so rightCols counts back
                        // from there.
                        colCount = newRight - firstCol + 1;
                    }
                }

                // rows that scrolled into view at the top or bottom
                if (firstRow < prevY / 24) {
                    updateCache = true;
                    topRows = prevY / 24 - firstRow;
                } else {
                    int newBottom = (y + Camera.maxBottom - 1) / 24;
                    int oldBottom = (prevY + Camera.maxBottom - 1) / 24;
                    if (newBottom > oldBottom) {
                        updateCache = true;
                        bottomRows = newBottom - oldBottom;
                        rowCount = newBottom - firstRow + 1;
                    }
                }

                // full redraw requested
                if ((Camera.dirtyFlags & 4) != 0) {
                    updateCache = true;
                    // bottomRows equal to cacheRows makes the test below true for every cell in
                    // the region.
                    bottomRows = cacheRows;
                    rightCols = 0;
                    leftCols = 0;
                    topRows = 0;
                }

                if (updateCache) {
                    // The static offset starts at layer 0 and moves one layer per pass.
                    layerOffset = 0;
                    for (int layer = 0; layer < layerStart; ++layer) {
                        for (int r = 0; r < rowCount; ++r) {
                            for (int c = 0; c < colCount; ++c) {
                                // A slot is repainted only if it lies within the new strips at the
                                // top, bottom, left or right of the region; the other slots keep
                                // their images.
                                if (topRows > r || bottomRows > rowCount - r - 1 || leftCols > c || rightCols > colCount - c - 1) {
                                    // Modulo indexing wraps the cache, so a slot scrolled out of
                                    // view is reused for the row or column scrolled in.
                                    Graphics gp = tileImages[(firstRow + r) % cacheRows][(firstCol + c) % cacheColumns].getGraphics();
                                    // Layer 0 first clears the slot to black, and later layers
                                    // draw on top of it.
                                    if (layer == 0) {
                                        gp.setColor(0);
                                        gp.fillRect(0, 0, 24, 24);
                                    }

                                    // each cached tile holds 3x3 map cells of 8 pixels
                                    for (int subRow = 0; subRow < 3; ++subRow) {
                                        int mapY = (firstRow + r) * 3 + subRow;
                                        if (mapY > -1 && mapY < mapHeight) {
                                            for (int subCol = 0; subCol < 3; ++subCol) {
                                                int mapX = (firstCol + c) * 3 + subCol;
                                                if (mapX < mapWidth) {
                                                    // spriteData maps a tile id to a sprite number,
                                                    // where 0 means no sprite, hence the index - 1.
                                                    byte spriteIndex = ResourceCache.spriteData[tileMap[layerOffset + mapY * mapWidth + mapX]];
                                                    if (spriteIndex > 0) {
                                                        ResourceCache.sprites[spriteIndex - 1].draw(gp, subCol * 8, subRow * 8, Graphics.TOP | Graphics.LEFT);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        layerOffset += mapHeight * mapWidth;
                    }
                }
            }

            // This is the screen offset of the first cached column: x 50 gives firstCol 2 and
            // startX 48 - 50 = -2.
            int startX = firstCol * 24 - x;
            y = firstRow * 24 - y;

            for (int row = 0; row < cacheRows && y < Camera.maxBottom; ++row) {
                x = startX;
                for (int col = 0; col < cacheColumns && x < Camera.maxRight; ++col) {
                    g.drawImage(tileImages[(firstRow + row) % cacheRows][(firstCol + col) % cacheColumns], x + Camera.viewLeft, y + Camera.viewTop, Graphics.TOP | Graphics.LEFT);
                    x += 24;
                }

                y += 24;
            }

            // After the cache, the following layers up to the collision layer are drawn cell by
            // cell.
            layerEnd = LevelIndex.entries[levelIndex][13] + 1;
        } else {
            layerStart = LevelIndex.entries[levelIndex][13];
            if ((type & 2) != 0) {
                layerEnd = layerStart + 1;
            } else if ((type & 4) != 0) {
                layerStart = layerStart + 1;
                layerEnd = layerCount;
            } else {
                if ((type & 8) != 0)
                    layerStart = 1;
                else {
                    layerStart = 0;
                    g.setColor(0);
                    g.fillRect(Camera.viewLeft, Camera.viewTop, Camera.maxRight, Camera.maxBottom);
                }

                layerEnd = LevelIndex.entries[levelIndex][13] + 1;
            }
        }

        int mapOffset = layerStart * mapHeight * mapWidth;
        for (int i = layerStart; i < layerEnd; mapOffset += mapHeight * mapWidth, ++i) {
            layerOffset = mapOffset;
            int parallaxX = LevelIndex.entries[levelIndex][15 + i * 2 + 0];
            int parallaxY = LevelIndex.entries[levelIndex][15 + i * 2 + 1];
            int contentWidth = (int) ((long) ((mapWidth << 10) - Camera.toFixedUnits(Camera.maxRight)) * (1024 - parallaxX) >> 11);
            int anchorX = -Camera.toScreenUnits(contentWidth) + (int) ((long) Camera.anchorX * parallaxX >> 10);
            int contentHeight = (int) ((long) ((mapHeight << 10) - Camera.toFixedUnits(Camera.maxBottom)) * (1024 - parallaxY) >> 11);
            int anchorY = -Camera.toScreenUnits(contentHeight) + (int) ((long) Camera.anchorY * parallaxY >> 10);
            int parallaxCamX = Camera.currentX * parallaxX >> 10;
            int parallaxCamY = Camera.currentY * parallaxY >> 10;
            x = Camera.toScreenUnits(parallaxCamX) - anchorX;
            y = Camera.toScreenUnits(parallaxCamY) - anchorY;
            // Division rounds down for negative y: y -3 gives mapY -1, which is drawn at -5 after
            // the next step.
            int mapY = y / 8;
            if (y < 0) {
                mapY = -(-y + 8 - 1) / 8;
            }

            rowOffset = mapY * mapWidth;
            // y now holds the screen offset of the first row, between -7 and 0.
            y = mapY * 8 - y;

            // Rows above the map are skipped but still advance rowOffset; drawing stops at the
            // map's bottom or the view's bottom.
            while (mapY < mapHeight && y < Camera.maxBottom) {
                if (mapY >= 0) {
                    int mapX = x / 8;

                    if (x < 0) {
                        mapX = -(-x + 8 - 1) / 8;
                    }

                    int screenX = mapX * 8 - x;

                    while (screenX < Camera.maxRight) {
                        // wrap the column horizontally into the map
                        int newMapX = mapX;
                        // Columns wrap but rows do not: with width 100, column -3 becomes 97 and
                        // column 105 becomes 5.
                        for (; newMapX < 0; newMapX += mapWidth) {
                        }
                        for (; newMapX >= mapWidth; newMapX -= mapWidth) {
                        }

                        byte spriteIndex = ResourceCache.spriteData[tileMap[layerOffset + rowOffset + newMapX]];
                        if (spriteIndex > 0) {
                            ResourceCache.sprites[spriteIndex - 1].draw(g, screenX + Camera.viewLeft, y + Camera.viewTop, Graphics.TOP | Graphics.LEFT);
                        }

                        screenX += 8;
                        ++mapX;
                    }
                }
                ++mapY;
                y += 8;
                rowOffset += mapWidth;
            }
        }

        // The static offset is left one layer past the last layer drawn.
        layerOffset = mapOffset;
    }
}
