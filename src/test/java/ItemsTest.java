import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Items are picked up by touch (health, the upgrade's powered shots, a stat boost kept as a flag
 * bit); FIRE at a support station calls its object: the drop (GameLogic) leaves a pickup, the throw
 * (ThrownObject) hits the units in view, the launch (ActorController) fires a volley.
 */
public class ItemsTest {
  /**
   * Type codes as read at index 15 of an entity's int array, as checked below for the health item
   * and the walker.
   */
  private static final int HEALTH = 12, DROP = 2, THROW = 3, LAUNCH = 4, SHOT = 72, WALKER = 22;

  @Test
  public void pickupsAndTheThreeSupportStations() throws Exception {
    StageSteps.newGameToStage(0);
    int[] st = StageSteps.st();
    // Group 3 holds the pickups, and its count drops by one when one is taken.
    int items = SceneManager.entityCounts[3];

    // Test set-up: the hero has lost 20 health. Walking over item 0 gives 15 back.
    synchronized (GameState2.class) {
      // Written while holding the GameState2 lock, like the other set-up writes, so no frame sees
      // the change half-made.
      st[2] = 40;
    }
    Object[] health = SceneManager.entityGroups[3][0];
    assertEquals(HEALTH, ((int[]) health[0])[15]);
    StageSteps.hold(Phone.RIGHT, 1000);
    // 40 plus the item's 15 gives 55.
    assertTrue("healed", Phone.waitFor(() -> st[2] == 55, 2000));
    assertTrue("the item goes", Phone.waitFor(() -> SceneManager.entityCounts[3] == items - 1, 2000));

    // The upgrade on the first platform: 30 s of powered shots.
    StageSteps.place(57, 18);
    // The check leaves a margin below the full 30 s (30000) because the timer keeps running while
    // the wait polls.
    assertTrue("upgrade", Phone.waitFor(() -> st[47] > 25000, 2000));

    // The stat boost on the high ledge: +5 health for good, kept as flag bit 0.
    StageSteps.place(138, 16);
    // Assumes a maximum of 60 before the boost, plus 5.
    assertTrue("stat boost", Phone.waitFor(() -> UnitAi.maxHealth == 65, 2000));
    assertEquals(1, UnitAi.upgradeFlags & 1);
    assertEquals("health refilled to the new maximum", 65, st[2]);

    // Test set-up: the support levels the map's command 13 raises; here 1 each.
    GameState.dropLevel = GameState.throwLevel = GameState.launchLevel = 1;

    StageSteps.place(73, 22);
    int before = SceneManager.entityCounts[3];
    Phone.press(Phone.FIRE);
    assertTrue("the drop comes", Phone.waitFor(() -> StageSteps.find(5, DROP) != null, 1000));
    // Read as soon as the drop appears, while layer 2 is still disabled.
    assertTrue("the stage holds still meanwhile", SceneManager.layerDisabled[2]);
    assertTrue("it leaves a health pickup", Phone.waitFor(() -> SceneManager.entityCounts[3] == before + 1, 4000));
    assertTrue("and goes", Phone.waitFor(() -> SceneManager.entityCounts[5] == 0 && !SceneManager.layerDisabled[2], 4000));

    // The throw: the thrower lands by the station and every unit in view takes a hit.
    StageSteps.place(95, 22);
    Object[] walker = null;
    for (int i = 0; i < SceneManager.entityCounts[1] && walker == null; i++) {
      int[] s = (int[]) SceneManager.entityGroups[1][i][0];
      // Positions have 10 fraction bits, so 90 << 10 = 92160 is x 90. This picks a walker to the
      // right of it.
      if (s[15] == WALKER && s[5] > 90 << 10) {
        walker = SceneManager.entityGroups[1][i];
      }
    }
    assertNotNull("walker B", walker);
    Object[] b = walker;
    int[] ws = (int[]) walker[0];
    // 103 << 10 = 105472, so the wait ends once walker B is in view and left of x 103.
    assertTrue("walker B well in view", Phone.waitFor(() -> Camera.isInView(b) && ((int[]) b[0])[5] < 103 << 10, 10000));
    Phone.press(Phone.FIRE);
    assertTrue("the thrower comes", Phone.waitFor(() -> StageSteps.find(5, THROW) != null, 1000));
    assertTrue("the walker in view is hit", Phone.waitFor(() -> ws[2] < 20, 4000));
    assertTrue("the thrower goes", Phone.waitFor(() -> SceneManager.entityCounts[5] == 0, 4000));

    // The launch: the launcher lands and fires a volley of shots.
    StageSteps.place(141, 22);
    Phone.press(Phone.FIRE);
    assertTrue("the launcher comes", Phone.waitFor(() -> StageSteps.find(5, LAUNCH) != null, 1000));
    // At least three entities in group 4, one of them of type SHOT, count as the volley.
    assertTrue("a volley", Phone.waitFor(() -> SceneManager.entityCounts[4] >= 3 && StageSteps.find(4, SHOT) != null, 4000));
    assertTrue("the launcher goes", Phone.waitFor(() -> SceneManager.entityCounts[5] == 0, 4000));
  }
}
