/*
 * Decodes a raw byte block read from a tag into typed fields, picking one of two byte layouts from
 * the kind of tag NFCApplication currently reports, so that current tag must be set before the
 * buffer constructor runs. Counter-type and access-type tags share the size, UID, last-block and
 * checksum positions but read bytes 2 to 7 differently. Any other tag kind yields an all-zero
 * record. Multi-byte values are big-endian and unsigned.
 */
package com.telrovia.NFC;

public class CardInfo implements CardInfoSource 
{
	protected int memorySize;
	protected byte version;
	protected byte readAccess;
	protected byte writeAccess;
	protected byte rwAccess;
	protected byte status;
        protected byte accessFlags;
        protected byte reserved;
	protected byte uid[];
	protected int lastBlock;
	protected byte checksum;
        protected byte mode;
        protected int serial;
	
	/**
	 * Blank record: all numbers zero and a zero-filled 7-byte UID.
	 */
	public CardInfo()
	{
		memorySize = 0;
		version = 0;
		readAccess = 0;
		writeAccess = 0;
		rwAccess = 0;
		status = 0;
                accessFlags = 0;
                reserved = 0;
		uid = new byte[7];
		lastBlock = 0;
		checksum = 0;
                mode = 0;
                serial = 0;
	}
	
	public CardInfo(byte buffer[])
	{
		// Null or empty input sets memorySize only; every other field keeps its Java default.
		if ((buffer == null) || (buffer.length == 0))
		{
			memorySize = 0;
		}
		else
                {   
                        // Both counter variants use the same layout. Any non-empty buffer needs at
                        // least 18 bytes, since index 17 is read; a shorter one throws.
                        if ((NFCApplication.getInstance().getCurrentTag().isCounterTag()) ||
                            (NFCApplication.getInstance().getCurrentTag().isOtherCounterTag()))
                        {
                            // Bytes 0 and 1 form an unsigned 16-bit size, e.g. 0x01, 0x00 gives
                            // 256.
                            memorySize = ((buffer[0] &0xff) << 8) +
                                          (buffer[1] &0xff);
                            version = 0x00;
                            readAccess = 0x00;
                            writeAccess = buffer[2];
                            mode = buffer[3];
                            // Three bytes form a 24-bit serial, e.g. 0x01, 0x02, 0x03 gives 66051;
                            // rwAccess, status and accessFlags stay 0 in this layout.
                            serial = ((buffer[4] & 0xff) << 16) +
                                     ((buffer[5] & 0xff) << 8) +
                                      (buffer[6] & 0xff);
                            reserved = (byte)(buffer[7] & 0xff);
                            uid = new byte[7];
                            System.arraycopy(buffer, 8, uid, 0, 7);
                            lastBlock = ((buffer[15] &0xff) << 8) +
                                         (buffer[16] & 0xff);
                            checksum = buffer[17];
                        }
			else
                        {
                            // In this layout each of bytes 2 to 7 is its own field, and mode,
                            // serial and reserved stay 0.
                            if (NFCApplication.getInstance().getCurrentTag().isAccessTag())
                            {
				memorySize = ((buffer[0] &0xff) << 8) +
                                              (buffer[1] &0xff);
                                version = buffer[2];
				readAccess = buffer[3];
				writeAccess = buffer[4];
				rwAccess = buffer[5];
				status = buffer[6];
                                accessFlags = buffer[7];

				uid = new byte[7];
				System.arraycopy(buffer, 8, uid, 0, 7);

                                lastBlock = ((buffer[15] &0xff) << 8) +
                                             (buffer[16] & 0xff);
                                checksum = buffer[17];
			    }
                            else
                            {
                                memorySize = 0;
                                version = 0;
                                readAccess = 0;
                                writeAccess = 0;
                                rwAccess = 0;
                                status = 0;
                                accessFlags = 0;
                                reserved = 0;
                                uid = new byte[7];
                                lastBlock = 0;
                                checksum = 0;
                            }
                        }
		}
	}
        
        public int getLastBlock()
        {
            return lastBlock;
        }
}
