import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** Job 30: the map saves its progress to the record store (after its chains, and on quit); Continue restores it. */
public class SaveContinueTest {
  /** Forgets the progress held in memory and reads it back from the record store, as a new start does. */
  private static void reload() throws Exception {
    Arrays.fill(GameState.counters, 0);
    GameState.lives = 0;
    GameState.score = -1;
    Method load = GameState2.class.getDeclaredMethod("loadProgress");
    load.setAccessible(true);
    load.invoke(null);
  }

  private static int road(int a, int b) {
    for (int i = 0; i < LevelController.linkCount; i++) {
      if (LevelController.links[i][3] == a && LevelController.links[i][7] == b) {
        return i;
      }
    }
    throw new AssertionError();
  }

  @Test
  public void progressIsSavedOnTheMapAndOnQuitAndContinueRestoresIt() throws Exception {
    FlowSteps.newGameToStage();
    FlowSteps.exitStage(FlowSteps.STAR);
    assertTrue("saved once the chain ran", Phone.waitFor(() -> !LevelController.reloadPending, 1000));
    reload();
    assertEquals("map 0 saved", 1, GameState.counters[0]);
    assertEquals("with A's exit 1 done", 1, GameState.counters[1] & 1);
    assertEquals("and the road to B open", 0, GameState.counters[48 + road(0, 1)]);
    assertEquals(0, GameState.score);

    assertTrue(FlowSteps.move(Phone.RIGHT, 1));
    assertTrue("the meter settles", Phone.waitFor(() -> GameHud.scrollState == 0, 5000));
    int meter = GameHud.scrollTarget;
    assertTrue(meter > 512);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.choose((String) Phone.field(SceneManager2.class, "infoLabel"));
    Phone.choose(GameState2.firstChoiceLabel);
    assertTrue("main menu", Phone.waitFor(() -> GameState2.screenState == 1 && GameState2.eventCode == 0, 5000));

    reload();
    Arrays.fill(LevelController.playerState, 0);
    GameHud.scrollTarget = 512;
    Phone.choose(MenuController.backLabel);
    assertTrue("Continue opens the map", Phone.waitFor(FlowSteps::mapIdle, 5000));
    assertEquals(0, LevelController.levelIndex);
    assertEquals("at B, where it was quit", 1, LevelController.playerState[0]);
    assertEquals("A's exit 1 done", 1, LevelController.sprites[0][18]);
    assertTrue("the road A-B open", FlowSteps.open(0, 1));
    assertFalse("the road B-T still closed", FlowSteps.open(1, 3));
    assertEquals("the meter", meter, GameHud.scrollTarget);
  }
}
