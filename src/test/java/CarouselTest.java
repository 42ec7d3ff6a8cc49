/*
 * Drives the running game with the phone's keys: it starts a new game, leaves stage 0 by its cheat
 * exit, walks the map piece up to node 4, then opens the carousel. It checks the index that each
 * left or right press lands on before FIRE loads the chosen map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The world-select node opens the carousel; left and right pick one of three maps, FIRE opens it. */
public class CarouselTest {
  @Test
  public void leftAndRightPickAMapAndFireOpensIt() throws Exception {
    FlowSteps.newGameToStage();
    FlowSteps.exitStage(FlowSteps.STAR);
    assertTrue("up to D", FlowSteps.move(Phone.UP, 4));
    // On node 4 the HUD shows the level's primary text, so the piece has reached the world-select
    // node.
    assertEquals(LevelController.primaryText, GameHud.text);

    Phone.press(Phone.FIRE);
    assertTrue("carousel", Phone.waitFor(() -> SceneManager2.screen == 2 && GameState2.subState == 1 && GameHud.dragState == 0
        && CarouselMenu.labels[0].equals(GameHud.text), 5000));
    assertEquals("it starts on this map", 0, CarouselMenu.selectedIndex);
    int[] pick = new int[3];
    for (int i = 0; i < 3; i++) {
      // The index is copied before each press because the lambda needs an effectively final value
      // to compare against.
      int from = CarouselMenu.selectedIndex;
      Phone.press(Phone.LEFT);
      assertTrue("left moves the cursor", Phone.waitFor(() -> CarouselMenu.selectedIndex != from, 3000));
      pick[i] = CarouselMenu.selectedIndex;
      assertTrue("the cursor arrives and shows the location's label", Phone.waitFor(() -> GameHud.dragState == 0
          && CarouselMenu.labels[CarouselMenu.selectedIndex].equals(GameHud.text), 3000));
    }
    // Starting at 0, left steps to 1, then 2, then wraps to 0; right then runs the other way, 0 to
    // 2 to 1.
    assertEquals("left goes round all three", "[1, 2, 0]", java.util.Arrays.toString(pick));
    Phone.press(Phone.RIGHT);
    assertTrue(Phone.waitFor(() -> GameHud.dragState == 0 && CarouselMenu.selectedIndex == 2, 3000));
    Phone.press(Phone.RIGHT);
    assertTrue(Phone.waitFor(() -> GameHud.dragState == 0 && CarouselMenu.selectedIndex == 1, 3000));

    Phone.press(Phone.FIRE);
    // FIRE while index 1 is selected loads map 1, and the piece starts on that map's spawn node.
    assertTrue("map 1 opens", Phone.waitFor(() -> FlowSteps.onMap() && LevelController.levelIndex == 1, 5000));
    assertEquals("at its world-select node", LevelController.spawnIndex, LevelController.playerState[0]);
  }
}
