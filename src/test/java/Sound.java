import java.lang.reflect.Field;

import javax.microedition.media.Player;

/** Whether SoundPlayer has a sound playing, read from its private state. */
public final class Sound {
  public static boolean playing() throws Exception {
    Field f = SoundPlayer.class.getDeclaredField("currentPlayer");
    f.setAccessible(true);
    Player p = (Player) f.get(null);
    // Only a player in STARTED counts; a prefetched or stopped one does not.
    return p != null && p.getState() == Player.STARTED;
  }
}
