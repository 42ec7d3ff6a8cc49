import java.io.DataInputStream;
import java.io.IOException;

public final class PathFollower
{
    /** Load path data from a DataInputStream into a state slot. */
    public static void readPath(Object[] state, int slot, DataInputStream dis)
        throws IOException
    {
        // Any nonzero flag byte marks the path as looping, setting bit 2 of path[2]; bit 1 of
        // path[2] holds the ping-pong direction.
        int flags = dis.readByte();
        int points = dis.readByte();
        // Layout is [count, current index, flags] followed by one x,y pair per waypoint, so 2
        // points need 7 ints.
        int[] path = new int[3 + points * 2];
        path[2] = 0;
        path[1] = 0;
        state[slot] = path;
        if(flags != 0)
            path[2] |= 2;
        path[0] = points;
        int offset = 3;
        for(int i = 0; i < points; i++)
        {
            // Shifting left by 10 then dividing by 8 scales each unsigned coordinate by 128, so 3
            // becomes 384.
            path[offset + 0] = (dis.readUnsignedShort() << 10) / 8;
            path[offset + 1] = (dis.readUnsignedShort() << 10) / 8;
            offset += 2;
        }

    }

    /**
     * Advance an entity along its path toward its current waypoint.
     * Moves the entity toward the waypoint; when it arrives, the waypoint
     * index either wraps around (looping path) or reverses direction at the ends.
     */
    public static void advance(int[] path, int speed, Object[] entityState)
    {
        int[] entity = (int[])entityState[0];
        int[] frame = EntityState.getFrameData(entityState);
        // While frame[4] is nonzero the entity only moves if bit 0x20 of entity[7] is set.
        if((entity[7] & 0x20) == 0 && frame[4] != 0)
        {

        } else
        if(moveTowardTarget(path, speed, entityState))
        {
            int targetCount = path[0];
            if(targetCount > 1)
            {
                int index = path[1];
                if((path[2] & 2) != 0)
                {
                    // A looping path wraps from the last waypoint back to index 0.
                    path[1] = (index + 1) % targetCount;
                } else
                {
                    // Bit 1 of path[2] flips at either end, so a 3-point path visits 0,1,2,1,0,1
                    // and so on.
                    if(index == targetCount - 1)
                        path[2] |= 1;
                    else
                    if(index == 0)
                        path[2] &= -2;
                    // Adds 1 while bit 1 is clear and subtracts 1 while it is set.
                    path[1] += 1 - ((path[2] & 1) << 1);
                }
            }
        }
    }

    /**
     * Step the entity toward the current waypoint. Returns true when the waypoint
     * is reached (velocity is then cleared), false while still on the way.
     */
    private static boolean moveTowardTarget(int[] path, int speed, Object[] entityState)
    {
        int[] entity = (int[])entityState[0];
        int[] frame = EntityState.getFrameData(entityState);
        int wpOffset = 3 + path[1] * 2;
        int targetX = path[wpOffset + 0];
        int targetY = path[wpOffset + 1];
        // A nonzero frame[4] keeps the current y, so only x is moved toward the waypoint.
        if(frame[4] != 0)
            targetY = entity[6];
        int dx = targetX - entity[5];
        int dy = targetY - entity[6];
        // Distance is the larger of |dx| and |dy|, a Chebyshev distance rather than a Euclidean
        // one.
        int distVal = dx;
        if(distVal < 0)
            distVal = -distVal;
        if(distVal < -dy)
            distVal = -dy;
        else
        if(distVal < dy)
            distVal = dy;
        if(distVal > 0)
        {
            // Velocity is scaled so its larger component equals frame[0]; long math keeps
            // dx*frame[0] from overflowing.
            entity[18] = (int)(((long) dx * (long) frame[0]) / distVal);
            entity[19] = (int)(((long) dy * (long) frame[0]) / distVal);
            // Speed is per thousand, so a velocity of 2000 with speed 500 gives a step of 1000.
            int stepX = (entity[18] * speed) / 1000;
            int stepY = (entity[19] * speed) / 1000;
            int stepVal = stepX;
            if(stepVal < 0)
                stepVal = -stepVal;
            if(stepVal < -stepY)
                stepVal = -stepY;
            else
            if(stepVal < stepY)
                stepVal = stepY;
            // Snaps onto the waypoint instead of overshooting when the step would reach or pass
            // it.
            if(stepVal >= distVal)
            {
                entity[5] = targetX;
                entity[6] = targetY;
                entity[19] = 0;
                entity[18] = 0;
                return true;
            } else
            {
                entity[5] += stepX;
                entity[6] += stepY;
                return false;
            }
        }
        // A zero distance counts as already arrived.
        return true;
    }
}
