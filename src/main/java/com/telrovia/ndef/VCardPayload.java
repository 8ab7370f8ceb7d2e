package com.telrovia.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

/**
 * A contact as a "text/vcard" MIME record; the payload is the vCard text (BEGIN:VCARD ...
 * END:VCARD), read with VCardParser.
 */
public class VCardPayload extends NdefRecordBase {

    public static final String MIME_TYPE = "text/vcard";

    private byte[] payload = null;
    private String title = "New";
    private int recordSize = 0;

    public VCardPayload() {
        super(NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_VCARD);
    }

    /**
     * "text/vcard" or the older "text/x-vcard", in any case.
     */
    public static boolean isVCardRecord(NdefTnf tnf, byte[] type) {
        if (tnf != NdefTnf.media || type == null) {
            return false;
        }
        String mimeType = new String(type);
        return mimeType.equalsIgnoreCase(MIME_TYPE) || mimeType.equalsIgnoreCase("text/x-vcard");
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
        // header, type length and payload length bytes, the type, 3 more for a long payload length
        recordSize = payload.length + MIME_TYPE.length() + (payload.length > 0xFF ? 3 + 3 : 3);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void writeTo(MessageWriter writer) {
        writer.writeMime(MIME_TYPE, payload);
    }

    @Override
    public void parse(NdefTnf tnf, byte[] type, byte[] payload) {
        if (isVCardRecord(tnf, type) && payload != null) {
            setPayload(payload);
        }
    }

    @Override
    public NdefMessage toMessage() {
        if (payload == null) {
            return null;
        }
        return new NdefMessage(new NdefRecord[] {NdefRecord.createMime(MIME_TYPE, payload)});
    }

    @Override
    public int getSize() {
        return recordSize;
    }
}
