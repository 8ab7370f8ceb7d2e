/*
 * Sends read and write protection and password commands to a tag through an NfcTransport. Each
 * send copies a command template, sets byte 3 to 0x01 to switch a feature on or 0x02 to switch it
 * off, transceives it, and stores the reply in transport.response, where callers can read the
 * status words afterwards. A send counts as success only when the status words are 0x90 0x00. The
 * two check methods also translate the reply status into lockState.
 */
package com.telrovia.NFC;

import com.telrovia.comm.LockCommands;
import com.telrovia.comm.NfcTransport;

public class NdefProtectionManager extends NfcCommandBase implements LockCommands
{
    /**
     * Its response object is overwritten by each send here.
     */
    protected NfcTransport transport;
    private String lockMgtTag = "stnfcm24ProtecLockMgt";
    
    public NdefProtectionManager(NfcTransport transport)
    {
        this.transport = transport;
    }
    
    /**
     * Works on a copy so the template keeps its original byte 3 for later calls.
     */
    private boolean sendWriteProtect(boolean mode)
    {
        byte command[] = new byte[writeProtectCommand.length];
        boolean result = true;
        
        System.arraycopy(writeProtectCommand, 0, command, 0, writeProtectCommand.length);
        if (mode)
        {
            command[3] = 0x01;
        }
        else
        {
            command[3] = 0x02;
        }
        
        // Any reply other than 0x90 0x00 gives false; the raw status stays in transport.response.
        transport.response.set(transport.transceive(command));
        if ((transport.response.getSw1() != (byte)0x90) ||
            (transport.response.getSw2() != (byte)0x00))
        {
            result = false;
        }
        
        return result; 
    }
    
    /**
     * Accepts only a null password or one of exactly 16 bytes; any other length returns false
     * without sending. Null sends the bare template; a 16-byte password is appended after it and
     * the template's last byte is set to 16, e.g. a 5-byte template becomes 21 bytes with byte 4 =
     * 16.
     */
    private boolean sendWritePassword(byte password[], boolean mode)
    {
        byte command[];
        boolean result = false;
        
        // Cleared first so a rejected password does not leave an earlier reply to be read as this
        // one's status.
        transport.response.clear();
        
        if ((password == null) ||
            ((password.length != 0) &&
             (password.length == 16)))
        {
            if ((password != null) && (password.length == 16))
            {
                command = new byte[writePasswordCommand.length + 16];
            }
            else
            {
                command = new byte[writePasswordCommand.length];
            }
            System.arraycopy(writePasswordCommand, 0, command, 0, writePasswordCommand.length);

            if ((password != null) && (password.length == 16))
            {
                command[writePasswordCommand.length - 1] = (byte)password.length;
                System.arraycopy(password, 0, command, writePasswordCommand.length, password.length);
            }

            if (mode)
            {
                command[3] = 0x01;
            }
            else
            {
                command[3] = 0x02;
            }

            transport.response.set(transport.transceive(command));
            if ((transport.response.getSw1() == (byte)0x90) &&
                (transport.response.getSw2() == (byte)0x00))
            {
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * Same frame handling as sendWriteProtect, using the read-protect template.
     */
    private boolean sendReadProtect(boolean mode)
    {
        boolean result = true;
        byte command[] = new byte[readProtectCommand.length];

        System.arraycopy(readProtectCommand, 0, command, 0, readProtectCommand.length);
        
        if (mode)
        {
            command[3] = 0x01;
        }
        else
        {
            command[3] = 0x02;
        }
        
        transport.response.set(transport.transceive(command));
        
        if ((transport.response.getSw1() != (byte)0x90) ||
            (transport.response.getSw2() != (byte)0x00))
        {
            result = false;
        }
        
        return result;
    }
    
    /**
     * Unlike the write form, this needs a 16-byte password (null is refused without sending), sets
     * no length byte, and does not clear the previous response.
     */
    private boolean sendReadPassword(byte password[], boolean mode)
    {
        boolean result = true;
        byte command[];
        
        if ((password != null) && (password.length == 16))
        {
            command = new byte[readPasswordCommand.length + 16];
            System.arraycopy(readPasswordCommand, 0, command, 0, readPasswordCommand.length);
            System.arraycopy(password, 0, command, readPasswordCommand.length, 16);

            if (mode)
            {
                command[3] = 0x01;
            }
            else
            {
                command[3] = 0x02;
            }

            transport.response.set(transport.transceive(command));
            if ((transport.response.getSw1() != (byte)0x90) ||
                (transport.response.getSw2() != (byte)0x00))
            {
                result = false;
            }
        }
        else
        {
            result = false;
        }
        
        return result;
    }
    
    @Override
    public boolean writePasswordOn(byte[] newPassword)
    {
        return sendWritePassword(newPassword, true);
    }
    
    /**
     * Sends the write-password command with no password and maps the reply: 0x90 0x00 means no
     * lock, 0x63 0x00 a soft lock, 0x69 0x82 or 0x69 0x84 a permanent lock.
     */
    @Override
    public boolean checkWritePasswordOn()
    {
        boolean result;
        
        // Reset first so any other status word leaves NDEF_LOCK_NO rather than the previous call's
        // state.
        lockState = LockType.NDEF_LOCK_NO;
        result = sendWritePassword(null, true);
        
        if ((transport.response.getSw1() == (byte)0x90) &&
            (transport.response.getSw2() == (byte)0x00))
        {
            lockState = LockType.NDEF_LOCK_NO;
        }
        
        if ((transport.response.getSw1() == (byte)0x63) &&
            (transport.response.getSw2() == (byte)0x00))
        {
            lockState = LockType.NDEF_LOCK_SOFT;
        }
        
        if ((transport.response.getSw1() == (byte)0x69) &&
            (transport.response.getSw2() == (byte)0x82))
        {
            lockState = LockType.NDEF_LOCK_PERMANENT;
        }
        
        if ((transport.response.getSw1() == (byte)0x69) &&
            (transport.response.getSw2() == (byte)0x84))
        {
            lockState = LockType.NDEF_LOCK_PERMANENT;
        }
        
        return result;
    }
    
    @Override
    public boolean writePasswordOff(byte[] password)
    {
        return sendWritePassword(password, false);
    }
    
    /**
     * Same mapping as checkWritePasswordOn, but with the off mode byte 0x02.
     */
    @Override
    public boolean checkWritePasswordOff()
    {
        boolean result;
        
        lockState = LockType.NDEF_LOCK_NO;
        result = sendWritePassword(null, false);
        
        if ((transport.response.getSw1() == (byte)0x90) &&
            (transport.response.getSw2() == (byte)0x00))
        {
            lockState = LockType.NDEF_LOCK_NO;
        }
        
        if ((transport.response.getSw1() == (byte)0x63) &&
            (transport.response.getSw2() == (byte)0x00))
        {
            lockState = LockType.NDEF_LOCK_SOFT;
        }
        
        if ((transport.response.getSw1() == (byte)0x69) &&
            (transport.response.getSw2() == (byte)0x82))
        {
            lockState = LockType.NDEF_LOCK_PERMANENT;
        }
        
        if ((transport.response.getSw1() == (byte)0x69) &&
            (transport.response.getSw2() == (byte)0x84))
        {
            lockState = LockType.NDEF_LOCK_PERMANENT;
        }
        
        return result;
    }
    
    /**
     * Returns false without contacting the tag unless newPassword has 16 bytes.
     */
    @Override
    public boolean readPasswordOn(byte[] newPassword)
    {
        return sendReadPassword(newPassword, true);
        
    }
    
    @Override
    public boolean writeProtectOn()
    {
        return sendWriteProtect(true);
    }
    
    @Override
    public boolean readPasswordOff(byte[] password)
    {
        return sendReadPassword(password, false);
    }
    
    @Override
    public boolean writeProtectOff()
    {
        return sendWriteProtect(false);
    }
    
    @Override
    public boolean readProtectOn()
    {
        return sendReadProtect(true);
    }
    
    @Override
    public boolean readProtectOff()
    {
        return sendReadProtect(false);
    }
}
