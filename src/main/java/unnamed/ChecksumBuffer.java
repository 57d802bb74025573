/*
 * Computes a CRC over a header region plus a separate payload region and stores it in the header.
 * Other methods read little-endian fields at fixed offsets from offset in buffer. The CRC table is
 * filled once, when the class loads.
 */
package unnamed;

public class ChecksumBuffer {

    public int offset;
    public int length;
    public byte[] buffer;

    //Low byte is first in buffer[]
    public byte[] data;
    public int dataOffset;
    public int dataLength;

	/**
	 * Each entry i is the CRC register after eight MSB-first shifts of i placed in the top byte;
	 * writeChecksum looks up one byte per step.
	 */
	public static int[] crcTable = new int[256];

    static
    {
        for(int i = 0; i < crcTable.length; i++)
        {
            crcTable[i] = crcTableEntry(i);
        }
    }

	public static int crcTableEntry(int i)
	{
	   int r = i << 24;
	   for ( int j = 0; j < 8; j++ ) 
	      if ( (r & 0x80000000) != 0 )
	         r = ( r << 1 ) ^ 0x04c11db7;  /* CRC-32 polynomial */
	      else
	         r <<= 1;
	   return r;
	}

    public int getByte4()
    {
        return buffer[offset + 4] & 0xff;
    }

    public int isFlag1Set() {
        // Each of these returns the masked bit value rather than 0/1: for a flag byte 0x07, they
        // give 1, 2 and 4.
        return buffer[offset + 5] & 0x01;
    }

    public int isFlag2Set() {
        return buffer[offset + 5] & 0x02;
    }

    public int isFlag4Set() {
        return buffer[offset + 5] & 0x04;
    }

    /** Get 4-byte integer starting at offset 14 (low byte is at 14) */
    public int getInt14()
    {
        return buffer[offset + 14] & 0xff | ((buffer[offset + 15] & 0xff) << 8) | ((buffer[offset + 16] & 0xff) << 16) | ((buffer[offset + 17] & 0xff) << 24);
    }

    /** Get 4-byte integer starting at offset 18 (low byte is at 18) */
    public int getInt18()
    {
        return buffer[offset + 18] & 0xff | ((buffer[offset + 19] & 0xff) << 8) | ((buffer[offset + 20] & 0xff) << 16) | ((buffer[offset + 21] & 0xff) << 24);
    }

    /** Get 8-byte long value starting at offset 6 (low byte is at 6, high byte is at 13) */
    public long getLong6()
    {
        // Built from the high byte (13) down to the low byte (6). For example, bytes 6=0x01 and
        // 7=0x02 with the rest 0 give 0x0201.
        long r = ((buffer[offset + 13] & 0xFF) << 8) | (buffer[offset + 12] & 0xFF);
        r = (r << 8) | (buffer[offset + 11] & 0xFF);
        r = (r << 8) | (buffer[offset + 10] & 0xFF);
        r = (r << 8) | (buffer[offset + 9] & 0xFF);
        r = (r << 8) | (buffer[offset + 8] & 0xFF);
        r = (r << 8) | (buffer[offset + 7] & 0xFF);
        r = (r << 8) | (buffer[offset + 6] & 0xFF);
        return r;
    }

    public void writeChecksum() {
        // The register starts at 0 and gets no final inversion. Each step XORs the register's top
        // byte with the next input byte to index the table.
        int crc = 0;

        for(int i = 0; i < length; i++) {
            int val = (crc >>> 24 & 0xff) ^ (buffer[offset + i] & 0xff);
            crc = (crc << 8) ^ crcTable[val];
        }

        // The payload bytes continue the same register, so the result is one CRC over the header
        // bytes followed by the payload bytes.
        for(int i = 0; i < dataLength; i++)
        {
            int val = (crc >>> 24 & 0xff) ^ (data[dataOffset + i] & 0xff);
            crc = (crc << 8) ^ crcTable[val];
        }

        // The CRC is stored little-endian at bytes 22 to 25 of the header.
        buffer[offset + 22] = (byte) (crc);
        buffer[offset + 23] = (byte) (crc >>> 8);
        buffer[offset + 24] = (byte) (crc >>> 16);
        buffer[offset + 25] = (byte) (crc >>> 24);
    }
}
