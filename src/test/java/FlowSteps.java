import static org.junit.Assert.assertTrue;

/** Steps of the in-game flow that several tests share, played with the phone's keys. */
public final class FlowSteps {
  /**
   * Key codes are the characters' codes: '*' 42, '#' 35, '0' 48, '3' 51.
   */
  public static final int STAR = 42, POUND = 35, KEY_0 = 48, KEY_3 = 51;

  /** Cheat keys on (Glu-Cheats-Enable) and any other JAD lines, main menu, New game, FIRE through the intro into stage 0. */
  public static void newGameToStage(String... jadLines) throws Exception {
    // The cheat line comes first, then the caller's lines in their order.
    String[] lines = new String[jadLines.length + 1];
    lines[0] = "Glu-Cheats-Enable: true";
    System.arraycopy(jadLines, 0, lines, 1, jadLines.length);
    Phone.start(lines);
    Phone.toMenu();
    Phone.choose(MenuController.newGameLabel);
    assertTrue("stage 0 after the intro", Phone.waitFor(() -> {
      // Screen 3 shows the intro story, and FIRE is pressed on every poll while it shows.
      if (SceneManager2.screen == 3) {
        Phone.press(Phone.FIRE);
      }
      return inStage();
    }, 30000));
  }

  public static boolean inStage() {
    return GameState2.screenState == 2 && SceneManager2.screen == 4 && GameState2.subState == 1;
  }

  public static boolean onMap() {
    return GameState2.screenState == 2 && SceneManager2.screen == 1 && GameState2.subState == 1;
  }

  /** The map's command queue has run out and the piece stands on a node. */
  public static boolean mapIdle() {
    // Equal head and tail means nothing is left to run. playerState[1] must be 0 as well.
    return onMap() && LevelController.queueHead == LevelController.queueTail && LevelController.playerState[1] == 0;
  }

  /** The stage's exit cheat key (* exit 1, 0 exit 2), the result screen, FIRE, and the map once its chains ran. */
  public static void exitStage(int key) throws Exception {
    Phone.press(key);
    assertTrue("result screen", Phone.waitFor(() -> SceneManager2.screen == 5, 3000));
    Phone.press(Phone.FIRE);
    assertTrue("back on the map", Phone.waitFor(FlowSteps::mapIdle, 15000));
  }

  /** One step along a road; true when the piece stopped on the given node. */
  public static boolean move(int key, int node) throws Exception {
    Phone.press(key);
    return Phone.waitFor(() -> mapIdle() && LevelController.playerState[0] == node, 5000);
  }

  /** Whether the road between the two nodes is shown (open). */
  public static boolean open(int a, int b) {
    // Roads have no direction: a link matches with its ends either way round, and the first match
    // decides.
    for (int i = 0; i < LevelController.linkCount; i++) {
      int[] link = LevelController.links[i];
      if ((link[3] == a && link[7] == b) || (link[3] == b && link[7] == a)) {
        // A road counts as open when its elements 8 and 9 differ.
        return link[8] != link[9];
      }
    }
    // Asking about a pair with no road is an error in the test, not a closed road.
    throw new AssertionError("no road " + a + "-" + b);
  }

  /** The number of bright pixels the game drew in the given rows. */
  public static int bright(int top, int bottom) {
    int[] rgb = Phone.picture();
    int n = 0;
    // Rows are 176 pixels wide, so rows top to bottom - 1 span index top * 176 up to bottom * 176.
    for (int i = top * 176; i < bottom * 176; i++) {
      // Bright means both blue and green are above 0xC0 (192). Red is not checked.
      if ((rgb[i] & 0xff) > 0xc0 && (rgb[i] >> 8 & 0xff) > 0xc0) {
        n++;
      }
    }
    return n;
  }
}
