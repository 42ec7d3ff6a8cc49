/*
 * Checks that, with a 1000 ms idle threshold in the JAD, a stalled frame during the title slides
 * brings up the pause text while the loop keeps running, and that FIRE then returns to the slides.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Idle pause: with Glu-Idle-Threshold, a frame gap longer than it pauses, and the loop goes on after it. */
public class IdlePauseTest {
  @Test
  public void aStalledFramePausesTheTitleSlidesAndTheLoopGoesOn() throws Exception {
    Phone.start("Glu-Idle-Threshold: 1000");
    assertTrue(Phone.waitFor(() -> GameState2.subState == 3, 10000));
    Phone.press(Phone.FIRE);
    assertTrue("title slides", Phone.waitFor(() -> {
      Phone.press(Phone.FIRE);
      return GameState2.subState == 9;
    }, 30000));
    // Holding GameState2's class lock for 1500 ms, longer than the threshold, is what makes the
    // long frame gap here.
    synchronized (GameState2.class) {
      Thread.sleep(1500);
    }
    assertTrue("pause text", Phone.waitFor(() -> GameState2.subState == 11, 3000));
    final long frame = GameState2.lastFrameTime;
    assertTrue("the loop goes on", Phone.waitFor(() -> GameState2.lastFrameTime > frame, 3000));
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitFor(() -> GameState2.subState == 9, 3000));
    assertEquals(0, GameState2.screenState);
  }
}
