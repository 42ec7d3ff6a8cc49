/*
 * Steps, animates and draws entities stored as Object arrays. Slot 0 is an int state array whose
 * element 0 is the type, slots 1 and 2 are optional primary and secondary sprite tables, and slots
 * 3 and 4 are cleared on reset. Each operation switches on the type: type 1 is delegated to
 * ActorState2 and type 2 to EntityLoader, while the other types use LevelLoader and LevelTable
 * data. Frame playback keeps a list in state[10] onward and the current position in state[9], with
 * bit 8 of state[7] marking a change and bit 16 the end of the list.
 */
import javax.microedition.lcdui.Graphics;

public final class EntityState {
    public static int[] defaultBounds = {-512, -512, 1024, 1024};
    public static int hitX;
    public static int hitY;
    private static int[] argBuffer = new int[2];

    /**
     * Returns shared arrays, not copies. For type 2 the last two slots of EntityLoader.bounds are
     * overwritten on every call, so a result that is held onto changes with the next call. Types
     * other than 1, 2 and 3 get defaultBounds.
     */
    public static int[] getBounds(Object[] entity) {
        int[] bounds = defaultBounds;
        int[] state = (int[]) entity[0];
        int type = state[0];

        if (type == 2) {
            EntityLoader.bounds[2] = state[21];
            EntityLoader.bounds[3] = state[22];
            bounds = EntityLoader.bounds;
        } else if (type == 3) {
            // Flag 4 in state[7] is the facing bit; mirrored entities use the second bounds
            // rectangle.
            if ((state[7] & 4) != 0) {
                bounds = CameraSync.bounds[1];
            } else {
                bounds = CameraSync.bounds[0];
            }
        } else if (type == 1) {
            bounds = ActorState2.getBounds(entity);
        }
        return bounds;
    }

    /**
     * Afterwards every state slot is zero except the type and state[7] and state[2], which are
     * both 1, so the facing bit is cleared. Sprite tables are reset but kept.
     */
    public static void resetState(Object[] obj, int newState) {
        for (int i = 3; i < 5; i++) {
            obj[i] = null;
        }
        int[] state = (int[]) obj[0];
        for (int i = state.length - 1; i > -1; i--) {
            state[i] = 0;
        }
        state[0] = newState;
        if (obj[1] != null) {
            SpriteRenderer.reset((int[][]) obj[1]);
        }
        if (obj[2] != null) {
            SpriteRenderer.reset((int[][]) obj[2]);
        }
        state[7] = 1;
        state[2] = 1;
    }

    /**
     * Types 4 through 29 index LevelTable.tables[4] from zero, so type 4 gives entry 0. Other
     * types except 1 return null.
     */
    public static int[] getFrameData(Object[] entity) {
        int type = ((int[]) entity[0])[0];
        int[] result = null;
        if (type >= 4 && type <= 29) {
            result = LevelTable.tables[4][type - 4];
        } else if (type == 1) {
            result = ActorState2.getFrameData(entity);
        }
        return result;
    }

    /**
     * Writes 4-int records for the current frame's parts into the array in results[0]. Parts in
     * tile group 3 go from index 49 on, counted in state[1]. Parts whose group maps to a category
     * (4 to 1, 6 to 0, 5 to 2, 15 to 4, 16 to 6) go from index 9 on, counted in state[0], but only
     * when entityDef[3] is 0 and bit 256 of entityDef[7] is set. Returns the last category
     * recorded, also kept in state[6], or 7 when none is recorded.
     */
    public static int computeMotion(Object[] entity, Object[] results) {
        int motionType = 7;
        int[] state = (int[]) results[0];
        state[0] = 0;
        state[1] = 0;
        state[6] = 7;
        int[][] table = (int[][]) entity[1];
        int groupIdx = table[2][0];
        int seqIdx = table[2][2];
        if (seqIdx == -1) return motionType;
        int[] entityDef = (int[]) entity[0];
        int selectedSeq = LevelLoader.animationFrames[groupIdx][seqIdx][table[0][8]];
        int motionEnum;
        for (int i = 0; i < LevelLoader.framePartCounts[groupIdx][selectedSeq]; i++) {
            int entryIdx = LevelLoader.framePartTiles[groupIdx][selectedSeq][i];
            motionEnum = LevelLoader.tileGroups[groupIdx][entryIdx];
            int typeCategory = 7;
            if (motionEnum == 4) {
                typeCategory = 1;
            } else if (motionEnum == 6) {
                typeCategory = 0;
            } else if (motionEnum == 5) {
                typeCategory = 2;
            } else if (motionEnum == 15) {
                typeCategory = 4;
            } else if (motionEnum == 16) {
                typeCategory = 6;
            }
            int outIdx = -1;
            if (motionEnum == 3) {
                // The index is post-incremented, so the first such part writes at 49 and the
                // second at 53. The block that starts at 9 holds ten records before it reaches 49.
                outIdx = 49 + (state[1]++) * 4;
            } else if (typeCategory != 7 && entityDef[3] == 0 && (entityDef[7] & 256) != 0) {
                state[6] = typeCategory;
                motionType = typeCategory;
                outIdx = 9 + (state[0]++) * 4;
            }
            if (outIdx > -1) {
                state[outIdx + 0] = Camera.toFixedUnits(LevelLoader.framePartX[groupIdx][selectedSeq][i]);
                state[outIdx + 1] = Camera.toFixedUnits(LevelLoader.framePartY[groupIdx][selectedSeq][i]);
                state[outIdx + 2] = Camera.toFixedUnits(LevelLoader.tileX[groupIdx][entryIdx]);
                state[outIdx + 3] = Camera.toFixedUnits(LevelLoader.tileY[groupIdx][entryIdx]);
                // When table[2][3] is -1 the x value is reflected: x 10 with tileX 6 becomes -(10
                // + 6) = -16. This happens before the entity position in entityDef[5] and
                // entityDef[6] is added.
                if (table[2][3] == -1) {
                    state[outIdx + 0] = -(state[outIdx + 0] + state[outIdx + 2]);
                }
                state[outIdx + 0] += entityDef[5];
                state[outIdx + 1] += entityDef[6];
            }
        }
        results[1] = entity;
        return motionType;
    }

    /**
     * Stops at the first part whose tile group equals searchType. It stores that part's offset
     * plus half its tile value, so part x 10 with tileX 6 gives toFixedUnits(13), and x is negated
     * when mirrored. When nothing matches it returns false and leaves hitX and hitY unchanged.
     */
    public static boolean findContact(Object[] entity, int searchType) {
        boolean found = false;
        int[][] table = (int[][]) entity[1];
        int groupIdx = table[2][0];
        int seqIdx = table[2][2];
        if (groupIdx == -1 || seqIdx == -1) return found;
        int selectedSeq = LevelLoader.animationFrames[groupIdx][seqIdx][table[0][8]];
        for (int i = 0; i < LevelLoader.framePartCounts[groupIdx][selectedSeq] && !found; i++) {
            int entryIdx = LevelLoader.framePartTiles[groupIdx][selectedSeq][i];
            int entryType = LevelLoader.tileGroups[groupIdx][entryIdx];
            if (entryType == searchType) {
                hitX = (table[2][3] == -1 ? -1 : 1)
                    * Camera.toFixedUnits(
                        LevelLoader.framePartX[groupIdx][selectedSeq][i]
                        + (LevelLoader.tileX[groupIdx][entryIdx] >> 1));
                hitY = Camera.toFixedUnits(LevelLoader.framePartY[groupIdx][selectedSeq][i]
                    + (LevelLoader.tileY[groupIdx][entryIdx] >> 1));
                found = true;
            }
        }
        return found;
    }

    public static void setFrame(Object[] entity, int frameIndex) {
        // Builds a one-entry list {1, frameIndex} in the reused argBuffer. applyFrame then shows
        // entry 0 of that list.
        argBuffer[0] = 1;
        argBuffer[1] = frameIndex;
        applyFrame(entity, argBuffer, 0, 0);
    }

    /**
     * data[offset] is a count and is followed by that many sequence ids; these are copied into
     * state[10] and state[11] onward, and frameIdx picks which one is shown. Example: data {3, 7,
     * 8, 9} with frameIdx 1 shows sequence 8. updateFrames passes state itself with offset 10, so
     * the copy changes nothing and only the position moves.
     */
    public static void applyFrame(Object[] entity, int[] data, int offset, int frameIdx) {
        int[] state = (int[]) entity[0];
        int type = state[0];
        boolean entityHandled = false;
        if (type == 1) {
            entityHandled = ActorState2.applyFrame(entity, data, offset, frameIdx);
        }
        if (!entityHandled) {
            state[9] = frameIdx;
            state[10] = data[offset + 0];
            for (int i = 0; i < state[10]; i++) {
                state[11 + i] = data[offset + 1 + i];
            }
            int[][] table = (int[][]) entity[1];
            int animId = -1;
            if (type == 1) {
                animId = ActorState2.getAnimId(entity);
            } else if (type >= 4 && type <= 29) {
                animId = getFrameData(entity)[0];
            }
            // For types that have no animation id the list is recorded but the sprite is left as
            // it is. The last argument is -1 when bit 4 of state[7] is set.
            if (animId > -1) {
                int secIdx = 0;
                if (type == 1) {
                    secIdx = ActorState2.getAnimSection(entity);
                }
                SpriteRenderer.setFrame(table, animId, secIdx, state[11 + frameIdx], (state[7] & 4) == 0 ? 1 : -1);
            }
        }
        // -17 clears bit 16, and then bit 8 is set, so every applied frame counts as a change that
        // is not finished.
        state[7] &= -17;
        state[7] |= 8;
    }

    /**
     * Only bit 4 of facingFlags reaches state[7], while the sprite direction is 1 only when
     * facingFlags is exactly 0. The secondary table is updated only when a primary table exists.
     * Returns the updated flag word.
     */
    public static int setFacing(Object[] entity, int facingFlags) {
        int[] state = (int[]) entity[0];
        state[7] &= -5;
        state[7] |= facingFlags & 4;
        if (entity[1] != null) {
            int[][] table = (int[][]) entity[1];
            table[2][3] = facingFlags == 0 ? 1 : -1;
            if (entity[2] != null) {
                table = (int[][]) entity[2];
                table[2][3] = facingFlags == 0 ? 1 : -1;
            }
        }
        return state[7];
    }

    public static int advance(Object[] entity, int deltaTime, int keyState, int keyEvents) {
        int[] state = (int[]) entity[0];
        int type = state[0];
        if (type == 2) {
            EntityLoader.update(entity);
            return deltaTime;
        }
        if (type == 3) {
            return deltaTime;
        }
        // state[8] keeps the flag word from before this tick.
        state[8] = state[7];
        switch (state[0]) {
        case 1:
            ActorState2.beginUpdate(entity, true);
            break;
        }
        deltaTime = tickFrames(entity, deltaTime, keyState, keyEvents);
        // state[4] is added to the drawn x. While state[3] is positive and bit 32 is set, state[4]
        // swings across zero, and once small it alternates: with deltaTime 2, a value of 1 gives 1
        // - 80 = -79, clamped to -1, and then -1 + 80 = 79, clamped to 1.
        if (state[3] > 0 && (state[7] & 32) != 0) {
            if (state[4] > 0) {
                state[4] -= deltaTime * 40;
                if (state[4] <= 0) state[4] = -1;
            } else {
                state[4] += deltaTime * 40;
                if (state[4] >= 0) state[4] = 1;
            }
        }
        return deltaTime;
    }

    /**
     * Type 1 may take over. Otherwise bits 8 and 16 are cleared and the sprites advance. When
     * table[1] is null, or table[0][0] is 0 after the advance, the list steps forward one place,
     * clamped at its last entry, and bit 16 is set only when no next entry existed. Example: with
     * count 3, position 1 moves to 2, and the next step stays at 2 and sets bit 16. A null primary
     * table changes nothing.
     */
    public static void updateFrames(Object[] entity, int deltaTime) {
        int[] state = (int[]) entity[0];
        boolean entityHandled = false;
        switch (state[0]) {
        case 1:
            entityHandled = ActorState2.updateFrames(entity, deltaTime);
            break;
        }
        if (!entityHandled) {
            state[7] &= -25;
            int[][] table = (int[][]) entity[1];
            int prevSeqIdx = 0;
            boolean animFinished = table != null;
            if (table != null) {
                if (table[1] != null) {
                    prevSeqIdx = table[0][8];
                    animFinished = false;
                }
                SpriteRenderer.advanceFrame(table, deltaTime);
                if (table[1] != null) {
                    if (prevSeqIdx != table[0][8]) {
                        state[7] |= 8;
                    }
                    if (table[0][0] == 0) {
                        animFinished = true;
                    }
                }
                if (entity[2] != null) {
                    table = (int[][]) entity[2];
                    SpriteRenderer.advanceFrame(table, deltaTime);
                }
            }
            if (animFinished) {
                int nextFrame = state[9] + 1;
                int frameCount = state[10];
                animFinished = nextFrame >= frameCount;
                if (nextFrame >= frameCount) {
                    nextFrame = frameCount - 1;
                }
                applyFrame(entity, state, 10, nextFrame);
            }
            state[7] &= -17;
            if (animFinished) {
                state[7] |= 16;
            }
        }
    }

    private static int tickFrames(Object[] entity, int deltaTime, int keyState, int keyEvents) {
        int[] state = (int[]) entity[0];
        int type = state[0];
        // Types 4 to 28 set state[1] to 1 once bits 16 and 64 of state[7] are both set (80). Other
        // types besides 1 count state[3] down to a floor of 0. applyTimer changes deltaTime only
        // for type 1, which never reaches that branch.
        if (type >= 4 && type < 29) {
            updateFrames(entity, deltaTime);
            if ((state[7] & 80) == 80) {
                state[1] = 1;
            }
        } else if (type == 1) {
            deltaTime = ActorState2.tick(entity, deltaTime, keyState, keyEvents);
        } else {
            state[3] -= deltaTime;
            if (state[3] < 0) {
                state[3] = 0;
            }
            deltaTime = applyTimer(entity, deltaTime);
            updateFrames(entity, deltaTime);
        }
        return deltaTime;
    }

    private static int applyTimer(Object[] entity, int deltaTime) {
        switch (((int[]) entity[0])[0]) {
        case 1:
            deltaTime = ActorState2.applyTimer(entity, deltaTime);
            break;
        }
        return deltaTime;
    }

    public static void playEvent(Object[] entity, int event, Object syntheticData, int keyParam) {
        int type = ((int[]) entity[0])[0];
        // Types 4 to 28 go to ActorState.applyInput without syntheticData. Types other than these
        // and 1 ignore the event.
        if (type >= 4 && type < 29) {
            ActorState.applyInput(entity, event, keyParam);
        } else if (type == 1) {
            ActorState2.playEvent(entity, event, syntheticData, keyParam);
        }
    }

    public static void draw(Object[] obj, Graphics g) {
        int[] state = (int[]) obj[0];
        // The world position in state[5] and state[6] is taken relative to the camera, converted
        // to screen units and shifted by the view origin and anchor. The secondary table is
        // painted first, so the primary table covers it.
        int drawX = Camera.viewLeft + state[4]
            + Camera.anchorX + Camera.toScreenUnits(state[5] - Camera.currentX);
        int drawY = Camera.viewTop + Camera.anchorY + Camera.toScreenUnits(state[6] - Camera.currentY);
        int[][] table;
        if ((table = (int[][]) obj[2]) != null) {
            SpriteRenderer.paintAt(table, g, drawX, drawY);
        }
        if ((table = (int[][]) obj[1]) != null) {
            SpriteRenderer.paintAt(table, g, drawX, drawY);
        }
        if (state[0] == 1) {
            ActorState2.draw(obj, g, drawX, drawY);
        }
    }
}
