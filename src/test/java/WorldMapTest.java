import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * On the world map the piece moves along open roads and the location label follows it; * looks
 * around; FIRE on a node runs its command chain (a story, then roads open); a roaming actor's encounter
 * enters its stage, and winning it removes the actor and raises the allegiance meter.
 */
public class WorldMapTest {
  @Test
  public void moveLookAroundActivateANodeAndMeetAnActor() throws Exception {
    FlowSteps.newGameToStage();
    // Leaving the stage brings the new game to the world map.
    FlowSteps.exitStage(FlowSteps.STAR);
    assertEquals("a new game arrives at node A", 0, LevelController.playerState[0]);
    assertEquals(LevelController.labels[0], GameHud.text);

    assertTrue("right to B", FlowSteps.move(Phone.RIGHT, 1));
    assertEquals("B's label", LevelController.secondaryText, GameHud.text);
    assertTrue("no road right of B yet", !FlowSteps.open(1, 3));

    // STAR starts looking around; pressing it again below ends it.
    Phone.press(FlowSteps.STAR);
    int home = LevelController.cameraPos[0];
    Phone.display().keyPressed(Phone.LEFT);
    // Gives the view time to pan while LEFT is held.
    Thread.sleep(600);
    assertTrue("the view moves left", Phone.waitFor(() -> LevelController.cameraPos[0] < home, 3000));
    Phone.display().keyReleased(Phone.LEFT);
    assertEquals("the piece stays", 1, LevelController.playerState[0]);
    Phone.press(FlowSteps.STAR);
    // Node B's cells are turned into fixed point, then into the screen position the camera returns
    // to.
    int[] b = LevelController.toScreenPos(new int[] {LevelController.sprites[1][1] << 10, LevelController.sprites[1][2] << 10});
    assertTrue("the view pans back", Phone.waitFor(() -> FlowSteps.mapIdle() && LevelController.cameraPos[0] == b[0], 5000));

    Phone.press(Phone.FIRE);
    assertTrue("B's story", Phone.waitFor(() -> SceneManager2.screen == 3 && GameState2.subState == 1, 5000));
    assertEquals(1, SceneManager2.storyIndex);
    assertTrue("back on the map, the story-seen chain opens the road to C", Phone.waitFor(() -> {
      // FIRE only while the story shows, until the map is idle with the road open.
      if (SceneManager2.screen == 3) {
        Phone.press(Phone.FIRE);
      }
      return FlowSteps.mapIdle() && FlowSteps.open(1, 3);
    }, 20000));
    // tail - head counts queued roads; exactly one is waiting.
    assertEquals("a road on map 1 waits", 1, LevelController.pendingTail - LevelController.pendingHead);

    // Kept so that winning the encounter must raise the meter above it.
    int meter = GameHud.meterValue;
    assertTrue("the patrol comes by B and its encounter enters stage 0", Phone.waitFor(FlowSteps::inStage, 15000));
    assertEquals(0, LevelController.activeActor);
    assertEquals(0, SceneManager2.stage);
    FlowSteps.exitStage(FlowSteps.STAR);
    // 0 in actors[0][27] marks the actor as beaten.
    assertEquals("the actor is beaten", 0, LevelController.actors[0][27]);
    assertEquals("the piece is still at B", 1, LevelController.playerState[0]);
    assertTrue("the meter rises", Phone.waitFor(() -> GameHud.meterValue > meter, 5000));
  }
}
