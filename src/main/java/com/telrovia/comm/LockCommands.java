package com.telrovia.comm;

/**
 * Password and protection commands of a Type 4 NDEF file. Each returns true when the tag answered
 * 0x90 0x00. "On" and "Off" pick the mode byte the command carries (0x01 and 0x02).
 */
public interface LockCommands
{
    public boolean writePasswordOn(byte[] newPassword);
    public boolean writePasswordOff(byte[] password);
    public boolean checkWritePasswordOn();
    public boolean checkWritePasswordOff();
    public boolean readPasswordOn(byte[] newPassword);
    public boolean readPasswordOff(byte[] password);
    public boolean writeProtectOn();
    public boolean writeProtectOff();
    public boolean readProtectOn();
    public boolean readProtectOff();
}
