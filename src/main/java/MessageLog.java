/*
 * Keeps a ring buffer of wrapped text lines and draws them as green-backed rows over the screen.
 * addLine() fills the buffer and paintLog() draws it from the oldest line to the newest.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Message log for debugging. */
public final class MessageLog {

    private static String[] lines = null;
    private static int lineIndex = 0;    
    private static Font font = Font.getDefaultFont();

    public static String lastText;
    
    public static String emptyText () {
        String text = "";
        return "";
    }

    public static String getLastText () {
        return lastText;
    }
    
    /** Adds the input to the log, wrapping text that is too wide for the
     * screen onto further lines. */
    public static void addLine (String text, boolean refreshScreen) {
        if (text == null) {
            text = "(null)";
        }
        if (lines == null) {
            // Allocated on first use, with as many slots as rows of font height plus 2 fit on the
            // screen.
            lines = new String[GameState2.screenHeight / (font.getHeight() + 2)];
        }
        for ( ; text.length() > 0; ) {
            int index = 0;
            // Each stored line is the longest prefix that is narrower than the screen width minus
            // 4.
            while (index < text.length() && font.stringWidth (text.substring (0, index + 1)) < GameState2.screenWidth - 4) {
                index++;
            }
            lines[lineIndex] = text.substring (0, index);
            // The index wraps around, so new lines overwrite the oldest.
            lineIndex = (lineIndex + 1) % lines.length;
            text = text.substring (index);
        }
        
        if (refreshScreen) {
            GameState2.firstPaint = true;
        }
    }

    public static void paintLog (Graphics g) {
        if (lines == null) {
            return;
        }        
        Font oldFont = g.getFont ();
        g.setFont (font);
        g.setClip (0, 0, GameState2.screenWidth, GameState2.screenHeight);
        int y = 5;
        // lineIndex points at the oldest slot, so lines are drawn top to bottom in the order they
        // were added. Slots still null before the buffer first fills are skipped.
        int index = lineIndex;
        for (int k = 0; k < lines.length; k++) {
            String text;
            if ((text = lines[index]) != null) {
                g.setColor (0, 128, 0);
                g.fillRect (2, y - 1, font.stringWidth (text) + 2, font.getHeight() + 2);
                g.setColor (0);
                g.drawString (text, 5, y, Graphics.LEFT | Graphics.TOP);
                y += g.getFont().getHeight();
            }
            index++;
            if (index == lines.length) {
                index = 0;
            }
        }
        // Restores the caller's font.
        g.setFont (oldFont);
    }
    
}
