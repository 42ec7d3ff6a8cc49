import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 0: walkers patrol and turn at edges, attack and shoot the hero when it is ahead;
 * homing flyers leave their path for the hero and shoot; hits cost health both ways and a unit with
 * none left plays its death and goes. All driven by the units' page scripts.
 */
public class EnemiesTest {
  /**
   * FACING_LEFT and FOLLOW_PATH are bits in state element 7. WALKER, FLYER and FLYER_SHOT are
   * compared with element 15.
   */
  private static final int FACING_LEFT = 4, WALKER = 22, FLYER = 23, FLYER_SHOT = 96, FOLLOW_PATH = 0x400;

  @Test
  public void walkersAndFlyersAttackAndTakeHits() throws Exception {
    StageSteps.newGameToStage(0);
    int[] st = StageSteps.st();
    Object[] walker = SceneManager.entityGroups[1][0];
    int[] ws = (int[]) walker[0];
    assertEquals(WALKER, ws[15]);

    // Walker A patrols its floor: it walks right up to the pit's edge, turns and walks back.
    StageSteps.place(20, 22);
    // ws[18] is the x speed: positive right, negative left, matching the facing bit.
    assertTrue("walks right", Phone.waitFor(() -> ws[18] > 0 && (ws[7] & FACING_LEFT) == 0, 3000));
    assertTrue("turns at the edge", Phone.waitFor(() -> ws[18] < 0 && (ws[7] & FACING_LEFT) != 0, 6000));
    // 40 << 10 = 40960 and 44 << 10 = 45056: it turned between cells 40 and 44.
    assertTrue("before the pit at cell 44", ws[5] < 44 << 10 && ws[5] > 40 << 10);

    // With the hero ahead of it, it attacks; the hero shoots back until it dies and is removed. The fight is
    // staged once it has walked back from the edge, so that the shots cannot knock it into the pit.
    assertTrue("walks back from the edge", Phone.waitFor(() -> ws[5] < 38 << 10, 10000));
    // Six cells left of the walker on its floor row. The walker is walking back left, so the hero
    // is ahead of it.
    StageSteps.place((ws[5] >> 10) - 6, 22);
    Phone.press(Phone.FIRE);
    // The hero starts with 60 health (six boxes of 10), so anything below that means a hit landed.
    assertTrue("the walker hurts the hero", Phone.waitFor(() -> st[2] < 60, 6000));
    assertTrue("the hero's shots hurt the walker", Phone.waitFor(() -> ws[2] < 20, 3000));
    // Read before the death, so the removal can be checked as exactly one unit fewer.
    int units = SceneManager.entityCounts[1];
    assertTrue("dies", Phone.waitFor(() -> ws[2] <= 0, 8000));
    assertTrue("its death animation (11), then it is gone",
        Phone.waitFor(() -> ((int[][]) walker[1])[2][2] == 11 || ws[1] == 1, 3000));
    assertTrue(Phone.waitFor(() -> SceneManager.entityCounts[1] == units - 1, 3000));

    // FIRE again ends the lock-on mode. Flyer A leaves its path when the hero comes near, homes in on
    // it and shoots.
    Phone.press(Phone.FIRE);
    assertTrue("free mode", Phone.waitFor(() -> st[33] == 0, 2000));
    Object[] flyer = StageSteps.find(1, FLYER);
    assertNotNull(flyer);
    int[] fs = (int[]) flyer[0];
    assertTrue("follows its path", (fs[7] & FOLLOW_PATH) != 0);
    StageSteps.place(fs[5] >> 10, 22);
    int y0 = fs[6];
    // 2048 is two cells. y grows downward, so the flyer has dropped toward the hero.
    assertTrue("homes in", Phone.waitFor(() -> (fs[7] & FOLLOW_PATH) == 0 && fs[6] > y0 + 2048, 3000));
    assertTrue("shoots", Phone.waitFor(() -> StageSteps.find(2, FLYER_SHOT) != null, 3000));

    // Test set-up: the flyer at rest right on the point it homes in on, the middle of the hero. It aims
    // with both distances 0, and the game goes on.
    synchronized (GameState2.class) {
      // The hero's middle is its y plus the box's top plus half the box's height. The listed
      // motion fields are zeroed, so the flyer stays on that point.
      int[] box = EntityState.getBounds(StageSteps.hero());
      fs[5] = st[5];
      fs[6] = st[6] + box[1] + (box[3] >> 1);
      fs[18] = fs[19] = fs[22] = fs[23] = fs[26] = fs[27] = 0;
    }
    long placed = System.currentTimeMillis();
    // Frames still being drawn 500 ms after the set-up show that aiming with zero distances did
    // not stop the loop.
    assertTrue("the game goes on", Phone.waitFor(() -> GameState2.lastFrameTime > placed + 500, 3000));
  }
}
