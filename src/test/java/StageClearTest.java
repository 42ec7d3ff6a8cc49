/*
 * Checks what clearing a stage does to the map: an exit key brings up the result screen, which
 * waits for FIRE, and the map then marks that exit done on node 0's sprite, opens the road to B
 * only after its chain runs, and raises the meter. A second stage run through the other exit marks
 * both exits done. A third run through an exit already done leaves the meter unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A stage's exit shows the result screen; FIRE returns to the map, which marks that exit done on
 * the node (its picture shows how many are done), runs the exit's unlock chain and raises the meter.
 */
public class StageClearTest {
  @Test
  public void eachExitIsMarkedDoneOnTheNodeAndRunsItsUnlockChain() throws Exception {
    FlowSteps.newGameToStage();
    Phone.press(FlowSteps.KEY_0);
    assertTrue("result screen", Phone.waitFor(() -> SceneManager2.screen == 5, 3000));
    assertEquals("exit 2", 1, SceneManager2.levelMode);
    assertTrue("its text is drawn", Phone.waitFor(() -> FlowSteps.bright(60, 150) > 0, 3000));
    // The extra pause with screen still 5 shows that the result screen does not move on by itself
    // before FIRE.
    Thread.sleep(300);
    assertTrue("it waits for FIRE", SceneManager2.screen == 5);
    Phone.press(Phone.FIRE);
    assertTrue("the map", Phone.waitFor(FlowSteps::onMap, 5000));
    int[] a = LevelController.sprites[0];
    // Elements 18 and 19 of node 0's sprite are the done flags of exits 1 and 2, joined into one
    // string so a failure shows both.
    assertEquals("exit 2 done, exit 1 not", "[0, 1]", "[" + a[18] + ", " + a[19] + "]");
    assertFalse("the road to B opens by the chain", FlowSteps.open(0, 1));
    // The road is still shut right after the map appears, so the test gives the chain up to 15 s
    // to finish before checking it again.
    assertTrue(Phone.waitFor(FlowSteps::mapIdle, 15000));
    assertTrue(FlowSteps.open(0, 1));
    // Element 24 is 1 here because one of the two exits is done, and 2 later once both are.
    assertEquals("picture: some exits done", 1, a[24]);
    assertTrue("the meter rises", Phone.waitFor(() -> GameHud.meterValue > 512 && GameHud.meterState == 0, 5000));
    // Kept so the second exit can be shown to raise the meter above this value.
    int meter = GameHud.meterValue;

    Phone.press(Phone.FIRE);
    assertTrue("A's stage again", Phone.waitFor(FlowSteps::inStage, 5000));
    FlowSteps.exitStage(FlowSteps.STAR);
    assertEquals("both exits done", "[1, 1]", "[" + a[18] + ", " + a[19] + "]");
    assertEquals("picture: all exits done", 2, a[24]);
    assertTrue("a new exit raises the meter again", Phone.waitFor(() -> GameHud.meterValue > meter && GameHud.meterState == 0, 5000));
    int again = GameHud.meterValue;

    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitFor(FlowSteps::inStage, 5000));
    Phone.press(FlowSteps.STAR);
    assertTrue(Phone.waitFor(() -> SceneManager2.screen == 5, 3000));
    Phone.press(Phone.FIRE);
    assertTrue("an exit done before runs no chain", Phone.waitFor(FlowSteps::mapIdle, 3000));
    // Waits 1.5 s after the map settles, so any late meter change would show in the check below.
    Thread.sleep(1500);
    assertEquals("and leaves the meter", again, GameHud.meterValue);
  }
}
