import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Cheats in a stage: with Glu-Cheats-Enable, * 0 and # leave the stage by exits 1 to 3 and a held left soft
 * key fails it; without cheats these keys do nothing there.
 */
public class StageCheatsTest {
  private static void exitBy(int key, int exit) throws Exception {
    Phone.press(key);
    assertTrue("result screen", Phone.waitFor(() -> SceneManager2.screen == 5, 3000));
    // levelMode counts exits from 0, so exit 1 is 0.
    assertEquals("exit " + (exit + 1), exit, SceneManager2.levelMode);
    Phone.press(Phone.FIRE);
    assertTrue("the map", Phone.waitFor(FlowSteps::mapIdle, 15000));
    Phone.press(Phone.FIRE);
    assertTrue("the stage again", Phone.waitFor(StageSteps::inStage, 5000));
  }

  @Test
  public void starZeroPoundExitAndTheLeftSoftKeyFails() throws Exception {
    StageSteps.newGameToStage(0);
    exitBy(StageSteps.STAR, 0);
    exitBy(StageSteps.KEY_0, 1);
    exitBy(StageSteps.POUND, 2);

    // Held down rather than pressed and released, until the countdown has started.
    Phone.display().keyPressed(Phone.LEFT_SOFT);
    assertTrue("the hero's countdown", Phone.waitFor(() -> StageSteps.st()[46] > 0, 1000));
    Phone.display().keyReleased(Phone.LEFT_SOFT);
    assertTrue("retry menu", Phone.waitFor(() -> GameState2.subState == 7, 3000));
    // -1 marks a failed stage.
    assertEquals("failed", -1, SceneManager2.levelMode);
    Phone.press(Phone.FIRE);
    assertTrue("the stage again", Phone.waitFor(StageSteps::inStage, 5000));

    // As without the JAD property: the same keys do nothing in the stage.
    GameState2.cheatsEnabled = false;
    for (int key : new int[] {StageSteps.STAR, StageSteps.KEY_0, StageSteps.POUND, Phone.LEFT_SOFT}) {
      Phone.press(key);
    }
    // 1.5 s gives any of the keys time to act before checking that the stage is still on.
    Thread.sleep(1500);
    assertTrue("still playing", StageSteps.inStage());
    // Index 46 is still 0, so no countdown started.
    assertEquals(0, StageSteps.st()[46]);
  }
}
