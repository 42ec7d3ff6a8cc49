/*
 * Fills one slot of an entry table from a stream: slot 1 gets a count-prefixed list of blocks read
 * by RecordTable.readBlock, then slot 0 gets seventeen ints, so the stream must hold the blocks
 * before the fields.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class DataLoader {
   public static void readEntry(Object[][] entries, int index, DataInputStream in) throws IOException {
      entries[index] = new Object[2];
      entries[index][0] = new int[17];
      byte count = in.readByte();
      entries[index][1] = new byte[count][];

      for(int block = 0; block < count; ++block) {
         RecordTable.readBlock((byte[][])entries[index][1], block, in);
      }

      // The first 13 fields are stored as bytes, the rest as ints shifted right by 4.
      for(int field = 0; field < 17; ++field) {
         int[] values;
         if(field < 13) {
            values = (int[])entries[index][0];
            int value = in.readByte();
            values[field] = value;
         } else {
            values = (int[])entries[index][0];
            // The shift is arithmetic and keeps the sign, so a stored -33 becomes -3.
            int value = in.readInt() >> 4;
            values[field] = value;
         }
      }

   }
}
