/**
 * Class-3 support object, the "throw" item (sprite bank 29), sibling of GameLogic (drop) and
 * ActorController (launch). Its frame list holds the phase: 0 falls in from one screen above next to
 * the player, 1 lands, 2 throws (every live unit in view takes a hit of strength*THROW_DAMAGE and
 * the loader's linked tile actors get button 16), 3 flies off and is removed once out of view.
 * Gameplay layers are frozen while it is active, as for the drop.
 */
public final class ThrownObject {
    public static final int THROW_DAMAGE = 10;
    public static final int THROW_PUSH_X = 8192;
    public static final int THROW_PUSH_Y = -12288;
    private static Object[] hitRecord = {new int[89], null};

    public static void spawn(Object[] entity, int strength, Object[] loader) {
        EntityUpdater.attach(entity, 1, strength, loader);
        int[] state = (int[]) entity[0];
        EntityState.setFrame(entity, 0);
        // Entity 0 of group 0 is the anchor it falls beside.
        Object[] anchor = SceneManager.entityGroups[0][0];
        int[] bounds = EntityState.getBounds(anchor);
        int[] anchorState = (int[]) anchor[0];
        state[5] = anchorState[5] - bounds[2];
        // Starts one screen height above the anchor, in fixed units.
        state[6] = anchorState[6] - Camera.toFixedUnits(GameState2.screenHeight);
        // Field 33 is the landing height, as in ActorController.
        state[33] = anchorState[6];
        state[23] = 0;
        state[22] = 0;
        state[19] = 0;
        state[18] = 0;
        SceneManager.setLayerDisabled(2, true);
        SceneManager.setLayerDisabled(1, true);
        SceneManager.setLayerDisabled(0, true);
    }

    public static void update(Object[] entity, int dt) {
        int[] state = (int[]) entity[0];
        int phase = state[11 + state[9]];
        EntityState.updateFrames(entity, dt);
        EntityState.setFacing(entity, 0);
        if (phase == 0) {
            ActorState2.move(entity, dt);
            // Lands on reaching [33] or on a floor contact, and is clamped so it never ends below
            // [33].
            if (state[6] >= state[33] || (state[7] & 0x20) != 0) {
                if (state[6] > state[33]) state[6] = state[33];
                EntityState.setFrame(entity, 1);
            }
        } else if (phase == 1) {
            if ((state[7] & 0x10) != 0) {
                // Damage is [32] times THROW_DAMAGE, so 3 gives 30.
                hitUnits(entity, state[32] * THROW_DAMAGE);
                EntityUpdater.updateAll(entity, 16);
                EntityState.setFrame(entity, 2);
            }
        } else if (phase == 2) {
            if ((state[7] & 0x10) != 0) {
                EntityState.setFrame(entity, 3);
            }
        } else {
            int[] frame = EntityState.getFrameData(entity);
            // Velocity is reset from the frame every step, so a contact in move stops it for that
            // step only, which the check below sees.
            state[18] = -frame[0];
            state[19] = -frame[1];
            ActorState2.move(entity, dt);
            // A tile contact that stops it also ends it.
            if (!Camera.isInView(entity) || state[18] == 0 && state[19] == 0) {
                // [1] = 1 is the same value hitUnits treats as an entity to skip.
                state[1] = 1;
            }
        }
    }

    /** Sends one hit record, pushing away from the thrower, to every live unit in view. */
    private static void hitUnits(Object[] entity, int damage) {
        int[] state = (int[]) entity[0];
        int[] rec = (int[]) hitRecord[0];
        hitRecord[1] = entity;
        Object[][] units = SceneManager.entityGroups[1];
        for (int i = SceneManager.entityCounts[1] - 1; i > -1; i--) {
            Object[] unit = units[i];
            int[] us = (int[]) unit[0];
            // Skips units with [1] at 1, [2] at 0 or below, bit 1 of [7] clear, or out of view.
            if (us[1] != 1 && us[2] > 0 && (us[7] & 1) != 0 && Camera.isInView(unit)) {
                // The shared record is reused; zeroing the first 9 fields leaves no boxes and no
                // old values.
                for (int k = 0; k < 9; k++) {
                    rec[k] = 0;
                }
                rec[3] = damage;
                // Units left of the thrower are pushed left. The negative y push is upward.
                rec[4] = us[5] < state[5] ? -THROW_PUSH_X : THROW_PUSH_X;
                rec[5] = THROW_PUSH_Y;
                rec[6] = 3;
                // Whether the hit was blocked is ignored.
                Hitbox.takeHit(unit, hitRecord);
            }
        }
    }
}
