/*
 * Parses a protection table from bytes: a 7-byte header (16-bit maximum size, 1-byte version,
 * 16-bit read and write sizes) followed by 8-byte records, one per file. Besides the parsed bytes,
 * each record carries a local protect flag and a LockType for reads and for writes, changed only
 * through the set and clear methods. The query methods combine the parsed access bytes with these
 * local values. Every per-record method takes an index into records and throws if it is out of
 * range.
 */
package com.telrovia.NFC;

import java.util.Hashtable;

public class NdefLockTable implements TagLockCapabilities
{
    /**
     * One 8-byte entry; the flag and lock fields are not read from the buffer and start cleared.
     */
    public class LockRecord
    {
        protected short startBlock;
        protected short blockCount;
        protected int fileId;
        protected int maxFileSize;
        protected short readAccess;
        protected short writeAccess;
        protected short readFlag;
        protected short writeFlag;
        protected LockType writeLock;
        protected LockType readLock;
        
        public LockRecord()
        {
            startBlock = 0;
            blockCount = 0;
            fileId = 0;
            maxFileSize = 0;
            readAccess = 0;
            writeAccess = 0;
            readFlag = 0;
            writeFlag = 0;
            readLock = LockType.NDEF_LOCK_NO;
            writeLock = LockType.NDEF_LOCK_NO;
        }
    }
    
    /**
     * Header values are cast to short, so a 16-bit value above 32767, e.g. 0x8000, reads back
     * negative.
     */
    protected short maxSize;
    protected short version;
    protected short readSize;
    protected short writeSize;
    protected short recordCount;
    protected LockRecord records[];
    
    private Hashtable<LockType, String> lockNames = new Hashtable<LockType, String>()
    {{
        put(LockType.NDEF_LOCK_NO, "NDEF no lock");
        put(LockType.NDEF_LOCK_SOFT, "NDEF soft lock");
        put(LockType.NDEF_LOCK_PERMANENT, "NDEF permanent lock");
    }};
    
    /**
     * Holds one zeroed record so index 0 can be queried.
     */
    public NdefLockTable()
    {
        maxSize = 0;
        version = 0;
        readSize = 0;
        writeSize = 0;
        recordCount = 1;
        records = new LockRecord[1];
        records[0] = new LockRecord();
        records[0].startBlock = 0;
        records[0].blockCount = 0;
        records[0].fileId = 0;
        records[0].maxFileSize = 0;
        records[0].readAccess = 0;
        records[0].writeAccess = 0;
        records[0].readFlag = 0;
        records[0].writeFlag = 0;
        records[0].readLock = LockType.NDEF_LOCK_NO;
        records[0].writeLock = LockType.NDEF_LOCK_NO;
    }
    
    /**
     * buffer must not be null, as its length is read first.
     */
    public NdefLockTable(byte[] buffer)
    {
        short len;
        
        len = (short)buffer.length;
        // Under 7 bytes there is no full header, so the result matches the no-argument
        // constructor.
        if ((len == 0) || (len < 7))
        {
            maxSize = 0;
            version = 0;
            readSize = 0;
            writeSize = 0;
            recordCount = 1;
            records = new LockRecord[1];
            records[0] = new LockRecord();
            records[0].startBlock = 0;
            records[0].blockCount = 0;
            records[0].fileId = 0;
            records[0].maxFileSize = 0;
            records[0].readAccess = 0;
            records[0].writeAccess = 0;
            records[0].readFlag = 0;
            records[0].writeFlag = 0;
            records[0].readLock = LockType.NDEF_LOCK_NO;
            records[0].writeLock = LockType.NDEF_LOCK_NO;
        }
        else
        {
            maxSize = (short)(((buffer[0] & 0xff) << 8) +
                               (buffer[1] & 0xff));
            version = (short)(buffer[2] & 0xff);
            
            readSize = (short)(((buffer[3] & 0xff) << 8) +
                               (buffer[4] & 0xff));
            writeSize = (short)(((buffer[5] & 0xff) << 8) +
                                (buffer[6] & 0xff));
            // Whole 8-byte records only: 23 bytes gives (23 - 7) / 8 = 2, and 20 bytes gives 1
            // with 5 bytes ignored. Exactly 7 bytes gives an empty array, so every indexed call
            // throws.
            recordCount = (short)((buffer.length - 7) / 8);
            
            records = new LockRecord[recordCount];
            for (int i = 0; i < recordCount; i++)
            {
                records[i] = new LockRecord();
                // Single bytes here are sign-extended, so 0xFF becomes -1, 0xFE becomes -2 and
                // 0x80 becomes -128; the lock queries compare against these signed values.
                records[i].startBlock = (short)buffer[7 + i * 8];
                records[i].blockCount = (short)buffer[8 + i * 8];
                // fileId and maxFileSize are unsigned big-endian, 0..65535.
                records[i].fileId = ((buffer[9 + i * 8] & 0xff) << 8) + (buffer[10 + i * 8] & 0xff);
                records[i].maxFileSize = ((buffer[11 + i * 8] & 0xff) << 8) + (buffer[12 + i * 8] & 0xff);
                records[i].readAccess = (short)buffer[13 + i * 8];
                records[i].writeAccess = (short)buffer[14 + i * 8];
                // Local flags and locks always begin cleared, whatever the buffer holds.
                records[i].readFlag = 0;
                records[i].writeFlag = 0;
                records[i].readLock = LockType.NDEF_LOCK_NO;
                records[i].writeLock = LockType.NDEF_LOCK_NO;
            }
        }
    }
    
    private void setWriteLock(int i, LockType lock)
    {
        records[i].writeLock = lock;
    }
    
    private void setReadLock(int i, LockType lock)
    {
        records[i].readLock = lock;
    }
    
    private void clearWriteLock(int i)
    {
        records[i].writeLock = LockType.NDEF_LOCK_NO;
    }
    
    private void clearReadLock(int i)
    {
        records[i].readLock = LockType.NDEF_LOCK_NO;
    }
    
    /**
     * Returns the header's maximum size.
     */
    @Override
    public int getCode()
    {
        return maxSize;
    }
    
    /**
     * Marks record i as write-protected in memory only; nothing is sent to a tag.
     */
    public void setWriteProtectFlag(int i, boolean mode)
    {
        if (mode)
        {
            // -128 is the signed form of 0x80, the marker that isUnlockable and isWriteLocked test
            // for.
            records[i].writeFlag = -128;
        }
        else
        {
            records[i].writeFlag = 0;
        }
    }
    
    /**
     * Sets the flag before the lock; both only change this object.
     */
    public void setWriteProtection(int i, boolean mode, LockType lock)
    {
        setWriteProtectFlag(i, mode);
        setWriteLock(i, lock);
    }
    
    /**
     * Result by readLock: permanent gives true, soft gives false, and no lock gives true only when
     * the parsed readAccess byte was 0xFE (-2). So a record with readAccess 0x00 and no lock
     * reports false.
     */
    @Override
    public boolean isLockable(int i)
    {
        boolean result = true;
        
        if (records[i].readLock == LockType.NDEF_LOCK_PERMANENT)
        {
        }
        else
        {
            if (records[i].readLock == LockType.NDEF_LOCK_SOFT)
            {
                result = false;
            }
            else
            {
                if (records[i] != null)
                {
                    if (records[i].readAccess != -2)
                    {
                        result = false;
                    }
                }
                else
                {
                    result = false;
                }
            }
        }
        return result;
    }
    
    public short getReadSize()
    {
        return readSize;
    }
    
    /**
     * Same marker as the write flag: -128 makes isUnlockable true.
     */
    public void setReadProtectFlag(int i, boolean mode)
    {
        if (mode)
        {
            records[i].readFlag = -128;
        }
        else
        {
            records[i].readFlag = 0;
        }
    }
    
    public void setReadProtection(int i, boolean mode, LockType lock)
    {
        setReadProtectFlag(i, mode);
        setReadLock(i, lock);
    }
 
    /**
     * True when the parsed readAccess byte was 0x80 or the local read flag is set; readLock plays
     * no part.
     */
    @Override
    public boolean isUnlockable(int i)
    {
        return (records[i] != null) &&
                ((records[i].readAccess == -128) || (records[i].readFlag == -128));
    }
    
    /**
     * This and the following per-record getters return 0 for a null record.
     */
    public int getFileId(int i)
    {
        return ((records[i] != null) ? records[i].fileId : 0);
    }
    
    public short getWriteSize()
    {
        return writeSize;
    }
    
    public int getMaxFileSize(int i)
    {
        return ((records[i] != null) ? records[i].maxFileSize : 0);
    }
    
    public short getRecordCount()
    {
        return recordCount;
    }
    
    public short getReadAccess(int i)
    {
        return ((records[i] != null) ? records[i].readAccess : 0);
    }
    
    public short getWriteAccess(int i)
    {
        return ((records[i] != null) ? records[i].writeAccess : 0);
    }
    
    /**
     * Write counterpart of isUnlockable, with writeLock ignored.
     */
    public boolean isWriteLocked(int i)
    {
        return (records[i] != null) &&
                ((records[i].writeAccess == -128) || (records[i].writeFlag == -128));
    }
    
    /**
     * Mirrors isLockable on the write side: permanent writeLock gives true, soft gives false, and
     * no lock gives true only when writeAccess was 0xFF (-1).
     */
    public boolean isWritable(int i)
    {
        boolean result = true;
        
        if (records[i].writeLock == LockType.NDEF_LOCK_PERMANENT)
        {
        }
        else
        {
            if (records[i].writeLock == LockType.NDEF_LOCK_SOFT)
            {
                result = false;
            }
            else
            {
                if (records[i] != null)
                {
                    if (records[i].writeAccess != -1)
                    {
                        result = false;
                    }
                }
                else
                {
                    result = false;
                }
            }
        }
        return result;
    }
    
    /**
     * Clears only the local flag and lock state. Parsed access bytes stay as read, so a 0x80
     * writeAccess still makes isWriteLocked true.
     */
    public void clearWriteProtection(int i)
    {
        records[i].writeFlag = 0;
        clearWriteLock(i);
    }
    
    /**
     * As on the write side, a parsed readAccess byte of 0x80 keeps isUnlockable true after this.
     */
    public void clearReadProtection(int i)
    {
        records[i].readFlag = 0;
        clearReadLock(i);
    }
}
