/*
 * Drives movement and attack patterns for one AI entity per call, and parses the per-entity
 * instruction records that feed it. updateState switches on element 0 of an instruction array. The
 * kinds launch the unit, patrol, chase the player, toggle flags or fire, and three kinds run
 * multi-step sequences that keep their step and counters inside that array, so it must persist
 * between calls. Positions are fixed point with 1024 units per tile column, and body slots 5 and 6
 * hold x and y. isPathBlocked gives wall checks, computeTargetPosition gives stop points, and the
 * shared command array carries launch ids. readEntry builds arrays whose element 0 is that kind
 * number, with zeroed slots for each sequence's counters.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class VehicleAi {
    /**
     * One array is reused for every scripted launch in updateState. Element 1 is overwritten with
     * the launch id immediately before each PageController.launch call, so each call sees the id
     * written just before it.
     */
    public static int[] command = {1, 0};

    /**
     * Runs one update for entity using instruction array state. body is entity[0], and the player
     * is the first entry of entity group 0. For kinds 5, 7 and 8 the step index and counters live
     * in state itself, so each call resumes where the previous one stopped.
     */
    public static final void updateState(int[] state, Object[] entity) {
        int[] body = (int[])entity[0];
        Object[] playerEntity = SceneManager.entityGroups[0][0];
        int[] player = (int[])playerEntity[0];
        // Bit 4 of body[7] is the facing-left flag used throughout. This local copy is flipped by
        // hand when the patrol reverses.
        boolean facingLeft = (body[7] & 4) != 0;
        // Element 0 of the current frame data is the speed used by the patrol and chase kinds.
        int speed = EntityState.getFrameData(entity)[0];

        switch (state[0]) {
            case 0:
                body[22] = 0;
                body[18] = 0;
                // dir is read before the optional turn toward the player below. Both the launch
                // value and the state[3] mirror therefore use the facing held on entry.
                int dir = (body[7] & 4) != 0 ? -1 : 1;
                // The horizontal value state[1] is mirrored by facing: with state[1]=300 and the
                // left bit set, -300 is passed.
                PageController.launch(entity, state, 9, state[5], state[7], state[1] * dir, state[2], state[8]);
                if (state[6] != 0) {
                    if (player[5] < body[5]) EntityState.setFacing(entity, 4);
                    else EntityState.setFacing(entity, 0);
                }
                // Slots 26 and 27 are only overwritten when state[3] or state[4] is nonzero.
                // state[3] is mirrored by dir in the same way as state[1].
                if (state[3] != 0 || state[4] != 0) {
                    body[27] = state[4];
                    body[26] = state[3] * dir;
                }
                break;
            case 1:
                boolean reversed = false;
                // Patrol logic runs only while bit 32 of body[7] is set. A stall, where slot 20 is
                // nonzero while the speed in slot 18 is zero, also counts as a reason to turn.
                if ((body[7] & 32) != 0) {
                    if (body[20] != 0 && body[18] == 0) reversed = true;
                    // Walls within 1024+state[1] on both sides leave nowhere to go, so the unit
                    // stops in place instead of turning.
                    if (VehicleAi.isPathBlocked(entity, ~body[7] & 4, 1024 + state[1]) && VehicleAi.isPathBlocked(entity, body[7] & 4, 1024 + state[1])) {
                        body[22] = 0;
                        body[18] = 0;
                        break;
                    }
                    // Only the shorter distance state[1] is checked ahead. For example,
                    // state[1]=2048 turns the unit around when a wall is within two columns.
                    if (VehicleAi.isPathBlocked(entity, body[7] & 4, state[1])) reversed = true;
                    if (reversed) {
                        // Turning copies slots 16, 17, 21 and 25 back into 5, 6, 19 and 23. It
                        // then flips the facing both through setFacing and directly in bit 4 of
                        // body[7], so the speed sign below follows the new direction.
                        body[5] = body[16];
                        body[6] = body[17];
                        body[19] = body[21];
                        body[23] = body[25];
                        EntityState.setFacing(entity, ~body[7] & 4);
                        body[22] = 0;
                        body[7] &= ~4;
                        facingLeft = !facingLeft;
                        if (facingLeft) {
                            body[7] |= 4;
                        }
                    }
                    // Speed is re-signed from the facing on each update, and slot 22 gets four
                    // times slot 18. Speed 5 facing left gives -5 and -20.
                    body[18] = speed;
                    if (facingLeft) {
                        body[18] = -speed;
                    }
                    body[22] = body[18] << 2;
                    break;
                }
                break;
            case 2:
                int[] bounds = EntityState.getBounds(entity);
                int targetX = player[5];
                // Aim short of the player by state[1]
                if (targetX < body[5]) {
                    targetX += state[1];
                } else if (targetX > body[5]) {
                    targetX -= state[1];
                }
                // Example: with the player at x=10000, the unit at 4000 and state[1]=2048, the
                // target is 7952 and the distance 3952, so the unit moves right. When both share
                // an x, no offset is applied.
                int distance = targetX - body[5];
                // && binds tighter than ||. The unit stops when bit 0x20 of body[8] is set and a
                // wall lies within 3072 ahead, or when the target is less than 512 units away on
                // either side.
                if ((body[8] & 0x20) != 0 && VehicleAi.isPathBlocked(entity, body[7] & 4, 3072) || distance < 512 && -distance < 512) {
                    body[22] = 0;
                    body[18] = 0;
                    break;
                }
                // A distance of zero is caught by the 512 dead zone above, so one of these
                // branches always sets the speed.
                if (distance < 0) {
                    body[18] = -speed;
                    EntityState.setFacing(entity, 4);
                } else if (distance > 0) {
                    body[18] = speed;
                    EntityState.setFacing(entity, 0);
                }
                body[22] = body[18] << 2;
                break;
            case 3:
                // state[1] picks the action: 0 sets body[1] to 1, 1 sets bit 0x400 of body[7], and
                // 2 clears it (0xFFFFFBFF is ~0x400). Any other value does nothing.
                switch (state[1]) {
                    case 0:
                        body[1] = 1;
                        break;
                    case 1:
                        body[7] |= 0x400;
                        break;
                    case 2:
                        body[7] &= 0xFFFFFBFF;
                }
                break;
            case 4:
                // When state[5] is nonzero the unit turns toward the player before firing. An
                // equal x keeps the current facing.
                if (state[5] != 0) {
                    if (player[5] - body[5] > 0) {
                        EntityState.setFacing(entity, 0);
                    } else if (player[5] - body[5] < 0) {
                        EntityState.setFacing(entity, 4);
                    }
                }
                PageController.fireProjectile(entity, state[1], state[2], 0, 0, true, false);
                break;
            case 5:
                // Kind 5 sequence. Slots 18, 19, 22 and 23 are zeroed on every update, and its
                // steps steer through slots 26 and 27 instead. state[9] is the step, state[10] the
                // wait timer and state[11] the count of edge crossings.
                body[23] = 0;
                body[22] = 0;
                body[19] = 0;
                body[18] = 0;
                int stateTimer = state[10];
                // The timer advances only on updates where bit 0x10 of body[7] is set. stateTimer
                // holds the value the wait steps compare against.
                if ((body[7] & 0x10) != 0) {
                    stateTimer = ++state[10];
                }
                bounds = EntityState.getBounds(entity);
                switch (state[9]) {
                    case 0:
                        // 4800 is 0x12C0. This step faces right and resets the timer before moving
                        // on to step 1.
                        body[7] |= 4800;
                        VehicleAi.command[1] = 27;
                        PageController.launch(entity, command, 0, 0, 0, 0, 0, 0);
                        EntityState.setFacing(entity, 0);
                        state[10] = 0;
                        ++state[9];
                        break;
                    case 1:
                        body[26] = -22400;
                        body[27] = 0;
                        // The unit runs left until the camera no longer shows it. It is then
                        // placed two widths left of x=0, one unit above the start of the bottom
                        // tile row, and bit 0x200 of body[7] is cleared (0xFFFFFDFF).
                        if (!Camera.isInView(entity)) {
                            VehicleAi.command[1] = 40;
                            PageController.launch(entity, command, 0, 0, 0, 0, 0, 0);
                            body[5] = -(bounds[2] << 1);
                            body[6] = (TileMapLoader.mapHeight - 1 << 10) - 1;
                            state[10] = 0;
                            ++state[9];
                            body[7] &= 0xFFFFFDFF;
                        }
                        break;
                    case 2:
                        // Runs right until reaching the left stop of one tile plus the unit width,
                        // then snaps there and zeroes all motion slots.
                        int edge = VehicleAi.computeTargetPosition(0, entity);
                        body[26] = 16000;
                        body[27] = 0;
                        if (body[5] >= edge) {
                            body[27] = 0;
                            body[26] = 0;
                            body[23] = 0;
                            body[22] = 0;
                            body[19] = 0;
                            body[18] = 0;
                            body[5] = edge;
                            state[10] = 0;
                            ++state[9];
                        }
                        break;
                    case 3:
                        // Steps 3 to 6 are timed pauses. Each waits until the timer passes its own
                        // threshold (2, 0, 4, 1), launches its id and resets the timer. Step 6
                        // passes state[3], state[4] and state[5], where the others pass state[6],
                        // state[7] and state[8].
                        if (stateTimer > 2) {
                            VehicleAi.command[1] = 31;
                            PageController.launch(entity, command, 0, state[6], 750, state[7], state[8], 1000);
                            state[10] = 0;
                            ++state[9];
                        }
                        break;
                    case 4:
                        if (stateTimer > 0) {
                            VehicleAi.command[1] = 30;
                            PageController.launch(entity, command, 0, state[6], 750, state[7], state[8], 1000);
                            state[10] = 0;
                            ++state[9];
                        }
                        break;
                    case 5:
                        if (stateTimer > 4) {
                            VehicleAi.command[1] = 32;
                            PageController.launch(entity, command, 0, state[6], 750, state[7], state[8], 1000);
                            state[10] = 0;
                            ++state[9];
                        }
                        break;
                    case 6:
                        if (stateTimer > 1) {
                            VehicleAi.command[1] = 33;
                            PageController.launch(entity, command, 0, state[3], 750, state[4], state[5], 1000);
                            state[10] = 0;
                            ++state[9];
                        }
                        break;
                    case 7:
                        // Steps 7 and 8 sweep right and left to two widths beyond the map edges at
                        // state[4]+5120 units, which is 6120 when state[4] is 1000. Each arrival
                        // adds one to state[11]; once it exceeds state[1], launch 26 runs and step
                        // 9 follows. Because readEntry stores the byte plus one, a byte of 0 exits
                        // after the second arrival.
                        edge = VehicleAi.computeTargetPosition(3, entity);
                        body[26] = state[4] + 5120;
                        if (body[5] >= edge) {
                            ++state[11];
                            EntityState.setFacing(entity, 4);
                            state[10] = 0;
                            ++state[9];
                        }
                        if (state[11] <= state[1]) break;
                        VehicleAi.command[1] = 26;
                        PageController.launch(entity, command, 0, 0, 0, 0, 0, 0);
                        state[9] = 9;
                        break;
                    case 8:
                        edge = VehicleAi.computeTargetPosition(2, entity);
                        body[26] = -(state[4] + 5120);
                        // Step 8 returns directly to step 7. Its exit also sets bit 0x200 of
                        // body[7], which step 1 had cleared.
                        if (body[5] <= edge) {
                            ++state[11];
                            EntityState.setFacing(entity, 0);
                            state[9] = 7;
                        }
                        if (state[11] <= state[1]) break;
                        VehicleAi.command[1] = 26;
                        PageController.launch(entity, command, 0, 0, 0, 0, 0, 0);
                        state[9] = 9;
                        body[7] |= 0x200;
                        break;
                    case 9:
                        // The stop is the player-relative position 6, narrowed again. It must be
                        // at least 1025 plus half the width rounded up. It can be at most one unit
                        // before the last column's start, minus that half. Width 2047 gives
                        // extentX 1024.
                        edge = VehicleAi.computeTargetPosition(6, entity);
                        int extentX = (EntityState.getBounds(entity)[2] + 1 >> 1);
                        if (edge < 1025 + extentX) {
                            edge = 1025 + extentX;
                        }
                        if (edge > (TileMapLoader.mapWidth - 1 << 10) - 1 - extentX) {
                            edge = (TileMapLoader.mapWidth - 1 << 10) - 1 - extentX;
                        }
                        // Moves at 19200 in the facing direction. A position already past the stop
                        // on the moving side snaps straight onto it.
                        if ((body[7] & 4) == 0) {
                            body[26] = 19200;
                            if (body[5] > edge) {
                                body[5] = edge;
                            }
                        } else {
                            body[26] = -19200;
                            if (body[5] < edge) {
                                body[5] = edge;
                            }
                        }
                        // Only exact equality ends the sequence, and the snaps above guarantee it
                        // once the stop is reached or passed.
                        if (body[5] == edge) {
                            body[27] = 0;
                            body[26] = 0;
                            state[11] = 0;
                            state[10] = 0;
                            state[9] = 0;
                            // Clears the flags set at the start (0x12c0 covers bits 4800 sets)
                            // before handing control back with event 2, all but 0x80: that is
                            // also the flag reset gives AI-kind-1 units, which die only with it.
                            body[7] &= ~0x1240;
                            body[27] = 0;
                            body[26] = 0;
                            PageController.handleEvent(entity, 2, null, 0);
                        }
                }
                break;
            case 7:
                // Kind 7 sequence, with its step in state[6]. state[1] is a facing value of 0 or 4
                // and picks the side the unit leaves by; state[3] and state[4] are the launch ids
                // for leaving and returning.
                bounds = EntityState.getBounds(entity);
                body[23] = 0;
                body[22] = 0;
                body[19] = 0;
                body[18] = 0;
                switch (state[6]) {
                    case 0:
                        // 208 is 0xD0.
                        body[7] |= 208;
                        EntityState.setFacing(entity, state[1]);
                        VehicleAi.command[1] = state[3];
                        PageController.launch(entity, command, 0, 0, 0, 0, 0, 0);
                        ++state[6];
                        break;
                    case 1:
                        boolean atEdge = false;
                        // The unit must get a full tile plus its width past either map edge, and
                        // the right limit mirrors the left one. With mapWidth 20 and width 2048
                        // the limits are -3072 and 23552.
                        int edgeLeft = -(1024 + bounds[2]);
                        if (state[1] != 0) {
                            body[26] = -22400;
                            if (body[5] <= edgeLeft) {
                                atEdge = true;
                            }
                        } else {
                            int edgeRight = (TileMapLoader.mapWidth << 10) - edgeLeft;
                            body[26] = 22400;
                            if (body[5] >= edgeRight) {
                                atEdge = true;
                            }
                        }
                        body[27] = 0;
                        if (!atEdge) break;
                        // After leaving, the unit turns around, launches state[4] and is placed
                        // one width outside the side it left by. It goes one unit above the start
                        // of the bottom row when state[2] is nonzero, otherwise one tile plus its
                        // height from the top.
                        EntityState.setFacing(entity, ~state[1] & 4);
                        VehicleAi.command[1] = state[4];
                        PageController.launch(entity, command, 0, 0, 0, 0, 0, 0);
                        if (state[1] != 0) {
                            body[5] = -bounds[2];
                        } else {
                            body[5] = (TileMapLoader.mapWidth << 10) + bounds[2];
                        }
                        if (state[2] != 0) {
                            body[6] = (TileMapLoader.mapHeight - 1 << 10) - 1;
                        } else {
                            body[6] = 1024 + bounds[3];
                        }
                        ++state[6];
                        break;
                    case 2:
                        int edge;
                        boolean reached = false;
                        int[] playerBounds = EntityState.getBounds(playerEntity);
                        // Half the sum of both widths puts the two bodies side by side. Widths
                        // 2048 and 1024 with the player at 20000 give a stop at 18464 when coming
                        // from the left. With state[5] zero, the stop is instead two widths inside
                        // the map edge the unit enters from.
                        edge = bounds[2] + playerBounds[2] >> 1;
                        if (state[1] != 0) {
                            edge = state[5] != 0 ? player[5] - edge : 1024 + (bounds[2] << 1);
                            body[26] = 16000;
                            // Moving at 16000, passing the stop counts as reaching it, and the
                            // position is then snapped onto it.
                            if (body[5] >= edge) {
                                reached = true;
                            }
                        } else {
                            edge = state[5] != 0 ? player[5] + edge : (TileMapLoader.mapWidth - 1 << 10) - (bounds[2] << 1);
                            body[26] = -16000;
                            if (body[5] <= edge) {
                                reached = true;
                            }
                        }
                        body[27] = 0;
                        if (!reached) break;
                        body[26] = 0;
                        body[5] = edge;
                        ++state[6];
                        break;
                    case 3:
                        state[6] = 0;
                        // 0x10d0 covers the bits set by 208 plus 0x1000; 0x80 stays, as above.
                        body[7] &= ~0x1050;
                        body[27] = 0;
                        body[26] = 0;
                        PageController.handleEvent(entity, 2, null, 0);
                }
                break;
            case 8:
                // Kind 8 sequence. state[4] is the step, state[5] a timer advanced while bit 0x10
                // is set, and state[6] the lap counter. state[1] is the lap target and state[3]
                // the projectile argument.
                body[23] = 0;
                body[22] = 0;
                body[19] = 0;
                body[18] = 0;
                if ((body[7] & 0x10) != 0) {
                    ++state[5];
                }
                int edge;
                switch (state[4]) {
                    case 0:
                        // 4816 is 0x12D0. As in kind 5, the unit faces right, launches 24 and then
                        // runs left until it is off camera.
                        body[7] |= 4816;
                        EntityState.setFacing(entity, 0);
                        VehicleAi.command[1] = 24;
                        PageController.launch(entity, command, 0, 0, 0, 0, 0, 0);
                        ++state[4];
                        state[5] = 0;
                        break;
                    case 1:
                        body[26] = -22400;
                        body[27] = 0;
                        if (!Camera.isInView(entity)) {
                            VehicleAi.command[1] = 32;
                            PageController.launch(entity, command, 0, 0, 0, 0, 0, 0);
                            // It reappears at the off-screen left position, two widths left of 0,
                            // at the height given by position 4.
                            body[5] = VehicleAi.computeTargetPosition(2, entity);
                            body[6] = VehicleAi.computeTargetPosition(4, entity);
                            ++state[4];
                            state[5] = 0;
                        }
                        break;
                    // Rightward legs: step 2 stops near the player (position 6), step 4 at the
                    // player's x (position 5), and step 6 past the right edge (position 3). Firing
                    // steps 3, 5, 8 and 10 sit between the legs and take one update each.
                    case 2:
                    case 4:
                    case 6:
                        EntityState.setFacing(entity, 0);
                        edge = VehicleAi.computeTargetPosition(state[4] == 4 ? 5 : (state[4] == 6 ? 3 : 6), entity);
                        body[26] = 16000;
                        body[27] = 0;
                        if (body[5] >= edge) {
                            // Each edge arrival at steps 6 and 11 counts a lap, and reaching
                            // state[1] jumps to step 12. With state[1]=1 the unit exits after the
                            // first rightward sweep; with 2, after one rightward and one leftward
                            // sweep.
                            if (state[4] == 6 && ++state[6] == state[1]) {
                                state[4] = 12;
                                break;
                            }
                            ++state[4];
                            state[5] = 0;
                        }
                        break;
                    case 3:
                    case 5:
                    case 8:
                    case 10:
                        PageController.fireProjectile(entity, -1, state[3], 0, -1024, false, true);
                        ++state[4];
                        state[5] = 0;
                        break;
                    // Leftward legs mirror the rightward ones: step 7 stops near the player, step
                    // 9 at the player's x, and step 11 past the left edge.
                    case 7:
                    case 9:
                    case 11:
                        EntityState.setFacing(entity, 4);
                        edge = VehicleAi.computeTargetPosition(state[4] == 9 ? 5 : (state[4] == 11 ? 2 : 6), entity);
                        body[26] = -16000;
                        body[27] = 0;
                        if (body[5] <= edge) {
                            if (state[4] == 11) {
                                if (++state[6] == state[1]) {
                                    state[4] = 12;
                                    break;
                                }
                                // Another lap: go back to the first rightward leg
                                state[4] = 2;
                                break;
                            }
                            ++state[4];
                            state[5] = 0;
                        }
                        break;
                    // Final approach. The unit turns against the current facing bit, moves one
                    // unit above the bottom row and launches 24. Step 13 then heads for position 6
                    // at 22400.
                    case 12:
                        EntityState.setFacing(entity, ~body[7] & 4);
                        body[6] = (TileMapLoader.mapHeight - 1 << 10) - 1;
                        VehicleAi.command[1] = 24;
                        PageController.launch(entity, command, 0, 0, 0, 0, 0, 0);
                        ++state[4];
                        state[5] = 0;
                        // falls through: start the final approach in the same update
                    case 13:
                        edge = VehicleAi.computeTargetPosition(6, entity);
                        if ((body[7] & 4) == 0) {
                            body[26] = 22400;
                            if (body[5] > edge) {
                                body[5] = edge;
                            }
                        } else {
                            body[26] = -22400;
                            if (body[5] < edge) {
                                body[5] = edge;
                            }
                        }
                        // As in kind 5, overshooting snaps onto the stop, so this equality ends
                        // the sequence. The counters return to zero, so the next call starts again
                        // at step 0.
                        if (body[5] != edge) break;
                        state[6] = 0;
                        state[5] = 0;
                        state[4] = 0;
                        // 0x1250 clears bits 0x10, 0x40, 0x200 and 0x1000 of body[7].
                        body[7] &= ~0x1250;
                        body[27] = 0;
                        body[26] = 0;
                        PageController.handleEvent(entity, 2, null, 0);
                }
        }
    }

    /**
     * Scans tile columns from the body edge toward facingDir for distance units in the row at
     * body[6]. Returns true at the first column whose tile has a zero collisionData entry, or when
     * hasBlockingTile reports a hit. Returns false when that row is off the map or no column
     * matches.
     */
    private static final boolean isPathBlocked(Object[] entity, int facingDir, int distance) {
        int[] body = (int[])entity[0];
        int[] bounds = EntityState.getBounds(entity);
        int startX = 0;
        int endX = 0;
        int y = 0;
        int deltaX = 0;
        int halfWidth = bounds[2] >> 1;
        // Facing right, the scan runs from x+halfWidth to x+distance; facing left, from x-distance
        // to x-halfWidth. Columns are visited in ascending order either way. For x=5120, width
        // 1024 and distance 2048, columns 5 to 7 are scanned facing right and 3 to 4 facing left.
        startX = body[5] + halfWidth;
        y = body[6];
        deltaX = 1024;
        if ((facingDir & 4) != 0) {
            startX = body[5] - distance;
            deltaX = -1024;
        }
        endX = startX + distance - (bounds[2] >> 1);
        // Shifting by 10 floors to a column index, negative x included. The range is then clamped
        // to the map, and an empty range returns false.
        endX >>= 10;
        startX >>= 10;
        if (startX < 0) {
            startX = 0;
        }
        if (endX >= TileMapLoader.mapWidth) {
            endX = TileMapLoader.mapWidth - 1;
        }
        // y+1 is floored to a tile row; rows outside the map count as not blocked.
        y = y + 1 >> 10;
        if (y < 0 || y >= TileMapLoader.mapHeight) {
            return false;
        }
        // currentX starts at the body x and moves one tile per scanned column in the facing
        // direction. It is passed to hasBlockingTile together with body[6].
        int currentX = body[5];
        // The offset skips entries[levelIndex][13] whole maps of mapHeight by mapWidth cells, then
        // y rows of the map selected.
        int mapOffset = LevelIndex.entries[TileMapLoader.levelIndex][13] * TileMapLoader.mapHeight * TileMapLoader.mapWidth + y * TileMapLoader.mapWidth;
        while (startX <= endX) {
            if (ResourceCache.collisionData[TileMapLoader.tileMap[mapOffset + startX]] == 0 || TileMapLoader.hasBlockingTile(bounds, currentX, body[6])) {
                return true;
            }
            ++startX;
            currentX += deltaX;
        }
        return false;
    }

    /**
     * Returns a stop coordinate in fixed units for a position code. Codes 0 and 1 are the left and
     * right stops, placed one tile plus the width inside the map. Codes 2 and 3 are two widths
     * beyond the left and right edges. Code 4 is a y value built from the map height, the camera's
     * maxBottom and the unit height. Codes 5 and 6 follow the player's x. Codes outside 0 to 6
     * return 0.
     */
    private static final int computeTargetPosition(int stateVal, Object[] entity) {
        int[] bounds = EntityState.getBounds(entity);
        int[] player = null;
        int targetX = 0;
        switch (stateVal) {
            case 0:
                targetX = 1024 + bounds[2];
                break;
            case 1:
                targetX = (TileMapLoader.mapWidth - 1 << 10) - bounds[2];
                break;
            case 2:
                targetX = -(bounds[2] << 1);
                break;
            case 3:
                targetX = (TileMapLoader.mapWidth << 10) + (bounds[2] << 1);
                break;
            case 4:
                targetX = (TileMapLoader.mapHeight << 10) - Camera.toFixedUnits(Camera.maxBottom) + bounds[3];
                break;
            case 5:
            case 6:
                int leftX = VehicleAi.computeTargetPosition(0, entity);
                int rightX = VehicleAi.computeTargetPosition(1, entity);
                targetX = (player = (int[])SceneManager.entityGroups[0][0][0])[5];
                // Position 6 stands four widths back from the player, on the unit's own side. With
                // width 1024, the player at 30000 and the unit at 10000, it gives 25904.
                if (stateVal == 6) {
                    if (((int[])entity[0])[5] < player[5]) {
                        targetX -= bounds[2] << 2;
                    } else {
                        targetX += bounds[2] << 2;
                    }
                }
                // The upper bound is applied last, so it wins on maps too narrow for both bounds.
                // mapWidth 2 and width 1024 give leftX 2048, rightX 0 and a result of 0.
                if (targetX < leftX) {
                    targetX = leftX;
                }
                if (targetX <= rightX) break;
                targetX = rightX;
        }
        return targetX;
    }

    // Reads one typed entry; element 0 of the stored array holds the type.
    public static final void readEntry(int[][] levelData, int idx, DataInputStream stream) throws IOException {
        int type = stream.readByte();
        switch (type) {
            case 1: {
                levelData[idx] = new int[2];
                // Stored in fixed units, so a byte of 2 becomes 2048. The patrol uses it as its
                // look-ahead distance.
                levelData[idx][1] = stream.readUnsignedByte() << 10;
                break;
            }
            case 2: {
                levelData[idx] = new int[2];
                levelData[idx][1] = stream.readInt();
                break;
            }
            case 3: {
                levelData[idx] = new int[2];
                levelData[idx][1] = stream.readByte();
                break;
            }
            case 0: {
                // The command bytes follow the count and come before the four ints, so the reads
                // must stay in this order. With cmdLen 3 the array has 13 slots, and the bytes
                // land in slots 10 to 12.
                int cmdLen = stream.readUnsignedByte();
                levelData[idx] = new int[9 + cmdLen + 1];
                levelData[idx][9] = cmdLen;
                for (int j = 0; j < cmdLen; ++j) {
                    levelData[idx][10 + j] = stream.readUnsignedByte();
                }
                levelData[idx][1] = stream.readInt();
                levelData[idx][2] = stream.readInt();
                levelData[idx][3] = stream.readInt();
                levelData[idx][4] = stream.readInt();
                levelData[idx][5] = stream.readUnsignedByte();
                levelData[idx][6] = stream.readUnsignedByte();
                levelData[idx][7] = stream.readUnsignedShort();
                levelData[idx][8] = stream.readUnsignedShort();
                break;
            }
            case 5: {
                levelData[idx] = new int[13];
                // The lap limit is stored as the byte plus one. Slots 9 to 11 are the step, the
                // timer and the crossing counter, and all start at zero.
                levelData[idx][1] = stream.readByte() + 1;
                levelData[idx][2] = stream.readByte();
                levelData[idx][3] = stream.readByte();
                levelData[idx][4] = stream.readInt();
                levelData[idx][5] = stream.readInt();
                levelData[idx][6] = stream.readByte();
                levelData[idx][7] = stream.readInt();
                levelData[idx][8] = stream.readInt();
                levelData[idx][9] = 0;
                levelData[idx][10] = 0;
                levelData[idx][11] = 0;
                break;
            }
            case 8: {
                levelData[idx] = new int[9];
                // Slots 4 to 6 are the step, the timer and the lap counter of kind 8, all starting
                // at zero. The limit in slot 1 is again the byte plus one.
                levelData[idx][1] = stream.readByte() + 1;
                levelData[idx][2] = stream.readByte();
                levelData[idx][3] = stream.readByte();
                levelData[idx][4] = 0;
                levelData[idx][5] = 0;
                levelData[idx][6] = 0;
                break;
            }
            case 7: {
                levelData[idx] = new int[8];
                // Any nonzero byte becomes 4, the facing-left value that setFacing receives in
                // kind 7. Slot 6 is the step counter.
                levelData[idx][1] = stream.readByte() != 0 ? 4 : 0;
                levelData[idx][2] = stream.readByte();
                levelData[idx][3] = stream.readByte();
                levelData[idx][4] = stream.readByte();
                levelData[idx][5] = stream.readByte();
                levelData[idx][6] = 0;
                break;
            }
            case 4: {
                levelData[idx] = new int[6];
                // Slots 1 and 2 feed fireProjectile, and slot 5 decides whether the unit first
                // turns to the player.
                levelData[idx][1] = stream.readByte();
                levelData[idx][2] = stream.readByte();
                levelData[idx][3] = stream.readByte();
                levelData[idx][4] = stream.readByte();
                levelData[idx][5] = stream.readByte();
                break;
            }
            default:
                // unknown entry types have no array to tag
                throw new NullPointerException();
        }
        int n = idx;
        // The type is written after the switch because each case replaces levelData[idx] with a
        // new array. An unknown type throws before anything is stored.
        levelData[n][0] = type;
    }
}
