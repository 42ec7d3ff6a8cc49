import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game menu (right soft key) in a stage and on the map: resume, settings, help, and quit with its question. */
public class PauseMenuTest {
  private static String label(String name) throws Exception {
    return (String) Phone.field(SceneManager2.class, name);
  }

  private static void openMenu() throws Exception {
    Phone.press(Phone.RIGHT_SOFT);
    assertTrue("game menu", Phone.waitFor(() -> GameState2.subState == 2 && MenuScreen.state == 0, 3000));
  }

  @Test
  public void resumeSettingsHelpAndQuitInAStageAndOnTheMap() throws Exception {
    FlowSteps.newGameToStage();
    openMenu();
    // The in-stage menu lists these four entries in this order.
    assertArrayEquals(new String[] {label("resumeLabel"), label("settingsLabel"), label("helpLabel"), label("infoLabel")},
        (String[]) Phone.field(MenuScreen.class, "lines"));
    Phone.choose(label("helpLabel"));
    assertTrue("help", Phone.waitFor(() -> GameState2.subState == 3, 3000));
    // The right soft key backs out of help, and of settings below, to the menu.
    Phone.press(Phone.RIGHT_SOFT);
    assertTrue("back to the menu", Phone.waitFor(() -> GameState2.subState == 2, 3000));
    Phone.choose(label("settingsLabel"));
    assertTrue("settings", Phone.waitFor(() -> GameState2.subState == 4, 3000));
    Phone.press(Phone.RIGHT_SOFT);
    assertTrue(Phone.waitFor(() -> GameState2.subState == 2, 3000));
    Phone.choose(label("resumeLabel"));
    assertTrue("the stage goes on", Phone.waitFor(FlowSteps::inStage, 3000));

    // The same menu on the map, where the info entry asks the quit question.
    FlowSteps.exitStage(FlowSteps.STAR);
    openMenu();
    Phone.choose(label("infoLabel"));
    assertTrue("the quit question", Phone.waitFor(() -> GameState2.subState == 5, 3000));
    assertEquals(SceneManager2.infoText, GameHud.text);
    // The second choice answers No, and the menu comes back.
    Phone.choose(GameState2.secondChoiceLabel);
    assertTrue("No: the menu again", Phone.waitFor(() -> GameState2.subState == 2, 3000));
    Phone.choose(label("infoLabel"));
    assertTrue(Phone.waitFor(() -> GameState2.subState == 5, 3000));
    Phone.choose(GameState2.firstChoiceLabel);
    assertTrue("Yes: the main menu", Phone.waitFor(() -> GameState2.screenState == 1 && GameState2.subState == 0, 5000));
    assertEquals("with Continue", MenuController.continueLabel, MenuScreen.getSelectedItem());

    // Quit while B's story-seen chain runs: the chain runs to its end and is saved, and nothing queued before it
    // runs again. Test set-up: the slot after the chain's last holds a finished look-around, as the ring leaves
    // it once it has come round.
    Phone.press(Phone.FIRE);
    // Walks the map right to B, index 1.
    assertTrue(FlowSteps.move(Phone.RIGHT, 1));
    Phone.press(Phone.FIRE);
    assertTrue("B's story, then its chain runs", Phone.waitFor(() -> {
      // While screen 3 (the story) is up, FIRE moves it on.
      if (SceneManager2.screen == 3) {
        Phone.press(Phone.FIRE);
      }
      // A head different from the tail means the chain still has queued actions.
      return FlowSteps.onMap() && LevelController.queueHead != LevelController.queueTail;
    }, 20000));
    synchronized (GameState2.class) {
      // Must be in place before the quit: the quit runs the chain to its end, and this slot must
      // not run again.
      LevelController.actionQueue[LevelController.queueTail] = new int[] {2, 7, 0, 0, 0, 0};
    }
    openMenu();
    Phone.choose(label("infoLabel"));
    Phone.choose(GameState2.firstChoiceLabel);
    assertTrue("the main menu", Phone.waitFor(() -> GameState2.screenState == 1 && GameState2.subState == 0, 5000));
    // 1 is B, where the chain saves.
    assertEquals("saved at B", 1, LevelController.playerState[0]);
    assertTrue("with the road from B to T open", FlowSteps.open(1, 3));
  }
}
