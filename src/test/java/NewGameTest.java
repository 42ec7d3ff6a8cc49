import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: New game runs the intro story into the game; with a saved game it first asks before overwriting. */
public class NewGameTest {
  @Test
  public void newGameRunsTheIntroIntoTheStageAndAsksBeforeOverwritingASave() throws Exception {
    Phone.start();
    Phone.toMenu();
    Phone.choose(MenuController.primaryLabel);
    assertTrue("intro story", Phone.waitFor(() -> GameState2.screenState == 2 && SceneManager2.screen == 3, 5000));
    assertEquals(0, SceneManager2.storyIndex);
    assertTrue("the game after the story", Phone.waitFor(() -> {
      Phone.press(Phone.FIRE);
      return SceneManager2.screen == 4 && GameState2.eventCode == 1;
    }, 30000));

    Phone.press(Phone.RIGHT_SOFT);
    assertTrue("pause menu", Phone.waitFor(() -> GameState2.eventCode == 2, 3000));
    Phone.choose((String) Phone.field(SceneManager2.class, "infoLabel"));
    Phone.choose(GameState2.firstChoiceLabel);
    assertTrue("main menu", Phone.waitFor(() -> GameState2.screenState == 1 && GameState2.eventCode == 0, 5000));
    assertTrue("saved", GameState2.hasSavedState);
    assertEquals("Continue comes first", MenuController.backLabel, MenuScreen.getSelectedItem());

    Phone.choose(MenuController.primaryLabel);
    assertTrue("overwrite question", Phone.waitFor(() -> GameState2.eventCode == 13, 3000));
    Phone.press(Phone.FIRE);
    assertTrue("intro again", Phone.waitFor(() -> GameState2.screenState == 2 && SceneManager2.screen == 3, 5000));
    assertFalse("progress reset", GameState2.hasSavedState);
  }
}
