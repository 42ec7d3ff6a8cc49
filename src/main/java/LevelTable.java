/*
 * Parses one packed resource into six int tables, with matching bounds boxes and table 2 node
 * trees. Each table starts with a record count byte. Each record starts with an unsigned short
 * length, followed by fields whose widths come from a typeTable. Tables 0 to 2 can be loaded
 * again: records already present are skipped using their length, except table 2 records flagged in
 * LevelIndex.loaded, which are decoded again. Tables 3 to 5 are read only on the first call.
 * getCategory separately maps an entity body to a category number.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class LevelTable
{
	/**
	 * Six record tables indexed by table number, then record index.
	 */
	public static int[][][] tables;
	/**
	 * Per-record boxes holding x, y, width and height.
	 */
	public static int[][][] boundsTables;
	public static Object[][] nodeTables;

	static
	{
		tables = new int[6][][];
		boundsTables = new int[6][][];
	}

	public static int getCategory(Object[] entity)
	{
		// Unmatched bodies get 7. For example, bodyType 1 with body[15] of 80 gives 0.
		int category = 7;

		int[] body = (int[]) entity[0];
		int bodyType = body[0];

		if (bodyType >= 4 && bodyType < 29)
		{
			category = 4;
		}
		else if (bodyType == 1)
		{
			int bodyId = body[15];
			if (bodyId >= 22 && bodyId < 72 )
			{
				category = 2;
			}
			else if (bodyId >= 12 && bodyId < 22)
			{
				category = 3;
			}
			else if (bodyId >= 72 && bodyId < 92 || bodyId >= 92 && bodyId < 112)
			{
				category = 0;
			}
			else if (bodyId == 1)
			{
				category = 1;
			}
		}

		return category;
	}

	public static void load()
	{
		try
		{
			// Codes for the field width in the typeTable arrays.
			final int INT = 0;
			final int SHORT = 1;
			final int BYTE = 2;
			int[] typeTable;

			DataInputStream in = new DataInputStream(new ByteArrayInputStream(
					ResourceLoader.loadBytes(0x03000313)));

			int[] record = null;

			// Table 0.
			int size = in.readByte();
			// Later calls keep the first arrays, and the new count only bounds the loop.
			if (tables[0] == null)
			{
				tables[0] = new int[size][];
				boundsTables[0] = new int[size][4];
			}

			int[][] partsTable = tables[0];
			int[][] partBounds = boundsTables[0];

			typeTable = new int[]
			{
				INT, INT, INT, INT, INT, INT, BYTE, BYTE, SHORT, INT, INT, BYTE, BYTE, BYTE, SHORT,
			};

			for (int r = 0; r < size; r++)
			{
				int chunkLen = in.readUnsignedShort();
				// The length prefix lets the loop step over a record that is already loaded
				// without parsing it.
				if (partsTable[r] != null)
				{
					in.skipBytes(chunkLen);
					continue;
				}

				record = partsTable[r] = new int[15];
				for (int f = 0; f < typeTable.length; f++)
				{
					switch (typeTable[f])
					{
					case INT:
						record[f] = in.readInt();
						break;

					case SHORT:
						// Table 0 reads shorts unsigned, while tables 1 and 2 read them signed.
						record[f] = in.readUnsignedShort();
						break;

					case BYTE:
						record[f] = in.readByte();
						break;
					}
				}
			} // for r

			// Table 1. The table references only change when it is loaded for the first time.
			size = in.readByte();
			if (tables[1] == null)
			{
				tables[1] = new int[size][];
				// Table 1 has only two shared boxes, and each record overwrites them and
				// UnitAi.costs, so the last record decoded sets their values; costs[3] is not
				// touched.
				boundsTables[1] = new int[2][4];
			}

			partsTable = tables[1];
			partBounds = boundsTables[1];

			typeTable = new int[]
			{
				INT, INT, INT, INT, INT, INT, BYTE,
				INT, INT, INT, INT, INT, INT, BYTE,
				INT, INT, INT, INT, INT, INT, BYTE,
				INT, INT, INT, INT, INT, INT, BYTE,
				INT, INT, INT, INT, INT, INT, INT, INT, INT,
				BYTE, BYTE, BYTE, BYTE,
				SHORT, SHORT,
				BYTE, BYTE, BYTE,
				INT, INT, INT, INT, INT, INT, INT, INT, INT, INT,
				INT, INT, INT, INT, INT, INT, INT, INT, INT, INT
			};

			for (int r = 0; r < size; r++)
			{
				int chunkLen = in.readUnsignedShort();
				if (partsTable[r] != null)
				{
					in.skipBytes(chunkLen);
					continue;
				}

				record = partsTable[r] = new int[66];

				int value = 0;
				for (int f = 0; f < typeTable.length; f++)
				{
					switch (typeTable[f])
					{
					case INT:
						value = in.readInt();
						break;

					case SHORT:
						value = in.readShort();
						break;

					case BYTE:
						value = in.readByte();
						break;
					}

					record[f] = value;
				}

				UnitAi.costs[0] = record[37];
				UnitAi.costs[1] = record[38];
				UnitAi.costs[2] = record[39];
				UnitAi.costs[4] = record[40];

				// First bounds from entries 28 and 29.
				int[] bounds = partBounds[0];
				bounds[2] = record[28];
				// The box is centred on x and rises above the origin: width 21 and height 30 give
				// x -11, y -30.
				bounds[0] = -bounds[2] >> 1;
				bounds[3] = record[29];
				bounds[1] = -bounds[3];

				// Second bounds from entries 30 and 31.
				bounds = partBounds[1];
				bounds[2] = record[30];
				bounds[0] = -bounds[2] >> 1;
				bounds[3] = record[31];
				bounds[1] = -bounds[3];
			} // for r

			// Table 2. Only entries flagged in LevelIndex.loaded get their nodes and bounds read.
			size = in.readByte();
			if (tables[2] == null)
			{
				tables[2] = new int[size][];
				boundsTables[2] = new int[size][4];
				nodeTables = new Object[size][];
			}

			partsTable = tables[2];
			partBounds = boundsTables[2];

			typeTable = new int[]
			{
				INT, INT, INT, INT, INT, INT, BYTE, INT, INT, SHORT, BYTE, BYTE, SHORT, INT, INT
			};

			for (int r = 0; r < size; r++)
			{
				int chunkLen = in.readUnsignedShort();

				int[] node;

				// The mark lets an unflagged new record be rewound and skipped by its full length;
				// ByteArrayInputStream ignores the read limit.
				in.mark(0);

				// A new record is always decoded, an existing unflagged one is skipped, and an
				// existing flagged one is decoded again in place.
				if (partsTable[r] == null)
				{
					node = partsTable[r] = new int[21];
				}
				else if (!LevelIndex.loaded[r])
				{
					in.skipBytes(chunkLen);
					continue;
				}
				else
				{
					node = partsTable[r];
				}

				int value = 0;

				for (int f = 0; f < typeTable.length; f++)
				{
					switch (typeTable[f])
					{
					case BYTE:
						value = in.readByte();
						break;

					case SHORT:
						value = in.readShort();
						break;

					case INT:
						value = in.readInt();
						break;
					}

					node[f] = value;
				}

				// Up to five piece values; missing ones are -1.
				int pieceCount = in.readByte();
				// Example: a count of 2 fills node[15] and node[16] and sets node[17] through
				// node[19] to -1.
				for (int q = 0; q < 5; q++)
				{
					node[15 + q] = -1;
					if (q < pieceCount)
					{
						node[15 + q] = in.readByte();
					}
				}

				node[20] = in.readByte();

				// An unflagged record keeps its fields, but its node tree and bounds are not read;
				// the rewind and skip land at the next record whatever was read.
				if (!LevelIndex.loaded[r])
				{
					in.reset();
					in.skipBytes(chunkLen);
				}
				else
				{
					ObjectTreeReader.readNode(nodeTables, r, in);

					int[] bounds = partBounds[r];
					bounds[2] = node[13];
					bounds[0] = -bounds[2] >> 1;
					bounds[3] = node[14];
					bounds[1] = -bounds[3];
				}
			} // for r

			// The remaining tables are only read once.
			if (tables[3] != null)
			{
				in.close();

				System.gc();
				return;
			}

			size = in.readByte();
			partsTable = tables[3] = new int[size][];
			boundsTables[3] = new int[size][4];

			for (int r = 0; r < size; r++)
			{
				// The length is read and ignored, because these fields have a fixed width.
				in.readUnsignedShort();
				partsTable[r] = new int[9];
				for (int e = 0; e < 6; e++)
				{
					partsTable[r][e] = in.readInt();
				}

				partsTable[r][6] = in.readByte();
				partsTable[r][7] = in.readByte();
				partsTable[r][8] = in.readByte();
			}

			size = in.readByte();
			partsTable = tables[4] = new int[size][];
			for (int r = 0; r < size; r++)
			{
				in.readUnsignedShort();
				partsTable[r] = new int[3];

				partsTable[r][0] = in.readByte();
				partsTable[r][1] = in.readByte();
				partsTable[r][2] = in.readByte();
			}

			size = in.readByte();
			partsTable = tables[5] = new int[size][];
			boundsTables[5] = new int[size][4];
			for (int r = 0; r < size; r++)
			{
				in.readUnsignedShort();
				partsTable[r] = new int[10];

				for (int frame = 0; frame < 6; frame++)
				{
					partsTable[r][frame] = in.readInt();
				}

				partsTable[r][6] = in.readByte();

				// Entries 0 and 2 carry extra values.
				switch (r)
				{
				case 0:
					partsTable[r][7] = in.readByte();
					partsTable[r][6] = 0;
					break;

				case 2:
					partsTable[r][7] = in.readByte();
					partsTable[r][8] = in.readByte();
					partsTable[r][9] = in.readByte();
					partsTable[r][6] = 0;
					break;
				}
			}

			in.close();
		}
		catch (IOException e)
		{
			// Any read failure is rethrown as an Error holding the exception text.
			throw new Error(e.toString());
		}
	} // load
}
