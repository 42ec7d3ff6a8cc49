import javax.microedition.lcdui.Graphics;

/**
 * Type-1 game objects, dispatched on their class id in state[15]: 1 player (UnitAi), 2..11 support
 * objects (2 GameLogic, 3 ThrownObject, 4 ActorController), 12..21 items (StateTransition), 22..71
 * units (PageController), 72..91 player and 92..111 enemy projectiles (PlayerMover). Also holds the
 * physics step shared by all of them and the response to tile contacts found by
 * TileMapLoader.sweepCollision.
 */
public final class ActorState2 {
    // Units per second squared (1024 units = one tile).
    public static final int GRAVITY = 40960;
    // Largest downward velocity from gravity, units per second.
    public static final int MAX_FALL = 32768;
    // Velocities below this with no acceleration stop on the ground.
    public static final int MIN_SPEED = 64;

    /**
     * The class id is written after the reset.
     */
    public static void init(Object[] e, int classId) {
        EntityState.resetState(e, 1);
        ((int[]) e[0])[15] = classId;
    }

    private static int tableOf(int id) {
        // Player and enemy projectiles share table 0; rowOf maps both 72..91 and 92..111 to rows
        // 0..19, so 72 and 92 read the same row.
        return id == 1 ? 1 : id < 12 ? 5 : id < 22 ? 3 : id < 72 ? 2 : 0;
    }

    private static int rowOf(int id) {
        return id == 1 ? 0 : id < 12 ? id - 2 : id < 22 ? id - 12 : id < 72 ? id - 22 : id < 92 ? id - 72 : id - 92;
    }

    public static int[] getFrameData(Object[] e) {
        int id = ((int[]) e[0])[15];
        return LevelTable.tables[tableOf(id)][rowOf(id)];
    }

    public static int[] getBounds(Object[] e) {
        int[] s = (int[]) e[0];
        int id = s[15];
        // LevelTable.load fills only the player's and the units' boxes from their records; the
        // rows it allocates for the other tables stay empty, so those classes use the default box.
        int[] bounds = EntityState.defaultBounds;
        if (id == 1) {
            // The player uses box row 1 while [33] is 4, otherwise row 0.
            bounds = LevelTable.boundsTables[1][s[33] == 4 ? 1 : 0];
        } else if (id >= 22 && id < 72) {
            bounds = LevelTable.boundsTables[2][id - 22];
        }
        return bounds;
    }

    public static int getAnimId(Object[] e) {
        int id = ((int[]) e[0])[15];
        if (id == 1) return 1;
        // Support objects use animation ids 28..37.
        if (id < 12) return 26 + id;
        int[] fd = getFrameData(e);
        if (id < 22) return fd[8];
        if (id < 72) return fd[10];
        return fd[11];
    }

    public static int getAnimSection(Object[] e) {
        int id = ((int[]) e[0])[15];
        if (id >= 22 && id < 72) return getFrameData(e)[11];
        return 0;
    }

    public static boolean applyFrame(Object[] e, int[] data, int offset, int frameIdx) {
        if (((int[]) e[0])[15] == 1) {
            UnitAi.copyStates(e, data, offset, frameIdx);
            return true;
        }
        return false;
    }

    public static boolean updateFrames(Object[] e, int dt) {
        if (((int[]) e[0])[15] == 1) {
            UnitAi.tick(e, dt);
            return true;
        }
        return false;
    }

    public static void beginUpdate(Object[] e, boolean saveMotion) {
        int[] s = (int[]) e[0];
        // The position before this step is kept in [16],[17].
        s[16] = s[5];
        s[17] = s[6];
        if (saveMotion) {
            s[20] = s[18];
            s[21] = s[19];
            s[24] = s[22];
            s[25] = s[23];
        }
    }

    public static int tick(Object[] e, int dt, int pressed, int held) {
        int[] s = (int[]) e[0];
        int id = s[15];
        if (id == 1) {
            return UnitAi.advance(e, dt, pressed, held);
        }
        // The [3] countdown runs for every class except the player, and stops at 0.
        if (s[3] > 0) {
            s[3] -= dt;
            if (s[3] < 0) s[3] = 0;
        }
        if (id == 2) {
            GameLogic.updateStep(e, dt);
        } else if (id == 3) {
            ThrownObject.update(e, dt);
        } else if (id == 4) {
            ActorController.updateActor(e, dt);
        } else if (id >= 12 && id < 22) {
            StateTransition.exitState(e, dt);
        } else if (id >= 22 && id < 72) {
            PageController.tick(e, dt);
        } else if (id >= 72 && id < 112) {
            PlayerMover.tick(e, dt);
        } else {
            // Classes 5..11 only advance their frames.
            EntityState.updateFrames(e, dt);
        }
        return dt;
    }

    public static int applyTimer(Object[] e, int dt) {
        return dt;
    }

    public static void playEvent(Object[] e, int event, Object data, int arg) {
        int id = ((int[]) e[0])[15];
        if (id == 1) {
            UnitAi.onEvent(e, event, data);
        } else if (id >= 22 && id < 72) {
            PageController.handleEvent(e, event, data, arg);
        }
    }

    public static void draw(Object[] e, Graphics g, int x, int y) {
        if (((int[]) e[0])[15] == 1) {
            UnitAi.paint(e, g, x, y);
        }
    }

    /**
     * One physics step: acceleration [22],[23] into velocity [18],[19] (capped by the row's speed
     * fd[k], k = [30] for the player), gravity for the player, support objects and rows with
     * fd[k+4] != 0, then the move by velocity plus impulse [26],[27] and the tile sweep. On the
     * ground, friction slows the impulse, and the velocity when there is no acceleration.
     */
    public static int move(Object[] e, int dt) {
        int[] s = (int[]) e[0];
        int id = s[15];
        int[] fd = getFrameData(e);
        // The player chooses its row of speeds with [30]. fd[k] caps the speed, and a nonzero
        // fd[k+4] makes the object fall.
        int k = id == 1 ? s[30] : 0;
        int cap = fd[k];
        boolean falls = id < 12 || fd[k + 4] != 0;
        boolean grounded = (s[7] & 0x20) != 0;

        // The long product keeps acceleration times ms from overflowing. GRAVITY over a 50 ms step
        // adds 2048 units/s.
        if (s[22] != 0) {
            s[18] += (int) ((long) s[22] * dt / 1000);
        }
        if (falls) {
            // While falling, only horizontal speed is capped, and only while accelerating.
            if (s[22] != 0 && cap > 0) {
                if (s[18] > cap) s[18] = cap;
                else if (s[18] < -cap) s[18] = -cap;
            }
            s[19] += (int) ((long) (s[23] + GRAVITY) * dt / 1000);
            // MAX_FALL caps only downward speed, since y grows downward; upward speed is never
            // capped.
            if (s[19] > MAX_FALL) s[19] = MAX_FALL;
        } else {
            if (s[23] != 0) {
                s[19] += (int) ((long) s[23] * dt / 1000);
            }
            if ((s[22] != 0 || s[23] != 0) && cap > 0) {
                int ax = s[18] < 0 ? -s[18] : s[18];
                int ay = s[19] < 0 ? -s[19] : s[19];
                int big = ax > ay ? ax : ay;
                // The vector is scaled so its larger component equals cap, keeping its direction.
                // (3000,4000) with cap 2000 becomes (1500,2000).
                if (big > cap) {
                    s[18] = (int) ((long) s[18] * cap / big);
                    s[19] = (int) ((long) s[19] * cap / big);
                }
            }
        }

        // The impulse adds to the move but is never capped.
        s[5] += (int) ((long) (s[18] + s[26]) * dt / 1000);
        s[6] += (int) ((long) (s[19] + s[27]) * dt / 1000);

        // grounded was read before this step's sweep, so it is last step's floor contact. Friction
        // applies once per call, whatever dt is.
        if (grounded) {
            // The impulse loses 1/8 and the velocity 1/4 per grounded step. Both snap to 0 once
            // they fall below MIN_SPEED.
            s[26] -= s[26] >> 3;
            if (s[26] > -MIN_SPEED && s[26] < MIN_SPEED) s[26] = 0;
            if (s[22] == 0) {
                s[18] -= s[18] >> 2;
                if (s[18] > -MIN_SPEED && s[18] < MIN_SPEED) s[18] = 0;
            }
        }

        // Cleared so that only a floor contact in this step's sweep sets it again.
        s[7] &= ~0x20;
        // A contact corrects one axis; the next sweep resolves the other one.
        for (int pass = 0; pass < 3; pass++) {
            // At most three sweeps; a result above 1024 ends them early.
            if (TileMapLoader.sweepCollision(e) > 1024) break;
        }
        return dt;
    }

    /**
     * Tile contact: dir 3 floor, 12 ceiling, 5 wall on the right, 10 wall on the left. The entity
     * is placed just outside the blocking cell on that axis and the motion into it is cleared; the
     * other axis keeps its move. A projectile explodes on contact.
     */
    public static void setPosition(Object[] e, byte dir, int x, int y) {
        int[] s = (int[]) e[0];
        if (dir == 3) {
            // Placed one unit above the cell. Only motion into the floor is cleared, and the
            // vertical impulse is cleared in both directions.
            s[6] = y - 1;
            s[7] |= 0x20;
            if (s[19] > 0) s[19] = 0;
            if (s[23] > 0) s[23] = 0;
            s[27] = 0;
        } else if (dir == 12) {
            s[6] = y + 1;
            if (s[19] < 0) s[19] = 0;
            if (s[23] < 0) s[23] = 0;
            if (s[27] < 0) s[27] = 0;
        } else if (dir == 5) {
            s[5] = x - 1;
            if (s[18] > 0) s[18] = 0;
            if (s[22] > 0) s[22] = 0;
            if (s[26] > 0) s[26] = 0;
        } else if (dir == 10) {
            s[5] = x + 1;
            if (s[18] < 0) s[18] = 0;
            if (s[22] < 0) s[22] = 0;
            if (s[26] < 0) s[26] = 0;
        }
        // Projectiles burst on any contact, including an unrecognised dir.
        if (s[15] >= 72 && s[15] < 112) {
            PlayerMover.burst(e, false);
        }
    }

    /**
     * Fires projectile kind of the owner's list (player fd[43+kind], unit fd[15+kind], support
     * object fd[6+kind]) from its muzzle point (tile group 2), or from the middle of its box when
     * fromCenter is set or it has none. Player-side shots go to group 4, unit shots to group 2.
     * Velocity is (dx,dy)*speed/1024, or the owner's facing times speed when noDir is set. Returns
     * null when there is no such projectile or its group is full.
     */
    public static Object[] spawnProjectile(Object[] owner, int kind, int dx, int dy, boolean noDir, boolean fromCenter) {
        int[] os = (int[]) owner[0];
        int id = os[15];
        int[] fd = getFrameData(owner);
        int idx;
        if (id == 1) {
            idx = 43 + kind;
        } else if (id < 12) {
            idx = 6 + kind;
            // Support objects clamp kind to their last entry; player and units are range-checked
            // below instead.
            if (idx >= fd.length) idx = fd.length - 1;
        } else if (id >= 22 && id < 72) {
            idx = 15 + kind;
        } else {
            return null;
        }
        // A negative entry means the owner has no such projectile.
        if (idx < 0 || idx >= fd.length || fd[idx] < 0) return null;
        int ref = fd[idx];

        // Items already returned null, so the player side here is the player and support objects.
        boolean playerSide = id < 22;
        int group = playerSide ? 4 : 2;
        // The group count only grows when a slot is free.
        if (SceneManager.entityCounts[group] >= SceneManager.entityGroups[group].length) return null;
        Object[] shot = SceneManager.entityGroups[group][SceneManager.entityCounts[group]++];
        PlayerMover.initFromTable(shot, ref, playerSide);
        int[] ss = (int[]) shot[0];

        if (!fromCenter && EntityState.findContact(owner, 2)) {
            ss[5] = os[5] + EntityState.hitX;
            ss[6] = os[6] + EntityState.hitY;
        } else {
            int[] bounds = getBounds(owner);
            ss[5] = os[5];
            // The middle of the box is y plus bounds[1] plus half of bounds[3]; x is the owner's
            // x.
            ss[6] = os[6] + bounds[1] + (bounds[3] >> 1);
        }
        // The start point doubles as the previous position, as beginUpdate would set it.
        ss[16] = ss[5];
        ss[17] = ss[6];

        int speed = getFrameData(shot)[0];
        int facing = os[7] & 4;
        if (noDir) {
            ss[18] = facing != 0 ? -speed : speed;
            ss[19] = 0;
        } else {
            // Direction components are in 1024ths: (724,724) at speed 2048 gives 1448 on each
            // axis.
            ss[18] = (int) ((long) dx * speed >> 10);
            ss[19] = (int) ((long) dy * speed >> 10);
            // Bit 4 set means facing toward negative x. A zero dx keeps the owner's facing.
            if (dx < 0) facing = 4;
            else if (dx > 0) facing = 0;
        }
        EntityState.setFacing(shot, facing);
        return shot;
    }
}
