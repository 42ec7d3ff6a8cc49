/*
 * Draws board units and cursors and keeps each unit's frame in step with its state. unit[0]
 * selects the kind, unit[24] the frame and unit[18] onward the flags; refreshStatus turns those
 * flags into a frame, and unpackFlags restores three of them from a packed bit field. Link slots
 * at unit[3] to unit[10] index LevelController.links.
 */
import javax.microedition.lcdui.Graphics;

public final class UnitState {

	public static final void drawPiece(int[] unit, Graphics g, int scrollX, int scrollY)
	{
		Sprite pieceImg = null;

		// The kind picks the image set and unit[24] the frame; kind 2 maps it through
		// pingPongFrames, so frames run 0, 1, 2, 1.
		switch (unit[0]) {
		case 1:
			pieceImg = LevelController.idleImages[unit[24]];
			break;
		case 2:
			pieceImg = LevelController.stepImages[pingPongFrames[unit[24]]];
			break;
		case 3:
			pieceImg = LevelController.jumpImages[unit[24]];
			break;
		}

		pieceImg.draw(
			g,
			scrollX + unit[1],
			scrollY + unit[2],
			Graphics.HCENTER | Graphics.VCENTER);
	}

	public static final void drawCursor(int[] unit, Graphics g, int scrollX, int scrollY)
	{
		LevelController.cursorImage.draw(
			g,
			scrollX + unit[1],
			scrollY + unit[2],
			Graphics.HCENTER | Graphics.VCENTER);
	}

	// Returns the first of the 8 link slots whose link touches targetIdx, or 8 if none does.
	public static final int findMatchingSlot(int nodeIdx, int targetIdx)
	{
		final int[] nodeArray = LevelController.sprites[nodeIdx];

		for (int i=0; i!=8; ++i)
			if(   nodeArray[3 + i] != -1
			&& (  LevelController.links[ nodeArray[3 + i] ][3] == targetIdx ||
					LevelController.links[ nodeArray[3 + i] ][7] == targetIdx ))
				return i;

		return 8;
	}

	public static final void advanceFrame(int[] unit, int dt)
	{
		// Only kind 2 animates, one step per 250 ms over the four ping-pong entries.
		if (unit[0] == 2) {
			unit[25] -= dt;
			if (unit[25] <= 0) {
				unit[24] = ((unit[24] + 1) % pingPongFrames.length);
				unit[25] += 250;
			}
		}
	}

	public static final boolean canPlaceAt(int[] unit, int idx)
	{
		int linkId = unit[3 + idx];
		if (linkId == -1)
			return false;

		int[] link = LevelController.links[linkId];

		// A slot allows placement only if it holds a link whose link[8] is at most 0 and link[9]
		// at least 1024.
		return !(link[8] > 0 || link[9] < 1024);
	}

	public static final void setFrame(int[] unit, int frame)
	{
		unit[24] = frame;
	}

	public static final void refreshStatus(int[] unit)
	{
		int activeCount = 0;

		for (int i = 0; i != unit[23]; ++i)
			if (unit[18 + i] != 0)
				++activeCount;

		// For example, with unit[23] 3 and flags 1, 0, 1 the result is 1; all three set gives 2.
		final int activityFlags =  activeCount == unit[23] ?
				2 : activeCount != 0 ?
				1 : 0;

		switch(unit[0]) {
		case 1:
			setFrame(unit, activityFlags);
			break;
		case 3:
			setFrame(unit, activityFlags == 2 ? 1 : 0);
			break;
		}
	}

	public static final void packFlags(int[] mineVector, int[] packedVector, int start)
	{
		int flags = 0;

		// Flags 1, 0, 1 pack to binary 101 = 5.
		for (int i=0; i!=3; ++i)
			if (mineVector[18 + i] != 0)
				flags |= (1 << i);

		packedVector[start] = flags;
	}

	public static final void unpackFlags(int[] mineVector, int[] packedVector, int start)
	{
		for (int i=0; i!=3; ++i)
			mineVector[18 + i] = ((packedVector[start] & (1 << i)) != 0 ? 1 : 0);

		refreshStatus(mineVector);
	}

	public static final int[] pingPongFrames = new int[] {
		0,
		1,
		2,
		1,
	};
}
