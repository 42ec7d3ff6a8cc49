/*
 * Plays one sound resource at a time through MMAPI players. playSound builds a player from a
 * resource's type and stream, sets its loop count and starts it, keeping it in currentPlayer;
 * while that field is set, further requests are ignored. The shared listener clears currentPlayer
 * and closes the player when it stops, ends or fails, and stopPlayback stops it explicitly.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
  public static boolean soundEnabled = true;
  public static boolean musicEnabled = true;
  private static Player currentPlayer = null;
  private static Hashtable playerCache = null;
  public static int volumeLevel = 30;
  private static SoundPlayer instance = new SoundPlayer();

  private SoundPlayer() {
  }

  public static void setSoundEnabled(boolean enabled) {
    soundEnabled = enabled;
  }

  public static void setMusicEnabled(boolean enabled) {
    musicEnabled = enabled;
  }

  private static Player createPlayer(int resId) {
    Player player = null;
    int mediaType;
    String mimeType;

    // The resource type picks the MIME type, and any type but these two is played as WAV.
    if ((mediaType = ResourceLoader.getType(resId)) == 184549376) {
      mimeType = "audio/midi";
    } else if (mediaType == 167772160) {
      mimeType = "audio/mpeg";
    } else {
      mimeType = "audio/x-wav";
    }

    // Any failure is swallowed, so the returned player may be null or not realized.
    try {
      InputStream is;
      is = ResourceLoader.openStream(resId);

      player = Manager.createPlayer(is, mimeType);

      player.addPlayerListener(instance);
      player.realize();

      VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
      if (control != null) {
        control.setLevel(volumeLevel);
      }
    } catch (Exception e) {
    }

    return player;
  }

  public static void playSound(int resId, int loops) {
    Player player;

    if (!soundEnabled || resId == 0) {
      return;
    }

    if (currentPlayer != null) {
      return;
    }

    stopPlayback();

    if (playerCache != null) {
      Integer keyInt = new Integer(resId);
      player = (Player) playerCache.get(keyInt);
    } else {
      player = null;
    }

    if (player == null) {
      player = createPlayer(resId);
    }

    try {
      // A loop count of 1 plays once without a setLoopCount call, and 0 becomes -1, which MMAPI
      // treats as looping forever.
      if (loops != 1) {
        if (loops == 0) {
          loops = -1;
        }

        player.setLoopCount(loops);
      }

      player.start();
      currentPlayer = player;
    } catch (Exception e) {
      // A null player from createPlayer also ends up here, when the call on it fails.
      if (player != null) {
        player.close();
      }
    }
  }

  public final void playerUpdate(Player p, String event, Object eventData) {
    // Events are compared by identity with the listener constants, and clearing currentPlayer lets
    // the next playSound start.
    if (event == STOPPED || event == END_OF_MEDIA || event == ERROR) {
      if (p == currentPlayer) {
        currentPlayer = null;
      }

      try {
        p.close();
      } catch (Exception e) {
      }
    }
  }

  public static void stopPlayback() {
    if (currentPlayer != null) {
      try {
        currentPlayer.stop();
      } catch (Exception e) {
      }
      currentPlayer = null;
    }
  }

  public static void releasePlayer(int resId) {
    Player p;

    if (resId == 0 || playerCache == null) {
      return;
    }

    Integer keyInt = new Integer(resId);

    if ((p = (Player) playerCache.remove(keyInt)) != null) {
      p.close();
    }
  }
}
