import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 1, the boss arena: the boss waits until the hero comes near, then laps the
 * screen (off one side, back along the top) dropping bombs; once it is beaten the lever appears, its
 * switch opens the door and the exit behind it ends the stage.
 */
public class BossTest {
  /**
   * Keys are matched against element 15 of an actor's state array, as actor() does.
   */
  private static final int BOSS = 24, BOMB = 97, LEVER_KEY = 7, DOOR_KEY = 8;

  /**
   * Returns the first actor in group 6 whose key (element 15) matches, or null when there is none.
   * A null makes the caller's [0] throw.
   */
  private static Object[] actor(int key) {
    for (int i = 0; i < SceneManager.entityCounts[6]; i++) {
      if (((int[]) SceneManager.entityGroups[6][i][0])[15] == key) {
        return SceneManager.entityGroups[6][i];
      }
    }
    return null;
  }

  @Test
  public void theBossLapsDropsBombsAndOnceBeatenOpensTheWayToTheExit() throws Exception {
    StageSteps.newGameToStage(1);
    int[] st = StageSteps.st();
    Object[] boss = StageSteps.find(1, BOSS);
    assertNotNull(boss);
    int[] bs = (int[]) boss[0];
    int spot = bs[5];
    // Gives the boss time to move if it would. Its x (bs[5]) must still be where it started.
    Thread.sleep(800);
    assertEquals("waits at its spot while the hero is far", spot, bs[5]);

    StageSteps.place(21, 23);
    assertTrue("off the screen's side", Phone.waitFor(() -> bs[5] < 0, 4000));
    // 5 << 10 is 5120: positions count 1024 per cell, so this is within the top five cells.
    assertTrue("back along the top", Phone.waitFor(() -> bs[5] > 0 && bs[6] < 5 << 10 && bs[26] > 0, 4000));
    assertTrue("drops a bomb", Phone.waitFor(() -> {
      Object[] bomb = StageSteps.find(2, BOMB);
      return bomb != null && ((int[]) bomb[0])[19] > 0;
    }, 4000));

    // By the left wall the hero meets the boss where its run along the floor ends. Test set-up, to
    // keep the test short: the boss is left 4 of its 100 health, one hit's worth.
    StageSteps.place(8, 23);
    // Set-up writes to live game arrays are made holding the GameState2 class lock, as in the
    // other tests.
    synchronized (GameState2.class) {
      bs[2] = 4;
    }
    Phone.press(Phone.FIRE);
    assertTrue("beaten", Phone.waitFor(() -> bs[2] <= 0, 20000));
    // The boss came from group 1, so a count of 0 there means it has been removed.
    assertTrue("gone", Phone.waitFor(() -> SceneManager.entityCounts[1] == 0, 4000));
    int[] lever = (int[]) actor(LEVER_KEY)[0];
    assertTrue("the lever shows (button 18: animation 0)", Phone.waitFor(() -> lever[11] == 0, 2000));

    Phone.press(Phone.FIRE);
    StageSteps.place(34, 23);
    // RIGHT is held rather than tapped, so the hero keeps walking through the opening door. It is
    // released once the exit screen shows.
    Phone.display().keyPressed(Phone.RIGHT);
    Object[] door = actor(DOOR_KEY);
    assertTrue("its switch opens the door (button 16: animation 2)", Phone.waitFor(() -> ((int[][]) door[1])[2][2] == 2, 3000));
    assertTrue("the exit behind it", Phone.waitFor(() -> SceneManager2.screen == 5, 4000));
    Phone.display().keyReleased(Phone.RIGHT);
    assertEquals("exit 1", 0, SceneManager2.levelMode);
    // 40 << 10 is 40960: the hero ended beyond cell 40.
    assertTrue(st[5] > 40 << 10);
  }
}
