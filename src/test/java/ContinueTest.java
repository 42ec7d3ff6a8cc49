import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 9: after the app is started again, Continue opens the saved game where it was saved. */
public class ContinueTest {
  @Test
  public void continueAfterARestartOpensTheGameWhereItWasSaved() throws Exception {
    Phone.keepStorage();
    Phone.start();
    Phone.toMenu();
    Phone.choose(MenuController.primaryLabel);
    assertTrue("the game after the intro", Phone.waitFor(() -> {
      Phone.press(Phone.FIRE);
      return SceneManager2.screen == 4 && GameState2.eventCode == 1;
    }, 30000));
    Phone.press(Phone.RIGHT_SOFT);
    Phone.choose((String) Phone.field(SceneManager2.class, "infoLabel"));
    Phone.choose(GameState2.firstChoiceLabel);
    assertTrue(Phone.waitFor(() -> GameState2.screenState == 1 && GameState2.eventCode == 0, 5000));
    int stage = SceneManager2.stage;
    Object first = MIDletBridge.getCurrentMIDlet();
    Phone.choose(MenuController.helpLabel);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    assertTrue("quit", Phone.waitFor(() -> MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) first) == null, 5000));

    // What a new VM would not have: the old game loop, the old display, the loaded progress.
    GameState2.gameThread = null;
    GameState2.controlThread.interrupt();
    GameState2.controlThread.join(3000);
    GameState2.display = null;
    GameState2.hasSavedState = false;
    SceneManager2.stage = -1;
    Phone.start();
    assertTrue("started again", Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != first, 5000));
    Phone.toMenu();
    assertEquals("Continue offered", MenuController.backLabel, MenuScreen.getSelectedItem());
    Phone.press(Phone.FIRE);
    assertTrue("back in the game", Phone.waitFor(() -> GameState2.screenState == 2 && SceneManager2.screen == 4 && GameState2.eventCode == 1, 10000));
    assertEquals("the stage it was saved in", stage, SceneManager2.stage);
  }
}
