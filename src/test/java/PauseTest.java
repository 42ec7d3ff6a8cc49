/*
 * Drives pausing two ways on the title slides: the AMS calls pauseApp and startApp through
 * MicroEmulator's bridge, and a Form made current hides the canvas, while putting the canvas back
 * shows it. Pausing stops the frame clock and the sound and sets the pause text (subState 11),
 * which stays after resuming until FIRE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** pauseApp/hideNotify pause the loop and the sound and bring up the pause text; startApp/showNotify resume. */
public class PauseTest {
  @Test
  public void pauseAndResumeFromTheAmsAndFromHidingTheCanvas() throws Exception {
    Phone.start();
    assertTrue(Phone.waitFor(() -> GameState2.subState == 3, 10000));
    Phone.choose(GameState2.firstChoiceLabel);
    assertTrue("title slides", Phone.waitFor(() -> {
      Phone.press(Phone.FIRE);
      return GameState2.subState == 9;
    }, 30000));

    MIDletBridge.getMIDletAccess().pauseApp();
    // Checked with no wait, since pauseApp is expected to set the flag before it returns.
    assertTrue(GameState2.paused);
    assertEquals("pause text state", 11, GameState2.subState);
    assertFalse("sound stops", Sound.playing());
    long frame = GameState2.lastFrameTime;
    // 300 ms without a new frame time shows the loop has stopped, not just slowed down.
    Thread.sleep(300);
    assertEquals("loop stopped", frame, GameState2.lastFrameTime);

    MIDletBridge.getMIDletAccess().startApp();
    assertTrue("loop runs again", Phone.waitFor(() -> GameState2.lastFrameTime > frame, 3000));
    assertEquals(11, GameState2.subState);
    Phone.press(Phone.FIRE);
    assertTrue("back to the slides", Phone.waitFor(() -> GameState2.subState == 9, 3000));

    Phone.display().setCurrent(new Form("call"));
    assertTrue("hidden canvas pauses", Phone.waitFor(() -> GameState2.paused, 3000));
    Phone.display().setCurrent(GameState2.canvas);
    assertTrue("shown canvas resumes", Phone.waitFor(() -> !GameState2.paused, 3000));
  }
}
