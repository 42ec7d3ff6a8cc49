import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * FIRE locks onto the nearest enemy; far off the hero shoots at it, paying from the action
 * meter, close by it fights in melee; the lock-on marker and the target's health bar are drawn.
 */
public class LockOnTest {
  /**
   * 102400 = 100 << 10.
   */
  private static final int FULL_METER = 102400, BAR_GREEN = 32000;

  @Test
  public void lockOnShootAndMeleeWithTheMarkerAndHealthBar() throws Exception {
    StageSteps.newGameToStage(0);
    int[] st = StageSteps.st();
    Object[] walker = SceneManager.entityGroups[1][0];
    // ws[5] >> 10 turns the walker's x into whole units. Standing 2 short of it gives melee, 9
    // short gives ranged.
    int[] ws = (int[]) walker[0];

    // Close to walker A: FIRE picks melee (mode 2), whose blows (actions 10-12) take its health.
    StageSteps.place((ws[5] >> 10) - 2, 22);
    Phone.press(Phone.FIRE);
    assertTrue("melee", Phone.waitFor(() -> st[33] == 2, 1000));
    assertSame("locked onto the walker", walker, StageSteps.hero()[3]);
    assertTrue("a blow", Phone.waitFor(() -> st[34] >= 10 && st[34] <= 12, 1000));
    assertTrue("it lands", Phone.waitFor(() -> ws[2] < 20, 2000));
    int afterMelee = ws[2];

    // Further off the same FIRE key gives ranged mode: shots fly at it and cost meter.
    StageSteps.place((ws[5] >> 10) - 9, 22);
    // No key is pressed again: the mode changes with the distance alone.
    assertTrue("ranged", Phone.waitFor(() -> st[33] == 3, 2000));
    assertSame(walker, StageSteps.hero()[3]);
    assertTrue("a shot", Phone.waitFor(() -> StageSteps.find(4, 72) != null, 2000));
    // Checked once a shot exists, without waiting, so the meter must already be below full.
    assertTrue("the meter pays for it", st[45] < FULL_METER);
    assertTrue("shots hit", Phone.waitFor(() -> ws[2] < afterMelee, 3000));

    // The marker and the health bar (green, its width the walker's share of health) are drawn.
    assertFalse("marker", Flags.spriteHidden);
    assertFalse("health bar", Flags.barHidden);
    assertSame(walker, Flags.lastBody);
    int[] green = {0};
    // The first non-zero count is kept in green[0] for the shrink check below.
    assertTrue("the bar is drawn", Phone.waitFor(() -> (green[0] = StageSteps.count(BAR_GREEN, 0, 188)) > 0, 3000));
    assertTrue("the bar shrinks with the health", Phone.waitFor(() -> {
      int now = StageSteps.count(BAR_GREEN, 0, 188);
      // Fewer green pixels means a narrower bar. Zero would mean the bar is no longer drawn, so
      // zero does not count.
      return now > 0 && now < green[0];
    }, 3000));

    // Without firing the meter fills up again.
    StageSteps.place(4, 22);
    // At x 4, far from the walker, no shot drains the meter and the lock is dropped.
    assertTrue("the meter refills", Phone.waitFor(() -> st[45] == FULL_METER, 4000));
    assertEquals("no target far away", null, StageSteps.hero()[3]);
  }
}
