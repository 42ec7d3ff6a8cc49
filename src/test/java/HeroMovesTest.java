import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The hero runs, jumps, dashes and backdashes on a double tap; the camera follows and eases. */
public class HeroMovesTest {
  private static final int FACING_LEFT = 4, GROUNDED = 0x20, WALKER = 22;

  @Test
  public void runJumpDashBackdashAndTheEasedCamera() throws Exception {
    StageSteps.newGameToStage(0);
    int[] st = StageSteps.st();
    int x0 = st[5];

    Phone.display().keyPressed(Phone.RIGHT);
    // st[34] holds the hero's action: 6 run, 2 dash, 3 backdash.
    assertTrue("runs (action 6)", Phone.waitFor(() -> st[34] == 6, 1000));
    // Eight cells take the camera off the stage's left edge, so that it can ease back when the hero turns.
    assertTrue("ran right", Phone.waitFor(() -> st[5] - x0 > 8 << 10, 3000));
    Phone.display().keyReleased(Phone.RIGHT);
    assertEquals("faces right", 0, st[7] & FACING_LEFT);
    // 1024 is one cell: facing right, the camera's x settles one cell past the hero's.
    assertTrue("the camera settles one cell ahead", Phone.waitFor(() -> Camera.currentX == st[5] + 1024, 2000));

    // Turning round moves the lead point two cells back; the camera eases there over several frames.
    int from = Camera.currentX;
    StageSteps.hold(Phone.LEFT, 40);
    assertTrue("turned", (st[7] & FACING_LEFT) != 0);
    List<Integer> path = new ArrayList<>();
    // Sampled every 25 ms, at most 200 times (5 s), until the camera is within 128 (an eighth of a
    // cell) of one cell behind the hero.
    for (int i = 0; i < 200 && Math.abs(Camera.currentX - (st[5] - 1024)) >= 128; i++) {
      path.add(Camera.currentX);
      Thread.sleep(25);
    }
    int to = st[5] - 1024;
    assertTrue("arrives at the new lead point " + path, Math.abs(Camera.currentX - to) < 128);
    assertTrue("passes through points in between " + path,
        path.stream().filter(c -> c < from - 200 && c > to + 200).distinct().count() >= 3);

    int ground = st[6];
    int[] top = {ground};
    StageSteps.hold(Phone.UP, 250);
    assertTrue("jumps and lands", Phone.waitFor(() -> {
      top[0] = Math.min(top[0], st[6]);
      return (st[7] & GROUNDED) != 0 && top[0] < ground;
    }, 2000));
    // 3 << 10 = 3072. y grows downward, so the peak is the smallest y seen.
    assertTrue("at least 3 cells high", ground - top[0] > 3 << 10);
    assertEquals("back on the floor", ground, st[6]);

    // A double tap, the second tap held: the dash adds an impulse (st[26]) the way the hero faces.
    int x1 = st[5];
    // The first tap is a short hold. The second stays down and is released only after the dash
    // ends.
    StageSteps.hold(Phone.LEFT, 60);
    Phone.display().keyPressed(Phone.LEFT);
    assertTrue("dash (action 2)", Phone.waitFor(() -> st[34] == 2, 500));
    // A negative impulse pushes left. -4096 is more than four cells' worth.
    assertTrue("pushed the way it faces", st[26] < -4096);
    Phone.waitFor(() -> st[34] != 2, 1000);
    Phone.display().keyReleased(Phone.LEFT);
    // 2 << 10 = 2048: over two cells.
    assertTrue("dashed left", x1 - st[5] > 2 << 10);

    // The backdash needs a target: near walker A the hero locks on and keeps facing it. The taps wait until the
    // walker has turned at the pit and comes back, so that it does not walk out of range before they are taken.
    int[] ws = (int[]) StageSteps.find(1, WALKER)[0];
    StageSteps.place(26, 22);
    // A non-null hero()[3] means a target is locked. ws[18] < 0 means the walker is on its way
    // back left.
    assertTrue("a target", Phone.waitFor(() -> StageSteps.hero()[3] != null && ws[18] < 0, 8000));
    assertEquals("faces the walker", 0, st[7] & FACING_LEFT);
    int x2 = st[5];
    StageSteps.doubleTap(Phone.LEFT);
    assertTrue("backdash (action 3)", Phone.waitFor(() -> st[34] == 3, 500));
    // Unlike the dash, the backdash moves away without turning.
    assertEquals("still facing the walker", 0, st[7] & FACING_LEFT);
    assertTrue("hopped back", Phone.waitFor(() -> x2 - st[5] > 2 << 10, 3000));
  }
}
