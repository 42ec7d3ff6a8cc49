/*
 * The resource build step: turns the readable listings of src/main/res into the jar entries that
 * ResourceLoader reads ("/res/" + the id as 8 lower-case hex digits). Run by Maven (exec) as a
 * single-file program:  java src/build/ResBuild.java src/main/res target/classes/res
 *
 *  <hex id>[-name].bin   a binary stream, one field a line: "s8|u8|s16|u16|s32 <number>" or
 *                        "utf <text>" (DataOutputStream.writeUTF), "# ..." comments anywhere.
 *  <hex id>[-name].ints  an int table, one number a line; written as s32 count, then the s32 values.
 *  images*.txt          "<id>[..<last id>] <width> <height> <rrggbb>": blank one-colour PNGs.
 *  sounds.txt            "<id> <program> <note>:<sixteenths> ...": one-track MIDI files.
 *  font.txt              "sheet <id>", "metrics <id>", "face <AWT font name>", "size <points>":
 *                        draws the glyph sheet from a JDK font and writes TextRenderer's metrics.
 * Numbers may be decimal or 0x hex.
 */
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class ResBuild {
  static File out;

  public static void main(String[] args) throws Exception {
    // Set before any AWT class loads, so fonts and images can be drawn on a machine with no
    // display.
    System.setProperty("java.awt.headless", "true");
    File src = new File(args[0]);
    out = new File(args[1]);
    out.mkdirs();
    // src must be an existing directory. The listing order is not defined, so when two listings
    // write the same id, whichever comes last wins.
    File[] files = src.listFiles();
    int n = 0;
    for (File f : files) {
      String name = f.getName();
      if (name.endsWith(".bin")) {
        write(idOf(name), stream(lines(f)));
      } else if (name.endsWith(".ints")) {
        List<String[]> rows = lines(f);
        Data d = new Data();
        d.writeInt(rows.size());
        for (String[] r : rows) {
          d.writeInt(num(r[0]));
        }
        write(idOf(name), d.bytes());
      } else if (name.startsWith("images") && name.endsWith(".txt")) {
        images(lines(f));
      } else if (name.equals("sounds.txt")) {
        sounds(lines(f));
      } else if (name.equals("font.txt")) {
        font(lines(f));
      } else {
        // Other files are skipped and not counted.
        continue;
      }
      n++;
    }
    System.out.println("ResBuild: " + n + " listings from " + src + " into " + out);
  }

  /** The non-blank lines of a listing, comments removed, split on white space ("utf" keeps its text). */
  static List<String[]> lines(File f) throws IOException {
    List<String[]> rows = new ArrayList<>();
    for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
      // Checked before '#' is cut, so the text keeps '#' and its spacing. It only matches at the
      // start of a line; an indented "utf" line is split like any other.
      if (line.startsWith("utf ")) {
        rows.add(new String[] {"utf", line.substring(4)});
        continue;
      }
      int hash = line.indexOf('#');
      if (hash >= 0) {
        line = line.substring(0, hash);
      }
      line = line.trim();
      if (!line.isEmpty()) {
        rows.add(line.split("\\s+"));
      }
    }
    return rows;
  }

  static int idOf(String fileName) {
    // The name must start with 8 hex digits. It is parsed as a long so ids from 0x80000000 up
    // still parse; the cast then wraps them to negative ints.
    return (int) Long.parseLong(fileName.substring(0, 8), 16);
  }

  static int num(String s) {
    // Only a lower-case "0x" prefix is read as hex, and "0xFFFFFFFF" gives -1. Decimal values must
    // fit an int, and "-0x10" reaches parseInt and throws.
    return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
  }

  /** A DataOutputStream into memory. */
  static class Data extends DataOutputStream {
    Data() {
      super(new ByteArrayOutputStream());
    }

    byte[] bytes() {
      // This out is the stream field inherited from FilterOutputStream, which hides ResBuild.out
      // here.
      return ((ByteArrayOutputStream) out).toByteArray();
    }
  }

  static void write(int id, byte[] data) throws IOException {
    // %08x of a negative id gives its two's-complement digits, matching ResourceLoader's 8-digit
    // entry names.
    try (FileOutputStream o = new FileOutputStream(new File(out, String.format("%08x", id)))) {
      o.write(data);
    }
  }

  static byte[] stream(List<String[]> rows) throws IOException {
    Data d = new Data();
    for (String[] r : rows) {
      switch (r[0]) {
        // writeByte keeps the low 8 bits and writeShort the low 16, with no range check, so "s8
        // -1" and "u8 255" give the same byte.
        case "s8", "u8" -> d.writeByte(num(r[1]));
        case "s16", "u16" -> d.writeShort(num(r[1]));
        case "s32" -> d.writeInt(num(r[1]));
        // A literal backslash-n in the listing becomes a newline. writeUTF throws when the encoded
        // text exceeds 65535 bytes.
        case "utf" -> d.writeUTF(r[1].replace("\\n", "\n"));
        default -> throw new IOException("unknown field type " + r[0]);
      }
    }
    return d.bytes();
  }

  static void images(List<String[]> rows) throws IOException {
    for (String[] r : rows) {
      // "5..9" writes ids 5 through 9, each a copy of the same PNG. Ids here and in sounds.txt are
      // decimal unless written with 0x, unlike file names.
      String[] range = r[0].split("\\.\\.");
      int first = num(range[0]);
      int last = range.length > 1 ? num(range[1]) : first;
      BufferedImage img = new BufferedImage(num(r[1]), num(r[2]), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      // The colour is bare hex without 0x. Color(int) ignores any bits above the low 24.
      g.setColor(new Color(Integer.parseInt(r[3], 16)));
      g.fillRect(0, 0, img.getWidth(), img.getHeight());
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(img, "png", png);
      for (int id = first; id <= last; id++) {
        write(id, png.toByteArray());
      }
    }
  }

  static void sounds(List<String[]> rows) throws Exception {
    for (String[] r : rows) {
      // 4 ticks per quarter note, so one tick is one sixteenth.
      Sequence seq = new Sequence(Sequence.PPQ, 4);
      Track t = seq.createTrack();
      // Everything goes on channel 0; the program number must be 0..127.
      t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, num(r[1]), 0), 0));
      long tick = 0;
      for (int i = 2; i < r.length; i++) {
        String[] nl = r[i].split(":");
        int note = num(nl[0]);
        // Notes play back to back: each NOTE_OFF falls on the tick of the next NOTE_ON.
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 100), tick));
        tick += num(nl[1]);
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), tick));
      }
      ByteArrayOutputStream mid = new ByteArrayOutputStream();
      // File type 0, the single-track MIDI format.
      MidiSystem.write(seq, 0, mid);
      write(num(r[0]), mid.toByteArray());
    }
  }

  /**
   * Glyphs '!'..'~' and Latin-1 0xA1..0xFF, white with a dark outline on a transparent sheet, one cell
   * each; '\t' and ' ' are the two symbols, as TextRenderer.findCharSlot expects.
   */
  static void font(List<String[]> rows) throws IOException {
    // An id that is never set stays 0.
    int sheetId = 0, metricsId = 0, size = 10;
    String face = "SansSerif";
    for (String[] r : rows) {
      switch (r[0]) {
        case "sheet" -> sheetId = num(r[1]);
        case "metrics" -> metricsId = num(r[1]);
        case "size" -> size = num(r[1]);
        case "face" -> face = r[1];
        default -> throw new IOException("unknown font setting " + r[0]);
      }
    }
    StringBuilder chars = new StringBuilder();
    // 94 ASCII glyphs plus 95 Latin-1 glyphs makes 189.
    for (char c = '!'; c <= '~'; c++) {
      chars.append(c);
    }
    for (char c = '\u00a1'; c <= '\u00ff'; c++) {
      chars.append(c);
    }
    java.awt.Font awt = new java.awt.Font(face, java.awt.Font.BOLD, size);
    FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(awt);
    // Two extra pixels leave room for the one-pixel outline on each side.
    int cellH = fm.getHeight() + 2;
    int cellW = fm.getMaxAdvance() + 2;
    int cols = 16;
    // Rounds up: 189 glyphs in 16 columns need 12 rows.
    int rowsN = (chars.length() + cols - 1) / cols;
    BufferedImage sheet = new BufferedImage(cols * cellW, rowsN * cellH, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = sheet.createGraphics();
    g.setFont(awt);
    // With antialiasing off, every drawn pixel is fully opaque.
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    Data d = new Data();
    // The field order from here on is what TextRenderer reads; keep it in step with that reader.
    for (int i = 0; i < 5; i++) {
      d.writeByte(0);
    }
    d.writeByte(cellH);          // TextRenderer.lineHeight
    d.writeByte(0);              // letterSpacing
    d.writeByte(0);
    d.writeShort(chars.length()); // glyphs
    d.writeShort(2);              // symbols: '\t' and ' '
    // The glyph string, in the same order as the records that follow.
    d.writeUTF(chars.toString());
    for (int i = 0; i < chars.length(); i++) {
      String c = chars.substring(i, i + 1);
      int x = (i % cols) * cellW, y = (i / cols) * cellH;
      // The baseline sits one pixel below the cell top plus the ascent, leaving room for the
      // outline above.
      int base = y + 1 + fm.getAscent();
      g.setColor(new Color(0x202020));
      // Nine dark copies at offsets -1..1 with white drawn on top give the one-pixel outline.
      for (int dx = -1; dx <= 1; dx++) {
        for (int dy = -1; dy <= 1; dy++) {
          g.drawString(c, x + 1 + dx, base + dy);
        }
      }
      g.setColor(Color.WHITE);
      g.drawString(c, x + 1, base);
      // Width plus the outline on both sides; it must fit the byte written below.
      int w = fm.stringWidth(c) + 2;
      d.writeShort(x);
      d.writeShort(y);
      d.writeByte(w);
      d.writeByte(cellH);
      d.writeByte(0);
      d.writeByte(0);
      d.writeByte(w - 1);        // advance: the outlines of neighbours overlap by one pixel
      d.writeByte(0);
    }
    // Symbol records are the char, a zero byte and an advance. A tab advances two spaces.
    d.writeChar('\t');
    d.writeByte(0);
    d.writeByte(fm.charWidth(' ') * 2);
    d.writeChar(' ');
    d.writeByte(0);
    d.writeByte(fm.charWidth(' '));
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(sheet, "png", png);
    write(sheetId, png.toByteArray());
    write(metricsId, d.bytes());
  }
}
