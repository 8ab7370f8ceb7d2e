package com.telrovia.nfcv;

import com.telrovia.NFC.CardInfoSource;

/**
 * Answer of an ISO 15693 Get System Information command: response flags, info flags, 8-byte UID,
 * then DSFID, AFI, memory size and IC reference, each present only when its info flag bit (0 to 3)
 * is set. Only the memory size is kept.
 */
public class TypeVInfo implements CardInfoSource
{
    private int lastBlock;
    private int blockSize;

    public TypeVInfo(byte[] answer)
    {
        // An error flag or a short answer leaves no memory information.
        if ((answer == null) || (answer.length < 10) || ((answer[0] & 0x01) != 0))
        {
            return;
        }
        int flags = answer[1];
        // DSFID and AFI, when present, come before the memory size.
        int pos = 10 + (flags & 0x01) + ((flags >> 1) & 0x01);
        if (((flags & 0x04) != 0) && (pos + 1 < answer.length))
        {
            lastBlock = answer[pos] & 0xff;
            blockSize = (answer[pos + 1] & 0x1f) + 1;
        }
    }

    /**
     * Number of the last block, i.e. the block count minus one.
     */
    @Override
    public int getLastBlock()
    {
        return lastBlock;
    }

    /**
     * Bytes of user memory; 0 when the tag did not report its memory.
     */
    public int getMemorySize()
    {
        return (blockSize == 0) ? 0 : (lastBlock + 1) * blockSize;
    }
}
