import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 28: a failed stage brings up the retry menu; Try again restarts the stage, Back to map returns to the map. */
public class DeathTest {
  /** The stage's own failure (a pit's exit 0, also the fail cheat): the hero's countdown, then the retry menu. */
  private static void fail() throws Exception {
    synchronized (GameState2.class) {
      EntityLoader.changeState(0);
    }
    assertTrue("retry menu", Phone.waitFor(() -> GameState2.eventCode == 7 && MenuScreen.state == 0, 3000));
    assertEquals(-1, SceneManager2.levelMode);
    assertEquals((String) Phone.field(SceneManager2.class, "confirmTitle"), MenuScreen.title);
  }

  private static int heroX() {
    return ((int[]) SceneManager.entityGroups[0][0][0])[5];
  }

  @Test
  public void tryAgainRestartsTheStageAndBackToMapLeavesIt() throws Exception {
    FlowSteps.newGameToStage();
    int start = heroX();
    Phone.display().keyPressed(Phone.RIGHT);
    Thread.sleep(300);
    Phone.display().keyReleased(Phone.RIGHT);
    assertTrue("the hero walked", heroX() > start);

    fail();
    assertEquals("Try again comes first", 0, MenuScreen.selectedIndex);
    Phone.press(Phone.FIRE);
    assertTrue("the stage again", Phone.waitFor(FlowSteps::inStage, 3000));
    assertEquals("from its start", start, heroX());

    fail();
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertTrue("back on the map", Phone.waitFor(FlowSteps::mapIdle, 5000));
    assertEquals("at the stage's node", 0, LevelController.playerState[0]);
    assertTrue("the stage is unloaded", !SceneManager.loading);
    assertTrue("each failure lowers the meter", Phone.waitFor(() -> GameHud.scrollTarget < 512 && GameHud.scrollState == 0, 5000));
  }
}
