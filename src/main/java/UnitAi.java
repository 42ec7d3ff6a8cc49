/*
 * Drives one actor whose state is an Object[]: an int field array at index 0, two sprite states at
 * 1 and 2, the current target at 3 and a held object at 4. update turns this frame's input event
 * bits into mode and action requests. advance counts down timers, refills the action meter, ticks
 * the animation, retargets and steers, then lets updateMode react to finished animations, take-off
 * and landing. Mode (field 33) changes go through setMode and action (field 34) changes go through
 * setState, which loads an animation sequence via copyStates; tick steps that sequence and raises
 * bit 0x10 of field 7 when it ends. The hit spark, invincibility and upgrade fields are static, so
 * every entity driven here shares them.
 */
import javax.microedition.lcdui.Graphics;

public final class UnitAi {

    /**
     * Sprite state of the hit spark. applyTarget starts it and sets bit 0x800 in field 7, paint
     * draws it while that bit is set, and advance steps it and clears the bit once hitSpark[1] is
     * set and hitSpark[0][0] has reached 0.
     */
    public static int[][] hitSpark = {new int[12], null, new int[4]};
    /**
     * Damage for each value returned by EntityState.computeMotion; fillHitInfo copies costs[n] for
     * n from 0 to 6 and leaves damage at 0 for 7.
     */
    public static int[] costs = new int[7];

    // When set, hits taken do no damage
    public static boolean invincible = false;
    /**
     * One bit per collected stat boost, set from the item's field 33 in collectItem; applyUpgrades
     * derives maxHealth from it, and saveState copies it into savedUpgradeFlags.
     */
    public static byte upgradeFlags;
    public static byte savedUpgradeFlags;
    /**
     * Health cap of 60 plus 5 for each set bit of upgradeFlags; health items clamp field 2 to it
     * and stat boosts refill to it.
     */
    public static int maxHealth = 60;

    /**
     * Clears the timers, shot cooldown, aim angles and combo index, fills the action meter and
     * marks it full with bit 0x2000, and sets the fall timer (field 31) to 1000. It then enters
     * mode 0 with the default action, which also drops any target.
     */
    public static void resetState(Object[] entity) {
        ActorState2.init(entity, 1);
        int[] st = (int[])entity[0];
        st[49] = 0;
        st[47] = 0;
        st[46] = 0;
        st[32] = 0;
        st[42] = 0;  // ATTACK_SUBSTATE
        st[41] = 0;  // ATTACK_DELAY
        st[36] = 0;
        st[40] = 0;
        st[39] = 0;
        st[45] = 102400;  // ACTION_METER (100.0 fixed)
        st[7] |= 0x2000;
        st[33] = 8;
        st[31] = 1000;
        st[19] = -1;
        setMode(entity, 0, 22);
    }

    /**
     * Draws at px, py shifted by the screen offsets that applyTarget stored in fields 43 and 44.
     */
    public static void paint(Object[] entity, Graphics g, int px, int py) {
        int[] st = (int[])entity[0];
        if ((st[7] & 0x800) != 0) {
            SpriteRenderer.paintAt(hitSpark, g, px + st[43], py + st[44]);
        }
    }

    /**
     * events holds the bits raised this frame; changed is tested for held directions (0x20, 0x40)
     * and held jump (0x100). Item use, story, the 2048 and 4096 mode toggles and actions 2 and 3
     * return at once. Jump and action 14 fall through, so later checks still run.
     */
    public static void update(Object[] entity, int events, int changed) {
        int[] st = (int[])entity[0];
        // While grounded (bit 0x20), events 0x8010 first try the held object, and a story may open
        // only when there is no target. When neither applies, the same bits can toggle modes
        // below.
        if ((events & 0x8010) != 0
                && (st[7] & 0x20) != 0) {
            if (tryUseItem(entity)) return;
            if (entity[3] == null && tryOpenStory(entity)) return;
        }

        if (hasFlag(entity, 2048) && (events & 0x8010) != 0) {
            setMode(entity, 9, 22);
            return;
        }

        if (hasFlag(entity, 4096) && (events & 0x8010) != 0) {
            setMode(entity, 0, 22);
            return;
        }

        int mode = st[33];
        // Modes 5 and 6 ignore input; updateMode leaves them when their animation finishes.
        if (mode == 6 || mode == 5) return;

        int action = st[34];
        int flags = st[7];
        // True during a post-hit delay (field 3) or in the hit reactions 0, 1 and 17 set by
        // takeHit. While it holds, jump and the final commands are skipped, and actions 2 and 3
        // are queued rather than started.
        boolean moving = st[3] > 0
                || action == 17 || action == 1 || action == 0;

        int[] fd = EntityState.getFrameData(entity);

        // --- Horizontal navigation ---
        if (hasFlag(entity, 1)) {
            int speed = mode == 9 ? fd[35] : fd[34];
            if ((changed & 0x20) != 0) st[22] = speed;
            else if ((changed & 0x40) != 0) st[22] = -speed;
            else st[22] = 0;

            // A shift by 2 multiplies by four, so a speed of 300 becomes 1200 while the ground bit
            // is clear.
            if ((st[7] & 0x20) == 0) st[22] <<= 2; // faster in the air

            // Tile collision ahead
            if (st[22] != 0) {
                // World box from position (fields 5, 6) and the bounds offsets. A push left is
                // zeroed when the column just left of the box hits tile flag 10 while the right
                // edge column does not. The mirrored test with flag 5 zeroes a push right.
                int[] bb = EntityState.getBounds(entity);
                int wl = st[5] + bb[0], wt = st[6] + bb[1];
                int wr = wl + bb[2], wb = wt + bb[3];

                if (TileMapLoader.checkTileHit(wl-1,wt,wl-1,wb,(byte)10,255)
                        && !TileMapLoader.checkTileHit(wr,wt,wr,wb,(byte)10,255)
                        && st[22] <  0) st[22]= 0;
				if (TileMapLoader.checkTileHit( wr+1,wt,wr+1,wb,(byte)5,255)
						 && !TileMapLoader.checkTileHit(wl,wt,wl,wb,(byte)5,255)
						 && st[22] >  0) st[22]= 0;
            }
        } else {
            st[22] = 0;
        }

        // Cut the rise short when the jump input is released
		if (st[19] < 0
 && (changed & 0x100)==0)
			st[19] = (int)((long)st[19]* fd[33]>> 10);

        // Damp the action push unless moving forward
        int mFlag = (flags & 4) != 0
                ? 64 : 32;
        // Forward depends on facing: with bit 4 set, the held forward bit is 0x40 and the forward
        // event is 0x4000000; otherwise they are 0x20 and 0x8000000. The rise cut above scales a
        // negative field 19 by fd[33]/1024 on each call while held jump is released. With fd[33]
        // at 512, a rise of -4096 becomes -2048.
        int fFlag = (flags & 4) != 0
                ? 67108864 : 134217728;
        // Outside mode 4, the lunge push in field 26 decays by the same factor unless forward is
        // held.
        if (action == 2
 && mode != 4
 && (changed & mFlag)==0)
			st[26] = (int)((long)st[26]* fd[33]>> 10);

        // Target reacquisition
        Object[] target = (Object[])entity[3];
        // Events 0x2800 switch targets only when one is already held. findNearest skips the
        // current target whenever it has a second candidate, so repeated presses cycle between
        // targets.
        if ((events & 0x2800) != 0 && target != null) {
            target = findNearest(entity);
			entity[3]= target;
			if ( target !=null &&(st[7]& 0x5000)!=0) {
				if (action  != 2) steer(entity);
            }
        }

        if (hasFlag(entity, 256) && target != null
 && action  != 3 && action  != 4) {
            // bFlag is the opposite of fFlag, so backward with a target starts action 3 and
            // forward starts action 2 just below.
            int bFlag = mFlag == 64 ? 134217728 : 67108864;
            if ((events & bFlag) != 0) {
				setState(entity, 3,moving);
				return;
			}
        }

        if (hasFlag(entity, 512) && (events & fFlag) != 0) {
 setState(entity, 2,moving);
			return;
}

        // Jump
		if (hasFlag(entity, 2) && (events & 0x100)!=0 && !moving) {
 setState(entity, 7,moving);
}

		if (hasFlag(entity, 8) && (events & 0xa0000)!=0) {
 // Action 14 starts at once only when the current action is 13; otherwise it is queued until the
 // current animation ends.
 setState(entity, 14,action  != 13);
}

		if (!moving) {
            // Event 0x80 asks for mode 5 when the mode mask allows it. Otherwise, with cheats
            // enabled in mode 4, it flips the shared invincible flag and marks the HUD for redraw.
            if ((events & 0x80) != 0) {
                if (hasFlag(entity, 16)) requestMode(entity, 5);
                else if (GameState2.cheatsEnabled && mode == 4) {
                    invincible = !invincible;
                    HudRenderer.dirty = true;
                }
            }

            if (hasFlag(entity, 32) && (events & 0x100) != 0) {
                requestMode(entity, 6);
            }

			// In mode 3 with a target, a shot is tried on every call. Events 0xa0000 force a shot,
			// which ignores the cooldown and costs more meter.
			if (target != null && mode == 3) {
                tryShoot(entity, (events & 0xa0000)!=0);
			}
        }
    }

    /**
     * Returns the dt left after ActorState2.move. The order is: timers, then the hit spark, the
     * dying case, the meter, decisions while no delay runs, updateMode, facing and the landing
     * speed cut, and the death check last.
     */
    public static int advance(Object[] entity, int dt, int events, int changed) {
        int[] st = (int[])entity[0];
        // Taken before the decrement so the decision step can still see the frame on which the
        // delay ended.
        boolean wasPaused = st[3] > 0;
        st[3] -= dt;
        if (st[3] < 0) st[3] = 0;

        dt = ActorState2.move(entity, dt);
        Object[] target = (Object[])entity[3];
        int[] ts = null;
        if (entity[3]!=null
&&((ts = (int[])target[0])[2] <= 0 || ts[1] ==1)) {
// A target with health at or below 0, or with field 1 equal to 1, is dropped before anything else
// reads it.
entity[3]= target= null;
}

        // When the field 46 countdown runs out, field 1 becomes 1 and the scene switches to state
        // 7. Field 32 is set from hit records and makes fillHitInfo zero field 1 of outgoing
        // records while it is positive. Field 47, the power timer, also marks the HUD dirty on
        // each step.
        if (st[46] > 0) {
            st[46] -= dt;
            if (st[46] <= 0) {
                st[46] = 0;
                st[1] = 1;
                SceneManager2.setState(7);
            }
        }
        if (st[32] > 0) {
            st[32] -= dt;
            if (st[32] <= 0) st[32]= 0;
        }
		 if (st[47] > 0)
		 {
 st[47]-= dt; HudRenderer.dirty= true;
			if (st[47] <= 0) st[47] = 0;
}

        int mode = st[33];
        int action = st[34];
        int flags = st[7];

        // Hit effect overlay
        if ((flags & 0x800) != 0) {
            SpriteRenderer.advanceFrame(hitSpark, dt);
            if (hitSpark[1] != null && hitSpark[0][0] == 0)
                flags = st[7] = flags & ~0x800;
        }

        // Dying
        if (action == 18) {
            // While dying, only the animation runs. When it finishes (bit 0x10), field 1 becomes
            // 1, levelMode becomes -1 and the scene switches to state 7.
            tick(entity, dt);
            if ((st[7] & 0x10) != 0) {
                st[1] = 1;
                SceneManager2.levelMode = -1;
                SceneManager2.setState(7);
            }
            return dt;
        }

        // Action meter
		int rate = 70;
        // The meter refills by rate per unit of dt. The rate is 50 while bit 0x2000 is clear after
        // a drain below zero; with the bit set it is 10 in mode 3 with a target and 70 otherwise.
        // It caps at 102400 and sets 0x2000 again. From -1000, shooting stays blocked until 103400
        // has refilled, which takes 2068 units at 50.
        int meter = st[45];
        if ((flags & 0x2000) == 0) rate = 50;
        else if (mode == 3 && target != null) rate = 10;
		meter+= rate* dt;
		if (meter>= 102400) {
 meter= 102400; st[7]|= 0x2000;
}
		st[45]= meter;

        // Decision points
        if (st[3] == 0) {
            // Decisions run only while no post-hit delay remains.
            tick(entity, dt);
            flags = st[7];

            // The aiming modes retarget when the delay has just ended, outside mode 2, or when the
            // animation has finished, and then they steer. Modes 0 and 4 pick a new target only
            // when they have none or it is far away.
            if (mode == 1 || mode == 2 || mode == 3) {
                if (wasPaused || mode != 2
 || (flags & 0x10)!=0) {
                    retarget(entity);
                }
                steer(entity);
			} else if (mode== 0 || mode== 4) {
                if (target == null || isFarFrom(entity, target))
                    entity[3] = findNearest(entity);
            }

            mode = st[33];
            action = st[34];
            target = (Object[])entity[3];

            // The shot cooldown counts down only here, floored at 0, so it pauses during a
            // post-hit delay.
            st[41] = st[41] - dt < 0 ? 0 : st[41] - dt;
            if (target != null && mode == 2)
                alignToTarget(entity, dt);
        }

        updateMode(entity, changed);

        flags = st[7];
        int impulse = st[18];

        // Outside modes 4, 5 and 6, the actor faces its target except while lunging. Without a
        // target it faces along its horizontal velocity; equal x or zero velocity keeps the
        // current facing.
        if (mode != 4 && mode != 6 && mode != 5) {
            if (target != null) {
                ts = (int[])(target[0]);
                if (action != 2) {
                    if ((ts[5] - st[5]) < 0)
                        flags = EntityState.setFacing(entity, 4);
                    else if ((ts[5] - st[5]) > 0)
                        flags = EntityState.setFacing(entity, 0);
                }
            } else {
                if (impulse < 0)
                    flags = EntityState.setFacing(entity, 4);
                else if (impulse > 0)
                    flags = EntityState.setFacing(entity, 0);
            }

            if (mode == 1) {
                st[40] = 0;
                st[39] = 0;
            }
        }

        // Field 31 counts down while rising above zero in the air and resets to 1000 otherwise. A
        // value of 0 at landing makes updateMode choose the hard landing, so a fall of 1000 units
        // of dt or more lands hard.
        st[31] = st[19] > 0 && (flags & 0x20) == 0
                ? (st[31] - dt < 0 ? 0 : st[31] - dt) : 1000;
        // The landing frame keeps fd[36]/1024 of the ground speed; ActorState2.move slows it on the ground.
        if ((st[8] & 0x20) == 0 && (flags & 0x20) != 0)
            st[18] = (int)((long)impulse * EntityState.getFrameData(entity)[36] >> 10);

        // Bit 0x100 mirrors bit 8, which is set when an animation entry is applied or the frame
        // changes.
        st[7] = flags & ~0x100;
if ((st[7]&8)!=0) st[7]|= 256;
		// setState ignores requests once action 18 is current, so repeating this on later steps
		// changes nothing.
		if (st[2]<= 0) setState(entity, 18,false);
		return dt;
    }

    /**
     * other[0] is a hit record and other[1] its source. A blocked hit returns true: the actor
     * takes action 17, keeps the push in field 26 and loses no health. Otherwise it plays reaction
     * 0 or 1 and takes the record's delay and damage. A nonzero push clears its velocities and
     * sets the push fields. Items (category 3) are collected instead and count as not blocked.
     */
    public static boolean takeHit(Object[] entity, Object[] other) {
        Object[] target = (Object[])other[1];
        int[] ts = (int[])other[0];
        boolean incompatible = false;

        int relation = LevelTable.getCategory(target);
        if (relation == 3) {
            collectItem(entity, target);
            return false;
        }

        int priority = ts[4];
        int[] st = (int[])entity[0];
        int myFlags  = st[7];
        int[] ots = (int[])target[0];

        // True when the push is 0 or more while facing left, or 0 or less while facing right; a
        // zero push counts for both facings.
        boolean prioritySet = ((myFlags & 4) != 0)
                ? priority >= 0 : priority <= 0;

        // Blocking needs mode 0, no running delay, no lunge and a record whose field 6 is not 6.
        // Category 0 blocks when prioritySet holds. Category 2 blocks when the actor is grounded
        // and the source faces the other way.
        if (st[33] == 0 && ts[6] != 6
 && st[3] == 0 && st[34] != 2) {
            if (relation== 0) incompatible= prioritySet;
            else if (relation== 2)
                incompatible = (myFlags & 0x20) != 0 && ((ots[7] & 4) != 0) != ((myFlags & 4) != 0);
        }

        if (incompatible) {
            setState(entity, 17, false);
            st[26] = priority;
        } else {
            setState(entity, prioritySet ? 0 : 1, false);

            // In mode 4, setDelay may request mode 6 instead of starting a plain delay.
            if (ts[2] > 0) setDelay(entity, ts[2]);
            st[42] = 0;

            if (!invincible) st[2] -= ts[3]; // damage

            int extra = ts[5];
            if (priority != 0 || extra != 0) {
                st[23] = 0;
                st[22] = 0;
                st[19] = 0;
                st[18] = 0;
                st[26] = priority;
                st[27] = extra;
            }

            if (ts[8] > 0) st[32] = ts[8];
        }

        return incompatible;
    }

    /**
     * Reacts to a contact: stops or slows movement, sets the delay
     * and shows the hit effect.
     */
    public static void applyTarget(Object[] entity, Object[] other,
                             int targetX, boolean facingRight) {
        int[] st = (int[])entity[0];
        int mode = st[33];

        if (st[34] == 2 && mode != 4) {
            st[18] = st[19] = st[26] = st[27] = st[22] = st[23] = 0;
        }

        // With the flag set, mode 4 stops dead and may take a category 2 contact as its target
        // with a delay of 10, and other modes get a delay of 750. Without the flag, mode 4 loses a
        // quarter of each velocity, so 4000 becomes 3000.
        if (facingRight) {
            if (mode == 4) {
                st[18] = st[19] = st[26] = st[27] = st[22] = st[23] = 0;
                if (LevelTable.getCategory(other) == 2) {
                    entity[3] = other;
                    setDelay(entity, 10);
                }
            } else {
                setDelay(entity, 750);
            }
        } else if (mode == 4) {
            st[18] -= st[18] >> 2;
            st[19] -= st[19] >> 2;
            st[26] -= st[26] >> 2;
            st[27] -= st[27] >> 2;
        }

        // targetX picks the contact point kind: 0 gives 6, 1 gives 4, 2 gives 5, 4 gives 15, and
        // any other value gives 0. Without that contact point no spark is shown.
        int entityType = 0;
        if (targetX == 0) entityType = 6;
        else if (targetX == 1) entityType = 4;
        else if (targetX == 2) entityType = 5;
        else if (targetX == 4) entityType = 15;
        if (!EntityState.findContact(entity, entityType))
            return;

        st[43] = Camera.toScreenUnits(EntityState.hitX);
        st[44] = Camera.toScreenUnits(EntityState.hitY);

        SpriteRenderer.setFrame(hitSpark, 3, 0,
                facingRight ? 0 : 1, 1);

        st[7] |= 0x800;
    }

    /**
     * Fills the contact record of another entity: damage and knockback.
     */
    public static void fillHitInfo(Object[] entity, Object[] other) {
        int[] st = (int[])entity[0];
        int mode = st[33];
        int action = st[34];
        int[] ots = (int[])other[0];

        // Clear requested fields
        for (int ci = 0; ci < 9; ci++) ots[ci] = 0;

        // Tuning row shared with isFarFrom, setMode and tryShoot; this method reads push values at
        // 46 to 59 and the mode 4 start speed at 7.
        int[] ct = LevelTable.tables[1][0];
        int entityType = EntityState.computeMotion(entity, other);
        if (entityType != 7)
            ots[3] = costs[entityType];

        int rate;
        // A mode 4 hit slower than half of ct[7] carries no push. With ct[7] at 4096, a combined
        // speed of 2000 leaves fields 4 and 5 at 0.
        if (action == 14) {
            rate = ct[48];
            ots[4] = rate;
            ots[5] = ct[49];
        } else if (mode == 4) {
            rate = st[18] + st[26];
            if (rate < 0) rate = -rate;
            if (rate < ct[7] >> 1) {
                ots[0] = 0;
            } else {
                ots[4] = ct[46];
                // With the flip at the end, the push sign follows field 18, or the facing when
                // field 18 is 0. Facing left with field 18 at 3000, the first flip gives -ct[46]
                // and the final flip turns it back to +ct[46].
                if ((st[7] & 4) != 0) {
                    if (st[18] > 0) ots[4] = -ots[4];
                } else {
                    if (st[18] < 0) ots[4] = -ots[4];
                }
                ots[5] = ct[47];
            }
        } else {
            if (action == 2) {
                ots[4] = ct[54];
                ots[5] = ct[55];
            } else {
                ots[4] = ct[58];
                ots[5] = ct[59];
            }
        }

        if ((st[7] & 4) != 0) ots[4] = -ots[4];
        if (st[32] > 0) ots[1] = 0;
    }

    public static void onEvent(Object[] entity, int eventId, Object context) {
        int[] st = (int[])entity[0];
        int mode = st[33];
        // Event 10 drops the target when the context is that target. Event 14 re-enables layer 8,
        // and event 16 in mode 2 queues action 13. Other ids do nothing.
        if (eventId == 10) {
            if (context == entity[3]) {
                entity[3] = null;
                return;
            }
        } else if (eventId == 14) {
            SceneManager.setLayerDisabled(8, false);
            return;
        } else if (eventId == 16) {
            if (mode == 2) st[37] = 13;
			return ;
        }
    }

    private static void collectItem(Object[] entity,
                                      Object[] other) {
        int[] st = (int[])entity[0];
        int[] ts = (int[])other[0];
        int[] ct = EntityState.getFrameData(other);

        // The item is marked and set to frame 1 before its subtype is checked. An unlisted subtype
        // therefore stays marked but plays no sound.
        ts[32] = 1;
        EntityState.setFrame(other, 1);

        int msg = 0;
        switch (ct[7]) { // item subtype
            case 3: // Upgrade
                st[47] = 30000;
                msg = 721486088;
                break;
            case 4: // Health
                st[2] += 15;
                if (st[2] > maxHealth) st[2] = maxHealth;
                msg = 721486086;
                break;
            case 5: // Stat boost
                // With only field 33 at 2 collected, the flags become 0x04, maxHealth becomes 65
                // and health refills to it.
                upgradeFlags |= (byte)(1 << ts[33]);
                applyUpgrades(upgradeFlags);
                st[2] = maxHealth;
                msg = 721486087;
                break;
            default:
                return;
        }
        SceneManager2.playSound(msg);
    }

    /**
     * Stores the collected upgrade bits; each set bit raises maxHealth by 5.
     */
    public static void applyUpgrades(byte value) {
        maxHealth = 60;
        // Only bits 0 to 7 are tested. A byte of 0x81, which is negative in Java, still gives 60 +
        // 2 × 5 = 70.
        for (int bi = 0; bi < 8; bi++) {
            if ((value & (1 << bi)) != 0) maxHealth += 5;
        }
        upgradeFlags = value;
    }

    public static void saveState() {
        savedUpgradeFlags = upgradeFlags;
        LevelController.saveState();
        GameState2.saveProgress();
    }

    // ==================== MODE TRANSITIONS ====================

    private static void setMode(Object[] entity, int mode,
                                 int nextAction) {
        // Mode 9 is resolved here and never stored. If there is no target one is sought; with none
        // the mode becomes 1. Grounded and within isNearer range it becomes 2, otherwise 3.
        int[] st = (int[])entity[0];

        // Resolve mode 9 to a concrete mode
        if (mode == 9) {
            if (entity[3] == null)
                entity[3] = findNearest(entity);
            if (entity[3] == null) {
                mode = 1;
            } else if ((st[7] & 0x20) != 0
                    && isNearer(entity, (Object[])(entity[3]))) {
                mode = 2;
            } else {
                mode = 3;
            }
        }

        // Offset of this mode's speed values in the frame data
        int dashKey = 0;
		// Field 30 is the frame data offset of this mode's speed values: 7 for mode 4, 14 for
		// modes 1 and 3, 21 for mode 2 and 0 otherwise. tick, alignToTarget and tryShoot read
		// speeds relative to it.
		if (mode== 4) dashKey= 7;
		else if (mode== 1 || mode== 3) dashKey= 14;
		else if (mode== 2) dashKey= 21;
        st[30] = dashKey;

        // Transition effects
		if (mode== 2) {
 nextAction= 10; st[42]= 0;
}

        // Field 35 is the event mask that hasFlag tests. A value of 21 in field 37 means no action
        // is queued.
        st[33] = mode;
        st[35] = DataTables.modeEventMasks[mode]; // valid events for mode
        st[37] = 21;

        // A nextAction of 21 keeps the current action. Otherwise field 34 is set to 21 first, so
        // setState's same-action check cannot skip actions 2 or 3.
        if (nextAction != 21) {
            st[34] = 21;
            setState(entity, nextAction, false);
        }

        st[7] &= ~0x4000;

		if (mode== 0) {
 entity[3]= null; return;
}
        // Mode 3 adopts the wanted aim angle at once, turns aim snapping (0x4000) back on and
        // waits 200 units before the first unforced shot. Mode 1 clears the aim and sets both aim
        // bits. Mode 4 starts at speed ct[7] in the facing direction.
        if (mode == 3) {
            steer(entity);
            st[39] = st[40];
            st[7] |= 0x4000;
            st[41] = 200;
        } else if (mode == 1) {
            st[40] = 0;
            st[39] = 0;
            st[7] |= 0x5000;
		} else if (mode== 4) {
 st[18]= LevelTable.tables[1][0][7];
			if((st[7]&4)!=0) st[18]= -st[18];
		}
    }

    // ==================== ACTION TRANSITIONS ====================

    /**
     * Switches to an action, or queues it as the next one when deferred.
     */
    private static void setState(Object[] entity,int action, boolean deferred) {
        // The checks below run before deferral, so an unavailable action, a dying actor or a
        // repeated 2 or 3 queues nothing. updateMode starts the queued action in field 37 when the
        // current animation finishes.
        int[] st = (int[]) entity[0];
        int mode = st[33];
        int cur = st[34];

		// An animation index of 34 marks an action that is unavailable in this mode. Action 22 is
		// exempt because it is resolved below.
		if (action!=22 && DataTables.animationIndex[mode][action]==34) return;

        if (cur == 18) return; // dying
        // Already performing requested action
        if (action == cur && (cur == 3 || cur == 2)) return;

        if (action == 22) {
            // Outside mode 2, with field 19 at 0 and field 18 at -500, action 22 resolves to 6.
            action = mode == 2 ? 10 : st[19] > 0 ? 8 : st[18] != 0 ? 6 : 5;
        }

        if (deferred) {
            st[37] = action;
            return;
        }

        st[34] = action;
        copyStates(entity, DataTables.animations[DataTables.animationIndex[mode][action]], 0, 0);

        int flg = st[7];
        boolean left = (st[7] & 4) != 0;
        int[] ct = EntityState.getFrameData(entity);

        // Each action sets its own start values from frame data. A lunge pushes forward (ct[52],
        // ct[53]) and action 3 pushes back (-ct[56], ct[57]). A jump sets the rise to -ct[32] and
        // clears the ground bit at once.
        if (action == 2) {
            st[26] = ct[52];
            st[27] = ct[53];
            if (left) st[26] = -st[26];
            st[22] = 0;
        } else if (action == 3) {
            st[23] = 0;
            st[22] = 0;
            st[19] = 0;
            st[18] = 0;
            st[26] = -ct[56];
            st[27] = ct[57];
            if (left) st[26] = -st[26];
        } else if (action == 7) {
            st[19] = -ct[32];
            st[7] = flg & ~0x20;
        } else if (action == 17) {
            st[23] = st[22] = st[19] = st[18] = 0;
        } else if (action == 18) {
            st[26] = st[22] = st[22] = 0;
            if (st[19] < 0) st[19] = 0;
        } else if (action == 16) {
            steer(entity);
        }
    }

    // ==================== ACTION SEQUENCING ====================

    public static void copyStates(Object[] entity, int[] anim, int timeIdx, int frameIdx) {
        int[] st = (int[])entity[0];
        // anim[timeIdx] holds a count n, and n + 1 values are copied, so field 10 is n, fields 11
        // to 10 + n are the entries and field 9 is the current index. From {2, a, b}, fields 10,
        // 11 and 12 become 2, a and b. tick passes the field array itself with timeIdx 10, so the
        // copy changes nothing and only entry frameIdx is re-applied.
        st[9] = frameIdx;
        for (int idx = anim[timeIdx]; idx > -1; idx--)
            st[10 + idx] = anim[timeIdx + idx];

        // Entry = (action << 16) | type
        int entry = st[11+frameIdx];
        int action = (entry >> 16) & 0xFFFF;
        int type = entry & 0xFFFF;

        // Entry type 44 turns on both aim bits, type 45 leaves them as they are, and any other
        // type turns them off.
        if (type == 44)
            st[7] |= 0x5000;
        else if (type != 45)
            st[7] &= ~0x5000;

        int faceDir = (st[7] & 4) == 0 ? 1 : -1;
        boolean useAlt = (st[7] & 0x5000) != 0;
        int[][] primary = (int[][])entity[1];

        // Type 44 uses row 2 unless primary[2][0] is already 2, and it steers when there is a
        // target. Type 45 shows frame 11 on row 1, and any other type shows its own number on row
        // 1.
        if (type == 44) {
            if (primary[2][0] != 2) {
                SpriteRenderer.setFrame(primary,
                        useAlt ? 2 : 1, 0, 0, faceDir);
                if (entity[3] != null)
                    steer(entity);
            }
        } else {
            SpriteRenderer.setFrame(primary,
                    type != 45 ? useAlt ? 2 : 1 : 1, 0,
                    type != 45 ? type : 11, faceDir);
        }

        int[][] overlay = (int[][])entity[2];
        // Actions below 42, except 36, pick an overlay frame; other actions reset the overlay.
        if (action < 42 && action != 36) {
            SpriteRenderer.setFrame(overlay, 1, 0,action, faceDir);
        } else {
            SpriteRenderer.reset(overlay);
        }

        // Clears the finished bit and sets bit 8, which advance then mirrors into bit 0x100.
        st[7] &= ~0x10;
        st[7] |= 8;
    }

    // ==================== MODE UPDATE ====================

    /**
     * When the current animation has finished, starts the queued or
     * following action; then reacts to take-off and landing.
     */
    private static void updateMode(Object[] entity, int changed) {
        int[] st = (int[]) entity[0];
        int mode = st[33];
        int action = st[34];

        // Current animation has finished
        boolean meterReady = (st[7] & 0x10) != 0;
        // The checks run in a fixed order. Mode 6 ends to mode 9 when field 48 holds a saved mode,
        // else to mode 0. An aiming mode without a target ends to mode 1, and mode 5 ends to mode
        // 4. After that, a queued action runs, a reaction or landing ends, or a mode 2 combo
        // continues.
        if (meterReady) {
            Object[] target = (Object[])entity[3];

            if (mode == 6) {
                setMode(entity, st[48] != 0 ? 9 : 0, 22);
            } else if ((mode == 2 || mode == 3) && entity[3] == null) {
                setMode(entity, 1, 22);
                st[40] = 0;
                st[39] = 0;
            } else if (mode == 5) {
                setMode(entity, 4, 5);
            } else if (st[37] != 21) {
                // Execute queued next action
                setState(entity, st[37], false);
                st[37] = 21;
            } else if (action == 9 || action == 17 || action == 4
 || action == 1 || action == 0) {
                setState(entity, 22, false);
            } else if (hasFlag(entity, 4)) {
                // The combo step is the target's field 39 modulo 3, so a value of 7 gives 1 and
                // action 11.
                st[42] = ((int[])target[0])[39] % 3;
                setState(entity, 10 + st[42], false);
            }

            mode = st[33];
            action = st[34];
        }

        if (mode == 6 || mode == 5) return;

        boolean grounded = (st[7] & 0x20) != 0;
        boolean wasGrounded = (st[8] & 0x20) != 0;
        int vx = st[18];
        int vy = st[19];
        int movedX = st[20];
        int movedY = st[21];

        // Action 3 ends only on landing, which starts action 4 and clears the push.
        if (action == 3) {
            if (!wasGrounded && grounded) {
                setState(entity, 4, false);
                st[27] = 0;
                st[26] = 0;
            }
            return;
        }

        // A lunge ends with its animation. Leaving the ground halves any lunge push, and action 8
        // starts only when the actor is already falling.
        if (action == 2 && meterReady) {
            st[27] = 0;
            st[26] = 0;
            setState(entity, 22, false);
        } else if (wasGrounded && !grounded) {
            // Left the ground
            if (action == 2) {
                st[26] >>= 1;
                st[27] >>= 1;
            }
            if (st[19] <= 0) return;
            setState(entity, 8, false);
        } else if (!wasGrounded && grounded) {
            // Landed
            if (mode == 6) return;
            // Outside mode 4, a landing clears the push. A hard landing happens when field 31 has
            // reached 0, or on any landing in mode 4, and plays action 9. Outside mode 4 it also
            // stops the actor and adds a delay of 100.
            if (mode != 4) {
                st[27] = 0;
                st[26] = 0;
            }
            if (st[31] == 0 || mode == 4) {
                if (mode != 4) {
                    st[19] = 0;
                    st[18] = 0;
                    setDelay(entity, 100);
                }
                setState(entity, 9, false);
                st[27] = 0;
                st[26] = 0;
                return;
            }
            setState(entity, 22, false);
        } else if (movedY <= 0 && vy > 0) {
            setState(entity, 8, false);
        } else {
            if (!grounded || action == 2 || action == 3 || action == 9) return;
            // On the ground, a blocked horizontal velocity shows action 6. In mode 4, a speed
            // below 2048 with no held direction stops the actor with action 5, and a rise starts
            // action 7. In other modes, running (action 6) at zero velocity stops with action 5.
            if (movedX == 0 && vx != 0) {
                setState(entity, 6, false);
            } else if (mode == 4) {
                int speed = st[18];
                if (speed < 0) speed = -speed;
                if ((changed & 0x60) == 0 && speed > 0 && speed < 2048) {
                    st[18] = 0;
                    setState(entity, 5, false);
                } else if (st[19] < 0) {
                    setState(entity, 7, false);
                }
            } else if (vx == 0 && st[34] == 6) {
                setState(entity, 5, false);
            }
        }
    }

    // ==================== TICK ====================

    /**
     * Advance animation frames; ground speed scales the animation rate.
     */
    public static void tick(Object[] entity, int dt) {
        int[] st = (int[])entity[0];
        int mode = st[33];
        int action = st[34];
        int impulse = st[18];

        // On the ground outside action 9 and mode 2, dt becomes dt × |impulse| × 2 / ct[field 30].
        // At half that speed value, dt 50 stays 50; at the full value it becomes 100.
        if (action != 9 && (st[7] & 0x20) != 0
 && mode != 2 && impulse != 0) {
            int[] ct = EntityState.getFrameData(entity);
            int imag = impulse >= 0 ? impulse : -impulse;
            dt = (int)((long) dt * imag * 2 / ct[0 + st[30]]);
        }

        st[7] &= ~0x18;

        // The overlay times the sequence while frame[2][0] is not negative; otherwise the primary
        // sprite does.
        int[][] frame = (int[][])entity[2];
        if (frame[2][0] < 0) frame = (int[][])entity[1];

        // Bit 8 is set when the frame counter changes. A sprite with frame[1] null, or whose
        // frame[0][0] reaches 0, counts as finished.
        int timeCount = frame[0][8];
        boolean meterReady = frame[1] == null;

        SpriteRenderer.advanceFrame(frame, dt);

        if (frame[1] != null) {
            if (timeCount != frame[0][8]) st[7] |= 8;
            if (frame[0][0] == 0) meterReady = true;
        }

        if (meterReady) {
            // On finishing, the next entry is applied. Past the last entry the index stays at n -
            // 1 and the sequence reports finished, so with n at 3 the index runs 0, 1, 2 and then
            // stays at 2.
            int idx = st[9] + 1;
            boolean loop = idx >= st[10];
            meterReady = loop;
            if (loop) idx = st[10] - 1;
            copyStates(entity, st, 10, idx);
        }

        // Rebuild primary from overlay timing
        if (frame == entity[2]) {
            int[] fi = frame[0];
            int[][] prim = (int[][])entity[1];
            int[] fi2 = prim[2];
            SpriteRenderer.setFrame(prim, fi2[0], fi2[1],
                    fi2[2], fi2[3]);
            SpriteRenderer.advanceFrame(prim, fi[4]);
        }

        st[7] &= ~0x10;
        if (meterReady) {
            // A finished sequence sets bit 0x10 for updateMode and passes 13 to
            // SceneManager.applyToEntities.
            st[7] |= 0x10;
            SceneManager.applyToEntities(13, null, 0);
        }
    }

    // ==================== RETARGETING ====================
    private static void retarget(Object[] entity) {
        // Without a target the mode goes to 1, and a far target goes to mode 1 and is dropped. A
        // target that is not near gives mode 3, keeping action 3 or 4. Near, grounded and not
        // lunging gives mode 2 with action 10. Otherwise, mode 2 returns to 3 once its animation
        // finishes.
        int[] st = (int[]) entity[0];
        int mode = st[33];
        int action = st[34];
        boolean lunging = action == 2;
        Object[] target = (Object[])entity[3];

        if (target == null) {
            target = findNearest(entity);
            entity[3] = target;
        }
        if (target == null) {
            if (!lunging && mode != 1)
                setMode(entity, 1, 22);
            return;
        }

        boolean hasContact = (st[7] & 0x10) != 0;

        if (isFarFrom(entity, target)) {
			if (mode != 1)
			    setMode(entity, 1, 22);
            entity[3] = null;
			return;
			}

		if (!isNearer(entity, target))
		 {
			if (mode== 3)
            return;
        if (action  == 3 || action  == 4)
                setMode(entity, 3, 21);
			else
setMode(     entity,      3,
 22);
			return;
}

if (isNearer(entity,target)&& (st[7]&0x20)!=0&&!lunging ) {
if ( mode ==2) return;
setMode(entity,2,10);return;
}

		if (mode == 2&& hasContact &&action  != 3&&action != 4)
		 {
 setMode(entity, 3, 22); } }

    /**
     * Pushes the entity and its target apart when they overlap on the same row.
     */
    private static void alignToTarget(Object[] entity, int dt) {
        int[] st = (int[])entity[0];
        int[] ct = EntityState.getFrameData(entity);
        int action = st[34];
        Object[] target = (Object[])entity[3];
        int[] ts =  (int[])target[0];

        // Acts only when both stand on the ground at the same y, no delay runs, and the actor is
        // not in reaction 0 or 1.
        if (st[6] != ts[6]
 || ( st[7]& 0x20)==0||( ts[7]& 0x20)==0
||st[3] > 0
||action  == 1|| action == 0)
        { return; }

        int[] fd = EntityState.getFrameData(target);
        int sx = st[5], tx = ts[5];
        int dx = fd[7];
        int gap = tx - sx;
        if (gap < 0) gap = -gap;
        int range;
        int sign;

        // dx is the target's spacing, and range > 0 means the two overlap. The step is ct[field
        // 30] × 3 × dt / 1000, clamped to range. With dx 4096, gap 3000 and a step of 600, range
        // is 1096 and the step stays 600.
        if (gap > dx * 3) return; // too far apart

        range = dx - gap;
		int speed = ct[st[30]+0]*3* dt /1000;
        boolean left = tx < sx;

        if (range < 0) {
            speed = -speed;
            if (speed < range) speed = range;
        } else {
            if (speed > range) speed = range;
        }
        if (left) speed = -speed;

        // If the push in field 26 does not head toward the target, the actor backs off; otherwise
        // the target is pushed. When a tile sweep changes the result, the other one is moved and
        // swept as well.
        sign = st[26] > 0 ? 1 : 0;
        if (left) sign = st[26] < 0 ? 1 : 0;

        if (sign == 0) {
            int moved = st[5] = sx - speed;
            TileMapLoader.sweepCollision(entity);
            int placed = st[5];
            if (moved != placed) {
                ts[5] += speed - (placed - moved);
                TileMapLoader.sweepCollision(target);
            }
            return;
        }
        int moved = ts[5] = tx + speed;
        TileMapLoader.sweepCollision(target);
        int placed = ts[5];
        if (moved != placed) {
            st[5] -= speed + (placed - moved);
            TileMapLoader.sweepCollision(entity);
        }
    }

    /**
     * Piecewise linear arctangent: ratio scaled by 1024 to degrees.
     */
    private static int angleFromRatio(int v) {
        int retCode = 0;
        int ret = 0;
        boolean complement = false;

        if (v < 0) { complement = true; v = -v; }
        // Ratios above 1024 (over 45°) are inverted to 1048576 / v and the result is taken from
        // 90. The break points 274, 591 and 1024 are tan 15°, 30° and 45° times 1024. For v of
        // 2048, 512 gives 15 + 15 × 238 / 317 = 26, and 90 - 26 = 64.
        if (v > 1024) { retCode = 1; v = 1048576 / v; }

        if (v <= 274) ret = 15 * v / 274;
        else if (v <= 591) ret = 15 + 15 * (v - 274) / 317;
        else if (v <= 1024) ret = 30 + 15 * (v - 591) / 433;

        if (retCode != 0) ret = 90 - ret;
        if (complement) ret = -ret;
        return ret;
    }

    /**
     * Compute movement direction toward target.
     */
    private static void steer(Object[] entity) {
        int[] st = (int[]) entity[0];
        Object[] target = (Object[])entity[3];

        if ((st[7] & 0x5000) == 0) return;

        if (target == null) {
            st[39] = 0;
            st[40] = 0;
        } else {
            int[] ts = (int[]) target[0];

            if ((ts[5] - st[5]) < 0) {
                EntityState.setFacing(entity, 4);
            } else if ((ts[5] - st[5]) > 0) {
                EntityState.setFacing(entity, 0);
            }

            // On the same y the wanted angle is 0. Otherwise it aims from contact point 1 to the
            // centre of the target's box.
            if (st[6] == ts[6]) {
                st[40] = 0;
            } else {
                EntityState.findContact(entity, 1);
                int ex = st[5] + EntityState.hitX;
                int ey = st[6] + EntityState.hitY;
                int[] ebb = EntityState.getBounds(target);
                int dirX = ts[5] + ebb[0] + (ebb[2] >> 1) - ex;
                int dirY = ts[6] + ebb[1] + (ebb[3] >> 1) - ey;
                int ang = 0;

                if (dirX != 0) {
                    ang = angleFromRatio((int)(((long) dirY << 10) / dirX));
				} else
 if (dirY< 0) ang= -90;  else ang= 90;
				// Angles are measured relative to the facing. Facing right with dirX 1024 and dirY
				// -1024, -45 becomes 315. Facing left with dirX -1024, 45 + 180 = 225 mirrors to
				// -45 and also becomes 315. The angle is stored with 10 fractional bits.
				if(dirX< 0) ang+= 180;
				if ((st[7]&4)!=0) ang= 90- (ang- 90);
				if (ang< 0) ang+= 360;
				st[40]= ang<<10; }
			if((st[7]&0x4000)!=0) st[39]= st[40];
        }

        // Update overlay direction
        int deg = st[39] >> 10;
		int sc = LevelLoader.animationCounts[2];
        // lookup direction frame
        int anim = (deg + (360 / sc >> 1)) / (360 / sc);
		if(anim>= sc) anim= 0;

        int[][] overlay = (int[][])entity[1];
        int dir = overlay[2][3];
        SpriteRenderer.setFrame(overlay, 2, 0, anim, dir);
        SpriteRenderer.advanceFrame(overlay, ((int[][])entity[2])[0][4]);
    }

    /**
     * Find the nearest hostile entity that passes filter checks.
     */
    private static Object[] findNearest(Object[] entity) {
        int[] st = (int[]) entity[0];
        Object[] minEntity = null;
        Object[] minEntity2 = null;
        boolean contact = false;
        int minDist = Integer.MAX_VALUE;
        int minDist2 = Integer.MAX_VALUE;

        Object[][] players = SceneManager.entityGroups[1];
        int count = SceneManager.entityCounts[1];

        for (int ei = 0; ei < count; ei++) {
            Object[] cand = players[ei];
            int[] cs = (int[]) cand[0];
            if (cs[2] == 0 || cs[1] == 1) continue;
            if (!Camera.isInView(cand) || isFarFrom(entity, cand)) continue;

            int dx = st[5] - cs[5];
            int dy = st[6] - cs[6];
            // Squared distance divided by 1024. Candidates on the facing side get 1024 taken off,
            // floored at 0.
            int dist = (int)((long) dx * dx + (long) dy * dy >> 10);
            boolean sameRow = (st[6] == cs[6]);

            if (((st[7] & 4) != 0) == (cs[5] < st[5]))
                dist -= 1024;
            if (dist < 0) dist = 0;

            // Once a same-row candidate is best, off-row candidates only compete for second place.
            // Before that, any same-row candidate becomes best even if it is farther. The old best
            // moves to second.
            if (contact && !sameRow || dist > minDist && (!sameRow || contact)) {
                if (dist <= minDist2) {
                    minDist2 = dist;
                    minEntity2 = cand;
                }
            } else {
                minDist2 = minDist;
                minEntity2 = minEntity;
                minDist = dist;
                minEntity = cand;
                if (sameRow) contact = true;
            }
        }

        // Returning the second when the best is the current target makes repeated calls switch
        // between two targets.
        if (entity[3] == minEntity && minEntity2 != null)
            minEntity = minEntity2;
        if (minEntity != null)
 Flags.setBody(minEntity);
        return minEntity;
    }

    /**
     * Check if the target is within reach and not too far away vertically.
     */
    private static boolean isNearer(Object[] entity, Object[] other) {
        int[] st = (int[]) entity[0];
        int[] ts =  (int[])other[0];
        int dx = ts[5] - st[5];
        int dy = ts[6] - st[6];
        // The squared distance, scaled by 1024, is compared with the other's frame data 8 as the
        // reach. After that only dy matters: a negative dy passes, and a dy of 2048 or more fails.
        int distSq = (int)((long) dx * dx + (long) dy * dy >> 10);
        int[] fd = EntityState.getFrameData(other);
        int thresh = (int)((long) fd[8] * fd[8] >> 10);
        if (distSq > thresh) return false;
		if ( dy< 0) dy= 0;
		return dy< 2048;}

    /**
     * Check if entity is too far from the given target for active engagement.
     */
    public static boolean isFarFrom(Object[] entity, Object[] other) {
        int[] st = (int[])entity[0];
        int[] oas = (int[])other[0];
        // Outside mode 0 the limit is a box of ct[60] by ct[61] around the actor. Mode 0 checks
        // only whether the other is in view.
        if (st[33] != 0) {
            int[] ct = LevelTable.tables[1][0];
            int maxX = ct[60];  // X range
            int maxY = ct[61];  // Y range
            int dx = st[5] - oas[5];
            int dy = st[6] - oas[6];
            return !(dx <= maxX && dx >= -maxX
                    && dy <= maxY && dy >= -maxY);
        }
        return !Camera.isInView(other);
    }

    /**
     * Check if an input event is allowed in the current mode and action.
     * Uses field[35] as event bitmask (DataTables.modeEventMasks[mode]).
     */
    private static boolean hasFlag(Object[] entity, int event) {
        int[] st = (int[]) entity[0];
        int mode = st[33];
        int action = st[34];
        if (action == 18) return false;

        boolean active = (st[7] & 0x20) != 0;
        boolean eligible = true;

        // Listed events add their own rule, and every event also needs its bit in field 35.
        if (event == 2048 || event == 4096)
            eligible = action != 3 && action != 2;

        Object[] target = (Object[])entity[3];

		if (event== 2) eligible= active && action!= 3 && action!= 2;
		else if (event== 16) eligible= active;
		else if (event== 1)
 {
			if (mode== 4 && !active) eligible= false;
			else eligible= st[3]==0 && action!=3&&action!=2&&action!= 17&&action!= 14;
		}
		else if (event== 256 || event== 512)
 eligible= active;
		else if (event== 4) eligible= active && mode== 2&&target!=null;
		else if (event== 8) eligible= action !=15 && action !=19;
		else if (event== 8192) eligible= action == 15;

        return eligible && (st[35] & event) != 0;
    }

    /**
     * Fires a shot when the action meter allows it; a forced shot costs more.
     */
    private static boolean tryShoot(Object[] entity,
                                         boolean toggled) {
        int[] st = (int[]) entity[0];
        // Unforced shots wait for the cooldown, and every shot needs all of bits 0x1000, 0x2000
        // and 0x4000.
        if (!toggled && st[41] > 0) return false;

        int flg = st[7];
        if ((flg & 0x7000) != 0x7000) return false;

        int type = 0;

        if (st[47] > 0) {
            // Powered shot; forced shots are not allowed meanwhile
            if (toggled) return false;
            type = 2;
        } else if (toggled) {
            type = 1;
            // A forced shot costs 14336, a normal one 8192, and a powered shot nothing; a forced
            // shot is refused while the power timer runs.
            st[45] -= 14336;
        } else {
            st[45] -= 8192;
        }

		// Below zero, bit 0x2000 drops and shots stop until advance refills the meter to 102400.
		// From full, with no refill, 12 normal shots leave 4096 and the 13th takes it to -4096.
		if (st[45]< 0) st[7]&= ~0x2000;

        int dirX = 0, dirY = 0;
        boolean target = true;

        // When fully aimed, the direction points to the target offset by half of
        // Flags.spriteHeight, scaled so |x| + |y| is 1024: dx 3000 and dy -1000 give 768 and -256.
        // Otherwise both stay 0 and the flag is passed as true.
        if (st[39] == st[40]) { // aimed straight at the target
            Object[] other = (Object[])entity[3];
            int findCode = 2;
			int[] ts = (int[])( other)[0];

            if (!EntityState.findContact(entity, findCode)) return false;

            int cx = EntityState.hitX + st[5];
            int cy = EntityState.hitY + st[6];
            int dx = ts[5] - cx;
			int dy= ts[6]-(Camera.toFixedUnits(Flags.spriteHeight)>> 1)- cy;
            int adx = dx < 0 ? -dx : dx;
            int ady = dy < 0 ? -dy : dy;
            dirX = (int)(((long) dx << 10) / (adx + ady));
            dirY = (int)(((long) dy << 10) / (adx + ady));
            target = false;
        }

        Object[] next = ActorState2.spawnProjectile(entity, type, dirX, dirY, target, false);
        if (next == null) return false;

        int[] nexts = (int[]) next[0];
        st[41] = EntityState.getFrameData(next)[8];

		if (toggled&&type==1) {
 int[] ct= LevelTable.tables[1][0];
			// A forced shot in the air whose projectile has field 19 above 716 sets field 27 to
			// -1.2 × ct[1 + field 30], so 2000 gives -2400.
			if((st[7]&0x20)==0&&nexts[19]>716) st[27]= -(12* ct[1+st[30]]/10);
		}
        return true;
    }

    /**
     * Tests the entity's position against the level's area table;
     * true when the position is not inside it.
     */
    private static boolean hasRoom(Object[] entity) {
        int[] st = (int[]) entity[0];
        int layer = hasFlag(entity, 16) ? 1 : 0;
        int[] tiles = LevelTable.boundsTables[1][layer];

        return !TileMapLoader.hasBlockingTile(tiles, st[5], st[6]);
    }

    /**
     * Switches to the requested mode when the position check allows it.
     * Mode 5 remembers the current mode first.
     */
    private static void requestMode(Object[] entity,int requestedMode) {
		 if (!hasRoom(entity)) {
return;
}
        int[] st = (int[]) entity[0];
		// Field 48 saves the mode held before mode 5; updateMode reads it when mode 6 ends.
		if (requestedMode== 5) st[48]= st[33];
        setMode(entity, requestedMode, 5);
    }

    /**
     * Set the delay after a contact. In mode 4, when the position check
     * allows it, switches to mode 6 and stores the delay in slot 49 instead.
     */
    private static void setDelay(Object[] entity, int delay) {
        int[] st = (int[]) entity[0];
        int slot;

        // In mode 4 the delay goes to slot 49 and only a mode change is requested.
        if (st[33] == 4 && hasRoom(entity)) {
            requestMode(entity, 6);
            slot = 49;
        } else {
            slot = 3;  // POST_ACTION_DELAY
        }

        st[slot] = delay;
    }

    /**
     * Uses the held object: spawns an entity of group 5 for its type.
     */
    private static boolean tryUseItem(Object[] entity) {
        Object[] other = (Object[]) entity[4]; // held object
        Object[] item = null;

        if (other != null) {
            int[] heldState = (int[]) other[0];
            Object[][] items = SceneManager.entityGroups[5];

            // Types 2, 3 and 4 each spawn into the next slot of group 5, but only while their
            // level is above 0; any other case leaves the held object unused.
            switch (heldState[15]) { // item type
                case 2:
                    if (GameState.dropLevel > 0)
                        GameLogic.spawn(item = items[SceneManager.entityCounts[5]++], GameState.dropLevel, other);
                    break;
                case 3:
                    if (GameState.throwLevel > 0)
                        ThrownObject.spawn(item = items[SceneManager.entityCounts[5]++], GameState.throwLevel, other);
                    break;
                case 4:
                    if (GameState.launchLevel > 0)
                        ActorController.initActor(item = items[SceneManager.entityCounts[5]++], GameState.launchLevel, other);
                    break;
            }

            if (item != null) {
                // 255 marks the held object as spent; the new entity records it at index 4 and
                // faces right.
                heldState[15] = 255;
                item[4] = other;
                EntityState.setFacing(item, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * A held object of type 5 switches the game to state 6.
     */
    private static boolean tryOpenStory(Object[] entity) {
        Object[] other;
        int[] ws;

        if ((other = (Object[]) entity[4]) != null
 && (ws = (int[]) other[0])[15] == 5) {
            // Screen 4 becomes both the pending and the return screen, and field 17 of the held
            // object selects the story.
            SceneManager2.pendingScreen = 4;
            SceneManager2.returnScreen = 4;
            SceneManager2.storyIndex = ws[17];
            SceneManager2.setState(6);
            return true;
        }
        return false;
    }
}
