/*
 * Checks both answers of the exit question: the second choice returns to the main menu, while
 * moving up to the first choice and pressing FIRE destroys the MIDlet without leaving a URL to
 * open.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit asks Yes/No; No returns to the menu, Yes quits the MIDlet. */
public class ExitTest {
  @Test
  public void noReturnsToTheMenuAndYesQuits() throws Exception {
    Phone.start();
    Phone.toMenu();
    Phone.choose(MenuController.exitLabel);
    assertTrue("quit question", Phone.waitFor(() -> GameState2.screenState == 3, 3000));
    Phone.choose(GameState2.secondChoiceLabel);
    assertTrue("back in the menu", Phone.waitFor(() -> GameState2.screenState == 1 && GameState2.subState == 0, 3000));

    Phone.choose(MenuController.exitLabel);
    assertTrue(Phone.waitFor(() -> GameState2.screenState == 3, 3000));
    // Captured before quitting, so that its context can be checked to be gone afterwards.
    Object midlet = MIDletBridge.getCurrentMIDlet();
    Phone.press(Phone.UP);
    assertTrue("Yes", Phone.waitFor(() -> GameState2.firstChoiceLabel.equals(MenuScreen.getSelectedItem()), 3000));
    Phone.press(Phone.FIRE);
    assertTrue("MIDlet destroyed", Phone.waitFor(() -> MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) == null, 3000));
    // Unlike the demo's full-game entry, a plain exit leaves no pending URL.
    assertNull(GameState2.pendingUrl);
  }
}
