/*
 * Fills or clips the whole screen from 0,0 using GameState2's screen width and height.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Screen helpers.
 */
public final class ScreenUtil {

    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, GameState2.screenWidth, GameState2.screenHeight);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, GameState2.screenWidth, GameState2.screenHeight);
    }

}
