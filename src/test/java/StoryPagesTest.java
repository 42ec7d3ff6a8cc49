/*
 * Drives a new game into the intro and checks how one story page behaves. It types in over time,
 * the first FIRE shows it whole and draws more pixels, and the second FIRE moves to the next item.
 * Pressing FIRE while screen is 3 then runs through the rest of the chain until stage 0 starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A story page types its text in, FIRE shows it whole, the next FIRE turns the page; the chain's end opens the stage. */
public class StoryPagesTest {
  @Test
  public void theIntroTypesInRevealsOnFireTurnsPagesAndLeadsIntoTheStage() throws Exception {
    Phone.start();
    Phone.toMenu();
    Phone.choose(MenuController.newGameLabel);
    assertTrue("intro page", Phone.waitFor(() -> SceneManager2.screen == 3 && GameState2.subState == 1 && MenuScreen.state == 5, 5000));
    assertEquals(0, SceneManager2.storyIndex);
    assertEquals("caption", ResourceLoader.getString(1644102318), GameHud.text);

    int typed = MenuScreen.currentItem;
    assertTrue("still typing", Phone.waitFor(() -> MenuScreen.currentItem > typed, 3000));
    // Bright pixels counted before FIRE serve as the baseline that the whole page must exceed.
    int shown = FlowSteps.bright(24, 180);
    Phone.press(Phone.FIRE);
    char[][] text = (char[][]) Phone.field(MenuScreen.class, "wrappedText");
    int last = MenuScreen.currentItem;
    // Row 2 of wrappedText, indexed by the current item, holds a count, and FIRE sets subIndex to
    // that count minus one.
    assertEquals("FIRE shows the page whole", text[2][last] - 1, MenuScreen.subIndex);
    assertTrue("more text drawn", Phone.waitFor(() -> FlowSteps.bright(24, 180) > shown, 3000));

    Phone.press(Phone.FIRE);
    assertEquals("next page", last + 1, MenuScreen.firstItem);
    assertTrue("typing again", MenuScreen.currentItem == last + 1 && MenuScreen.subIndex < text[2][last + 1] - 1);
    assertEquals("same story", 3, SceneManager2.screen);

    // FIRE is pressed only while the story screen is up, so no press reaches the stage once it
    // opens.
    assertTrue("the end of the chain opens stage 0", Phone.waitFor(() -> {
      if (SceneManager2.screen == 3) {
        Phone.press(Phone.FIRE);
      }
      return FlowSteps.inStage();
    }, 20000));
    assertEquals(0, SceneManager2.stage);
  }
}
