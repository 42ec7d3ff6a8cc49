/*
 * Plays a new game into the stage and quits from the map through the game menu's Yes, which saves.
 * It then checks that a new game from the main menu first asks the overwrite question (subState
 * 13), then resets the saved progress and replays the intro.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game runs the intro story into the game; with a saved game it first asks before overwriting. */
public class NewGameTest {
  @Test
  public void newGameRunsTheIntroIntoTheStageAndAsksBeforeOverwritingASave() throws Exception {
    FlowSteps.newGameToStage();
    assertEquals("the intro was story 0", 0, SceneManager2.storyIndex);
    // Leaving the stage by the star key lands on the map, where the right soft key opens the game
    // menu.
    FlowSteps.exitStage(Phone.KEY_STAR);
    Phone.press(Phone.RIGHT_SOFT);
    assertTrue("game menu", Phone.waitFor(() -> GameState2.subState == 2, 10000));
    Phone.choose((String) Phone.field(SceneManager2.class, "infoLabel"));
    Phone.choose(GameState2.firstChoiceLabel);
    assertTrue("main menu", Phone.waitFor(() -> GameState2.screenState == 1 && GameState2.subState == 0, 5000));
    assertTrue("saved", GameState2.hasSavedState);
    assertEquals("Continue comes first", MenuController.continueLabel, MenuScreen.getSelectedItem());

    Phone.choose(MenuController.newGameLabel);
    assertTrue("overwrite question", Phone.waitFor(() -> GameState2.subState == 13, 3000));
    // FIRE confirms the overwrite, and the intro story screen (screen 3) follows.
    Phone.press(Phone.FIRE);
    assertTrue("intro again", Phone.waitFor(() -> GameState2.screenState == 2 && SceneManager2.screen == 3, 5000));
    assertFalse("progress reset", GameState2.hasSavedState);
  }
}
