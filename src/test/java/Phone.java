import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator's headless mode inside the test's JVM (one MIDlet a JVM: Surefire forks
 * a JVM for each test class), with the JAD properties a test gives, and presses its keys as a player would.
 */
public final class Phone {
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  /** Starts the MIDlet with the base JAD plus the given "Name: value" lines. */
  public static void start(String... jadLines) throws Exception {
    File jad = File.createTempFile("transformers", ".jad");
    jad.deleteOnExit();
    FileWriter w = new FileWriter(jad);
    w.write("MIDlet-1: Transformers,,GameMidlet\nMIDlet-Name: Transformers\nMIDlet-Vendor: Glu Mobile\n"
        + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
    for (String line : jadLines) {
      w.write(line + "\n");
    }
    w.close();
    Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--resizableDevice", "352", "416", "--propertiesjad", jad.getPath(), "GameMidlet"});
  }

  public static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** Presses and releases a key through the emulator, a few frames apart. */
  public static void press(int keyCode) throws Exception {
    display().keyPressed(keyCode);
    Thread.sleep(120);
    display().keyReleased(keyCode);
    Thread.sleep(120);
  }

  public interface Condition {
    boolean holds() throws Exception;
  }

  /** Waits up to ms for the condition; true when it held. */
  public static boolean waitFor(Condition c, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      if (c.holds()) {
        return true;
      }
      Thread.sleep(50);
    }
    return c.holds();
  }

  /** The 176x208 picture the game last drew. */
  public static int[] picture() {
    int[] rgb = new int[176 * 208];
    Image img = GameState2.offscreenImage;
    img.getRGB(rgb, 0, 176, 0, 0, 176, 208);
    return rgb;
  }
}
