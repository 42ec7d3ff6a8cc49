import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Cheats on the map: with Glu-Cheats-Enable, 1 raises the allegiance meter, 3 lowers it and # opens every road. */
public class MapCheatsTest {
  private static int meterAfter(int key) throws Exception {
    int before = GameHud.meterValue;
    Phone.press(key);
    // Waits for meterState 0 too, so a change still in progress is not measured.
    assertTrue("the meter moves", Phone.waitFor(() -> GameHud.meterState == 0 && GameHud.meterValue != before, 5000));
    // Positive after key 1, negative after key 3.
    return GameHud.meterValue - before;
  }

  /** Whether the bottom bar shows the meter's marker (the colour at the centre of its image). */
  private static boolean markerShown() throws Exception {
    Sprite marker = GameHud.tiles[8];
    // The image field is private in Sprite, so reflection reads it to get the marker's centre
    // colour.
    java.lang.reflect.Field f = Sprite.class.getDeclaredField("image");
    f.setAccessible(true);
    javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) f.get(marker);
    int[] c = new int[1];
    // One pixel from the middle of the marker's image.
    image.getRGB(c, 0, 1, marker.width / 2, marker.height / 2, 1, 1);
    // Pictures read once a frame that began after the caller's change has been drawn.
    long frame = GameState2.lastFrameTime;
    // The first new frame may have begun before the change, so the check below waits for the frame
    // after it.
    assertTrue(Phone.waitFor(() -> GameState2.lastFrameTime > frame, 3000));
    long next = GameState2.lastFrameTime;
    return Phone.waitFor(() -> {
      if (GameState2.lastFrameTime == next) {
        return false;
      }
      int[] rgb = Phone.picture();
      // Starts at the first row of the bottom bar, with 176 pixels a row and the bar as tall as
      // tile 13. For example, a 20-pixel bar starts at 176 * 188 = 33088.
      for (int i = 176 * (208 - GameHud.tiles[13].height); i < rgb.length; i++) {
        // Alpha is masked off on both sides of the comparison.
        if ((rgb[i] & 0xffffff) == (c[0] & 0xffffff)) {
          return true;
        }
      }
      return false;
    }, 3000);
  }

  @Test
  public void oneThreeAndPoundOnTheMap() throws Exception {
    FlowSteps.newGameToStage();
    FlowSteps.exitStage(FlowSteps.STAR);
    assertTrue(Phone.waitFor(() -> GameHud.meterState == 0, 5000));
    assertTrue("1 raises", meterAfter(Phone.KEY_1) > 0);
    assertTrue("3 lowers", meterAfter(FlowSteps.KEY_3) < 0);

    // The road from 1 to 3 is closed before #, so the loop below shows that # opened it.
    assertFalse(FlowSteps.open(1, 3));
    Phone.press(FlowSteps.POUND);
    for (int i = 0; i < LevelController.linkCount; i++) {
      // A road counts as open when its fields 8 and 9 differ.
      assertTrue("road " + i + " open", LevelController.links[i][8] != LevelController.links[i][9]);
    }
    assertTrue("and walkable: A to B to C", FlowSteps.move(Phone.RIGHT, 1) && FlowSteps.move(Phone.RIGHT, 2));

    // 0 is taken as the meter's lowest value.
    GameHud.meterValue = 0;
    assertTrue("the meter's marker stays on the screen at its lowest", markerShown());
  }
}
