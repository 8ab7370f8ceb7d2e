/*
 * Holds a phone number as a URI record whose payload is one identifier byte followed by the
 * number's UTF-8 bytes. The one-argument constructor and parse both fill the payload and a size
 * estimate; writeTo hands that payload to a MessageWriter, and getSize reports the estimate.
 */
package com.telrovia.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.util.Arrays;

public class PhoneRecord extends NdefRecordBase {

    private  String phoneNumber=null;
    /**
     * Stays null, and recordSize 0, after the no-argument constructor until parse accepts a URI
     * record or buildPayload runs.
     */
    private byte[] payload=null;
    private int recordSize=0;
    private String label="New";
    private MessageWriter listener =null;

    public PhoneRecord() {

        super(NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_PHONE);
        phoneNumber=null;

    }

    public PhoneRecord(String phoneNumber) {

        super(NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_PHONE);
        this.phoneNumber=phoneNumber;

        buildPayload();
    }

    /**
     * True only for a well-known TNF with the URI record type.
     */
    public static boolean isUriRecord(NdefTnf tnf, byte[] type) {

        return tnf == NdefTnf.wellknown &&
                Arrays.equals(type, NdefRecord.RTD_URI);
    }

    public String getPhoneNumber()
    {
        return this.phoneNumber;
    }

    /**
     * Writes the whole payload, identifier byte included.
     */
    @Override
    public void writeTo(MessageWriter writer) {
        writer.writeUri(payload);
    }

    /**
     * Records of other kinds leave all fields unchanged. For a URI record the identifier byte is
     * dropped and the rest is decoded as UTF-8.
     */
    @Override
    public void parse(NdefTnf tnf, byte[] type, byte[] payload) {

        if (isUriRecord(tnf, type)) {

            int prefixLen=1;

            this.payload=payload;
            byte[] field = new byte[this.payload.length-prefixLen];
            System.arraycopy(this.payload, prefixLen, field, 0, this.payload.length - 1);

            this.phoneNumber = new String(field, Charset.forName("UTF-8"));

            if (this.payload.length > 0xFF) {
                recordSize = 3 + this.payload.length + 4;
            } else {
                recordSize = this.payload.length + 4;
            }


        }
    }


    public void setLabel(String label)
    {
        this.label=label;
    }
    public String getLabel()
    {
        return this.label;
    }

    @Override
    public NdefMessage toMessage() {

        NdefMessage ndefMessage=null;
        return ndefMessage;
    }

    /**
     * Needs phoneNumber to be non-null; the one-argument constructor calls it.
     */
    public void buildPayload()
    {

        int prefixLen=1;

        Charset UTF_8 = Charset.forName("UTF-8");
        byte[] field = phoneNumber.getBytes(UTF_8);

        this.payload = new byte[field.length+prefixLen];
        // URI identifier code in the first payload byte
        this.payload[0] = 0x05;
        System.arraycopy(field, 0, this.payload, prefixLen, field.length);

        // Adds 4 bytes of overhead, and 3 more once the payload passes 255 bytes. Example:
        // "5551234" is 7 bytes, the payload 8, the size 12.
        if (this.payload.length > 0xFF) {
            recordSize = 3 + this.payload.length + 4;
        } else {
            recordSize = this.payload.length + 4;
        }

    }

    public byte[] getPayload()
    { return this.payload;}

    @Override
    public int getSize() {
        return recordSize;
    }
}
