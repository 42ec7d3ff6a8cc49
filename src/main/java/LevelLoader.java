/*
 * Loads tile, frame and animation data per level and builds tile sprites per level variant, cached
 * by palette and tile id. loadTables must run first: it reads group ranges, per-variant palette
 * choices and palette bytes, and allocates every per-level table with 35 empty slots. loadLevel
 * parses a level's three streams only while that level is marked unloaded, and on every call makes
 * sure each tile's sprite exists for the chosen variant. releaseUnused takes a grid of active
 * level variants, frees levels with no active variant and evicts sprites whose palette no active
 * variant uses for the tile's group.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class LevelLoader {
   public static int[][] tileData;
   public static short[] rangeStart;
   public static short[] rangeEnd;
   /**
    * Maps a tile id from 0 to 420 to its group. Where ranges overlap, the later group wins,
    * because loadTables writes the groups in order.
    */
   public static byte[] tileGroupMap;
   public static byte[] variantCounts;
   /**
    * Indexed [level][variant][group]. A value of -1 leaves the image bytes as loaded; any other
    * value selects a row of palettes.
    */
   public static byte[][][] variantPalettes;
   /**
    * A false entry means loadLevel builds no sprite for that group.
    */
   public static boolean[][][] variantEnabled;
   public static byte[][] palettes;
   /**
    * Both caches are keyed by packKey. Slot 0 holds sprites built from image bytes; slot 1 holds a
    * derived sprite, except for groups where EnterKeys.isSelectKey is true.
    */
   public static Hashtable[] spriteCache;
   /**
    * Marks which levels hold parsed stream data; releaseUnused clears the mark, so the next
    * loadLevel parses the streams again.
    */
   public static boolean[] loaded;
   public static short[] tileCounts;
   public static short[][] tileIds;
   public static byte[][] tileFlags;
   public static short[][] tileX;
   public static short[][] tileY;
   public static byte[][] tileGroups;
   public static short[][] tileWidths;
   public static short[][] tileHeights;
   public static short[] frameCounts;
   public static byte[][] framePartCounts;
   public static short[][][] framePartTiles;
   public static short[][][] framePartX;
   public static short[][][] framePartY;
   public static short[] animationCounts;
   public static short[][] animationLengths;
   public static short[][][] animationFrames;
   public static int[][][] animationDelays;

   public static void loadTables() {
      DataInputStream in = new DataInputStream(ResourceLoader.openStream(50333089));

      try {
         tileGroupMap = new byte[421];
         rangeStart = new short[22];
         rangeEnd = new short[22];

         // Each group covers a contiguous range of tile ids.
         for(int group = 0; group < 22; ++group) {
            short first = in.readShort();
            short last = in.readShort();

            // The range is inclusive: first 40 and last 59 map twenty ids, and a last below first
            // maps none.
            for(int tile = first; tile <= last; ++tile) {
               tileGroupMap[tile] = (byte)group;
            }

            rangeStart[group] = first;
            rangeEnd[group] = last;
         }

         variantCounts = new byte[35];
         variantPalettes = new byte[35][][];
         variantEnabled = new boolean[35][][];

         for(int level = 0; level < 35; ++level) {
            byte variants = in.readByte();
            variantCounts[level] = variants;
            variantPalettes[level] = new byte[variants][22];
            variantEnabled[level] = new boolean[variants][22];

            for(int variant = 0; variant < variants; ++variant) {
               for(int group = 0; group < 22; ++group) {
                  variantPalettes[level][variant][group] = in.readByte();
                  // Only a byte of exactly 1 enables the group; every other value disables it.
                  variantEnabled[level][variant][group] = in.readByte() == 1;
               }
            }
         }

         byte paletteCount = in.readByte();
         palettes = new byte[paletteCount][];

         for(int palette = 0; palette < paletteCount; ++palette) {
            int length = in.readShort();
            palettes[palette] = new byte[length];
            in.readFully(palettes[palette]);
         }

         in.close();
      } catch (IOException e) {
         // Any read failure becomes an unchecked Error, so callers never see an IOException.
         throw new Error(e.toString());
      }

      tileData = new int[22][];

      for(int group = 0; group < 22; ++group) {
         // Each group's table holds one resource id per tile, indexed by tile id minus rangeStart.
         tileData[group] = ResourceLoader.loadTable(StringKeys.tileGroupTableIds[group]);
      }

      spriteCache = new Hashtable[2];

      for(int cache = 0; cache < 2; ++cache) {
         spriteCache[cache] = new Hashtable();
      }

      // Only the outer per-level slots are created here; loadLevel fills a level's inner arrays.
      loaded = new boolean[35];
      tileCounts = new short[35];
      tileIds = new short[35][];
      tileFlags = new byte[35][];
      tileX = new short[35][];
      tileY = new short[35][];
      tileGroups = new byte[35][];
      tileWidths = new short[35][];
      tileHeights = new short[35][];
      frameCounts = new short[35];
      framePartCounts = new byte[35][];
      framePartTiles = new short[35][][];
      framePartX = new short[35][][];
      framePartY = new short[35][][];
      animationCounts = new short[35];
      animationLengths = new short[35][];
      animationFrames = new short[35][][];
      animationDelays = new int[35][][];
   }

   /**
    * Stream parsing is skipped once a level is loaded, but the sprite pass below runs on every
    * call, so a call with a new variant builds that variant's sprites from the data already read.
    */
   public static void loadLevel(int level, int variant) {
      if(!loaded[level]) {
         int indexKey = StringKeys.levelStreamTableIds[level];
         int[] streamKeys = ResourceLoader.loadTable(indexKey);
         int tileStream = streamKeys[0];
         int frameStream = streamKeys[1];
         int animationStream = streamKeys[2];
         // The three stream keys are copied out first, so the index table can be released before
         // any stream is opened.
         ResourceLoader.release(indexKey);

         try {
            System.gc();
            DataInputStream tileIn = new DataInputStream(ResourceLoader.openStream(tileStream));
            ResourceLoader.release(tileStream);
            short tileCount = tileIn.readShort();
            tileCounts[level] = tileCount;
            tileIds[level] = new short[tileCount];
            tileFlags[level] = new byte[tileCount];
            tileX[level] = new short[tileCount];
            tileY[level] = new short[tileCount];
            tileGroups[level] = new byte[tileCount];
            tileWidths[level] = new short[tileCount];
            tileHeights[level] = new short[tileCount];

            for(int tile = 0; tile < tileCount; ++tile) {
               tileIds[level][tile] = tileIn.readShort();
               tileFlags[level][tile] = tileIn.readByte();
               tileX[level][tile] = tileIn.readShort();
               tileY[level][tile] = tileIn.readShort();
               // The group is looked up in tileGroupMap instead of being read from the stream, so
               // this depends on loadTables.
               tileGroups[level][tile] = tileGroupMap[tileIds[level][tile]];
            }

            tileIn.close();
            System.gc();
            DataInputStream frameIn = new DataInputStream(ResourceLoader.openStream(frameStream));
            ResourceLoader.release(frameStream);
            short frameCount = frameIn.readShort();
            frameCounts[level] = frameCount;
            framePartCounts[level] = new byte[frameCount];
            framePartTiles[level] = new short[frameCount][];
            framePartX[level] = new short[frameCount][];
            framePartY[level] = new short[frameCount][];

            for(int frame = 0; frame < frameCount; ++frame) {
               byte partCount = frameIn.readByte();
               framePartCounts[level][frame] = partCount;
               framePartTiles[level][frame] = new short[partCount];
               framePartX[level][frame] = new short[partCount];
               framePartY[level][frame] = new short[partCount];

               for(int part = 0; part < partCount; ++part) {
                  short partTile = frameIn.readShort();
                  framePartTiles[level][frame][part] = partTile;
                  framePartX[level][frame][part] = frameIn.readShort();
                  framePartY[level][frame][part] = frameIn.readShort();
               }
            }

            frameIn.close();
            System.gc();
            DataInputStream animationIn = new DataInputStream(ResourceLoader.openStream(animationStream));
            ResourceLoader.release(animationStream);
            short animationCount = animationIn.readShort();
            animationCounts[level] = animationCount;
            animationLengths[level] = new short[animationCount];
            animationFrames[level] = new short[animationCount][];
            animationDelays[level] = new int[animationCount][];

            for(int animation = 0; animation < animationCount; ++animation) {
               short length = animationIn.readShort();
               animationLengths[level][animation] = length;
               animationFrames[level][animation] = new short[length];
               animationDelays[level][animation] = new int[length];

               for(int step = 0; step < length; ++step) {
                  animationFrames[level][animation][step] = animationIn.readShort();
                  animationDelays[level][animation][step] = animationIn.readShort();
               }
            }

            animationIn.close();
         } catch (IOException e) {
            throw new Error(e.toString());
         }
      }

      // A failed read throws the Error before reaching this line, so the mark is only set after a
      // full parse or when the data is already present.
      loaded[level] = true;
      short count = tileCounts[level];

      // Request every tile image that is not cached yet, then load them in one batch.
      for(int tile = 0; tile < count; ++tile) {
         short tileId = tileIds[level][tile];
         // Only cache 0 is checked, so a tile already cached there requests nothing.
         if(!spriteCache[0].containsKey(packKey(variantPalettes[level][variant][tileGroupMap[tileId]], tileId))) {
            // The resource index is the tile id minus the group's first id: tile 45 in a group
            // starting at 40 uses entry 5.
            ResourceLoader.request(tileData[tileGroupMap[tileId]][tileId - rangeStart[tileGroupMap[tileId]]]);
         }
      }

      // Every request from the loop above is fetched in one batch before any loadBytes call below.
      ResourceLoader.loadRequested();

      for(int tile = 0; tile < count; ++tile) {
         short tileId = tileIds[level][tile];
         byte group = tileGroupMap[tileId];
         byte palette = variantPalettes[level][variant][group];
         Integer key = packKey(palette, tileId);
         Sprite sprite = (Sprite)spriteCache[0].get(key);
         // A sprite cached under the same palette and tile id is reused, even when another level
         // or variant built it.
         if(sprite == null) {
            int resource = tileData[group][tileId - rangeStart[group]];
            if(variantEnabled[level][variant][group]) {
               byte[] image = ResourceLoader.loadBytes(resource);
               if(palette != -1) {
                  // Copy the variant's palette into the image data.
                  byte[] paletteData = palettes[palette];
                  // The palette bytes overwrite the image from byte 41 on, so one image resource
                  // yields a separate Sprite for each palette.
                  System.arraycopy(paletteData, 0, image, 41, paletteData.length);
               }

               sprite = new Sprite(image);
               spriteCache[0].put(key, sprite);
               if(!EnterKeys.isSelectKey(group)) {
                  Sprite secondary = new Sprite(sprite, 1);
                  spriteCache[1].put(key, secondary);
               }
            }
         }

         // For a disabled group the sprite stays null and the size is not written, so on a first
         // load it remains 0.
         if(sprite != null) {
            tileWidths[level][tile] = (short)sprite.width;
            tileHeights[level][tile] = (short)sprite.height;
         }
      }

      ResourceLoader.release();
   }

   /**
    * active needs a non-null row for each of the 35 levels, and each row may be no longer than
    * that level's variant count.
    */
   public static void releaseUnused(boolean[][] active) {
      for(int level = 0; level < 35; ++level) {
         boolean inUse = false;

         for(int variant = 0; variant < active[level].length; ++variant) {
            if(active[level][variant]) {
               inUse = true;
               break;
            }
         }

         // Counts, widths and heights are not cleared here, only the arrays read from the streams.
         if(!inUse && loaded[level]) {
            loaded[level] = false;
            tileIds[level] = null;
            tileFlags[level] = null;
            tileX[level] = null;
            tileY[level] = null;
            tileGroups[level] = null;
            framePartCounts[level] = null;
            framePartTiles[level] = null;
            framePartX[level] = null;
            framePartY[level] = null;
            animationLengths[level] = null;
            animationFrames[level] = null;
            animationDelays[level] = null;
         }
      }


      // Drop cached sprites whose palette is not used by any active level variant.
      for(int cacheIndex = 0; cacheIndex < 2; ++cacheIndex) {
         Hashtable cache = spriteCache[cacheIndex];
         Enumeration keys = cache.keys();

         while(keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            // The arithmetic shift restores a palette of -1: key -65491 decodes to palette -1 and
            // tile 45.
            int palette = key.intValue() >> 16;
            int tileId = key.intValue() & 0xFFFF;
            byte group = tileGroupMap[tileId];
            boolean used = false;

            for(int level = 0; level < 35; ++level) {
               for(int variant = 0; variant < active[level].length; ++variant) {
                  // A key survives if any active variant of any level uses its palette for the
                  // tile's group, even if that level never places the tile.
                  if(active[level][variant] && palette == variantPalettes[level][variant][group]) {
                     used = true;
                     break;
                  }
               }
            }

            if(!used) {
               cache.remove(key);
            }
         }
      }

   }

   // Packs a palette index and a tile id into one cache key.
   public static Integer packKey(int palette, int tileId) {
      // Palette 3 and tile 45 give 3 << 16 | 45 = 196653; tile ids below 421 always fit in the low
      // 16 bits.
      return new Integer(palette << 16 | tileId);
   }
}
