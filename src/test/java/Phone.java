import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator's headless mode inside the test's JVM (one MIDlet a JVM: Surefire forks
 * a JVM for each test class), with the JAD properties a test gives, and presses its keys as a player would.
 */
public final class Phone {
  /**
   * Negative codes for the arrows, fire and soft keys. KEY_1 and KEY_STAR are the character codes
   * of '1' (49) and '*' (42).
   */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_1 = 49, KEY_STAR = 42;

  /** "memory" (gone with the emulator) or "file" (kept in user.home/.microemulator, over a restart). */
  static String storage = "memory";

  /** Makes the record stores outlive the emulator, in a fresh folder, so that a test can start the MIDlet again. */
  public static void keepStorage() throws Exception {
    // A unique temp name: deleting the file and making a folder of that name gives a new, empty
    // folder.
    File home = File.createTempFile("game", "home");
    home.delete();
    home.mkdirs();
    // Must be set before start, so the file record store is created in the new folder.
    System.setProperty("user.home", home.getPath());
    storage = "file";
  }

  /** Starts the MIDlet with the base JAD plus the given "Name: value" lines. */
  public static void start(String... jadLines) throws Exception {
    File jad = File.createTempFile("game", ".jad");
    // Removed only when the JVM exits, so the file outlives the start.
    jad.deleteOnExit();
    FileWriter w = new FileWriter(jad);
    // The base JAD every start gets. The test's lines are added after it.
    w.write("MIDlet-1: Game,,GameMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: Acme Games\n"
        + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
    for (String line : jadLines) {
      w.write(line + "\n");
    }
    w.close();
    // 352x416 is twice the 176x208 game picture. The system class loader lets the test read and
    // set the same static fields the game uses.
    Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--resizableDevice", "352", "416", "--rms", storage,
        "--propertiesjad", jad.getPath(), "GameMidlet"});
  }

  public static DisplayAccess display() {
    MIDletContext context = MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet());
    // null once the MIDlet has quit.
    return context == null ? null : context.getMIDletAccess().getDisplayAccess();
  }

  /** Presses and releases a key through the emulator, a few frames apart (no release once the MIDlet has quit). */
  public static void press(int keyCode) throws Exception {
    // 120 ms between press and release, and 120 ms after, so the game sees the key down and then
    // up in separate frames.
    display().keyPressed(keyCode);
    Thread.sleep(120);
    // The pressed key may have quit the MIDlet.
    if (display() != null) {
      display().keyReleased(keyCode);
    }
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
    // One last check after the deadline, so a condition that came true during the final sleep
    // still counts.
    return c.holds();
  }

  /** From the start to the main menu: No at the sound prompt, then key 1 skips the splash and the slides. */
  public static void toMenu() throws Exception {
    if (!waitFor(() -> GameState2.subState == 3, 10000)) {
      throw new AssertionError("no sound prompt");
    }
    press(FIRE);
    // Presses key 1 on every poll until the main menu shows.
    if (!waitFor(() -> {
      if (GameState2.screenState != 1) {
        press(KEY_1);
      }
      return GameState2.screenState == 1 && GameState2.subState == 0;
    }, 30000)) {
      throw new AssertionError("no main menu");
    }
  }

  /**
   * Waits for a list with the entry with this text, moves the cursor down to it, each DOWN once the last one
   * has moved it, and selects it.
   */
  public static void choose(String label) throws Exception {
    if (!waitFor(() -> {
      String[] lines = (String[]) field(MenuScreen.class, "lines");
      return MenuScreen.state == 0 && lines != null && java.util.Arrays.asList(lines).contains(label);
    }, 10000)) {
      throw new AssertionError("no list with " + label);
    }
    // At most 12 steps. Each step waits until the cursor has moved, so no press is lost.
    for (int i = 0; i < 12 && !label.equals(MenuScreen.getSelectedItem()); i++) {
      int from = MenuScreen.selectedIndex;
      press(DOWN);
      waitFor(() -> MenuScreen.selectedIndex != from, 3000);
    }
    // Fails when the entry was not reached within 12 steps.
    if (!label.equals(MenuScreen.getSelectedItem())) {
      throw new AssertionError("no menu entry " + label);
    }
    press(FIRE);
  }

  /** A static field of the game, private ones too. */
  public static Object field(Class<?> c, String name) throws Exception {
    java.lang.reflect.Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    // The null receiver means only static fields can be read.
    return f.get(null);
  }

  /** The 176x208 picture the game last drew. */
  public static int[] picture() {
    int[] rgb = new int[176 * 208];
    Image img = GameState2.offscreenImage;
    // Reads the off-screen buffer rather than the scaled 352x416 screen, so indices run 176 to a
    // row.
    img.getRGB(rgb, 0, 176, 0, 0, 176, 208);
    return rgb;
  }
}
