import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hero's death brings up the retry menu; Try again restarts the stage, Back to map returns to the map. */
public class DeathTest {
  /**
   * Jumps the hero over the crate, rolls it as the ball up to the first walker and lets the walker's hits take
   * its health to nothing (standing, the hero blocks hits from the front; a hit throws it out of the ball, so it
   * changes back): the retry menu.
   */
  private static void die() throws Exception {
    int[] walker = (int[]) SceneManager.entityGroups[1][0][0];
    int[] hero = (int[]) SceneManager.entityGroups[0][0][0];
    Phone.display().keyPressed(Phone.RIGHT);
    assertTrue("over the crate", Phone.waitFor(() -> {
      StageSteps.hold(Phone.UP, 250);
      // 23 << 10 = 23552, past cell 23. UP is held 250 ms on each poll, so the hero keeps jumping
      // while it runs right.
      return heroX() > 23 << 10;
    }, 10000));
    Phone.display().keyReleased(Phone.RIGHT);
    // 0x20 is the grounded flag (GROUNDED in HeroMovesTest).
    assertTrue("lands", Phone.waitFor(() -> (hero[7] & 0x20) != 0, 2000));
    Phone.press(Phone.DOWN);
    assertTrue("the ball", Phone.waitFor(() -> hero[33] == 4, 2000));
    Phone.display().keyPressed(Phone.RIGHT);
    // Within 4 cells (4096) of the walker's x.
    assertTrue("up to the walker", Phone.waitFor(() -> walker[5] - heroX() < 4 << 10, 5000));
    Phone.display().keyReleased(Phone.RIGHT);
    assertTrue("its hits", Phone.waitFor(() -> {
      // A hit turns the hero back from the ball (33 == 4) to standing (0), and standing blocks
      // hits from the front. So DOWN makes it the ball again once it is on the ground.
      if (hero[33] == 0 && (hero[7] & 0x20) != 0) {
        Phone.press(Phone.DOWN);
      }
      return hero[2] <= 0;
    }, 30000));
    assertTrue("retry menu", Phone.waitFor(() -> GameState2.subState == 7 && MenuScreen.state == 0, 5000));
    // -1 here, where BossTest's exit 1 gives 0.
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
    die();
    assertEquals("Try again comes first", 0, MenuScreen.selectedIndex);
    Phone.press(Phone.FIRE);
    assertTrue("the stage again", Phone.waitFor(FlowSteps::inStage, 3000));
    // Try again reloads the stage: the hero is back at the x it had before the first death.
    assertEquals("from its start", start, heroX());

    die();
    Phone.press(Phone.DOWN);
    assertTrue("Back to map", Phone.waitFor(() -> MenuScreen.selectedIndex == 1, 3000));
    Phone.press(Phone.FIRE);
    assertTrue("back on the map", Phone.waitFor(FlowSteps::mapIdle, 5000));
    assertEquals("at the stage's node", 0, LevelController.playerState[0]);
    assertTrue("the stage is unloaded", !SceneManager.loaded);
    // 512 is the meter's starting value.
    assertTrue("each failure lowers the meter", Phone.waitFor(() -> GameHud.meterValue < 512 && GameHud.meterState == 0, 5000));
  }
}
