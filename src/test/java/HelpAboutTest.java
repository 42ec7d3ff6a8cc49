import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 11 and 12: Help scrolls its text with up and down; About shows the title, the JAD's version and the credits. */
public class HelpAboutTest {
  @Test
  public void helpScrollsAndAboutShowsTheVersion() throws Exception {
    Phone.start("MIDlet-Version: 2.3.4");
    Phone.toMenu();
    Phone.choose(MenuController.optionsLabel);
    assertTrue(Phone.waitFor(() -> GameState2.eventCode == 6, 3000));
    int[] top = Phone.picture();
    Phone.press(Phone.DOWN);
    Thread.sleep(200);
    assertTrue("down scrolls", !java.util.Arrays.equals(top, Phone.picture()));
    Phone.press(Phone.UP);
    Thread.sleep(200);
    assertTrue("up scrolls back", java.util.Arrays.equals(top, Phone.picture()));
    Phone.press(Phone.RIGHT_SOFT);
    assertTrue(Phone.waitFor(() -> GameState2.eventCode == 0, 3000));

    Phone.choose(MenuController.exitLabel);
    assertTrue(Phone.waitFor(() -> GameState2.eventCode == 7, 3000));
    String about = ((String[]) Phone.field(MenuScreen.class, "lines"))[0];
    assertTrue(about, about.contains("\nV 2.3.4\nACME GAMES\n"));
    assertTrue(about, about.contains(((String) Phone.field(MenuController.class, "noticeText")).toUpperCase()));
  }
}
