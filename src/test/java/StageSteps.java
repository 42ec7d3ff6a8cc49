import static org.junit.Assert.assertTrue;

/** Steps inside a stage that the stage tests share, played with the phone's keys. */
public final class StageSteps {
  /**
   * Key codes are the ASCII codes of '*', '#' and '0'.
   */
  public static final int STAR = 42, POUND = 35, KEY_0 = 48;

  /**
   * Cheat keys on, main menu, New game, FIRE through the intro into the stage. For a stage other than 0
   * the test sets SceneManager2.stage while the intro shows, as the map's command chain would before it
   * opens a stage.
   */
  public static void newGameToStage(int stage) throws Exception {
    Phone.start("Glu-Cheats-Enable: true");
    Phone.toMenu();
    Phone.choose(MenuController.newGameLabel);
    assertTrue("the intro", Phone.waitFor(() -> SceneManager2.screen == 3, 5000));
    // Set while the intro still shows; once it ends, the stage it opens is already chosen.
    SceneManager2.stage = stage;
    assertTrue("the stage after the intro", Phone.waitFor(() -> {
      // FIRE only while the intro shows, so no press reaches the stage once it is open.
      if (SceneManager2.screen == 3) {
        Phone.press(Phone.FIRE);
      }
      return inStage();
    }, 30000));
    Thread.sleep(300);
  }

  public static boolean inStage() {
    return GameState2.screenState == 2 && SceneManager2.screen == 4 && GameState2.subState == 1;
  }

  public static Object[] hero() {
    return SceneManager.entityGroups[0][0];
  }

  public static int[] st() {
    return (int[]) hero()[0];
  }

  /** The hero's x or y in whole cells. */
  public static int cellX() {
    // Positions are fixed point with 10 fraction bits, so cell 5 is 5 << 10 = 5120 and >> 10 drops
    // the fraction.
    return st()[5] >> 10;
  }

  public static int cellY() {
    return st()[6] >> 10;
  }

  /**
   * Test set-up: puts the hero on the floor whose top is row cellY, at column cellX, between two frames,
   * and snaps the camera there with the game's own call, to skip the walk to a spot of the stage.
   */
  public static void place(int cellX, int cellY) throws Exception {
    // All writes are made under this lock so that they land between two frames, as the method's
    // comment says.
    synchronized (GameState2.class) {
      int[] s = st();
      s[5] = s[16] = cellX << 10;
      // One unit above the row's top, so the hero stands on that floor: row 22 gives 22528 - 1 =
      // 22527.
      s[6] = s[17] = (cellY << 10) - 1;
      s[18] = s[19] = s[26] = s[27] = 0;
      Camera.setTarget(s[5], s[6]);
      SceneManager.updateVisibleRange();
    }
    // Lets at least one frame run at the new spot before the test goes on.
    Thread.sleep(200);
  }

  /** Holds a key down for ms. */
  public static void hold(int key, long ms) throws Exception {
    Phone.display().keyPressed(key);
    Thread.sleep(ms);
    Phone.display().keyReleased(key);
    // The short gap after release keeps back-to-back holds from merging into one press.
    Thread.sleep(60);
  }

  /** Two quick taps of a direction key: the double tap. */
  public static void doubleTap(int key) throws Exception {
    hold(key, 60);
    hold(key, 60);
  }

  /** The first live entity of the group with this class id, or null. */
  public static Object[] find(int group, int classId) {
    for (int i = 0; i < SceneManager.entityCounts[group]; i++) {
      int[] s = (int[]) SceneManager.entityGroups[group][i][0];
      // s[1] == 1 marks an entity that is no longer live.
      if (s[15] == classId && s[1] != 1) {
        return SceneManager.entityGroups[group][i];
      }
    }
    return null;
  }

  /** How many pixels of this colour the game drew between the rows top and bottom. */
  public static int count(int rgb, int top, int bottom) {
    int[] picture = Phone.picture();
    int n = 0;
    // The screen is 176 pixels wide; top is included and bottom is not, so rows 10 to 12 cover
    // indices 1760 to 2111.
    for (int i = top * 176; i < bottom * 176; i++) {
      // The mask drops the alpha byte before comparing colours.
      if ((picture[i] & 0xffffff) == rgb) {
        n++;
      }
    }
    return n;
  }
}
