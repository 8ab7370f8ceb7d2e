package com.telrovia.comm;

import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.util.Arrays;

/**
 * Sends APDUs to an ISO-DEP (Type 4) tag. A lost tag or an I/O error gives a null answer, whose
 * status words read 0x00 0x00, so callers only compare status words. The last answer is kept in
 * response.
 */
public class NfcTransport
{
    /**
     * One APDU answer: the data and the two trailing status words.
     */
    public static class Response
    {
        private byte[] data = new byte[0];
        private byte sw1 = 0;
        private byte sw2 = 0;

        /**
         * Splits an answer into data and status words. Null or fewer than two bytes leaves no data
         * and status 0x00 0x00.
         */
        public void set(byte[] answer)
        {
            if ((answer == null) || (answer.length < 2))
            {
                clear();
                return;
            }
            data = Arrays.copyOf(answer, answer.length - 2);
            sw1 = answer[answer.length - 2];
            sw2 = answer[answer.length - 1];
        }

        public void clear()
        {
            data = new byte[0];
            sw1 = 0;
            sw2 = 0;
        }

        public byte getSw1()
        {
            return sw1;
        }

        public byte getSw2()
        {
            return sw2;
        }

        public byte[] getData()
        {
            return data;
        }

        public boolean isOk()
        {
            return (sw1 == (byte) 0x90) && (sw2 == (byte) 0x00);
        }
    }

    public final Response response = new Response();
    private final IsoDep isoDep;

    public NfcTransport(IsoDep isoDep)
    {
        this.isoDep = isoDep;
    }

    /**
     * Connects; false when the tag cannot be reached. Closing first frees the tag from any other
     * technology an earlier call left connected.
     */
    public boolean open()
    {
        try
        {
            isoDep.close();
            isoDep.connect();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public void close()
    {
        try
        {
            isoDep.close();
        }
        catch (IOException e)
        {
            // The tag is gone; nothing is left to release.
        }
    }

    /**
     * The tag's answer to the APDU, or null when it could not be exchanged.
     */
    public byte[] transceive(byte[] apdu)
    {
        try
        {
            return isoDep.transceive(apdu);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Sends the APDU, keeps its answer in response and tells if it ended with 0x90 0x00.
     */
    public boolean send(byte[] apdu)
    {
        response.set(transceive(apdu));
        return response.isOk();
    }
}
