/*
 * Shows a marker sprite and a health bar for the hero's current target, taken from hero[3] of
 * entityGroups[0][0]. update runs each frame. It measures the sprite once, converts the target
 * position to screen coordinates through Camera and uses canFire to decide whether the target
 * counts. When the target is off screen, it pins the marker to the nearest screen edge with a pose
 * for that edge. paint draws from the screenX, screenY, hide flags and lastBody that update left
 * behind, so update must run before paint.
 */
import javax.microedition.lcdui.Graphics;

public final class Flags
{
	/**
	 * 1 top edge, 2 bottom, 3 left, 4 right, 5 on screen; 0 is the resting pose after the pose 5
	 * animation.
	 */
	public static byte pose;
	public static int[][] frames;

	public static Object[] lastBody;
	/**
	 * update calls setBody only while this is zero or less.
	 */
	public static int spriteHeight;
	public static int screenX;
	public static int screenY;
	public static boolean spriteHidden;
	public static boolean barHidden;

	static
	{
		frames = new int[][] {new int[12], null, new int[4]};
		// Both stay hidden until an update finds a target.
		spriteHidden = barHidden = true;
	}

	/**
	 * True only when the hero has a target whose body[1] is not 1 and whose body[2] is above zero,
	 * and the hero mode is 0 to 4.
	 */
	private static boolean canFire()
	{
		Object[] hero = SceneManager.entityGroups[0][0];

		int heroState[] = (int[]) hero[0];
		Object[] target = (Object[]) hero[3];

		if (target == null)
		{
			return false;
		}

		// Check the target's health.
		int[] bodyValues = (int[]) target[0];
		if (bodyValues[1] == 1 || bodyValues[2] <= 0)
		{
			return false;
		}

		switch (heroState[33])
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			break;

		default:
			return false;
		}

		return true;
	}

	public static void update(int timeStep)
	{
		Object[] hero = SceneManager.entityGroups[0][0];

		int[] heroState = (int[]) hero[0];
		Object[] target = (Object[]) hero[3];
		int heroMode = heroState[33];

		if (target != null)
		{

			if (spriteHeight <= 0)
			{
				setBody(target);
			}

			int[] body = (int[]) target[0];
			screenX = Camera.getOffsetPosition(body[5], true);
			screenY = Camera.getOffsetPosition(body[6], false);

			boolean targetValid = canFire();
			int screenWidth = 0;
			int screenHeight = 0;
			boolean outOfScreenBounds = false;

			// The marker shows only in modes 0, 1 and 3, because canFire rejects modes above 4 and
			// modes 2 and 4 are excluded here.
			if (targetValid && heroMode != 2 && heroMode != 4)
			{
				if (frames[1] != null)
				{
					SpriteRenderer.advanceFrame(frames, timeStep);
					// Once frames[0][0] is back at zero in pose 5, the marker switches to pose 0
					// and holds it.
					if (frames[0][0] == 0 && pose == 5)
					{
						pose = 0;
						SpriteRenderer.setFrame(frames, 0, 0, pose, 1);
					}
				}

				// In mode 0 outOfScreenBounds stays false, so the marker is never pinned to an
				// edge.
				if (heroMode != 0)
				{
					screenWidth = Camera.maxRight;
					screenHeight = Camera.maxBottom;
					outOfScreenBounds = screenX < 0 || screenY < 0 || screenX > screenWidth
							|| screenY > screenHeight;
				}

				if (outOfScreenBounds)
				{
					int edgeRefX = screenWidth >> 1;
					int edgeRefY = screenHeight >> 1;

					// Offset from the screen centre, scaled so that the screen size is 1024.
					int relativeFlagPosX = ((screenX - edgeRefX) << 10) / screenWidth;
					int relativeFlagPosY = ((screenY - edgeRefY) << 10) / screenHeight;

					int absX = relativeFlagPosX < 0 ? -relativeFlagPosX : relativeFlagPosX;
					int absY = relativeFlagPosY < 0 ? -relativeFlagPosY : relativeFlagPosY;

					int newPose = 0;
					// The larger scaled offset picks the edge; ties go to the top or bottom edge.
					if (absX > absY)
					{
						int edgeDist = absX;
						int edgePart = (screenWidth << 6) / edgeDist;
						// Fit the new position on the left or right edge.
						if (relativeFlagPosX > 0)
						{
							newPose = 4;
							screenX = screenWidth - edgePart;
						}
						else
						{
							newPose = 3;
							screenX = edgePart;
						}

						int edgeMax = screenHeight - edgePart;
						screenY = screenY < edgePart ? edgePart
								: screenY > edgeMax ? edgeMax : screenY;
					}
					else
					{
						int edgeDist = absY;
						int edgePart = (screenHeight << 6) / edgeDist;
						if (relativeFlagPosY > 0)
						{
							newPose = 2;
							screenY = screenHeight - edgePart;
						}
						else
						{
							newPose = 1;
							screenY = edgePart;
						}

						int edgeMax = screenWidth - edgePart;
						screenX = screenX < edgePart ? edgePart
								: screenX > edgeMax ? edgeMax : screenX;
					}

					if (newPose != pose)
					{
						pose = (byte) newPose;
						SpriteRenderer.setFrame(frames, 0, 0, pose, 1);
					}
				}
				else
				{
					EntityState.getBounds(target);

					// The same target staying on screen keeps pose 0 or 5; a new target, or one
					// coming back from an edge, restarts pose 5.
					if ((pose == 0 || pose == 5) && lastBody == target)
					{
						// Do nothing
					}
					else
					{
						pose = 5;
						SpriteRenderer.setFrame(frames, 0, 0, pose, 1);
					}
				}

				spriteHidden = false;
			}
			else
			{
				spriteHidden = true;
			}

			// The bar can show while the sprite is hidden, in hero modes 2 and 4.
			barHidden = !targetValid || outOfScreenBounds;
		}
		else
		{
			barHidden = spriteHidden = true;
		}

		// paint reads lastBody only when barHidden is false, and update clears barHidden only
		// while the target is not null.
		lastBody = target;
	}

	public static void setBody(Object[] target)
	{
		int[][] bodySprites = (int[][]) target[1];
		spriteHeight = SpriteRenderer.measureHeight(bodySprites, 0);
	}

	public static void paint(Graphics g)
	{
		int scaleX = 0;
		int scaleY = 0;

		if (!spriteHidden || !barHidden)
		{
			scaleX = Camera.viewLeft;
			scaleY = Camera.viewTop;
		}

		if (!spriteHidden)
		{
			// Drawn half a sprite height above the target point.
			SpriteRenderer.paintAt(frames, g, scaleX + screenX, scaleY + screenY - (spriteHeight >> 1));
		}

		if (!barHidden)
		{
			int[] body = (int[]) lastBody[0];
			int[] bodyValues = EntityState.getFrameData(lastBody);
			EntityState.getBounds(lastBody);

			int barBaseX = scaleX + screenX;
			int barBaseY = scaleY + (screenY - spriteHeight - 5);

			g.setColor(0x000000);
			g.fillRect(barBaseX, barBaseY, 24, 5);

			g.setColor(32000);
			// Example: body[2] 30 of bodyValues[9] 60 gives 12, so the green fill covers 10 pixels
			// after a 1 pixel border and the marker lands on its last column.
			int infillWidth = (24 * body[2]) / bodyValues[9];
			g.fillRect(barBaseX + 1, barBaseY + 1, infillWidth - 2, 3);

			// Marker at the end of the filled part.
			g.setColor(0x64E164);
			g.fillRect(barBaseX + infillWidth - 2, barBaseY + 1, 1, 3);
		}
	}
}
