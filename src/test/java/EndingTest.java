/*
 * Reaches node C on the map, finishes the last stage by its cheat exit and follows the story
 * screens to the high-score table. It does this twice: first with the meter at or above 512, then
 * after the 3 cheat key has pushed it below. The story table holds two ints per story, so half its
 * length is the story count; slot 2i+1 is taken as story i's follow-up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * After the last stage the allegiance meter picks the ending (512 or more: the victory story and its
 * follow-up; less: the defeat story), then the high-score table with the meter as the score, then the main menu.
 */
public class EndingTest {
  /**
   * The stage index must equal the last LevelIndex entry, or the ending would not follow.
   */
  private static void lastStage() throws Exception {
    Phone.press(Phone.FIRE);
    assertTrue("the last stage", Phone.waitFor(() -> FlowSteps.inStage() && SceneManager2.stage == LevelIndex.entries.length - 1, 5000));
    Phone.press(FlowSteps.STAR);
    assertTrue(Phone.waitFor(() -> SceneManager2.screen == 5, 3000));
    Phone.press(Phone.FIRE);
    assertTrue("an ending story", Phone.waitFor(() -> SceneManager2.screen == 3 && GameState2.subState == 1, 5000));
  }

  private static void storiesToTheTable(int... stories) throws Exception {
    // Marks each story index seen while a story screen is up and presses FIRE to pass it, until
    // subState 2 shows the table; the counts then make sure no other story appeared.
    boolean[] seen = new boolean[SceneManager2.storyTable.length / 2];
    assertTrue("the high-score table", Phone.waitFor(() -> {
      if (GameState2.screenState == 2 && SceneManager2.screen == 3) {
        seen[SceneManager2.storyIndex] = true;
        Phone.press(Phone.FIRE);
      }
      return GameState2.screenState == 1 && GameState2.subState == 2;
    }, 30000));
    int shown = 0;
    for (boolean s : seen) {
      shown += s ? 1 : 0;
    }
    assertEquals("stories shown", stories.length, shown);
    for (int story : stories) {
      assertTrue("story " + story, seen[story]);
    }
  }

  @Test
  public void theMeterPicksTheGoodOrTheBadEndingThenTheScoresAndTheMenu() throws Exception {
    FlowSteps.newGameToStage();
    FlowSteps.exitStage(FlowSteps.STAR);
    Phone.press(FlowSteps.POUND);
    assertTrue(FlowSteps.move(Phone.RIGHT, 1));
    assertTrue("on to C", FlowSteps.move(Phone.RIGHT, 2));
    int good = GameHud.meterValue;
    assertTrue(good >= 512);
    int count = SceneManager2.storyTable.length / 2;

    lastStage();
    assertEquals("victory", count - 1, SceneManager2.storyIndex);
    // Victory is the last story, and the story in its second slot must follow it, so both are
    // expected.
    storiesToTheTable(count - 1, SceneManager2.storyTable[2 * (count - 1) + 1]);
    assertEquals("the player's entry", GameState2.firstRunText, HighScoreTable.getNames()[0]);
    assertEquals(good, HighScoreTable.getScores()[0]);
    assertTrue("the table is drawn", FlowSteps.bright(0, 208) > 0);
    Phone.press(Phone.RIGHT_SOFT);
    assertTrue("main menu", Phone.waitFor(() -> GameState2.subState == 0, 3000));

    Phone.choose(MenuController.continueLabel);
    assertTrue("Continue: at C", Phone.waitFor(() -> FlowSteps.mapIdle() && LevelController.playerState[0] == 2, 5000));
    // Each press of 3 lowers the meter, and the loop waits for it to settle before checking the
    // value again.
    while (GameHud.meterValue >= 512) {
      Phone.press(FlowSteps.KEY_3);
      assertTrue(Phone.waitFor(() -> GameHud.meterState == 0, 5000));
    }
    int bad = GameHud.meterValue;
    lastStage();
    // Below 512 the story before victory is chosen, and no follow-up is expected.
    assertEquals("defeat", count - 2, SceneManager2.storyIndex);
    storiesToTheTable(count - 2);
    assertEquals("the second score", bad, HighScoreTable.getScores()[1]);
  }
}
