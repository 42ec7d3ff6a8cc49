import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Demo play: the demo plays stage 0 once; back on the map its limit ends in the demo-over dialog, which opens the URL. */
public class DemoTest {
  @Test
  public void theDemoEndsAfterTheFirstStageWithTheDemoOverDialog() throws Exception {
    FlowSteps.newGameToStage("ms-demoMode: 2", "ms-demoUrl: http://localhost/full-game");
    // KEY_STAR is the exit cheat. It works here because newGameToStage turns cheats on.
    Phone.press(Phone.KEY_STAR);
    assertTrue("result screen", Phone.waitFor(() -> SceneManager2.screen == 5, 3000));
    Phone.press(Phone.FIRE);
    // 15 s covers the way back to the map and its chains before the demo limit ends play.
    assertTrue("demo over", Phone.waitFor(() -> GameState2.screenState == 3 && Phone.field(MenuScreen.class, "lines") != null, 15000));
    String[] text = (String[]) Phone.field(MenuScreen.class, "lines");
    // The dialog's first line ends with the demo URL from the JAD.
    assertTrue(text[0], text[0].endsWith("http://localhost/full-game"));
    Object midlet = MIDletBridge.getCurrentMIDlet();
    Phone.press(Phone.FIRE);
    assertTrue("quit", Phone.waitFor(() -> MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) == null, 3000));
    assertEquals("http://localhost/full-game", GameState2.pendingUrl);
  }
}
