/*
 * Starts the app with demo JAD lines and checks the main menu array, read by reflection. It then
 * sets hasSavedState and re-enters the main menu from the right-soft menu, so that Continue would
 * appear if the demo allowed it. Last, it picks the full-game entry and checks the URL kept for
 * opening.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The demo menu: the demo's play label, no Continue, and a "get full game" entry that opens ms-demoUrl and quits. */
public class DemoMenuTest {
  @Test
  public void theDemoMenuOffersTheFullGameLink() throws Exception {
    Phone.start("ms-demoMode: 2", "ms-demoUrl: http://localhost/full-game");
    Phone.toMenu();
    String[] menu = (String[]) Phone.field(MenuController.class, "mainMenu");
    assertEquals("get full game first", MenuController.fullGameLabel, menu[0]);
    assertEquals("demo play label", LanguageTest.english("21ff0308"), MenuController.newGameLabel);
    GameState2.hasSavedState = true;
    Phone.press(Phone.RIGHT_SOFT);
    Phone.choose(GameState2.secondChoiceLabel);
    assertTrue(Phone.waitFor(() -> GameState2.screenState == 1 && GameState2.subState == 0, 3000));
    assertFalse("no Continue in the demo", Arrays.asList(menuShown()).contains(MenuController.continueLabel));

    Object midlet = MIDletBridge.getCurrentMIDlet();
    Phone.choose(MenuController.fullGameLabel);
    assertTrue("quit", Phone.waitFor(() -> MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) == null, 3000));
    assertEquals("http://localhost/full-game", GameState2.pendingUrl);
  }

  /**
   * Reads MenuScreen's private lines array by reflection: the items the menu currently shows.
   */
  static String[] menuShown() throws Exception {
    return (String[]) Phone.field(MenuScreen.class, "lines");
  }
}
