/**
 * Runs scripted level commands, each a six-int array whose slot 0 is its state (0 new, 1 running,
 * 2 done), slot 1 its kind and slots 2 to 5 its arguments and timers. runCommand is called
 * repeatedly with the elapsed delta. On its first call it runs initCommand once; after that, each
 * kind either acts and finishes at once or counts time and polls shared LevelController, GameHud
 * and GameState2 fields until it sets state 2. finishCommand undoes the HUD or sprite changes left
 * by kinds 7 and 10, and tryCompleteCommand snaps a link to its end state for the current level.
 */
public final class CommandRunner {
  /**
   * Templates fix slot 1 (kind) and slot 2 (argument), and their slot 0 of 0 means a command built
   * from them goes through initCommand first.
   */
  public static final int[] cmdPanTemplate = {0, 7, 0, 0, 0, 0};
  public static final int[] cmdArg0Template = {0, 0, 0, 0, 0, 0};

  public static final int[] cmdArg1Template = {0, 0, 1, 0, 0, 0};
  public static final int[] cmdArg2Template = {0, 0, 2, 0, 0, 0};
  public static final int[] cmdArg3Template = {0, 0, 3, 0, 0, 0};
  public static final int[] cmdArg4Template = {0, 0, 4, 0, 0, 0};
  public static final int[] cmdArg5Template = {0, 0, 5, 0, 0, 0};
  public static final int[] cmdArg6Template = {0, 0, 6, 0, 0, 0};
  public static final int[] cmdArg7Template = {0, 0, 7, 0, 0, 0};

  public static final int[] cmdKindElevenTemplate = {0, 11, 0, 0, 0, 0};
  public static final int[] cmdKindFourteenTemplate = {0, 14, 0, 0, 0, 0};

  /**
   * Sets up per-kind state once, before the first step: kind 5 zeroes its elapsed time, 6 aims the
   * camera at sprite cmd[2], 7 lights all four HUD arrows, 8 starts a 2100 countdown, and 10
   * starts its blink count at 0 with a 4-unit first wait.
   */
  private static void initCommand(int[] cmd) {
    switch (cmd[1]) {
      case 5 -> cmd[4] = 0;
      case 6 -> {
        int[] spr;
        int[] pos;

        spr = LevelController.sprites[cmd[2]];
        pos = new int[2];
        pos[0] = spr[1] << 10;
        pos[1] = spr[2] << 10;

        LevelController.targetCameraPos = LevelController.toScreenPos(pos);
      }
      case 7 -> {
        GameHud.pressedMask = 0xf;
      }
      case 8 -> cmd[5] = 2100;
      case 10 -> {
        cmd[3] = 0;
        cmd[4] = 4;
        LevelController.sprites[cmd[2]][22] = cmd[3] & 1;
      }
    }
  }

  public static final void runCommand(int[] cmd, int delta) {
    int[] spr;
    int[] lnk;
    int i;

    if (cmd[0] == 0) {
      initCommand(cmd);
      cmd[0] = 1;
    }

    switch (cmd[1]) {
      case 0 -> {
        spr = LevelController.sprites[LevelController.playerState[0]];

        AnimState.setStartWithDirection(LevelController.playerState, spr[3 + cmd[2]], cmd[2]);

        cmd[0] = 2;
      }
      case 1 -> {
        GameState2.hasSavedState = true;
        LevelController.saveState();
        GameState2.saveProgress();
        SceneManager2.stage = cmd[2];
        SceneManager2.pendingScreen = 0;
        SceneManager2.setState(6);
        GameHud.commitMeter();
        cmd[0] = 2;
      }
      case 2 -> {
        SceneManager2.pendingScreen = 4;
        SceneManager2.returnScreen = 1;
        SceneManager2.storyIndex = cmd[2];
        SceneManager2.setState(6);
        GameHud.commitMeter();
        cmd[0] = 2;
      }
      case 3 -> {
      }
      case 4 -> {
        AnimState.setStart(LevelController.playerState, LevelController.spawnIndex);

        for (i = 0; i < LevelController.actorCount; i++) {
          LevelController.actors[i][27] = 1;
        }

        GameState2.hasSavedState = true;
        LevelController.saveState();
        GameState2.saveProgress();
        SceneManager2.pendingScreen = 3;
        SceneManager2.carouselIndex = LevelController.levelIndex;
        GameHud.commitMeter();
        SceneManager2.setState(6);
        cmd[0] = 2;
      }
      case 5 -> {
        // Grows a link over 750 time units, with i running from 0 to 1024; for example, cmd[4]=375
        // gives i=512. If cmd[2] is the link's lnk[3] end, lnk[9] rises; otherwise lnk[8] falls
        // from 1024. i can overshoot (cmd[4]=800 gives 1092), and the end test runs before the
        // update, so the command clamps to 0 and 1024 and finishes on the following step.
        lnk = LevelController.links[LevelController.sprites[cmd[2]][3 + cmd[3]]];
        cmd[4] += delta;
        if (lnk[8] <= 0 && lnk[9] >= 1024) {
          lnk[8] = 0;
          lnk[9] = 1024;
          cmd[0] = 2;
        } else {
          i = (cmd[4] << 10) / 750;

          if (cmd[2] == lnk[3]) {
            lnk[8] = 0;
            lnk[9] = i;
          } else {
            lnk[8] = 1024 - i;
            lnk[9] = 1024;
          }
        }
      }
      case 6 -> {
        if (LevelController.cameraPos[0] == LevelController.targetCameraPos[0] && LevelController.cameraPos[1] == LevelController.targetCameraPos[1]) {
          cmd[0] = 2;
        }
      }
      case 7 -> {
        int pressed = GameState2.keyFlags;
        int held = GameState2.pendingFlags;

        // Either key bit 0x10 or 0x200 ends the free look and pushes a fresh kind-6 command, in
        // state 0, to the front so the camera returns to the player's sprite.
        if ((pressed & (0x10 | 0x200)) != 0) {
          cmd[0] = 2;

          GameHud.selectedMask = 0xf;

          int[] a = new int[6];
          a[0] = 0;
          a[1] = 6;
          a[2] = LevelController.playerState[0];

          LevelController.pushFrontAction(a);
        } else {
          int[] pos = new int[2];

          // Speed is 128 units per delta unit, so delta 50 gives 6400; left and up win over right
          // and down when both are held.
          int step = ((128000 * delta) / 1000);

          pos[0] = LevelController.targetCameraPos[0];
          pos[1] = LevelController.targetCameraPos[1];

          if ((held & 0x40) != 0) pos[0] -= step;
          else if ((held & 0x20) != 0) pos[0] += step;

          if ((held & 0x100) != 0) pos[1] -= step;
          else if ((held & 0x80) != 0) pos[1] += step;

          LevelController.targetCameraPos = LevelController.clampToMap(pos);

          // Edge bits come from the actual camera, not the target: 0x4 left, 0x8 right, 0x1 top,
          // 0x2 bottom, with the far edges at map size minus board size, times 1024.
          int edgeMask = 0;
          if (LevelController.cameraPos[0] <= 0) edgeMask |= 0x4;
          if (LevelController.cameraPos[0] >= (LevelController.mapWidth - GameHud.boardWidth) << 10) edgeMask |= 0x8;
          if (LevelController.cameraPos[1] <= 0) edgeMask |= 0x1;
          if (LevelController.cameraPos[1] >= (LevelController.mapHeight - GameHud.boardHeight) << 10) edgeMask |= 0x2;

          GameHud.selectedMask = edgeMask;
        }
      }
      case 8 -> {
        spr = LevelController.sprites[cmd[2]];

        cmd[5] -= delta;
        // Shows frame cmd[3] on odd 350-unit slices of the 2100 countdown (q of 5, 3 or 1; for
        // example, cmd[5]=1050 gives q=3) and frame cmd[4] otherwise, ending on cmd[4].
        int q = cmd[5] / 350;
        if (cmd[5] <= 0) {
          UnitState.setFrame(spr, cmd[4]);
          cmd[0] = 2;
        } else {
          UnitState.setFrame(spr, ((q % 2) == 1) ? cmd[3] : cmd[4]);
        }
      }
      case 10 -> {
        cmd[4] -= delta;
        if (cmd[4] <= 0) {
          // Each expiry bumps the count and adds 500, keeping any overshoot; counts 1 to 4 write
          // 1, 0, 1, 0 to sprite slot 22, and count 5 finishes without writing.
          cmd[3]++;
          cmd[4] += 500;
          if (cmd[3] >= 5) {
            cmd[0] = 2;
          } else {
            LevelController.sprites[cmd[2]][22] = cmd[3] & 1;
          }
        }
      }
      case 11 -> {
        cmd[0] = 2;
      }
      case 12 -> {
        // Scans the circular queue from head to tail, and a match on slots 3 and 4 finishes
        // without queuing. Otherwise the command is copied while its state is still 1, and the
        // tail wraps around the queue length.
        i = LevelController.pendingHead;
        while (i != LevelController.pendingTail) {
          int[] a = LevelController.pendingQueue[i];
          if (cmd[4] == a[4] && cmd[3] == a[3]) {
            cmd[0] = 2;
            return;
          }
          i = (i + 1) % LevelController.pendingQueue.length;
        }

        System.arraycopy(cmd, 0, LevelController.pendingQueue[LevelController.pendingTail], 0, 6);

        LevelController.pendingTail = (LevelController.pendingTail + 1) % LevelController.pendingQueue.length;

        cmd[0] = 2;
      }
      case 13 -> {
        if (cmd[2] == 1) GameState.dropLevel++;
        else if (cmd[2] == 2) GameState.throwLevel++;
        else if (cmd[2] == 3) GameState.launchLevel++;

        cmd[0] = 2;
      }
      case 14 -> {
        if (LevelController.playerState[1] == 0) cmd[0] = 2;
      }
      default -> {
        cmd[0] = 2;
      }
    }
  }

  public static final void finishCommand(int[] cmd) {
    int[] spr;

    switch (cmd[1]) {
      case 1 -> {
      }
      case 7 -> {
        GameHud.pressedMask = 0;
        GameHud.selectedMask = 0;
      }
      case 10 -> {
        spr = LevelController.sprites[cmd[2]];

        spr[22] = 0;
      }
    }
  }

  public static final boolean tryCompleteCommand(int[] cmd) {
    int[] spr;
    int[] lnk;

    if (cmd[4] != LevelController.levelIndex) {
      return false;
    }

    spr = LevelController.sprites[cmd[2]];
    lnk = LevelController.links[spr[3 + cmd[3]]];

    lnk[8] = 0;
    lnk[9] = 1024;

    return true;
  }
}
