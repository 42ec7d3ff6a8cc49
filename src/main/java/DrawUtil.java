/*
 * Drawing and integer helpers: tiling a sprite cell over an anchored rectangle under a temporary
 * clip, 1024-scaled interpolation, an approximate vector length, clamping, sign and fitting text
 * to a width by TextRenderer widths.
 */
import javax.microedition.lcdui.Graphics;

public final class DrawUtil {
  public static final void drawTiled(Graphics g, Sprite src, int x, int y, int w, int h) {
    drawTiledAligned(g, src, x, y, w, h, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * A width or height of -1 means one cell, and the anchor bits move x and y to the top-left
   * corner. The clip cuts off the last partial tiles and is then restored.
   */
  public static final void drawTiledAligned(Graphics g, Sprite src, int x, int y, int w, int h, int align) {
    int dx;
    int sw = src.cellWidth;
    int sh = src.cellHeight;
    int saveClipX, saveClipY;
    int saveClipW, saveClipH;

    if (w == -1) {
      w = sw;
    }
    if (h == -1) {
      h = sh;
    }

    if ((align & Graphics.HCENTER) != 0) {
      x -= w / 2;
    } else if ((align & Graphics.RIGHT) != 0) {
      x -= w;
    }

    if ((align & Graphics.VCENTER) != 0) {
      y -= h / 2;
    } else if ((align & Graphics.BOTTOM) != 0) {
      y -= h;
    }

    saveClipX = g.getClipX();
    saveClipY = g.getClipY();
    saveClipW = g.getClipWidth();
    saveClipH = g.getClipHeight();

    g.setClip(x, y, w, h);

    for (int dy = y; dy < (y + h); dy += sh) {
      for (dx = x; dx < (x + w); dx += sw) {
        src.draw(g, dx, dy, Graphics.TOP | Graphics.LEFT);
      }
    }

    g.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
  }

  public static final int lerp(int src, int src2, int delta) {
    // delta is a fraction of 1024, so lerp(0, 100, 512) is 50; the long product avoids int
    // overflow.
    return src + ((int) (((long) (src2 - src) * (long) delta) >> 10));
  }

  public static final int vectorLength(int x, int y) {
    // Dividing each part by 32 before squaring keeps the sum within int, and the root is scaled
    // back up, losing the low five bits.
    return MathUtil.sqrt((x >>= 5) * x + (y >>= 5) * y) << 5;
  }

  public static final int clamp(int value, int min, int max) {
    if (max < min) {
      max = min;
    }

    if (value < min) {
      value = min;
    } else if (value > max) {
      value = max;
    }

    return value;
  }

  public static final int fitTextLength(String s, int maxWidth) {
    int i = 0;
    int w = 0;
    int strLen = s.length();

    while (i != strLen) {
      if ((w += TextRenderer.charWidth(s.charAt(i))) > maxWidth) {
        return i;
      }

      i++;
    }

    return i;
  }

  public static final int sign(int v) {
    return (v < 0) ? -1 : ((v > 0) ? 1 : 0);
  }
}
