/*
 * Runs one game level: it reads the level's map, pieces, links between pieces, script nodes and
 * moving actors from a resource stream, then steps, draws, saves and restores them each frame. All
 * state is held in static fields shared by every method, so reset, loadResources and loadLevel
 * must run before update or render. Input and actor contact turn into 6-int actions on a
 * ring-buffer queue, and update runs the action at its head until CommandRunner marks it done. A
 * second ring buffer holds pending entries that are saved with the level. Positions are
 * fixed-point values with 10 fraction bits, so `>> 10` turns them into pixels.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class LevelController
{

    /**
     * Set by reset. This class only writes it and never reads it.
     */
    public static boolean gameStarted;

    /**
     * Raised by enqueueAction for action kinds 5 and 12, and cleared once update has saved while
     * the queue is idle.
     */
    public static boolean savePending;

    public static int levelIndex;

    public static int mapWidth;

    public static int mapHeight;

    /**
     * Node index where the player starts on a normal entry. altSpawnIndex is used instead for a
     * new game.
     */
    public static int spawnIndex;

    public static int altSpawnIndex;

    public static int spriteCount;

    /**
     * Runtime piece rows. Column 0 is the type, 1 and 2 the position, 3..10 link indices per
     * direction slot (-1 when none), 13 the start of the piece's script chain, 14 the node used on
     * a -1 action, 15..17 the chains per state slot, and 18..20 the state flags.
     */
    public static int[][] sprites = new int[47][26];

    public static int linkCount;

    /**
     * Each link row holds both end positions (0,1 and 4,5), the slot used at each end (2 and 6),
     * both piece indices (3 and 7), values 8 and 9 (equal means hidden), an axis flag (10) and the
     * fixed-point length (11).
     */
    public static int[][] links = new int[51][12];

    public static int nodeCount;

    /**
     * Script nodes share the 6-int action layout, so enqueueChain can copy a node row straight
     * into the queue. Column 1 is the kind, and kind 3 ends a chain.
     */
    public static int[][] nodes = new int[136][6];

    public static int actorCount;

    /**
     * Actor columns: 2 is the current waypoint step, 3 the draw variant, 4 the waypoint count,
     * 5..24 the piece indices of the waypoints, 25 the script chain, 26 the speed, 27 is 1 while
     * active, and 28 latches contact with the player.
     */
    public static int[][] actors = new int[6][29];

    /**
     * Per-actor path state, in the same shape as playerState: index 0 is the link, 2 the progress
     * along it, and 3 the direction.
     */
    public static int[][] actorPaths = new int[6][4];

    /**
     * Player path state, handled by AnimState. Index 0 is the current piece or link, 1 is nonzero
     * while moving, 2 is the progress and 3 the direction.
     */
    public static int[] playerState = new int[4];

    public static int[][] actionQueue;

    /**
     * Java runs static code in textual order. The fields declared below this block have no
     * initializers, so the values set here stay in effect.
     */
    static 
    {
        actionQueue = new int[10][6];

        queueHead = 0;
        queueTail = 0;

        pendingQueue = new int[10][6];

        pendingHead = 0;
        pendingTail = 0;

        cameraPos = new int[2];
        targetCameraPos = new int[2];

        suppressMove = false;
        // -10 is the "no pending action" sentinel that clearPendingAction tests for. -1 and slot
        // numbers 0..2 are real values.
        pendingAction = -10;
        // Index of the actor whose contact queued the current chain, or -1 (set by reset) when the
        // pending action belongs to the player's piece.
        activeActor = 0;
        pendingMeterChange = 0;

        backgroundImage = null;

        stepImages = new Sprite[3];

        idleImages = new Sprite[3];

        jumpImages = new Sprite[2];

        cursorImage = null;

        buttonImages = new Sprite[3];

    }

    /**
     * The ring buffer is empty when queueHead equals queueTail. Both indices wrap at
     * actionQueue.length (10).
     */
    public static int queueHead;

    public static int queueTail;

    public static int[][] pendingQueue;

    public static int pendingHead;

    public static int pendingTail;

    /**
     * Camera top-left in fixed-point map units. Each frame it moves toward targetCameraPos at a
     * limited speed.
     */
    public static int cameraPos[];

    public static int targetCameraPos[];

    public static boolean suppressMove;

    public static int pendingAction;

    public static int activeActor;

    public static int pendingMeterChange;

    public static Sprite backgroundImage;

    public static Sprite stepImages[];

    public static Sprite idleImages[];

    public static Sprite jumpImages[];

    public static Sprite cursorImage;

    public static Sprite buttonImages[];

    /**
     * Allocated once in reset with one label per LevelIndex entry. Filled by loadResources and
     * cleared by unloadResources.
     */
    public static String labels[];

    public static String primaryText;

    public static String secondaryText;

    public LevelController()
    {

    }

    /**
     * Applies a pending action set by setPendingAction at most once, then restores the sentinel so
     * a second call does nothing.
     */
    public static void clearPendingAction()
    {
        if (pendingAction != -10)
        {
            applyPendingAction();
            pendingAction = -10;
        }
    }

    /**
     * Starts a fresh session state. labels is only allocated when still null, so its size stays
     * fixed across resets.
     */
    public static void reset()
    {
        gameStarted = true;
        queueHead = 0;
        queueTail = 0;
        pendingAction = -10;
        levelIndex = 0;
        suppressMove = false;
        activeActor = -1;
        pendingMeterChange = 0;
        if(labels == null)
            labels = new String[LevelIndex.entries.length];
        savePending = false;
    }

    /**
     * Every resource must be requested before loadRequested, and the loads and getString calls
     * that follow read from that batch until release. The two text strings are only fetched while
     * null, and unloadResources never clears them, so later loads skip them.
     */
    public static void loadResources()
    {
        ResourceLoader.request(570622234);
        ResourceLoader.request(570622259);
        ResourceLoader.request(570622254);
        ResourceLoader.request(570622255);
        ResourceLoader.request(570622256);
        ResourceLoader.request(570622239);
        ResourceLoader.request(570622240);
        ResourceLoader.request(570622241);
        ResourceLoader.request(570622236);
        ResourceLoader.request(570622237);
        ResourceLoader.request(570622267);
        ResourceLoader.request(570622269);
        ResourceLoader.request(570622271);
        ResourceLoader.request(570622258);
        ResourceLoader.request(570622260);
        // The label ids are consecutive, so with 3 labels the ids are 570360543, 570360544 and
        // 570360545. This loop needs reset to have allocated labels first.
        for (int i = 0; i < labels.length; i++)
            ResourceLoader.request(570360543 + i);

        if (primaryText == null)
            ResourceLoader.request(570360542);
        if (secondaryText == null)
            ResourceLoader.request(570360541);
        ResourceLoader.loadRequested();
        backgroundImage = ImageLoader.load(570622234);
        ImageLoader.load(570622259);
        for (int i = 0; i != stepImages.length; i++)
            stepImages[i] = ImageLoader.load(570622254 + i);

        for (int i = 0; i != idleImages.length; i++)
            idleImages[i] = ImageLoader.load(570622239 + i);

        for (int i = 0; i != jumpImages.length; i++)
            jumpImages[i] = ImageLoader.load(570622236 + i);

        ImageLoader.load(570622267);
        ImageLoader.load(570622269);
        cursorImage = ImageLoader.load(570622271);
        buttonImages[0] = ImageLoader.load(570622260);
        buttonImages[2] = ImageLoader.load(570622259);
        buttonImages[1] = ImageLoader.load(570622258);
        for (int i = 0; i < labels.length; i++)
            labels[i] = ResourceLoader.getString(570360543 + i);

        if (primaryText == null)
            primaryText = ResourceLoader.getString(570360542);
        if (secondaryText == null)
            secondaryText = ResourceLoader.getString(570360541);
        ResourceLoader.release();
    }

    /**
     * Drops the image and label references so they can be collected. The strings fetched once in
     * loadResources are kept.
     */
    public static void unloadResources()
    {
        backgroundImage = null;
        for (int i = 0; i != stepImages.length; i++)
            stepImages[i] = null;

        for (int i = 0; i != idleImages.length; i++)
            idleImages[i] = null;

        for (int i = 0; i != jumpImages.length; i++)
            jumpImages[i] = null;

        cursorImage = null;
        for (int i = 0; i < labels.length; i++)
            labels[i] = null;

    }

    /**
     * Advances one frame by delta milliseconds, in this order: cheats, piece animation, player and
     * actor motion, keyboard input, camera, actor contact, then either the head action or a
     * deferred save.
     */
    public static void update(int delta)
    {
        // Clamping keeps a long pause from moving objects far in one step. runUntilIdle passes
        // 10000, which becomes 100 here.
        if (delta > 100)
            delta = 100;
        if (GameState2.cheatsEnabled)
        {
            if ((GameState2.keyFlags & 0x80000) != 0)
                GameHud.adjustMeter(102);
            else
            if ((GameState2.keyFlags & 0x20000) != 0)
                GameHud.adjustMeter(-102);
            else
            if ((GameState2.keyFlags & 0x400) != 0)
                resetLinks();
        }
        int pressed = GameState2.keyFlags;
        // This snapshot is taken before this frame queues anything, so an action queued below is
        // not run by runCommand until the next call.
        boolean queueEmpty = isQueueEmpty();
        if (GameState2.demoModeEnabled && GameState2.demoActive && queueEmpty)
            GameState2.startDemo();
        for (int i = 0; i != spriteCount; i++)
            UnitState.advanceFrame(sprites[i], delta);

        // The player moves only when no action runs or the head action has kind 14. Actors move
        // only with an empty queue, so they freeze during scripts.
        if (isQueueEmpty() || currentAction()[1] == 14)
        {
            boolean wasMoving = playerState[1] != 0;
            AnimState.advance(playerState, delta, 0x12c00);
            if (isQueueEmpty())
            {
                for (int i = 0; i != actorCount; i++)
                    advanceActor(i, delta);

            }
            // A change from moving to stopped means the player has just arrived at a piece, so its
            // label is shown.
            if (wasMoving && playerState[1] == 0)
                GameHud.startText(getLabel(playerState[0]));
        }
        if (playerState[1] == 0 && isQueueEmpty())
        {
            int sprite[] = sprites[playerState[0]];
            boolean left = (pressed & 0x40) != 0;
            // The up test accepts either of two key bits.
            boolean up = (pressed & 0x40100) != 0;
            boolean right = (pressed & 0x20) != 0;
            boolean down = (pressed & 0x80) != 0;
            if ((pressed & 0x200) != 0)
            {
                pushFrontAction(CommandRunner.cmdPanTemplate);
            } else
            {
                int action[] = null;
                // Straight moves are tried first, then diagonal slots, each accepted only when its
                // slot can be placed and a matching key is pressed.
                if (UnitState.canPlaceAt(sprite, 0) && up)
                    action = CommandRunner.cmdArg0Template;
                else
                if (UnitState.canPlaceAt(sprite, 6) && left)
                    action = CommandRunner.cmdArg6Template;
                else
                if (UnitState.canPlaceAt(sprite, 2) && right)
                    action = CommandRunner.cmdArg2Template;
                else
                if (UnitState.canPlaceAt(sprite, 4) && down)
                    action = CommandRunner.cmdArg4Template;
                else
                if (UnitState.canPlaceAt(sprite, 7) && (up || left))
                    action = CommandRunner.cmdArg7Template;
                else
                if (UnitState.canPlaceAt(sprite, 1) && (up || right))
                    action = CommandRunner.cmdArg1Template;
                else
                if (UnitState.canPlaceAt(sprite, 5) && (down || left))
                    action = CommandRunner.cmdArg5Template;
                else
                if (UnitState.canPlaceAt(sprite, 3) && (down || right))
                    action = CommandRunner.cmdArg3Template;
                if (action != null)
                    enqueueAction(action);
            }
        }
        if (canMove() && playerState[1] != 0)
            targetCameraPos = toScreen(AnimState.computePosition(playerState));
        int dx = targetCameraPos[0] - cameraPos[0];
        int dy = targetCameraPos[1] - cameraPos[1];
        // The per-axis step limit is 0x1f400 units per second. With delta 100 that is 12800 units,
        // or 12.5 pixels per frame.
        int maxSpeed = 0x1f400 * delta / 1000;
        cameraPos[0] += DrawUtil.clamp(dx, -maxSpeed, maxSpeed);
        cameraPos[1] += DrawUtil.clamp(dy, -maxSpeed, maxSpeed);
        int playerPos[] = AnimState.computePosition(playerState);
        for (int i = 0; i != actorCount; i++)
        {
            int actor[] = actors[i];
            int actorPos[] = AnimState.computePosition(actorPaths[i]);
            if (actor[27] == 1)
            {
                int ax = actorPos[0] - playerPos[0];
                int ay = actorPos[1] - playerPos[1];
                long dist2 = (long)ax * (long)ax + (long)ay * (long)ay;
                // 0x6400000 is 10240 squared, so contact means the actor is within 10240 units (10
                // pixels) of the player. The squares are taken in long because an int could
                // overflow.
                if (dist2 < 0x6400000L)
                {
                    // Column 28 latches contact, so the actor's chain is queued once per approach
                    // and only cleared after the player moves out of range.
                    if (actor[28] == 0 && (isQueueEmpty() || currentAction()[1] != 14))
                    {
                        enqueueChain(actors[i][25]);
                        activeActor = i;
                        // The kind-11 action follows the actor's chain, and activeActor tells
                        // applyPendingAction which actor it belongs to.
                        enqueueAction(CommandRunner.cmdKindElevenTemplate);
                    }
                    actor[28] = 1;
                } else
                {
                    actor[28] = 0;
                }
            }
        }

        if (playerState[1] == 0 && isQueueEmpty() && (pressed & 0x8010) != 0)
            enqueueChain(sprites[playerState[0]][13]);
        // Uses the snapshot taken before input. A status of 2 in column 0 means the command has
        // finished, so it is finalized and popped.
        if (!queueEmpty)
        {
            CommandRunner.runCommand(currentAction(), delta);
            if (currentAction()[0] == 2)
            {
                CommandRunner.finishCommand(currentAction());
                advanceQueue();
            }
        } else
        if (savePending)
        {
            saveState();
            GameState2.hasSavedState = true;
            GameState2.saveProgress();
            savePending = false;
        }
        GameHud.update(delta, false);
    }

    /**
     * Cheat helper. It reopens every link by making values 8 and 9 differ again, so render draws
     * them, and sets two GameState levels to 3.
     */
    private static void resetLinks()
    {
        for (int i = 0; i != linkCount; i++)
        {
            links[i][8] = 0;
            links[i][9] = 0x400;
        }

        GameState.throwLevel = 3;
        GameState.launchLevel = 3;
    }

    /**
     * Converts the fixed-point camera into a pixel offset from the board origin, then draws in
     * this order: background, links, pieces, active actors, and last the player.
     */
    public static void render(Graphics gr)
    {
        int offX = GameHud.marginLeft - (cameraPos[0] >> 10);
        int offY = GameHud.boardTop - (cameraPos[1] >> 10);
        boolean idle = isIdleState();
        int bw = backgroundImage.width;
        int bh = backgroundImage.height;
        // Taking the offset modulo the tile size starts tiling so the background scrolls with the
        // camera.
        int curX = offX % bw;
        int curY = offY % bh;
        DrawUtil.drawTiled(gr, backgroundImage, curX, curY, GameState2.screenWidth - curX, GameState2.screenHeight - curY);
        for (int i = 0; i != linkCount; i++)
        {
            int link[] = links[i];
            // Links whose two values are equal are skipped.
            if (link[8] == link[9])
                continue;
            LineRenderer.drawTick(link, gr, offX, offY);
        }

        for (int i = 0; i != spriteCount; i++)
        {
            int sprite[] = sprites[i];
            // Pieces of type 0 and pieces with column 21 set are not drawn.
            if (sprite[0] == 0 || sprite[21] != 0)
                continue;
            UnitState.drawPiece(sprite, gr, offX, offY);
            if (sprite[22] != 0)
                UnitState.drawCursor(sprite, gr, offX, offY);
        }

        for (int i = 0; i != actorCount; i++)
            if (actors[i][27] == 1)
                AnimState.draw(actorPaths[i], actors[i][3], gr, offX, offY);

        // The player is hidden while the head action has kind 8.
        if (idle)
            AnimState.draw(playerState, 2, gr, offX, offY);
        GameHud.paint(gr, false);
    }

    /**
     * Level resources use consecutive ids, so level 2 reads resource 587465026.
     */
    public static void loadLevel(int level_index)
    {
        readLevelData(587465024 + level_index);
        levelIndex = level_index;
    }

    // Reads the level resource: map size, sprites, script nodes, actors and spawn points.
    private static void readLevelData(int i)
    {
        try
        {
            DataInputStream is = new DataInputStream(ResourceLoader.openStream(i));
            is.readShort();
            mapWidth = is.readShort();
            mapHeight = is.readShort();
            int spriteCount = is.readShort();
            int spriteTable[][] = new int[spriteCount][23];
            for (int s = 0; s != spriteCount; s++)
            {
                spriteTable[s][0] = is.readShort();
                spriteTable[s][1] = is.readShort();
                spriteTable[s][2] = is.readShort();
                for (int k = 0; k != 8; k++)
                    spriteTable[s][3 + k] = is.readShort();

                spriteTable[s][15] = is.readShort();
                spriteTable[s][16] = is.readShort();
                spriteTable[s][17] = is.readShort();
                spriteTable[s][18] = is.readShort();
                for (int k = 0; k != 3; k++)
                    spriteTable[s][19 + k] = is.readShort();

                // The low 4 bits of one byte become 0/1 values in columns 11..14. For example 0x05
                // gives 1, 0, 1, 0.
                int flags = is.readByte();
                for (int bit = 0; bit != 4; bit++)
                {
                    boolean set = (flags & 1 << bit) != 0;
                    spriteTable[s][11 + bit] = set ? 1 : 0;
                }

                spriteTable[s][22] = is.readShort();
            }

            int nodeCount = is.readShort();
            // Each node kind stores its fields in its own columns of this 13-wide row, and
            // initNodes packs them into columns 2..4.
            int[][] nodeTable = new int[nodeCount][13];
            for (int n = 0; n != nodeCount; n++)
            {
                nodeTable[n][0] = is.readShort();
                switch (nodeTable[n][0])
                {
                default:
                    break;

                case 0: // '\0'
                    nodeTable[n][1] = is.readByte();
                    break;

                case 12: // '\f'
                    nodeTable[n][9] = is.readShort();
                    nodeTable[n][10] = is.readShort();
                    nodeTable[n][11] = is.readByte();
                    break;

                case 6: // '\006'
                    nodeTable[n][6] = is.readShort();
                    break;

                case 10: // '\n'
                    nodeTable[n][8] = is.readShort();
                    break;

                case 2: // '\002'
                    nodeTable[n][3] = is.readShort();
                    break;

                case 13: // '\r'
                    nodeTable[n][12] = is.readByte();
                    break;

                case 1: // '\001'
                    nodeTable[n][2] = is.readShort();
                    break;

                case 9: // '\t'
                    nodeTable[n][7] = is.readByte();
                    break;

                case 5: // '\005'
                    nodeTable[n][4] = is.readShort();
                    nodeTable[n][5] = is.readByte();
                    break;
                }
            }

            initNodes(nodeTable);
            initSprites(spriteTable);
            int actorCount = is.readShort();
            int[][] actorTable = new int[actorCount][27];
            for (int a = 0; a != actorCount; a++)
            {
                actorTable[a][0] = is.readByte();
                actorTable[a][4] = is.readShort();
                // The waypoint count read just above sets how many shorts follow. Columns 5..24
                // allow up to 20 waypoints.
                for (int k = 0; k != actorTable[a][4]; k++)
                    actorTable[a][5 + k] = is.readShort();

                actorTable[a][25] = is.readShort();
                actorTable[a][26] = is.readInt();
            }

            initActors(actorTable);
            spawnIndex = is.readShort();
            altSpawnIndex = is.readShort();

            return;
        }
        catch(Throwable th)
        {
            throw new Error(th.toString());
        }
    }

    /**
     * Places the player for this level's entry, snaps the camera to it without panning, and
     * removes pending entries that CommandRunner reports as complete.
     */
    public static void centerCameraAndPrune()
    {
        if (MenuController.newGame)
        {
            // A new game places the player at the alternate spawn and clears the
            // flag. Otherwise the player starts at the main spawn only when this level is not the
            // saved one, which keeps the restored position.
            AnimState.setStart(playerState, altSpawnIndex);
            GameHud.startText(getLabel(altSpawnIndex));
            MenuController.newGame = false;
        }
        else if (levelIndex != GameState.savedLevelIndex)
        {
            AnimState.setStart(playerState, spawnIndex);
            GameHud.startText(getLabel(spawnIndex));
        }
        // Copying the target into cameraPos makes the next update start with no camera movement.
        targetCameraPos = toScreenPos(AnimState.computePosition(playerState));
        cameraPos = (new int[] {
            targetCameraPos[0], targetCameraPos[1]
        });
        // Remove completed entries, shifting the following ones back by one slot.
        for (int i = pendingHead; i != pendingTail;)
        {
            // A removed entry shifts every later entry back one slot and pulls the tail back with
            // wrap-around. The loop continues without moving i, so the entry shifted into i is
            // tested next.
            if (CommandRunner.tryCompleteCommand(pendingQueue[i]))
            {
                int cur = i;
                while (cur != pendingTail)
                {
                    int j = (cur + 1) % pendingQueue.length;
                    System.arraycopy(pendingQueue[j], 0, pendingQueue[cur], 0, 6);

                    cur = j;
                }

                pendingTail--;
                if (pendingTail < 0)
                    pendingTail = pendingQueue.length - 1;
                continue;
            }
            i = (i + 1) % pendingQueue.length;
        }
    }

    /**
     * Copies the piece records into sprites, sets each piece's state count and flags, then builds
     * one link per connected pair of pieces. Each link index is stored in the matching direction
     * slot of both pieces.
     */
    private static void initSprites(int ai[][])
    {
        spriteCount = ai.length;
        int nextLink = 0;
        for (int i = 0; i != ai.length; i++)
        {
            sprites[i][0] = ai[i][0];
            sprites[i][1] = ai[i][1];
            sprites[i][2] = ai[i][2];
            for (int a = 0; a != 8; a++)
                sprites[i][3 + a] = -1;

            sprites[i][11] = ai[i][15];
            sprites[i][12] = ai[i][16];
            sprites[i][13] = ai[i][17];
            sprites[i][14] = ai[i][18];
            for (int b = 0; b != 3; b++)
                sprites[i][15 + b] = ai[i][19 + b];

            // Types 1, 2 and 3 start with column 24 at 0, which applyPendingAction uses when it
            // builds a kind-8 action.
            switch (ai[i][0])
            {
            default:
                break;

            case 1: // '\001'
                sprites[i][24] = 0;
                break;

            case 2: // '\002'
                sprites[i][24] = 0;
                break;

            case 3: // '\003'
                sprites[i][24] = 0;
                break;
            }
            // Column 23 holds the number of state slots in use, and slots at or above it start
            // with their flag set. A count of 2 gives flags 0, 0, 1. Type 3 uses 3 slots with
            // flags 1, 1, 0, type 1 takes its count from the first kind-1 node in its chain, and
            // every other type gets 2.
            if (ai[i][0] == 3)
            {
                sprites[i][23] = 3;
                for (int e = 0; e != 3; e++)
                    sprites[i][18 + e] = e != 2 ? 1 : 0;

            } else
            if (ai[i][0] == 1)
            {
                for (int j = ai[i][17]; nodes[j][1] != 3 && j < nodeCount; j++)
                    if ((long)nodes[j][1] == 1L)
                        sprites[i][23] = stageExitCount(nodes[j][2]);

                for (int e = 0; e != 3; e++)
                    sprites[i][18 + e] = e >= sprites[i][23] ? 1 : 0;

            } else
            {
                sprites[i][23] = 2;
            }
        }

        linkCount = 0;
        for (int i = 0; i < spriteCount; i++)
        {
            int sa[] = ai[i];
            for (int j = 0; j != 8; j++)
            {
                if (ai[i][3 + j] == -1)
                    continue;
                int idx = ai[i][3 + j];
                int sb[] = sprites[idx];
                int rawB[] = ai[idx];
                int d = Direction.opposite(j);
                // If the neighbour already holds a link in the opposite slot, this pair was linked
                // while processing that neighbour, so it is not added twice.
                if (sb[3 + d] != -1)
                    continue;
                links[linkCount][0] = sa[1];
                links[linkCount][1] = sa[2];
                links[linkCount][2] = d;
                links[linkCount][3] = i;
                links[linkCount][4] = sb[1];
                links[linkCount][5] = sb[2];
                links[linkCount][6] = j;
                links[linkCount][7] = idx;
                sprites[links[linkCount][3]][3 + links[linkCount][6]] = linkCount;
                sprites[links[linkCount][7]][3 + links[linkCount][2]] = linkCount;
                // The flag that decides whether the link starts hidden (8 equal to 9) or open (0
                // and 0x400) is read from this piece for slots 0..3 and from the neighbour's
                // opposite slot otherwise.
                if (j < 4)
                {
                    if (sa[11 + j] != 0)
                        links[linkCount][8] = links[linkCount][9] = 0;
                    else
                    {
                        links[linkCount][8] = 0;
                        links[linkCount][9] = 0x400;
                    }
                } else
                if (rawB[11 + d] != 0)
                    links[linkCount][8] = links[linkCount][9] = 0;
                else
                {
                    links[linkCount][8] = 0;
                    links[linkCount][9] = 0x400;
                }
                // Column 10 is 1 when the link is wider than it is tall. Column 11 is the length
                // in fixed-point: deltas of 3 and 4 give vectorLength(3072, 4096).
                int k = Math.abs(links[linkCount][0] - links[linkCount][4]);
                int m = Math.abs(links[linkCount][1] - links[linkCount][5]);
                links[linkCount][10] = k <= m ? 0 : 1;
                links[linkCount][11] = DrawUtil.vectorLength(k << 10, m << 10);
                linkCount++;
            }

        }

    }

    /**
     * Keeps each node's kind in column 1 and moves its kind-specific fields into columns 2..4, so
     * every node can be queued directly as a 6-int action. Column 0 starts at 0.
     */
    private static void initNodes(int ai[][])
    {
        nodeCount = ai.length;
        for (int i = 0; i != nodeCount; i++)
        {
            nodes[i][0] = 0;
            nodes[i][1] = ai[i][0];
            switch (ai[i][0])
            {
            default:
                break;

            case 12: // '\f'
                nodes[i][2] = ai[i][9];
                nodes[i][3] = ai[i][10];
                nodes[i][4] = ai[i][11];
                break;

            case 6: // '\006'
                nodes[i][2] = ai[i][6];
                break;

            case 10: // '\n'
                nodes[i][2] = ai[i][8];
                break;

            case 2: // '\002'
                nodes[i][2] = ai[i][3];
                break;

            case 13: // '\r'
                nodes[i][2] = ai[i][12];
                break;

            case 1: // '\001'
                nodes[i][2] = ai[i][2];
                break;

            case 9: // '\t'
                nodes[i][2] = ai[i][7];
                break;

            case 5: // '\005'
                nodes[i][2] = ai[i][4];
                nodes[i][3] = ai[i][5];
                break;

            case 0: // '\0'
                nodes[i][2] = ai[i][1];
                break;
            }
        }

    }

    /**
     * Each actor starts active, unlatched, on the link from waypoint 0 to waypoint 1, with its
     * step index at 1.
     */
    private static void initActors(int ai[][])
    {
        actorCount = ai.length;
        for (int i = 0; i != actorCount; i++)
        {
            actors[i][3] = ai[i][0];
            actors[i][4] = ai[i][4];
            for (int a = 0; a != ai[i][4]; a++)
                actors[i][5 + a] = ai[i][5 + a];

            actors[i][25] = ai[i][25];
            int d = UnitState.findMatchingSlot(actors[i][5], actors[i][6]);
            AnimState.setStartWithDirection(actorPaths[i], sprites[actors[i][5]][3 + d], d);
            actors[i][26] = ai[i][26];
            actors[i][2] = 1;
            actors[i][28] = 0;
            actors[i][27] = 1;
        }

    }

    private static boolean isIdleState()
    {
        if (isQueueEmpty())
            return true;
        if (currentAction()[1] != 8)
            return true;
        else
            return false;
    }

    private static boolean isQueueEmpty()
    {
        if (queueHead == queueTail)
            return true;
        else
            return false;
    }

    /**
     * While the head action has kind 6, 7 or 10, update stops moving the camera target with the
     * player.
     */
    private static boolean canMove()
    {
        if (isQueueEmpty())
            return true;
        int type = currentAction()[1];
        if (type != 6 && type != 7 && type != 10)
            return true;
        else
            return false;
    }

    /**
     * Puts the action in front of all queued entries by moving the head back with wrap-around
     * (head 0 becomes 9), so it runs next.
     */
    public static final void pushFrontAction(int action[])
    {
        queueHead--;
        if (queueHead < 0)
            queueHead = actionQueue.length - 1;
        System.arraycopy(action, 0, currentAction(), 0, 6);

    }

    private static void advanceQueue()
    {
        queueHead++;
        if (queueHead >= actionQueue.length)
            queueHead = 0;
    }

    private static int[] currentAction()
    {
        return actionQueue[queueHead];
    }

    /**
     * Copies all 6 ints, so the template or node row passed in is never changed. The tail wraps at
     * 10, and nothing here checks for overflow.
     */
    private static void enqueueAction(int action[])
    {
        System.arraycopy(action, 0, actionQueue[queueTail], 0, 6);

        queueTail++;
        if (queueTail >= actionQueue.length)
            queueTail = 0;
        if (action[1] == 5 || action[1] == 12)
            savePending = true;
    }

    /**
     * Queues a script chain from nodeIdx up to but not including the next kind-3 node. -1 means
     * the owner has no chain.
     */
    private static void enqueueChain(int nodeIdx)
    {
        if (nodeIdx == -1)
            return;
        for (int i = nodeIdx; nodes[i][1] != 3 && i < nodeCount; i++)
            enqueueAction(nodes[i]);

    }

    /**
     * Moves the actor along its link by speed times delta in milliseconds. Past the link's length
     * it turns toward the next waypoint, cycling back: with 3 waypoints, step 2 is followed by
     * step 0.
     */
    private static void advanceActor(int actorIdx, int delta)
    {
        int actor[] = actors[actorIdx];
        int path[] = actorPaths[actorIdx];
        int pathLink[] = links[path[0]];
        path[2] += actor[26] * delta / 1000;
        if (path[2] > pathLink[11])
        {
            int nextStep = (actor[2] + 1) % actor[4];
            int cur = actor[5 + actor[2]];
            int nxt = actor[5 + nextStep];
            int d = UnitState.findMatchingSlot(cur, nxt);
            AnimState.setStartWithDirection(path, sprites[cur][3 + d], d);
            actor[2] = nextStep;
        }
    }

    /**
     * Offsets the position by half the board so the point ends up centred on screen. With a board
     * 240 wide, 122880 units are subtracted.
     */
    public static final int[] toScreenPos(int pos[])
    {
        int w = GameHud.boardWidth;
        int h = GameHud.boardHeight;
        int res[] = new int[2];
        res[0] = pos[0] - (w << 10) / 2;
        res[1] = pos[1] - (h << 10) / 2;
        return clampToMap(res);
    }

    private static int[] toScreen(int pos[])
    {
        return toScreenPos(pos);
    }

    /**
     * `-` binds tighter than `<<`, so the upper bound is (map size minus board size) << 10. A
     * 400-wide map with a 240-wide board allows x from 0 to 163840.
     */
    public static final int[] clampToMap(int pos[])
    {
        int res[] = new int[2];
        res[0] = DrawUtil.clamp(pos[0], 0, mapWidth - GameHud.boardWidth << 10);
        res[1] = DrawUtil.clamp(pos[1], 0, mapHeight - GameHud.boardHeight << 10);
        return res;
    }

    /**
     * Indexes past the end are clamped to the last entry, so any node value gives a count from
     * column 14.
     */
    private static int stageExitCount(int cfgIdx)
    {
        if (cfgIdx >= LevelIndex.entries.length)
            cfgIdx = LevelIndex.entries.length - 1;
        return LevelIndex.entries[cfgIdx][14];
    }

    /**
     * Returns the text of the first kind-1 node in the piece's chain. When there is none, the
     * first node's kind chooses primaryText (4), secondaryText (2) or null.
     */
    public static final String getLabel(int spriteIdx)
    {
        int first = sprites[spriteIdx][13];
        int node[] = nodes[first];
        for (int i = first; nodes[i][1] != 3 && i < nodeCount; i++)
            if (nodes[i][1] == 1)
                return labels[nodes[i][2]];

        if (node[1] == 4)
            return primaryText;
        if (node[1] == 2)
            return secondaryText;
        else
            return null;
    }

    /**
     * Applies a pending action, either for the actor in contact or for the player's current piece.
     * Any meter change is gathered in pendingMeterChange and applied once at the end.
     */
    private static void applyPendingAction()
    {
        if (activeActor != -1)
        {
            // For -1 while the player moves, the player turns around on the same link and the
            // progress is mirrored: length 5000 with progress 1200 becomes 3800. suppressMove
            // keeps the next restoreState from overwriting this position.
            if (pendingAction == -1 && playerState[1] != 0)
            {
                int playerPath[] = links[playerState[0]];
                suppressMove = true;
                playerState[3] = Direction.opposite(playerState[3]);
                playerState[2] = playerPath[11] - playerState[2];
                enqueueAction(CommandRunner.cmdKindFourteenTemplate);
            }
            if (pendingAction != -1)
            {
                // Any other value marks the actor used, which stops drawing it and stops contact
                // checks, and adds 102 to the meter.
                actors[activeActor][27] = 0;
                pendingMeterChange += 102;
            }
            actors[activeActor][28] = 1;
            activeActor = -1;
        } else
        {
            int sprite[] = sprites[playerState[0]];
            if (pendingAction == -1)
            {
                enqueueChain(sprite[14]);
            } else
            {
                // Type 3 pieces always use state slot 2. Values of 3 or more change nothing.
                if (sprite[0] == 3)
                    pendingAction = 2;
                if (pendingAction < 3)
                {
                    boolean wasActive = sprite[18 + pendingAction] != 0;
                    sprite[18 + pendingAction] = 1;
                    UnitState.refreshStatus(sprite);
                    // The kind-8 action and the slot's chain are queued only the first time a
                    // slot's flag is set, so repeating the action does nothing.
                    if (!wasActive)
                    {
                        int tog[] = new int[6];
                        tog[0] = 0;
                        tog[1] = 8;
                        tog[2] = playerState[0];
                        tog[3] = sprite[24] - 1;
                        tog[4] = sprite[24];
                        enqueueAction(tog);
                        if (nodes[sprite[13]][1] == 1)
                            pendingMeterChange += 102;
                        enqueueChain(sprite[15 + pendingAction]);
                    }
                }
            }
        }
        if (pendingMeterChange != 0)
        {
            GameHud.adjustMeter(pendingMeterChange);
            pendingMeterChange = 0;
        }
    }

    public static final void setPendingAction(int action)
    {
        pendingAction = action;
    }

    /**
     * Each level owns 133 slots of savedMapState, starting at 133 * levelIndex: slot 0 marks the
     * level as saved, slots 1..47 hold the piece flags, 48..98 the links, 99..102 the player, and
     * 103..132 the six actors at 5 slots each.
     */
    public static final void saveState()
    {
        int base = 0 + 133 * levelIndex;
        GameState.savedLevelIndex = levelIndex;
        GameState.savedPendingTail = pendingTail;
        for (int i = 0; i < pendingQueue.length; i++)
        {
            // Only columns 2..4 of each pending entry are saved. restoreState rebuilds status 1
            // and kind 12.
            GameState.savedPendingQueue[i][0] = pendingQueue[i][2];
            GameState.savedPendingQueue[i][1] = pendingQueue[i][3];
            GameState.savedPendingQueue[i][2] = pendingQueue[i][4];
        }

        GameState.savedMapState[base + 0] = 1;
        for (int i = 0; i != spriteCount; i++)
            UnitState.packFlags(sprites[i], GameState.savedMapState, base + 1 + i * 1);

        for (int i = 0; i != linkCount; i++)
            LineRenderer.setFlagFromState(links[i], GameState.savedMapState, base + 48 + i * 1);

        AnimState.saveState(playerState, GameState.savedMapState, base + 99);
        for (int i = 0; i != actorCount; i++)
        {
            SlotCopier.pushState(actors[i], actorPaths[i], GameState.savedMapState, base + 103 + i * 5);

            GameState.visited[levelIndex][i] = actors[i][27] == 0;
        }

        GameState.savedMeterValue = GameHud.meterValue;
    }

    /**
     * Restores pieces, links, player and actors only if this level's marker slot is set, then
     * rebuilds the pending queue from the saved triples and re-centres the camera.
     */
    public static final void restoreState()
    {
        int base = 0 + 133 * levelIndex;
        if (GameState.savedMapState[base + 0] != 0)
        {
            for (int i = 0; i != spriteCount; i++)
                UnitState.unpackFlags(sprites[i], GameState.savedMapState, base + 1 + i * 1);

            for (int i = 0; i != linkCount; i++)
                LineRenderer.toggleState(links[i], GameState.savedMapState, base + 48 + i * 1);

            // suppressMove, when set, skips the player restore once so a turn-around from
            // applyPendingAction survives, then clears itself.
            if (!suppressMove)
                AnimState.restoreState(playerState, GameState.savedMapState, base + 99);
            else
                suppressMove = false;
            if (playerState[1] != 1)
                GameHud.startText(getLabel(playerState[0]));
            for (int i = 0; i != actorCount; i++)
            {
                SlotCopier.popState(actors[i], actorPaths[i], GameState.savedMapState, base + 103 + i * 5);

                actors[i][27] = GameState.visited[levelIndex][i] ? 0 : 1;
            }

        }
        pendingHead = 0;
        pendingTail = 0;
        for (int i = 0; i < GameState.savedPendingTail; i++)
        {
            pendingQueue[i][0] = 1;
            pendingQueue[i][1] = 12;
            pendingQueue[i][2] = GameState.savedPendingQueue[i][0];
            pendingQueue[i][3] = GameState.savedPendingQueue[i][1];
            pendingQueue[i][4] = GameState.savedPendingQueue[i][2];
            pendingTail = (pendingTail + 1) % pendingQueue.length;
        }

        centerCameraAndPrune();
        GameHud.meterValue = GameState.savedMeterValue;
    }

    /**
     * Runs queued actions to completion synchronously with large frame steps, skipping any kind-7
     * action at the head, then commits the meter and saves.
     */
    public static void runUntilIdle()
    {
        while (!isQueueEmpty()) 
        {
            update(10000);
            if (!isQueueEmpty() && currentAction()[1] == 7)
                advanceQueue();
        }
        GameHud.commitMeter();
        saveState();
        GameState2.saveProgress();
    }

}
