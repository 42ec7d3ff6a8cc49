import java.io.DataInputStream;
import java.io.IOException;

public final class RecordTable
{
    /**
     * Look up a value for a given bit and entry of the table (13 bytes per entry).
     * If neither flag byte has the bit set, the per-bit value is returned and its
     * companion byte is stored in lastValue (or the fallback if none is given).
     */
    public static final int lookup(byte[] table, int bitLevel, int blockIndex, int fallbackId)
    {
        int result = 0;
        lastValue = fallbackId;
        // The modulo wraps out-of-range block indices back into the table.
        int index = (blockIndex * 13) % table.length;
        if((table[index + 0] & (1 << bitLevel)) != 0)
        {
            // Bit set in the first flag byte yields 4 for bit 3 and 3 for any other bit.
            if(bitLevel == 3)
                result = 4;
            else
                result = 3;
        } else
        if((table[index + 1] & (1 << bitLevel)) != 0)
        {
            result = 2;
        } else
        {
            // Each bit has a two-byte pair starting at offset 3, the value and then its companion
            // byte.
            int metaIndex = index + 3 + bitLevel * 2;
            int val = table[metaIndex + 0];
            result = val;
            if(val > -1)
                lastValue = table[metaIndex + 1];
            // A negative companion byte falls back to fallbackId.
            if(lastValue < 0)
                lastValue = fallbackId;
        }
        return result;
    }

    /**
     * Read a block of bytes from a stream into the specified slot.
     * Each entry occupies 13 bytes.
     */
    public static final void readBlock(byte[][] target, int slot, DataInputStream dis)
        throws IOException
    {
        // Entry count is a signed byte, so a negative count makes the array allocation throw.
        int dataLen = 13 * dis.readByte();
        byte[] buffer = new byte[dataLen];
        target[slot] = buffer;
        for(int i = 0; i < buffer.length; i++)
            buffer[i] = dis.readByte();
    }

    /** Secondary value found by the last lookup call, or its fallback. */
    public static int lastValue = 0;
}
