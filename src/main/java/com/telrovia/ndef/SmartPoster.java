/*
 * Holds one Smart Poster record as an opaque payload. parse copies the payload only when the TNF
 * is well-known and the type bytes equal RTD_SMART_POSTER. toMessage wraps the payload in a
 * single-record NdefMessage with an empty id, and writeTo hands it to the writer. totalSize
 * accumulates a size estimate from both parse and setPayload.
 */
package com.telrovia.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.Arrays;

public class SmartPoster extends NdefRecordBase {
    private byte[] payload = null;
    private String className = this.getClass().getName();
    private NdefMessage message = null;
    private String title = "New";
    private int offset = 0;
    private int totalSize = 0;

    public SmartPoster() {
        super(NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_SP);
        payload = null;
    }

    public static boolean isSmartPoster(NdefTnf tnf, byte[] type) {
        boolean ret = false;
        if (tnf == NdefTnf.wellknown) {
            // Arrays.equals compares the type bytes by content, not by reference.
            if (Arrays.equals(type, NdefRecord.RTD_SMART_POSTER)) {
                ret = true;
            }
        }

        return ret;

    }

    public String getTitle() {
        return title;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setSize(int size) {
        totalSize = size;
    }

    @Override
    public void writeTo(MessageWriter writer) {
        writer.write(payload);
    }

    @Override
    public void parse(NdefTnf tnf,byte[] type, byte[] pl) {
        if(isSmartPoster(tnf, type)) {
            // Cloned, so later changes to the caller's array do not reach this record.
            payload = pl.clone();
            // payloads longer than 0xFF need a 3 byte longer length field
            if( payload.length > 0xFF)
            {
                        // Adds to totalSize rather than replacing it, so repeated calls keep
                        // growing it. A 20-byte payload adds 31, and a 300-byte payload adds 314;
                        // 255 bytes still takes the short form.
                        totalSize += payload.length + 3 + 4 + 7;
            }
            else
            {
                        totalSize += payload.length + 4 + 7;
            }
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPayload(byte[] payload) {
        // Stores the caller's array as is. It adds 4 to totalSize, or 7 above 255 bytes; for
        // example, 300 bytes adds 307.
        this.payload = payload;
        if( payload.length > 0xFF)
        {
                        totalSize += payload.length + 3 + 4;
        }
        else
        {
                        totalSize += payload.length + 4;
        }
    }

    public byte[] getPayload()
    {
        return payload;
    }

    @Override
    public NdefMessage toMessage() {
        NdefMessage msg = null;
        // Returns null until parse or setPayload has supplied a payload.
        if (payload != null) {
            NdefRecord[] recs = new NdefRecord[] {
                    new NdefRecord(
                            NdefRecord.TNF_WELL_KNOWN,
                            NdefRecord.RTD_SMART_POSTER,
                            new byte[0], payload),
            };
            msg = new NdefMessage(recs);
        }
        return msg;
    }

    @Override
    public int getSize() {
        return totalSize;
    }
}
