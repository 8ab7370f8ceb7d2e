/*
 * Holds an Android Application Record package name and converts it between raw NDEF data and a
 * platform NdefMessage. parse() accepts only an external-type record whose type bytes are exactly
 * "android.com:pkg". That is the same type toMessage() builds through NdefRecord.createExternal.
 * The String constructor and encodePayload() fill payload from the name, and they and parse() grow
 * size from the payload length. writeTo() hands the writer only the name, not payload.
 */
package com.telrovia.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.Arrays;

/**
 * Android Application Record (AAR) holding a package name.
 */
public class AarRecord extends NdefRecordBase {
    /**
     * Public and read by toMessage(), so it must be non-null before toMessage() calls getBytes()
     * on it.
     */
    public String packageName;
    private byte[] payload = null;
    /**
     * Example: a 20-byte payload adds 24 and a 300-byte payload adds 307. The value is added to,
     * not reset, so each encodePayload() or non-empty parse() raises it again.
     */
    private int size = 0;
    private String handoverName = "New";

    public AarRecord () {
        super(NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_AAR);

        packageName = "";
    }

    public AarRecord (String packageName) {
        super(NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_AAR);

        this.packageName = packageName;
        encodePayload();
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public void writeTo(MessageWriter writer) {
        writer.writeAar(packageName);
    }

    @Override
    public void parse(NdefTnf tnf, byte[] type, byte[] data) {
        if (!AarRecord.isAarType(tnf, type)) {
            return;
        }
        // Empty data clears the name but leaves payload and size as they were.
        if (0 == data.length)
        {
            packageName = "";
        }
        else
        {
            // payload refers to the caller's array, not a copy, and the name is decoded in the
            // default charset.
            payload = data;
            packageName = new String(data);

            if (payload.length > 255) {
                size += payload.length + 3 + 4;
            } else {
                size += payload.length + 4;
            }
        }
    }

    public void setHandoverName(String name) {
        handoverName = name;
    }

    public String getHandoverName() {
        return handoverName;
    }

    @Override
    public NdefMessage toMessage() {
        NdefRecord [] records = new NdefRecord[1];

        NdefRecord androidRecord = NdefRecord.createExternal("android.com", "pkg", packageName.getBytes());

        records[0] = androidRecord;

        return new NdefMessage(records);
    }

    public void encodePayload() {
        if (null != packageName) {
            payload = new byte[packageName.getBytes().length];
            System.arraycopy(packageName.getBytes(), 0, payload, 0, packageName.getBytes().length);

            if (payload.length > 255) {
                size += payload.length + 3 + 4;
            } else {
                size += payload.length + 4;
            }
        }
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public int getSize() {
        return size;
    }

    public static boolean isAarType(NdefTnf tnf, byte[] type) {
        if (tnf != NdefTnf.external) {
            return false;
        }

        if (Arrays.equals("android.com:pkg".getBytes(), type)) {
            return true;
        }
        return false;
    }
}
