import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The stage's bottom bar (HudRenderer) shows a box per 10 health and the action meter (red when
 * ready, orange while the upgrade lasts); the frame (GameHud) is drawn around the result screen.
 */
public class HudTest {
  private static final int BOX_BLUE = 0x0070FF, METER_RED = 0xFF3232, UPGRADE_ORANGE = 0xCD9600;
  private static final int BAR_TOP = 188;

  /**
   * Counts pixels of that colour in the bar rows, 188 to 207.
   */
  private static int bar(int rgb) {
    return StageSteps.count(rgb, BAR_TOP, 208);
  }

  @Test
  public void healthBoxesMeterAndUpgradeInTheBarAndTheFrame() throws Exception {
    StageSteps.newGameToStage(0);
    int[] st = StageSteps.st();
    // 93 x 3 = 279 red pixels when the meter is full.
    int meter = 93 * 3;
    // Each full box is 64 pixels, and six boxes hold 60 health.
    assertTrue("six full health boxes (60)", Phone.waitFor(() -> bar(BOX_BLUE) == 6 * 64, 3000));
    assertTrue("a full meter bar, 93 x 3", Phone.waitFor(() -> bar(METER_RED) == meter, 3000));

    // Test set-up: the hero is down to 35 health: three full boxes and a half one, outlined.
    synchronized (GameState2.class) {
      st[2] = 35;
    }
    // 35 health gives three full boxes (192 pixels) plus the outlined half box (28): 220.
    assertTrue("the boxes follow the health", Phone.waitFor(() -> bar(BOX_BLUE) == 3 * 64 + 28, 2000));

    // Shots spend the meter: its bar shrinks, then fills up again.
    StageSteps.place(26, 22);
    Phone.press(Phone.FIRE);
    // Twenty pixels below full shows that the shots spent part of the meter.
    assertTrue("the bar shrinks", Phone.waitFor(() -> bar(METER_RED) < meter - 20, 4000));
    Phone.press(Phone.FIRE);

    // The upgrade turns the bar orange for its 30 seconds.
    StageSteps.place(57, 18);
    // Placing the hero at (57, 18) starts the upgrade.
    assertTrue("orange", Phone.waitFor(() -> bar(UPGRADE_ORANGE) > 0, 2000));
    // While the upgrade lasts, no pixel of the bar is red.
    assertEquals(0, bar(METER_RED));

    // The result screen is framed: the frame's top-left tile is drawn in the corner.
    Phone.press(StageSteps.STAR);
    assertTrue(Phone.waitFor(() -> SceneManager2.screen == 5, 3000));
    Sprite corner = GameHud.tiles[18];
    java.lang.reflect.Field f = Sprite.class.getDeclaredField("image");
    f.setAccessible(true);
    int[] c = new int[1];
    ((Image) f.get(corner)).getRGB(c, 0, 1, 1, 1, 1, 1);
    assertTrue("the corner tile is not black", (c[0] & 0xffffff) != 0);
    assertTrue("the frame's corner", Phone.waitFor(() -> (Phone.picture()[176 + 1] & 0xffffff) == (c[0] & 0xffffff), 3000));
  }
}
