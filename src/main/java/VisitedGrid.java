/**
 * Keeps a grid of the loaded level variants and drives LevelLoader from three event codes.
 * -2000000004 sizes the grid from LevelLoader.variantCounts, so loadTables must run first.
 * -2000000006 loads and marks an unmarked variant. -2000000008 unmarks one variant, or every
 * variant when level is -1, then frees whatever no marked variant uses.
 */
public final class VisitedGrid {
   public static boolean[][] visited;

   public static void handleEvent(int event, int level, int variant) {
      switch(event) {
      case -2000000008:
         if(level == -1) {
            resetVisited();
            return;
         }

         visited[level][variant] = false;
         LevelLoader.releaseUnused(visited);
         break;
      case -2000000006:
         if(!visited[level][variant]) {
            LevelLoader.loadLevel(level, variant);
            visited[level][variant] = true;
            System.gc();
            return;
         }
         break;
      case -2000000004:
         visited = new boolean[35][];

         for(int index = 0; index < 35; ++index) {
            visited[index] = new boolean[LevelLoader.variantCounts[index]];
         }
      }

   }

   public static void resetVisited() {
      for(int level = 0; level < 35; ++level) {
         for(int variant = 0; variant < LevelLoader.variantCounts[level]; ++variant) {
            visited[level][variant] = false;
         }
      }

      LevelLoader.releaseUnused(visited);
   }
}
