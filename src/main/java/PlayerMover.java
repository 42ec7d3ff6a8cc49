/** Creates new characters. */
public final class PlayerMover {

    public static void initFromTable (Object[] entity, int uid, boolean playerSide) {
        int[] prototype = LevelTable.tables[0][uid];

        // Table rows map to class id uid + 92 for an enemy shot, or uid + 72 for the player's side.
        int controller = uid + 92;
        if (playerSide) {
            controller -= 20;
        }

        ActorState2.init (entity, controller);
        int[] state = (int[])entity[0];
        state[2] = prototype[14];
        // The attack time is kept at 1 or more so the first tick does not expire it at once.
        if (state[2] < 1) {
            state[2] = 1;
        }
        
        EntityState.setFrame (entity, 0);
    }
    
    /** Fills the hit record entityB from the movement values of
     * entityA, scaled by the table row of entityA. */
    public static void fillHitInfo (Object[] entityA, Object[] entityB) {
        int[] stateA = (int[])(entityA[0]);
        int[] stateB = (int[])(entityB[0]);

        for (int k = 0; k < 9; k++) {
            stateB[k] = 0;
        }
        stateB[8] = 1000;
        // The 0x100 flag is set on entityA before the motion is computed.
        stateA[7] |= 0x100;
        EntityState.computeMotion (entityA, entityB);

        if (stateB[6] != 6) {
            stateB[6] = 3;
        }
        
        long movementX = stateA[18];
        long movementY = stateA[19];
        int[] tableRow = EntityState.getFrameData (entityA);
        stateB[3] = tableRow[7];
        // Movement is scaled by a row factor in units of 1024, for example 2048 times 512 gives
        // 1024.
        stateB[4] = (int)(movementX * tableRow[9] >> 10);
        stateB[5] = (int)(movementY * tableRow[10] >> 10);
        // Keep at least a unit step in the direction of movement.
        if (stateB[4] == 0) {
            if (movementX < 0) {
                stateB[4] = -1;
            } else if (movementX > 0) {
                stateB[4] = 1;
            }
        }
        if (stateB[5] == 0) {
            if (movementY < 0) {
                stateB[5] = -1;
            } else if (movementY > 0) {
                stateB[5] = 1;
            }
        }
    }

    /** Sets the attack frame and, if the table row names a shot, spawns it at
     * the entity's position. */
    public static void burst (Object[] entity, boolean blocked) {
        int[] state = (int[])entity[0];
        int[] entityState = EntityState.getFrameData (entity);
        int animType;
        if (entityState[14] == 0
                && (animType = ((int[][])(entity[1]))[2][2]) == 0) {
            if (blocked && animType != 2) {
                EntityState.setFrame (entity, 2);
            } else if (!blocked && animType != 1) {
                EntityState.setFrame (entity, 1);
            }
            int shotType = entityState[13];
            if (shotType > -1) {
                // The slot count grows with no bound check, so group 2 must have room for the new
                // weapon.
                Object[] weapon = SceneManager.entityGroups[2][SceneManager.entityCounts[2]++];
                int[] weaponState = (int[])weapon[0];
                initFromTable (weapon, shotType, false);
                weaponState[5] = state[5];
                weaponState[6] = state[6];
            }
        }
    }

    public static void tick (Object[] entity, int screenTime) {
        int[] state = (int[])entity[0];
        int frame = ((int[][])(entity[1]))[2][2];
        if (frame == 0) {
            ActorState2.move (entity, screenTime);
        }
        if (UnitAi.isFarFrom (SceneManager.entityGroups[0][0], entity)) {
            state[1] = 1;
        }
        EntityState.updateFrames (entity, screenTime);

        // A non-idle frame that has flag 0x10 set removes the entity.
        if (frame != 0 && (state[7] & 0x10) != 0) {
            state[1] = 1;
        }
        // Count down the attack time and switch frames when it runs out.
        int[] animRow = EntityState.getFrameData (entity);
        if (frame == 0 && animRow[14] != 0) {
            // A row with a nonzero value 14 counts word 2 down and switches to frame 1 once it
            // drops below 1.
            state[2] -= screenTime;
            if (state[2] < 1) {
                EntityState.setFrame (entity, 1);
            }
        }
    }

}
