import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rule the enemies' page scripts rest on: a transition rule is checked on the events whose
 * bit its mask holds (bit e for event e, as RecordTable tests hit types), so a rule can wait for one
 * event, such as 2 (an animation or the boss's laps ended), or take every tick (event 0).
 */
public class PageRuleMaskTest {
  /** A rule of the kind that always passes (type -1) to page 1, with this event mask. */
  private static int[] always(int mask) {
    // Fields are {type, target page, event mask}.
    return new int[] {-1, 1, mask};
  }

  @Test
  public void aRuleIsCheckedOnTheEventsOfItsMask() {
    assertTrue("event 2 with mask bit 2", RuleReader.check(always(1 << 2), null, 2));
    // Event 0 needs bit 0, which the mask 1 << 2 = 4 lacks.
    assertFalse("not on the tick event", RuleReader.check(always(1 << 2), null, 0));
    assertFalse("nor on the hero's animation end (13)", RuleReader.check(always(1 << 2), null, 13));
    assertTrue("mask bit 0 takes every tick", RuleReader.check(always(1), null, 0));
    assertFalse("and only that", RuleReader.check(always(1), null, 3));
    // -1 sets all 32 bits, so every event from 0 to 31 passes; 20 is one of them.
    assertTrue("all events", RuleReader.check(always(-1), null, 0) && RuleReader.check(always(-1), null, 20));
  }
}
