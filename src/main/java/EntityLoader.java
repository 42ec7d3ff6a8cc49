/*
 * Reads trigger entities from a stream and fires their events when the hero entity touches them.
 * Each trigger keeps its settings in state[15..22] and two flag bits in state[7]: bit 1 means
 * armed, 0x40 means already used, and 0x80 means touched during this update. interact() records
 * the touch by setting 0x80 and storing the trigger in hero slot 4. update() then either activates
 * the trigger or re-arms it once the hero has left. activate() runs the action chosen by state[15]
 * and clears bit 1, unless the action is not handled.
 */
import java.io.DataInputStream;
import java.io.IOException;

/** Action for entity level attribute table. */
public final class EntityLoader {
    public static int[] bounds = { 0, 0, 1024, 1024 };

    public static void readState (Object[] entity, DataInputStream in) throws IOException {
        // Positions are read as unsigned shorts and shifted left by 10, so they are stored at 1024
        // units per step; a stored 3 becomes 3072. Clearing 0x40 lets a freshly read trigger fire
        // again.
        EntityState.resetState (entity, 2);
        int[] state = (int[])entity[0];
        state[15] = in.readUnsignedByte();
        state[16] = in.readUnsignedByte();
        state[17] = in.readUnsignedByte();
        state[18] = in.readUnsignedByte();
        state[19] = in.readUnsignedByte();
        state[20] = in.readUnsignedByte();
        state[5] = in.readUnsignedShort() << 10;
        state[6] = in.readUnsignedShort() << 10;
        state[21] = in.readUnsignedByte() << 10;
        state[22] = in.readUnsignedByte() << 10;
        state[7] = state[7] & ~0x40;
        EntityState.setFrame (entity, 0);
    }

    public static void interact (Object[] entity, Object[] other) {
        int[] state = (int[])entity[0];
        int loaderState = state[15];
        // Only armed triggers with state[15] below 7 react to a touch.
        if (loaderState < 7 && (state[7] & 1) != 0) {
            if (other == SceneManager.entityGroups[0][0]) {
                state[7] = state[7] | 0x80;
                // update() tests this slot to decide whether the hero is standing on the trigger.
                other[4] = entity;
            } else {
                // For any other toucher, only a type 0 trigger with state[17] zero acts: it sets
                // the toucher's state[1] and sends event 10 to the hero.
                if (loaderState == 0 && state[17] == 0) {
                    ((int[])(other[0]))[1] = 1;
                    UnitAi.onEvent (SceneManager.entityGroups[0][0], 10, other);
                }
                return;
            }
        }
    }

    public static void update (Object[] entity) {
        int[] state = (int[])entity[0];

        if (state[15] < 7 && (state[7] & 1) != 0) {
            int loaderState = state[15];
            int uniqueId = state[16];
            // Types 0 and 6 with a nonzero id wait while any group 1 entity has that id in
            // state[34], and fire as soon as none does.
            if (uniqueId != 0 && (loaderState == 0 || loaderState == 6)) {
                // Wait while an entity of group 1 still carries this id.
                Object[][] itemEntities = SceneManager.entityGroups[1];
                for (int k = 0, cnt = SceneManager.entityCounts[1]; k < cnt; k++) {
                    if (((int[])itemEntities[k][0])[34] == uniqueId) {
                        return;
                    }
                }
                activate (entity);
                return;
            }
            // If the trigger is unused and the hero points at it, it fires. If it is used but was
            // not touched in this update (marks exactly 0x40), it re-arms and drops the hero's
            // link. At 0xC0 the hero is still on it and nothing happens.
            int marks = state[7] & 0xc0;
            if ((marks & 0x40) == 0
                    && SceneManager.entityGroups[0][0][4] == entity) {
                activate (entity);
            } else if (marks == 0x40) {
                state[7] &= ~0x40;
                if (SceneManager.entityGroups[0][0][4] == entity) {
                    SceneManager.entityGroups[0][0][4] = null;
                }
            }
            // Cleared on every update, so interact() has to set it again for each touch.
            state[7] &= ~0x80;
            return;
        }
    }

    /** Sets the scene index to state - 1. State 0 sets value 46 of the hero
     * if it is unset; other states start a randomly chosen scene. */
    public static void changeState (int state) {
        // State 0 gives level mode -1; state 3 gives level mode 2.
        SceneManager2.levelMode = state - 1;
        if (SceneManager2.levelMode == -1) {
            int[] heroState = (int[])SceneManager.entityGroups[0][0][0];
            if (heroState[46] == 0) {
                heroState[46] = 1000;
            }
            return;
        }
        SceneManager2.playSound (721486083 + Utils.randomInt (3));
        SceneManager2.screen = 5;
        GameState2.setSoftKeys (9);
        GameHud.startText ("");
    }

    /** Runs the event of this entity and marks it as used. */
    private static void activate (Object[] entity) {
        int[] state = (int[])entity[0];
        // Sets the used mark before dispatching, so update() will not fire this trigger again
        // until the hero leaves it.
        state[7] = state[7] | 0x40;

        int loaderState = state[15];
        int uniqueId = state[16];

        Object[] hero = SceneManager.entityGroups[0][0];
        hero[4] = entity;
        if (loaderState == 0) {
            changeState (state[17]);
        } else if (loaderState == 6 && uniqueId != 0) {
            for (int k = 0, cnt = SceneManager.entityCounts[6]; k < cnt; k++) {
                Object[] tileAttr = SceneManager.entityGroups[6][k];
                if (((int[])tileAttr[0])[15] == uniqueId) {
                    ActorState.applyInput (tileAttr, 18, uniqueId);
                }
            }
            for (int k = 0, cnt = SceneManager.entityCounts[7]; k < cnt; k++) {
                Object[] warper = SceneManager.entityGroups[7][k];
                if (warper != entity) {
                    int[] warperState = (int[])warper[0];
                    if (warperState[0] == 2 && warperState[16] == uniqueId) {
                        warperState[15] = state[17];
                    }
                }
            }
        } else if (loaderState == 1) {
            TileMapLoader.setTileAttribute (state[17], state[18]);
            for (int k = 0, cnt = SceneManager.entityCounts[6]; k < cnt; k++) {
                Object[] tileAttr = SceneManager.entityGroups[6][k];
                ActorState.applyInput (tileAttr, 16, state[19]);
            }
        } else {
            // Unhandled types return here and keep bit 1, so they stay armed.
            return;
        }
        state[7] = state[7] & ~1;
    }

}
