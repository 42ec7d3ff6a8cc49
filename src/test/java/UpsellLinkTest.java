/*
 * Starts with ms-upSell 2 and a URL, picks the extra menu entry, and checks that the MIDlet is
 * destroyed and the URL is stored as pending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** With ms-upSell 2, the upsell entry opens ms-upSellUrl and quits. */
public class UpsellLinkTest {
  @Test
  public void theUpsellEntryOpensTheUrlAndQuits() throws Exception {
    Phone.start("ms-upSell: 2", "ms-upSellUrl: http://localhost/more-games");
    Phone.toMenu();
    Object midlet = MIDletBridge.getCurrentMIDlet();
    Phone.choose(GameState2.extraLinkLabel);
    // The context lookup returns null once this MIDlet has been destroyed.
    assertTrue("MIDlet destroyed", Phone.waitFor(() -> MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) == null, 3000));
    assertEquals("http://localhost/more-games", GameState2.pendingUrl);
  }
}
