/**
 * Page controller.
 *   state[35] = current page number
 *   state[36] = mode:
 *     0 = default
 *     1 = driven by outside parameters
 *     2 = a page action is playing
 *   state[37] = current action
 *   state[38] = the action waiting to end (11 means none)
 *   state[39] = the action's number within the page
 *   state[40] = current transition table number
 *   state[41] = page header value; below 0 it does not respond
 *   state[42] = time left
 */
public final class PageController {

    /**
     * Initialises the object's state and switches to page 0.
     */
    public static void reset(Object[] e, int type, int cbType) {
        // The rest of this class indexes LevelTable.nodeTables with s[15] - 22, so this +22 offset
        // and those subtractions must change together.
        ActorState2.init(e, type + 22);
        int[] s = (int[]) e[0];
        // With -1 here, setPage(e, 0) below sees no previous page and skips PageLoader.exit.
        s[35] = -1;
        s[32] = 0;
        s[3] = 0;
        s[33] = Integer.MAX_VALUE;
        s[36] = 0;
        // The value 11 marks that no action is waiting to end; handleEvent checks for it and
        // writes it back.
        s[38] = 11;
        s[39] = 0;
        s[34] = cbType;
        if (LevelTable.tables[2][type][20] == 1) {
            // Bit 0x80 (128) lets tick still dispatch queries in its s[2] == 0 branch when flag 32
            // is clear or s[19] or s[27] is negative.
            s[7] |= 0x80;
        }
        EntityState.setFrame(e, 0);
        setPage(e, 0);
        ModeDispatcher.dispatchUpdate(e);
    }

    /**
     * Responds to other's effect; returns true when it is not handled or the action is 2/3/4.
     */
    public static boolean update(Object[] e, Object[] other) {
        boolean changed = false;
        int[] s = (int[]) e[0];
        int entryIdx = s[41];
        int[] otherState = (int[]) other[0];
        int hitType = otherState[6];
        // A negative s[41], which setPage copies from the page's header byte 1, or a hit type of 7
        // returns true with no state changed.
        if (entryIdx < 0 || hitType == 7) return true;
        int typeIdx = s[15] - 22;
        int flagsCache = s[7];
        int facingLeft = ((flagsCache & 4) != 0) ? 1 : 0;
        int normalDeco = ((flagsCache & 32) != 0) ? 1 : 0;
        // This is 1 when the int[] at ((Object[]) other[1])[0] has a smaller value at index 5 than
        // s[5].
        int isOnSide = ((((int[]) ((Object[]) other[1])[0])[5] < s[5]) ? 1 : 0);
        Object[] table = LevelTable.nodeTables[typeIdx];
        Object[][] pageEntity = (Object[][]) table[1];
        Object[] pageData = pageEntity[entryIdx];
        int[] pageHeader = (int[]) pageData[0];
        byte[][] transitions = (byte[][]) pageData[1];
        int actionIdx = s[39];
        int leftover = s[40];
        // A negative s[40] skips all handling and falls through to return true.
        if (leftover >= 0 && hitType != 7) {
            s[36] = 2;
            // Mode 2 runs for 1500 ms; tick counts s[42] down and at 0 sends event 19, which
            // returns handleEvent to mode 0.
            s[42] = 1500;

            int action = 0;

            // Hit type 6 forces action 0 without a table lookup, and leaves s[39] and s[40]
            // unchanged.
            if (hitType == 6) {
                s[37] = action = 0;
            } else {
                if (actionIdx == 0) {
                    // Only the first step of a sequence picks the table. With flag 32 clear it is
                    // pageHeader[2]. Otherwise it is pageHeader[0] when isOnSide equals the facing
                    // bit 4, else pageHeader[1]. For example, flag 32 set, bit 4 set and isOnSide
                    // 1 give pageHeader[0].
                    int pick = normalDeco == 0 ? pageHeader[2]
                            : (isOnSide == (((s[7] & 4) != 0) ? 1 : 0)
                            ? pageHeader[0] : pageHeader[1]);
                    s[40] = leftover = pick;
                }
                byte[] trans = transitions[leftover];
                // The lookup result is the action, and RecordTable.lastValue becomes s[40], the
                // table that the next step uses without re-picking.
                action = RecordTable.lookup(trans, hitType, actionIdx, leftover);
                s[37] = action;
                s[40] = RecordTable.lastValue;
                // Bit 0 of flip sets facing bit 4 to signal, and bit 1 sets it to the inverse of
                // signal; with both bits set, bit 1 wins. For example, flip 2 with signal 1 clears
                // bit 4.
                int flip = trans[2 + actionIdx * 13 % trans.length];
                int[] d = (int[]) SceneManager.entityGroups[0][0][0];
                int signal = ((d[5] < s[5]) ? 1 : 0);
                if ((flip & 0x01) != 0) {
                    s[7] &= (~4);
                    if (signal != 0) {
                        s[7] |= 4;
                    }
                }
                if ((flip & 0x02) != 0) {
                    s[7] |= 4;
                    if (signal != 0) {
                        s[7] &= (~4);
                    }
                }
                // facingLeft is recomputed after the flips because the velocity signs below depend
                // on the final facing.
                facingLeft = ((s[7] & 4) != 0) ? 1 : 0;
                changed = (action == 2 || action == 3 || action == 2 || action == 4);
                s[23] = 0;
                s[22] = 0;
                // Actions 2, 3 and 4 end the sequence: the step counter restarts and s[38] holds
                // the action until handleEvent resolves it. Any other action moves on to the next
                // step.
                if (changed) {
                    s[39] = 0;
                    if (action == 3) {
                        s[26] = pageHeader[15];
                        s[27] = pageHeader[16];
                        // Table speeds are stored for left facing and negated when the entity
                        // faces right.
                        if (facingLeft == 0) s[26] = -s[26];
                    }
                    s[38] = action;
                } else {
                    s[39] = actionIdx + 1;
                }
            }
            // Actions 5 to 9 notify UnitAi with event 16; tick sends event 17 for the same range
            // while bit 16 is set.
            if (action >= 5 && action <= 9) {
                UnitAi.onEvent(SceneManager.entityGroups[0][0], 16, e);
            }
            // The frame for each action is stored at pageHeader[3 + action]; a negative entry
            // keeps the current frame.
            int fallback = pageHeader[3 + action];
            if (fallback > -1) {
                EntityState.setFrame(e, fallback);
            }
            if (action == 2) {
                s[26] = pageHeader[13];
                s[27] = pageHeader[14];
                if (facingLeft == 0) s[26] = -s[26];
            } else if (action == 3) {
                s[26] = pageHeader[15];
                s[27] = pageHeader[16];
                if (facingLeft == 0) s[26] = -s[26];
            }
            if (!changed) {
                // Only non-ending actions take the other's state: s[2] is reduced by its index 3,
                // and nonzero speeds overwrite s[26], plus s[27] for action 1.
                int dx = otherState[3];
                s[2] -= dx;
                int speed = otherState[4];
                int upw = otherState[5];
                if (speed != 0 || upw != 0) {
                    s[23] = 0;
                    s[22] = 0;
                    s[19] = 0;
                    s[18] = 0;
                    if (action == 1) {
                        s[26] = speed;
                        s[27] = upw;
                    } else if (action == 0 || action == 5) {
                        s[26] = speed;
                    }
                }
            }
            // s[2] is clamped at 0 and UnitAi gets event 10. For example, s[2] = 5 and dx = 8 give
            // -3, which becomes 0; tick then takes its s[2] == 0 branch.
            if (s[2] < 0) {
                s[2] = 0;
                UnitAi.onEvent(SceneManager.entityGroups[0][0], 10, e);
            }
            return changed;
        }
        return true;
    }

    /**
     * Called each frame: updates the frame, the state and the current mode.
     */
    public static void tick(Object[] e, int dt) {
        int[] s = (int[]) e[0];
        int animFlags = s[7];
        boolean alwaysProcess = (animFlags & 32) != 0;
        EntityState.updateFrames(e, dt);
        ActorState2.move(e, dt);
        int typeIdx = s[15] - 22;
        // With s[2] at 0, only mode queries 0, and 2 when bit 16 is set, are sent. They are always
        // sent when flag 32 is set and s[19] and s[27] are non-negative; otherwise they are sent
        // only when bit 128 is set.
        if (s[2] == 0) {
            if (!alwaysProcess || s[19] < 0 || s[27] < 0) {
                if ((animFlags & 128) != 0) {
                    ModeDispatcher.dispatchQuery(e, 0, null, 0);
                    if ((s[7] & 16) != 0) {
                        ModeDispatcher.dispatchQuery(e, 2, null, 0);
                    }
                }
                return;
            }
            ModeDispatcher.dispatchQuery(e, 0, null, 0);
            if ((s[7] & 16) != 0) {
                ModeDispatcher.dispatchQuery(e, 2, null, 0);
            }
            return;
        } else {
            boolean attacking = (s[7] & 16) != 0;
            if (attacking) {
                // Bit 4096, set by PageLoader's reset pass, suppresses the per-frame event 2.
                if ((s[7] & 4096) == 0) {
                    handleEvent(e, 2, null, 0);
                }
                int animValue = s[37];
                if (animValue >= 5 && animValue <= 9) {
                    UnitAi.onEvent(SceneManager.entityGroups[0][0], 17, e);
                }
            }
            // Mode 0 follows its path when bit 1024 is set and sends event 0. In modes 0 and 1 bit
            // 256 mirrors bit 8, and the page's leave rules run, in mode 0 only while s[3] is 0.
            switch (s[36]) {
                case 0:
                    if ((s[7] & 1024) != 0) {
                        PathFollower.advance((int[]) e[5], dt, e);
                    }
                    handleEvent(e, 0, null, 0);
                    if (s[3] == 0) {
                        Object[] table = LevelTable.nodeTables[typeIdx];
                        Object[][] pages = (Object[][]) table[0];
                        int curPage = s[35];
                        PageLoader.leave(curPage, pages, e);
                    }
                    s[7] &= (~256);
                    if ((s[7] & 8) != 0) {
                        s[7] |= 256;
                    }
                    break;
                case 1:
                    s[7] &= (~256);
                    if ((s[7] & 8) != 0) {
                        s[7] |= 256;
                    }
                    Object[] table = LevelTable.nodeTables[typeIdx];
                    Object[][] pages = (Object[][]) table[0];
                    int loadedPage = s[35];
                    PageLoader.leave(loadedPage, pages, e);
                    break;
                case 2:
                    s[42] -= dt;
                    if (s[42] < 0) s[42] = 0;
                    // Flag 32 set with bit 32 of s[8] clear ends the action early and goes back to
                    // mode 0 without sending event 19.
                    if ((s[8] & 32) == 0 && (s[7] & 32) != 0) {
                        s[36] = 0;
                        s[39] = 0;
                        ModeDispatcher.dispatchQuery(e, 0, null, 0);
                    }
                    if (s[42] == 0) {
                        s[39] = 0;
                        handleEvent(e, 19, null, 0);
                    }
                    s[7] &= (~256);
                    break;
            }
            // s[32] counts time while flag 32 is clear. When flag 32 is set and s[8] bit 32 is
            // clear, event 20 is sent and both timers reset.
            if ((s[7] & 32) == 0) {
                s[32] += dt;
            } else if ((s[8] & 32) == 0) {
                handleEvent(e, 20, null, 0);
                s[32] = 0;
                s[33] = Integer.MAX_VALUE;
            }
            return;
        }
    }

    private static void setPage(Object[] e, int pageId) {
        // -1 is what resolveTransition returns for no match, so the page stays as it is.
        if (pageId == -1) return;
        int[] s = (int[]) e[0];
        int typeIdx = s[15] - 22;
        Object[] table = LevelTable.nodeTables[typeIdx];
        Object[][] pageData = (Object[][]) table[0];
        int prevPage = s[35];
        if (prevPage > -1) {
            // The old page's exit rules must run before the new page's enter rules, because both
            // act on the same entity state.
            PageLoader.exit(prevPage, pageData, e);
        }
        s[35] = pageId;
        PageLoader.enter(pageId, pageData, e);
        s[41] = ((byte[]) pageData[pageId][0])[1];
        // Clearing s[39] makes the next hit in update pick a fresh transition table.
        s[39] = 0;
    }

    /**
     * Fills b's state from a's current mode; with a mode other than 0 or 1 it only clears it.
     */
    public static void copyState(Object[] a, Object[] b) {
        int[] srcState = (int[]) a[0];
        int[] dstState = (int[]) b[0];
        // The first 9 ints are cleared before computeMotion and the mode-specific writes; any mode
        // other than 0 or 1 returns before index 8 is written.
        for (int i = 0; i < 9; i++) {
            dstState[i] = 0;
        }
        EntityState.computeMotion(a, b);
        int bgMode = srcState[36];
        switch (bgMode) {
            case 1:
                // Mode 1 copies the values stored by launch: damage, velX, velY and hitValue go to
                // indices 3, 4, 5 and 2.
                dstState[3] = srcState[45];
                dstState[4] = srcState[43];
                dstState[5] = srcState[44];
                dstState[2] = srcState[46];
                break;
            case 0:
                int[] frame = EntityState.getFrameData(a);
                int iz = frame[12];
                dstState[3] = iz;
                int base = -15360;
                // The sign follows whether the first entity of group 0 has a smaller index 5 than
                // srcState[5].
                int dir = ((((int[]) SceneManager.entityGroups[0][0][0])[5] < srcState[5]) ? -512 : 512);
                dstState[5] = base;
                dstState[4] = dir;
                break;
            default:
                return;
        }
        int zombieChance = srcState[47];
        // Index 8 always takes s[47] from the last launch, even in mode 0.
        dstState[8] = zombieChance;
    }

    /**
     * The page controller's event handling.
     */
    public static void handleEvent(Object[] e, int et, Object desc, int args) {
        int[] s = (int[]) e[0];
        boolean pass = false;
        boolean beNew = false;
        // Events 11 and 12 force mode 0 first, so they always follow the default path.
        if (et == 11 || et == 12) {
            s[36] = 0;
        }
        int bgMode = s[36];
        switch (bgMode) {
            case 0:
                beNew = (s[7] & 2048) == 0;
                pass = true;
                break;
            case 2:
                int correspondences = s[38];
                // Event 19 ends the action and allows a page transition unless bit 2048 is set.
                if (et == 19) {
                    s[36] = 0;
                    s[38] = 11;
                    beNew = (s[7] & 2048) == 0;
                    pass = true;
                } else if (et == 2) {
                    // Event 2 with no pending action only runs dispatchUpdate. A pending 2 waits
                    // for event 20, which becomes 16. A pending 3 becomes 17, 4 becomes 18 and
                    // anything else 19; these transition pages without a query.
                    if (correspondences == 11) {
                        ModeDispatcher.dispatchUpdate(e);
                    } else if (correspondences == 2) {
                        break;
                    } else {
                        et = correspondences == 3 ? 17
                                : (correspondences == 4 ? 18 : 19);
                        s[38] = 11;
                        s[36] = 0;
                        beNew = true;
                    }
                } else if (et == 20 && s[38] == 2) {
                    et = 16;
                    beNew = true;
                    s[38] = 11;
                    s[36] = 0;
                }
                break;
            case 1:
                // In mode 1 only event 2 gets through: it returns to mode 0, is dispatched and may
                // change the page.
                if (et == 2) {
                    s[36] = 0;
                    pass = true;
                    beNew = true;
                }
                break;
        }
        if (pass) {
            ModeDispatcher.dispatchQuery(e, et, desc, args);
        }
        if (beNew) {
            int typeIdx = s[15] - 22;
            Object[] table = LevelTable.nodeTables[typeIdx];
            Object[][] pageData = (Object[][]) table[0];
            int prev = s[35];
            // The transition uses et after any rewrite above, so mode 2 can change page on a
            // synthetic 16, 17, 18 or 19.
            int nextPage = PageLoader.resolveTransition(prev, pageData, e, et);
            setPage(e, nextPage);
        }
    }

    /**
     * Switches to mode 1, keeps the parameters for copyState and plays the sequence.
     */
    public static void launch(Object[] e, int[] bgData, int bgFrame,
                              int damage, int hitValue, int velX,
                              int velY, int hitExtra) {
        int[] s = (int[]) e[0];
        // These values are read back by copyState while mode 1 lasts, which is until event 2, 11
        // or 12.
        s[36] = 1;
        s[46] = hitValue;
        s[47] = hitExtra;
        s[45] = damage;
        s[43] = velX;
        s[44] = velY;
        EntityState.applyFrame(e, bgData, bgFrame, 0);
    }

    /**
     * Sets mode 1 and, unless frame is -1 or lower, the frame, then reports whether
     * spawnProjectile returned a projectile.
     */
    public static boolean fireProjectile(Object[] e, int frame,
                                    int kind, int dx,
                                    int dy, boolean noDir, boolean fromCenter) {
        int[] s = (int[]) e[0];
        s[36] = 1;
        if (frame > -1) {
            EntityState.setFrame(e, frame);
        }
        // Mode 1 stays set even when spawnProjectile returns null.
        if (ActorState2.spawnProjectile(e, kind, dx, dy, noDir, fromCenter) == null) {
            return false;
        }
        return true;
    }

}
