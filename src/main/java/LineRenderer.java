/*
 * Draws a thickened segment between two points interpolated along a line record, and converts the
 * record's range to and from a flag.
 */
import javax.microedition.lcdui.Graphics;

public final class LineRenderer {
   public static final void drawTick(int[] line, Graphics graphics, int offsetX, int offsetY) {
      // The ends are interpolated between (line[0], line[1]) and (line[4], line[5]) at line[8] and
      // line[9].
      int startX = offsetX + DrawUtil.lerp(line[0], line[4], line[8]);
      int startY = offsetY + DrawUtil.lerp(line[1], line[5], line[8]);
      int endX = offsetX + DrawUtil.lerp(line[0], line[4], line[9]);
      int endY = offsetY + DrawUtil.lerp(line[1], line[5], line[9]);
      graphics.setColor(37119);
      graphics.drawLine(startX, startY, endX, endY);
      graphics.setColor(20735);
      // A nonzero line[10] adds lines one pixel above and below; zero adds lines one pixel left
      // and right.
      if(line[10] != 0) {
         graphics.drawLine(startX, startY - 1, endX, endY - 1);
         graphics.drawLine(startX, startY + 1, endX, endY + 1);
      } else {
         graphics.drawLine(startX - 1, startY, endX - 1, endY);
         graphics.drawLine(startX + 1, startY, endX + 1, endY);
      }
   }

   public static final void setFlagFromState(int[] line, int[] flags, int offset) {
      // An empty range gives flag 1, so toggleState with flag 1 followed by this call returns 1.
      if(line[8] == line[9]) {
         flags[offset + 0] = 1;
      } else {
         flags[offset + 0] = 0;
      }
   }

   // A set flag collapses the range to zero, otherwise it spans 0..1024.
   public static final void toggleState(int[] line, int[] flags, int offset) {
      if(flags[offset + 0] != 0) {
         line[9] = 0;
         line[8] = 0;
      } else {
         line[8] = 0;
         line[9] = 1024;
      }
   }
}
