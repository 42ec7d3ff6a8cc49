import java.io.DataInputStream;
import java.io.IOException;

public final class RuleReader
{
	/**
	 * Each rule stores its type in rule[0], a value in rule[1] and a mask in rule[2]. Unknown
	 * types become -1, a rule that always passes.
	 */
	public static final void read(int[][] rules, int ruleId, DataInputStream in) throws IOException
	{
		int type = -1;
		int[] rule = null;
		type = in.readByte();
		switch (type)
		{
		case 1:
			rule = rules[ruleId] = new int[7];
			rule[1] = in.readByte();
			rule[2] = in.readInt();
			rule[3] = in.readInt();
			rule[4] = in.readInt();
			rule[5] = in.readInt();
			// Flags
			rule[6] = in.readByte();
			// A nonzero extra byte sets bit 4 of the flags, which enables the side check in
			// evaluate.
			if (in.readByte() != 0)
			{
				rule[6] = rule[6] | 4;
			}
			break;

		case 2:
			rule = rules[ruleId] = new int[4];
			rule[1] = in.readByte();
			rule[2] = in.readInt();
			rule[3] = in.readByte();
			break;

		case 3:
			rule = rules[ruleId] = new int[6];
			rule[1] = in.readByte();
			rule[2] = in.readInt();
			rule[5] = in.readUnsignedShort();
			break;

		// Variable-length rule
		case 4:
			int b = in.readByte();
			int m = in.readInt();
			// Pairs
			int p = in.readByte();
			// Size
			rule = rules[ruleId] = new int[3 + (p << 1)];
			rule[1] = b;
			rule[2] = m;

			for (int i = 0; i < p << 1; i++)
			{
				rule[3 + i] = in.readByte();
			}

			break;

		default:
			type = -1;
			rule = rules[ruleId] = new int[3];
			rule[1] = in.readByte();
			rule[2] = in.readInt();
			break;
		}

		rule[0] = type;
	}

	/**
	 * The rule is evaluated only when its mask in rule[2] has the bit of the event
	 * (one bit per event, as RecordTable tests hit types).
	 */
	public static boolean check(int[] rule, Object[] activated, int event)
	{
		boolean send = false;

		if ( (rule[2] & 1 << event) != 0)
		{
			send = evaluate(rule, activated);
		}

		return send;
	}

	private static boolean evaluate( int[] rule, Object[] activated)
	{
		boolean send = false;

		switch (rule[0])
		{
		case -1:
			send = true;
			break;

		case 1:
			int[] activatorValues = (int[]) activated[0];
			int[] receiverValues = (int[]) SceneManager.entityGroups[0][0][0];

			int distX = (receiverValues[5] - activatorValues[5]);

			// With flag 4 set, the side of the offset must match flag 4 of the activator.
			if ( (rule[6] & 4) != 0 && (distX < 0) != ( (activatorValues[7] & 4) != 0) )
			{
				return send;
			}

			int distY = (receiverValues[6] - activatorValues[6]);
			int operation = rule[4];

			// 0 = within a band, 1 = inside, 2 = outside.
			int operationScope = rule[6] & 3;

			if (operation == 0)
			{
				// Circular area, squared distances in fixed point.
				long distSq = (long) distX * distX + (long) distY * distY >> 10;

				long radius = rule[3];

				if (operationScope == 0)
				{
					int tolerance = rule[5];
					long inner = radius - tolerance;
					long outer = radius + tolerance;
					if (distSq > inner * inner >> 10
							&& distSq < outer * outer >> 10)
					{
						send = true;
					}
					return send;
				}

				long radiusSq = radius * radius >> 10;
				if (operationScope == 1)
				{
					return distSq < radiusSq;
				}
				if (operationScope == 2)
				{
					send = distSq > radiusSq;
				}
				return send;
			}

			// Rectangular area: rule[3] is the X range, rule[4] the Y range.
			if (distX < 0)
			{
				distX = -distX;
			}

			if (distY < 0)
			{
				distY = -distY;
			}

			// In the rectangle case, rule[4] (operation) doubles as the Y range. A value of 0
			// always selects the circle test.
			int rangeX = rule[3];

			switch (operationScope)
			{
			case 0:
				int tolerance = rule[5];
				return distX <= rangeX + tolerance && distX >= rangeX - tolerance
						&& distY <= operation + tolerance && distY >= operation - tolerance;

			case 1:
				return distX < rangeX && distY < operation;

			case 2:
				return distX > rangeX && distY > operation;
			}

			break;

		case 2:
			Object[] hero = SceneManager.entityGroups[0][0];
			int heroMode = ( (int[]) hero[0])[33];
			// The state of hero[3] counts only when it is present and is not the activating entity
			// itself.
			boolean hasOtherTarget = hero[3] != null && hero[3] != activated;

			switch (rule[3])
			{
			case 0:
				return heroMode == 0;

			case 1:
				return heroMode == 4;

			case 2:
				return heroMode == 5;

			case 3:
				return heroMode == 6;

			case 4:
				send = hasOtherTarget;
				break;

			case 5:
				send = hasOtherTarget & heroMode == 0;
				break;

			case 6:
				send = hasOtherTarget & heroMode == 1;
				break;

			case 7:
				send = hasOtherTarget & heroMode == 2;
				break;

			case 8:
				send = hasOtherTarget & heroMode == 3;
				break;
			}

			break;

		case 4:
			// Random pick: each pair holds a value and its chance in percent.
			for (int i = 3; i < rule.length; i += 2)
			{
				// Each pair is tried in order with its own percent chance, and the first hit
				// writes its value into rule[1]. If none hits, the result is false and rule[1] is
				// kept.
				if (Utils.randomInt(100 << 10) < rule[i + 1] << 10)
				{
					rule[1] = rule[i + 0];

					return true;
				}
			}

			break;
		} // reaction type

		return send;
	}
}
