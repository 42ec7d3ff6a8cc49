/**
 * Picks an entity's animation frame and facing through EntityState, reading an int state array
 * from slot 0 of the entity array and a type from slot 1 at [2][2]. handleAction maps action
 * codes: 0 runs updateState; 2 runs applyState, except for type 11, which sets state[1] to 1
 * instead; 11 or 12 set frame 10 or 15 and bit 0x800 of state[7]; any other code returns false.
 * Facing comes from horizontal speed state[18] (0 when positive, 4 when negative, kept at zero),
 * except for types 10 and 15.
 */
public final class ActionHandler {
    public static void applyState(Object[] e) {
        int[] state = (int[]) e[0];
        int type = ((int[][]) e[1])[2][2];
        int vx = state[18];
        int vy = state[19];
        int flags = state[7];

        // Bit 0x20 gives frame 1 at zero horizontal speed and frame 0 when moving; without it, a
        // positive state[3] gives frame 5 when vertical speed state[19] is zero or more and frame
        // 3 when it is negative.
        if ((flags & 0x20) != 0) {
            EntityState.setFrame(e, (vx == 0) ? 1 : 0);
        } else if (state[3] > 0) {
            EntityState.setFrame(e, (vy >= 0) ? 5 : 3);
        }

        if (type != 10 && type != 15) {
            if (vx > 0) {
                EntityState.setFacing(e, 0);
            } else if (vx < 0) {
                EntityState.setFacing(e, 4);
            }
        } else {
            // ~v & 4 is 4 when bit 4 of element 7 is clear and 0 when it is set, so these types
            // face opposite to that bit.
            EntityState.setFacing(e, ~((int[]) SceneManager.entityGroups[0][0][0])[7] & 4);
        }
    }

    public static boolean handleAction(Object[] e, int act) {
        boolean ret = true;

        int[] state = (int[]) e[0];

        switch (act) {
            case 0:
                updateState(e);
                break;
            case 2:
                int t = ((int[][]) e[1])[2][2];

                if (t == 11) {
                    state[1] = 1;
                } else {
                    applyState(e);
                }
                break;
            case 11:
                EntityState.setFrame(e, 10);
                state[7] |= 0x800;
                break;
            case 12:
                EntityState.setFrame(e, 15);
                state[7] |= 0x800;
                break;
            default:
                ret = false;
                break;
        }

        return ret;
    }

    private static void updateState(Object[] e) {
        int[] state = (int[]) e[0];
        int type = ((int[][]) e[1])[2][2];
        int vx = state[18];
        int flags = state[7];
        int prevFlags = state[8];
        boolean flag = false;

        // The cases fall through, so all seven listed types set flag; they then react only to bit
        // 0x10 and return before the code below.
        switch (type) {
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
                flag = true;
            default:
                break;
        }

        if (flag) {
            if ((flags & 0x10) != 0) {

                if (type == 10 || type == 15 || type == 12) {
                    EntityState.setFrame(e, 14);

                    return;
                } else if (type == 14) {
                    state[7] = flags & ~0x800;
                }
            }

            return;
        }

        if ((flags & 0x20) != 0) {
            // On the first update where bit 0x20 appears, compared with state[8], this gives frame
            // 12 when state[32] exceeds 1000 and the type test passes, else frame 0.
            if ((prevFlags & 0x20) == 0) {
                EntityState.setFrame(e, (state[32] > 1000 && (type == 7 || type == 6 || type == 9)) ? 12 : 0);
            } else {
                if (vx == 0 && type != 1) {
                    EntityState.setFrame(e, 1);
                } else if (vx != 0 && type != 0) {
                    EntityState.setFrame(e, 0);
                }
            }
        }

        if (type == 10 || type == 15) {
            EntityState.setFacing(e, ~((int[]) SceneManager.entityGroups[0][0][0])[7] & 4);
        } else if (vx > 0) {
            EntityState.setFacing(e, 0);
        } else if (vx < 0) {
            EntityState.setFacing(e, 4);
        }

        // This check runs last so that a non-positive state[2] overrides any frame chosen above.
        if (state[2] <= 0) {
            EntityState.setFrame(e, 11);
        }
    }
}
