import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The stage's trigger zones and tile actors. FIRE at the story sign shows its story and comes
 * back; walking over the switch moves the lever, opens the door's cells and the door goes; a pit fails
 * the stage; the exit at the end finishes it with exit 1.
 */
public class TriggersTest {
  /**
   * Type ids read from s[0] of the actors in group 6.
   */
  private static final int DOOR_TYPE = 4, LEVER_TYPE = 5;

  /**
   * Returns null once no actor of that type is left, which is how the door's removal is seen.
   */
  private static int[] actorOfType(int type) {
    for (int i = 0; i < SceneManager.entityCounts[6]; i++) {
      int[] s = (int[]) SceneManager.entityGroups[6][i][0];
      if (s[0] == type) {
        return s;
      }
    }
    return null;
  }

  @Test
  public void storySignSwitchAndDoorPitAndExit() throws Exception {
    StageSteps.newGameToStage(0);
    int[] st = StageSteps.st();

    StageSteps.hold(Phone.RIGHT, 420);
    // hero()[4] becomes set once the hero stands at the sign.
    assertTrue("at the sign", Phone.waitFor(() -> StageSteps.hero()[4] != null, 1000));
    Phone.press(Phone.FIRE);
    assertTrue("its story", Phone.waitFor(() -> SceneManager2.screen == 3, 3000));
    assertEquals(1, SceneManager2.storyIndex);
    assertTrue("back in the stage", Phone.waitFor(() -> {
      Phone.press(Phone.FIRE);
      return StageSteps.inStage();
    }, 10000));
    // The hero starts at cell 4, so a cell of 7 or more means the stage came back at the sign.
    assertTrue("where it was, by the sign (the hero starts at cell 4)", StageSteps.cellX() >= 7);

    // The switch and the door it opens.
    assertTrue("the door's cells block", TileMapLoader.checkTileHit(88 << 10, 20 << 10, 88 << 10, 20 << 10, (byte) 5, 255));
    // Left of the switch, so holding RIGHT walks over it.
    StageSteps.place(76, 22);
    Phone.display().keyPressed(Phone.RIGHT);
    assertTrue("the lever moves (button 16: animation 2)", Phone.waitFor(() -> actorOfType(LEVER_TYPE)[11] == 2, 2000));
    assertTrue("the door goes", Phone.waitFor(() -> actorOfType(DOOR_TYPE) == null, 3000));
    // Past cell 92, beyond the door's cells.
    assertTrue("the hero walks through", Phone.waitFor(() -> st[5] > 92 << 10, 3000));
    Phone.display().keyReleased(Phone.RIGHT);
    assertTrue("the cells are open", !TileMapLoader.checkTileHit(88 << 10, 20 << 10, 88 << 10, 20 << 10, (byte) 5, 255));

    // Pit 1: the hero falls in; a second later the stage is failed and the retry menu comes.
    StageSteps.place(45, 22);
    // st[46] > 0 is taken as the hero falling.
    assertTrue("falls", Phone.waitFor(() -> st[46] > 0, 2000));
    assertTrue("retry menu", Phone.waitFor(() -> GameState2.subState == 7, 3000));
    assertEquals("failed", -1, SceneManager2.levelMode);
    Phone.press(Phone.FIRE);
    assertTrue("the stage again", Phone.waitFor(StageSteps::inStage, 5000));

    // Exit 1 at the end of the stage.
    StageSteps.place(185, 22);
    // RIGHT stays held until the result screen, so the hero keeps walking into the exit.
    Phone.display().keyPressed(Phone.RIGHT);
    assertTrue("the result screen", Phone.waitFor(() -> SceneManager2.screen == 5, 3000));
    Phone.display().keyReleased(Phone.RIGHT);
    assertEquals("exit 1", 0, SceneManager2.levelMode);
  }
}
