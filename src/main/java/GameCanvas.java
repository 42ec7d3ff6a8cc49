/*
 * Full-screen canvas that sends its lifecycle, key, paint and command events to GameState2 and
 * runs GameState2's game loop as its Runnable body. Keys are turned into game bit flags that are
 * added on press and removed on release.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/** Main animation canvas. */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    public static boolean softKeysSwapped = false;

    public GameCanvas () {
        setFullScreenMode (true);
    }
    
    public final void hideNotify () {
        GameState2.pauseGame();
    }
    
    public final void showNotify () {
        GameState2.resumeGame();
    }

    public final void keyPressed (int code) {
        // Soft keys are consumed first and never reach the key flags.
        if (GameState2.handleSoftKey(code)) {
            return;
        }
        int key;
        GameState2.addPendingFlag (key = mapKeyCode (code));
        GameState2.pressKey (key);
    }

    public final void keyReleased (int code) {
        int key;
        // The release must map to the same value as the press, or the pending flag stays set.
        GameState2.removePendingFlag (key = mapKeyCode (code));
    }

    /** Maps standard KEY constants to game specific ones. */
    private int mapKeyCode (int code) {
        // Digit, star and pound keys each have their own bit. Digits 2, 4, 5, 6 and 8 also carry
        // the bit that the matching game action returns further down; for example 262400 = 262144
        // + 256 (UP).
        switch (code) {
          case KEY_NUM0: return 1048576;
          case KEY_NUM1: return 524288;
          case KEY_NUM2: return 262400;
          case KEY_NUM3: return 131072;
          case KEY_NUM4: return 65600;
          case KEY_NUM5: return 32784;
          case KEY_NUM6: return 16416;
          case KEY_NUM7: return 8192;
          case KEY_NUM8: return 4224;
          case KEY_NUM9: return 2048;
          case KEY_STAR: return 512;
          case KEY_POUND: return 1024;
        }
        int action = 0;
        try {
            // Codes that have no game action leave action at 0, so the key maps to 0.
            action = getGameAction (code);
        } catch (Exception e) {}
        switch (action) {
          case LEFT: return 64;
          case RIGHT: return 32;
          case UP: return 256;
          case DOWN: return 128;
          case FIRE: return 16;
          case GAME_A: return 8;
          case GAME_B: return 4;
          case GAME_C: return 2;
          case GAME_D: return 1;
        }
        return 0;
    }

    public static void setSoftKeysSwapped (boolean b) {
        softKeysSwapped = b;
    }

    public static void checkTimeout (long current) {
        // Pauses once the given time is past GameState2.idleThreshold.
        if (current > GameState2.idleThreshold) {
            GameState2.pauseGame();
        }
    }

    public static void openUrl (MIDlet midlet, String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {}
        // The MIDlet is destroyed whether or not the request succeeded.
        midlet.notifyDestroyed();
    }
    
    public final void run () {
        GameState2.gameLoop ();
    }

    public final void paint (Graphics g) {
        try {
            GameState2.paint(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void sizeChanged (int w, int h) {
	}

    public final void commandAction (Command command, Displayable displayable) {
        GameState2.handleCommand (command);
    }
	
	/**
	 * Reports a fixed 176 by 208 size instead of the real display size.
	 */
	public final int getHeight() {
		return 208;
	}

	public final int getWidth() {
		return 176;
	}
}
