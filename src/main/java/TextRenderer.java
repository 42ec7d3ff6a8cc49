import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
  public static Font font;

  public static int fontColor;

  private static Sprite sheet;
  private static Sprite cachedSheet;

  public static int lineHeight;

  public static int drawYOffset;

  private static int letterSpacing;

  private static int tableSize;

  private static int[] charCodes;
  private static int[] charIndex;

  private static short[] glyphX;
  private static short[] glyphY;

  private static byte[] glyphWidth;
  private static byte[] glyphHeight;

  private static byte[] glyphOffsetX;
  private static byte[] glyphOffsetY;

  private static byte[] glyphAdvance;

  private static byte[] symbolOffsetX;
  private static byte[] symbolAdvance;

  public static void loadSheet(int resId) {
    Sprite loaded;

    if (resId == 1107297235) {
      if (cachedSheet != null) {
        loaded = cachedSheet;
      } else {
        loaded = ImageLoader.load(resId);

        cachedSheet = loaded;
      }
    } else {
      loaded = ImageLoader.load(resId);
    }

    sheet = loaded;
  }

  public static void loadFontData(int sheetResId, int dataResId) {
    try {
      int j;

      sheet = ImageLoader.load(sheetResId);

      DataInputStream dis = new DataInputStream(ResourceLoader.openStream(dataResId));

      // Skip five header bytes
      dis.readUnsignedByte();
      dis.readUnsignedByte();
      dis.readUnsignedByte();
      dis.readUnsignedByte();
      dis.readUnsignedByte();

      lineHeight = dis.readUnsignedByte();
      letterSpacing = dis.readByte();

      // Skip one signed byte
      dis.readByte();

      int glyphCount = dis.readUnsignedShort();
      int symbolCount = dis.readUnsignedShort();

      tableSize = glyphCount + symbolCount;

      charCodes = new int[tableSize];
      charIndex = new int[tableSize];

      glyphX = new short[glyphCount];
      glyphY = new short[glyphCount];

      glyphWidth = new byte[glyphCount];
      glyphHeight = new byte[glyphCount];

      glyphOffsetX = new byte[glyphCount];
      glyphOffsetY = new byte[glyphCount];

      glyphAdvance = new byte[glyphCount];

      char[] symbolCodes = new char[symbolCount];

      symbolOffsetX = new byte[symbolCount];
      symbolAdvance = new byte[symbolCount];

      char[] glyphCodes = dis.readUTF().toCharArray();

      for (int i = 0; i < glyphCount; i++) {
        glyphX[i] = dis.readShort();
        glyphY[i] = dis.readShort();

        glyphWidth[i] = dis.readByte();
        glyphHeight[i] = dis.readByte();

        glyphOffsetX[i] = dis.readByte();
        glyphOffsetY[i] = dis.readByte();

        glyphAdvance[i] = dis.readByte();

        // Skip one signed per-glyph byte
        dis.readByte();
      }

      for (j = 0; j < symbolCount; j++) {
        symbolCodes[j] = dis.readChar();
        symbolOffsetX[j] = dis.readByte();
        symbolAdvance[j] = dis.readByte();
      }

      int i = 0, k = 0;
      j = 0;

      while (i < tableSize) {
        if ((j == symbolCount) || (k < glyphCount && glyphCodes[k] < symbolCodes[j])) {
          charIndex[i] = k + 1;
          charCodes[i++] = glyphCodes[k++];
        } else {
          charIndex[i] = -j - 1;
          charCodes[i++] = symbolCodes[j++];
        }
      }
      dis.close();
    } catch (Exception e) {
    }
  }

  private static int getCharIndex(char c) {
    int index;

    if ((index = findCharSlot(c)) >= 0) {
      return charIndex[index];
    }

    return 0;
  }

  private static int findCharSlot(char c) {
    for (int i = 0; i < tableSize; i++) {
      if (c == '\t') {
        return 0;
      }

      if (c == ' ') {
        return 1;
      }

      if (c == charCodes[i]) {
        return i;
      }
    }

    return -1;
  }

  public static int stringWidth(String s) {
    return stringWidthRange(s, 0, s.length());
  }

  private static int stringWidthRange(String s, int offset, int numchars) {
    if (font != null) {
      return font.substringWidth(s, offset, numchars);
    }

    int width = 0;

    if (s != null) {
      for (int i = offset, e = i + numchars; i < e; i++) {
        width += charWidth(s.charAt(i));
      }
    }

    return width;
  }

  public static int charWidth(char c) {
    if (font != null) {
      return font.charWidth(c);
    }

    if (c == '\u0001') {
      return 0;
    }

    if (c == '\u0002') {
      return 1;
    }

    int charStrip;
    int width = 0;

    if ((charStrip = getCharIndex(c)) > 0) {
      width = glyphAdvance[charStrip - 1] + letterSpacing;
    } else if (charStrip < 0) {
      width = symbolAdvance[-1 - charStrip];
    }

    return width;
  }

  public static int charsWidth(char[] chars, int offset, int numchars) {
    int width = 0;

    for (int i = offset, e = i + numchars; i < e; i++) {
      width += charWidth(chars[i]);
    }

    return width;
  }

  public static void drawString(Graphics g, String str, int x, int y, int anchor) {
    drawChars(g, str.toCharArray(), x, y, anchor);
  }

  public static void drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
    drawCharsClipped(g, chars, 0, chars.length, x, y,
        g.getClipX(), g.getClipY(),
        g.getClipWidth(), g.getClipHeight(),
        anchor);
  }

  public static void drawStringClipped(Graphics g, String s, int x, int y, int cx, int cy, int cw, int ch) {
    drawCharsClipped(g, s.toCharArray(), 0, s.length(), x, y, cx, cy, cw, ch, Graphics.TOP | Graphics.LEFT);
  }

  public static void drawCharsClipped(Graphics g, char[] chars, int c_offset, int c_length, int x, int y,
                                      int cx, int cy, int cw, int ch,
                                      int anchor) {
    int charIndex;
    int width;
    int charSource;
    y += drawYOffset;

    try {
      if (font != null) {
        g.setFont(font);
        g.setColor(fontColor);
        g.drawChars(chars, c_offset, c_length, x, y, anchor);
        return;
      }

      if ((anchor & Graphics.HCENTER) != 0) {
        x -= charsWidth(chars, c_offset, c_length) / 2;
      }

      if ((anchor & Graphics.RIGHT) != 0) {
        x -= charsWidth(chars, c_offset, c_length);
      }

      if ((anchor & Graphics.BOTTOM) != 0) {
        y -= lineHeight;
      }

      for (int i = c_offset, e = i + c_length; i < e; i++) {
        int fx, fy, fw, fh;

        if (chars[i] == '\u0001') {
          continue;
        }

        if (chars[i] == '\u0002') {
          x++;
          continue;
        }

        if ((charIndex = getCharIndex(chars[i])) > 0) {
          int x2;
          int cl;
          int cr;
          int ct;
          int cb;

          charIndex--;

          fw = glyphWidth[charIndex];
          fh = glyphHeight[charIndex];

          fx = glyphOffsetX[charIndex];
          fy = glyphOffsetY[charIndex];

          x2 = x + fx;
          cl = Math.max(x2, cx);
          ct = Math.max(y + fy, cy);
          cr = cw < 0 ? x2 + fw : Math.min(x2 + fw, cx + cw);
          cb = ch < 0 ? (y + fy) + fh : Math.min((y + fy) + fh, cy + ch);

          width = glyphAdvance[charIndex] + letterSpacing;

          if ((cr - cl) > 0 && (cb - ct) > 0) {
            g.setClip(cl, ct, cr - cl, cb - ct);
            sheet.draw(g,
                (x + fx) - glyphX[charIndex],
                (y + fy) - glyphY[charIndex],
                Graphics.TOP | Graphics.LEFT);
          }
        } else if (charIndex < 0) {
          charSource = -1 - charIndex;
          width = symbolAdvance[charSource];
        } else {
          continue;
        }

        x += width;
      }
    } catch (Exception e) {
    } finally {
      g.setClip(cx, cy, cw, ch);
    }
  }

  public static char[][] wrapText(String text, int linewidth) {
    int charWidth = 0;
    int prevLastWord = 0;
    int wordpos = 0;
    int lastWord = 0;
    int textlen = text.length();

    StringBuffer lineoffsets = new StringBuffer(200);
    StringBuffer linelengths = new StringBuffer(200);
    StringBuffer linewidths = new StringBuffer(200);

    char[] buffer = text.toCharArray();

    while (wordpos < textlen) {
      switch (buffer[wordpos]) {
        case '\n' -> {
          lineoffsets.append((char) prevLastWord);
          linelengths.append((char) (wordpos - prevLastWord));
          linewidths.append((char) charWidth);

          charWidth = 0;

          wordpos++;
          lastWord = wordpos;
          prevLastWord = wordpos;
          continue;
        }
        case '\u000B', '\f' -> {
          if (charWidth == 0) {
            wordpos++;
            continue;
          }

          lastWord = wordpos;
        }
        case ' ' -> lastWord = wordpos;
      }

      int prevCharWidth = charWidth;

      if ((charWidth += charWidth(buffer[wordpos])) >= linewidth) {
        lineoffsets.append((char) prevLastWord);
        linewidths.append((char) prevCharWidth);

        if (prevLastWord == lastWord) {
          linelengths.append((char) (wordpos - prevLastWord));

          lastWord = wordpos;
          charWidth = charWidth(buffer[wordpos]);
        } else {
          linelengths.append((char) (lastWord - prevLastWord));

          if (buffer[lastWord] == ' ') {
            lastWord++;
          }

          charWidth = charsWidth(buffer, lastWord, (wordpos + 1) - lastWord);
        }

        prevLastWord = lastWord;
      }

      wordpos++;
    }

    if (textlen - prevLastWord > 0) {
      lineoffsets.append((char) prevLastWord);
      linelengths.append((char) (textlen - prevLastWord));
      linewidths.append((char) charsWidth(buffer, prevLastWord, textlen - prevLastWord));
    }

    return new char[][]{
        buffer,
        lineoffsets.toString().toCharArray(),
        linelengths.toString().toCharArray(),
        linewidths.toString().toCharArray()
    };
  }

  public static String unescape(String str) {
    StringBuffer s = new StringBuffer(str.length());

    for (int i = 0; i < str.length(); i++) {
      if (str.charAt(i) != '\\') {
        s.append(str.charAt(i));
      } else {
        switch (str.charAt(++i)) {
          case '\\' -> s.append('\\');
          case 'n' -> s.append('\n');
          case 'r' -> s.append('\f');
          case 't' -> s.append('\t');
          case 'c' -> s.append('\u000B');
          case '.' -> s.append('\u0002');
          case '0' -> s.append('\u0001');
        }
      }
    }

    return s.toString();
  }
}
