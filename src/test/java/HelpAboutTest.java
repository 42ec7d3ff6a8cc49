import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help scrolls its text with up and down; About shows the title, the JAD's version and the credits. */
public class HelpAboutTest {
  @Test
  public void helpScrollsAndAboutShowsTheVersion() throws Exception {
    Phone.start("MIDlet-Version: 2.3.4");
    Phone.toMenu();
    Phone.choose(MenuController.helpLabel);
    assertTrue(Phone.waitFor(() -> GameState2.subState == 6, 3000));
    // The first picture: read once the help screen's first frame is drawn (the next frame has begun), the same twice.
    long frame = GameState2.lastFrameTime;
    // An array cell, so the lambda can keep the previous picture between polls.
    int[][] top = {null};
    assertTrue("help drawn", Phone.waitFor(() -> GameState2.lastFrameTime > frame
        && java.util.Arrays.equals(top[0], top[0] = Phone.picture()), 3000));
    Phone.press(Phone.DOWN);
    assertTrue("down scrolls", Phone.waitFor(() -> !java.util.Arrays.equals(top[0], Phone.picture()), 3000));
    Phone.press(Phone.UP);
    // UP must bring back exactly the first picture.
    assertTrue("up scrolls back", Phone.waitFor(() -> java.util.Arrays.equals(top[0], Phone.picture()), 3000));
    Phone.press(Phone.RIGHT_SOFT);
    assertTrue(Phone.waitFor(() -> GameState2.subState == 0, 3000));

    Phone.choose(MenuController.aboutLabel);
    assertTrue(Phone.waitFor(() -> GameState2.subState == 7, 3000));
    String about = ((String[]) Phone.field(MenuScreen.class, "lines"))[0];
    // The version comes from the MIDlet-Version JAD line given at start.
    assertTrue(about, about.contains("\nV 2.3.4\nACME GAMES\n"));
    assertTrue(about, about.contains(((String) Phone.field(MenuController.class, "noticeText")).toUpperCase()));
  }
}
