/*
 * Saves progress on the map and quits the MIDlet through the pause menu. It then clears the static
 * state that outlives the MIDlet in this JVM and restarts the app, so that Continue has to restore
 * the map, node, finished exits, roads and meter from the kept storage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The map saves its progress (after its chains, and on quit); after the app is started again,
 * Continue opens the saved game where it was saved.
 */
public class ContinueTest {
  @Test
  public void continueAfterARestartOpensTheMapWhereItWasSaved() throws Exception {
    Phone.keepStorage();
    FlowSteps.newGameToStage();
    FlowSteps.exitStage(Phone.KEY_STAR);
    assertTrue("saved once the chain ran", Phone.waitFor(() -> !LevelController.savePending, 1000));
    assertTrue(FlowSteps.move(Phone.RIGHT, 1));
    assertTrue("the meter settles", Phone.waitFor(() -> GameHud.meterState == 0, 5000));
    int meter = GameHud.meterValue;
    // Above 512, the value the meter is reset to below, so a restored meter can be told apart from
    // a fresh one.
    assertTrue(meter > 512);
    Phone.press(Phone.RIGHT_SOFT);
    // The label is read by reflection from SceneManager2's infoLabel; with the first choice
    // confirmed, the wait that follows expects the main menu.
    Phone.choose((String) Phone.field(SceneManager2.class, "infoLabel"));
    Phone.choose(GameState2.firstChoiceLabel);
    assertTrue(Phone.waitFor(() -> GameState2.screenState == 1 && GameState2.subState == 0, 5000));
    int map = LevelController.levelIndex;
    int node = LevelController.playerState[0];
    // The old MIDlet instance is kept so that both the quit and the restart can be detected by
    // identity.
    Object first = MIDletBridge.getCurrentMIDlet();
    Phone.choose(MenuController.exitLabel);
    Phone.choose(GameState2.firstChoiceLabel);
    assertTrue("quit", Phone.waitFor(() -> MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) first) == null, 5000));

    // What a new VM would not have: the old game loop, the old display, the loaded progress.
    GameState2.gameThread = null;
    GameState2.controlThread.interrupt();
    GameState2.controlThread.join(3000);
    GameState2.display = null;
    GameState2.hasSavedState = false;
    LevelController.playerState[0] = -1;
    Arrays.fill(GameState.savedMapState, 0);
    GameHud.meterValue = 512;
    Phone.start();
    assertTrue("started again", Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != first, 5000));
    Phone.toMenu();
    assertEquals("Continue offered", MenuController.continueLabel, MenuScreen.getSelectedItem());
    Phone.press(Phone.FIRE);
    assertTrue("the map", Phone.waitFor(FlowSteps::onMap, 10000));
    assertEquals(map, LevelController.levelIndex);
    // A single right move ran before the save, so the saved node must be 1.
    assertEquals("at B, where it was quit", 1, node);
    assertEquals("the node it was saved on", node, LevelController.playerState[0]);
    assertEquals("A's exit 1 done", 1, LevelController.sprites[0][18]);
    assertTrue("the road A-B open", FlowSteps.open(0, 1));
    assertFalse("the road B-T still closed", FlowSteps.open(1, 3));
    assertEquals("the meter", meter, GameHud.meterValue);
  }
}
