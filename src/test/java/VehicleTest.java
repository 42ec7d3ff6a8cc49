import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * DOWN changes the hero into its alternate form (mode 4, the ball) and UP back; rolling fast
 * over a ramp (CameraSync) launches the ball onto the high ledge with exit 2.
 */
public class VehicleTest {
  @Test
  public void changeFormAndBackThenTheRampLaunchesTheBallToExit2() throws Exception {
    StageSteps.newGameToStage(0);
    int[] st = StageSteps.st();
    // Index 3 of the bounds is the box size compared between the two forms.
    int standing = EntityState.getBounds(StageSteps.hero())[3];

    Phone.press(Phone.DOWN);
    assertTrue("changes (mode 5), then the ball (mode 4)", Phone.waitFor(() -> st[33] == 4, 2000));
    assertTrue("a smaller box", EntityState.getBounds(StageSteps.hero())[3] < standing);
    Phone.press(Phone.UP);
    assertTrue("back on its feet (mode 0)", Phone.waitFor(() -> st[33] == 0, 2000));
    assertEquals(standing, EntityState.getBounds(StageSteps.hero())[3]);

    // After the pit in front of the ramp: the ball rolls right onto the ramp and takes off.
    StageSteps.place(117, 22);
    // Larger y is lower, so the flight's height is this floor minus the smallest y seen.
    int floor = st[6];
    // DOWN first turns the hero into the ball, then RIGHT rolls it towards the ramp.
    Phone.press(Phone.DOWN);
    Phone.display().keyPressed(Phone.RIGHT);
    assertTrue("launched upwards", Phone.waitFor(() -> st[33] == 4 && st[27] < 0, 3000));
    // An array so the lambda can keep the smallest y seen while waiting.
    int[] top = {floor};
    assertTrue("lands on the ledge's exit 2", Phone.waitFor(() -> {
      top[0] = Math.min(top[0], st[6]);
      return SceneManager2.screen == 5;
    }, 5000));
    Phone.display().keyReleased(Phone.RIGHT);
    assertEquals("exit 2", 1, SceneManager2.levelMode);
    // 6 << 10 = 6144 units, six cells.
    assertTrue("flew over 6 cells high", floor - top[0] > 6 << 10);
    assertTrue("on the ledge at row 16", StageSteps.cellY() < 16 && StageSteps.cellX() >= 138);
  }
}
