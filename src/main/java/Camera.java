/**
 * Tracks a 2D camera in fixed-point world units, 128 per screen unit as toScreenUnits shows, and
 * converts world coordinates to screen positions. setTarget jumps straight to a clamped position.
 * setClampedTarget only records a clamped target and sets flag value 2 in dirtyFlags, so later
 * animateToTarget calls move currentX/currentY toward it at a rate bounded by elapsed time. Every
 * change of the current position sets flag value 1. clampPosition keeps a view of maxRight by
 * maxBottom screen units, with the camera point drawn at anchorX/anchorY, inside the world bounds,
 * and isInView tests an entity's box against that screen area.
 */
public final class Camera 
{

    /**
     * Bit flags: value 1 is set whenever the current position changes and is never cleared in this
     * class; value 2 means an animation toward targetX/targetY is pending.
     */
    public static byte dirtyFlags;
    /**
     * Screen x at which currentX is drawn; getOffsetPosition adds it to every converted x, and
     * clampPosition uses it as the view's width left of the camera point.
     */
    public static int anchorX;
    /**
     * Rightmost screen coordinate of the view; it bounds the visibility test in isInView, and
     * maxRight minus anchorX is the view's width right of the camera point in clampPosition.
     */
    public static int maxRight;
    public static int anchorY;
    public static int maxBottom;
    public static int worldMinY;
    public static int worldMaxX;
    public static int worldMaxY;
    /**
     * Current camera position in fixed world units, changed only through setCurrentPosition.
     */
    public static int currentX;
    public static int paintedX;
    public static int targetX;
    public static int currentY;
    public static int paintedY;
    public static int worldMinX;
    public static int viewLeft;
    public static int targetY;
    public static int viewTop;

    private static void setCurrentPosition(
        final int x, 
        final int y) 
    {
        final int oldX = Camera.currentX;
        final int oldY = Camera.currentY;
        // Comparing first leaves the dirty flag unchanged when a call repeats the same position.
        if (oldX != x) 
        {
            Camera.currentX = x;
            Camera.dirtyFlags |= 1;
        }
        if (oldY != y) 
        {
            Camera.currentY = y;
            Camera.dirtyFlags |= 1;
        }
    }

    public static void setTarget(
        final int x, 
        final int y)
    {
        final int clampedX = Camera.clampPosition(x, true);
        final int clampedY = Camera.clampPosition(y, false);
        Camera.setCurrentPosition(clampedX, clampedY);
        Camera.targetX = clampedX;
        Camera.targetY = clampedY;
        // Clearing flag value 2 cancels any animation started by setClampedTarget, since current
        // already equals target.
        Camera.dirtyFlags &= -3;
        return;
    }

    public static void setClampedTarget(
        final int x,
        final int y)
    {
        final int clampedX = Camera.clampPosition(x, true);
        final int clampedY = Camera.clampPosition(y, false);
        final int oldX = Camera.currentX;
        final int oldY = Camera.currentY;
        Camera.targetX = clampedX;
        Camera.targetY = clampedY;
        byte flags = Camera.dirtyFlags;
        flags &= -3;
        // Flags 1 and 2 are raised only when there is distance to cover, so a target equal to the
        // current position starts no animation.
        if (oldX != clampedX || oldY != clampedY) 
        {
            flags |= 3;
        }
        Camera.dirtyFlags = flags;
        return;
    }

    public static void animateToTarget(
        final int elapsedMillis) 
    {
        final byte flags = Camera.dirtyFlags;
        if ((flags & 2) != 0) 
        {
            final int fromX = Camera.currentX;
            final int fromY = Camera.currentY;
            final int toX = Camera.targetX;
            final int toY = Camera.targetY;
            // At 8192 fixed units per second, 125 ms gives maxStep 1024, which toScreenUnits maps
            // to 8 screen units.
            final int maxStep = elapsedMillis * 8192 / 1000;
            int stepX = toX - fromX;
            int stepY = toY - fromY;
            final int absX = (stepX < 0) ? (-stepX) : stepX;
            final int absY = (stepY < 0) ? (-stepY) : stepY;
            // vertical distance counts double when limiting the step
            final int distance = absX + (absY << 1);
            if (distance > maxStep) 
            {
                // Example: stepX 3000, stepY 1000 and maxStep 1024 give distance 5000, stepX
                // 3000*1024/5000 = 614 and stepY (2000*1024/5000 = 409) >> 1 = 204; the long casts
                // keep the products from overflowing int.
                stepX = (int)((long)stepX * maxStep / distance);
                final int doubledY = stepY << 1;
                stepY = (int)((long)doubledY * maxStep / distance);
                stepY >>= 1;
            }
            final int newX = fromX + stepX;
            final int newY = fromY + stepY;
            Camera.setCurrentPosition(newX, newY);
            // The animation ends only on an exact match; the last step lands there because once
            // the distance fits within maxStep the step is taken whole.
            if (newX == toX && newY == toY) 
            {
                Camera.dirtyFlags = (byte)(flags & -3);
            }
        }
        return;
    }

    public static boolean isInView(
        final Object[] objects) 
    {
        boolean visible = false;
        // objects[0] holds the entity's int data, with world x at index 5 and y at index 6; bounds
        // gives offsets at 0 and 1 and width and height at 2 and 3.
        final int[] position = (int[])objects[0];
        final int[] bounds = EntityState.getBounds(objects);
        if (bounds == null) 
        {
            return false;
        }
        final int left = position[5] + bounds[0];
        final int top = position[6] + bounds[1];
        // The box counts as visible unless it lies wholly left, right, above or below the
        // 0..maxRight by 0..maxBottom screen area; touching an edge still counts.
        if (Camera.getOffsetPosition(left, true) <= Camera.maxRight
                && Camera.getOffsetPosition(left + bounds[2], true) >= 0
                && Camera.getOffsetPosition(top, false) <= Camera.maxBottom
                && Camera.getOffsetPosition(top + bounds[3], false) >= 0) 
        {
            visible = true;
        }
        return visible;
    }

    public static int toScreenUnits(
        final int value) 
    {
        // Divides by 128 through the shift, rounding toward negative infinity, so 1024 maps to 8
        // and -1 maps to -1.
        return value * 8 >> 10;
    }

    public static int toFixedUnits(
        final int value)
    {
        // Multiplies by 128; the shift overflows int once the input's magnitude reaches 2^21.
        return (value << 10) / 8;
    }

    /**
     * Maps a world coordinate to screen space relative to the current camera position, shifted by
     * anchorX horizontally or anchorY vertically.
     */
    public static int getOffsetPosition(
        final int value, 
        final boolean horizontal)
    {
        int current = Camera.currentY;
        int base = Camera.anchorY;
        if (horizontal) 
        {
            current = Camera.currentX;
            base = Camera.anchorX;
        }
        // Example: value 2560 with currentX 1280 and anchorX 120 gives 1280 / 128 = 10, so screen
        // x 130.
        final int offset = Camera.toScreenUnits(value - current);
        return offset + base;
    }

    public static int clampPosition(
        final int value, 
        final boolean horizontal) 
    {
        int result = value;
        int base = Camera.anchorY;
        int size = Camera.maxBottom;
        int lower = Camera.worldMinY;
        int upper = Camera.worldMaxY;
        if (horizontal) 
        {
            base = Camera.anchorX;
            size = Camera.maxRight;
            lower = Camera.worldMinX;
            upper = Camera.worldMaxX;
        }
        // Example: anchorX 120, maxRight 240, worldMinX 0 and worldMaxX 100000 give the range
        // 15360..84640, so neither view edge passes the world bounds.
        lower += Camera.toFixedUnits(base);
        upper -= Camera.toFixedUnits(size - base);
        if (result > upper) 
        {
            result = upper;
        }
        // The lower bound is checked last, so when the world is smaller than the view and lower
        // exceeds upper, the result is lower.
        if (result < lower) 
        {
            result = lower;
        }
        return result;
    }
}
