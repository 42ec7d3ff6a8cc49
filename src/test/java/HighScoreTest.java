import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: when a game ends, its result goes into the high-score table, which the menu then shows. */
public class HighScoreTest {
  @Test
  public void theEndOfTheLastStageLeadsThroughTheEndingToTheTable() throws Exception {
    FlowSteps.newGameToStage();
    // Stand in the last stage, as the map would have entered it.
    SceneManager2.stage = LevelIndex.entries.length - 1;
    Phone.press(Phone.KEY_STAR);
    assertTrue("stage complete", Phone.waitFor(() -> SceneManager2.screen == 5, 3000));
    assertTrue("the ending story, then the table", Phone.waitFor(() -> {
      Phone.press(Phone.FIRE);
      return GameState2.screenState == 1 && GameState2.eventCode == 2;
    }, 30000));
    int meter = GameHud.scrollTarget;
    int row = java.util.Arrays.asList(HighScoreTable.getNames()).indexOf(GameState2.firstRunText);
    assertTrue("the player's entry", row >= 0 && HighScoreTable.getScores()[row] == meter);
    Phone.press(Phone.RIGHT_SOFT);
    assertTrue("back to the main menu", Phone.waitFor(() -> GameState2.eventCode == 0, 3000));
  }
}
