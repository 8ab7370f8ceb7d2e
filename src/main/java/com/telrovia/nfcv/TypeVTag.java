package com.telrovia.nfcv;

/**
 * Capability container of a Type V (ISO 15693) NDEF tag, read from block 0: magic number,
 * version and access byte, NDEF area size, features.
 */
public class TypeVTag
{
    private int readAccess;
    private int writeAccess;

    /**
     * Bits 3-2 of byte 1 are the read access and bits 1-0 the write access. Fewer than 4 bytes
     * leave everything 0.
     */
    public TypeVTag(byte[] cc)
    {
        if ((cc != null) && (cc.length >= 4))
        {
            readAccess = (cc[1] >> 2) & 0x03;
            writeAccess = cc[1] & 0x03;
        }
    }

    /**
     * 0 means reading is always allowed.
     */
    public int getReadAccess()
    {
        return readAccess;
    }

    /**
     * 0 means writing is always allowed, 3 never.
     */
    public int getWriteAccess()
    {
        return writeAccess;
    }
}
