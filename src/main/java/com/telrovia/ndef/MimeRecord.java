/*
 * Holds one media-type record as its MIME type, split into a main and a sub type, plus the raw
 * payload bytes. The typed constructor goes through parse, as records read from a tag do, so the
 * fields and the size are set together. writeTo and toMessage join the two parts with "/" again.
 */
package com.telrovia.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.nio.charset.Charset;

/**
 * Record of TNF media type: the type field is the MIME type "main/sub", the payload any bytes.
 */
public class MimeRecord extends NdefRecordBase {

    private byte[] payload = null;
    private String mainType = "";
    private String subType = "";
    private String title = "New";
    private int recordSize = 0;

    public MimeRecord() {
        super(NdefSimpleType.NDEF_SIMPLE_MSG_MIME);
    }

    public MimeRecord(String mimeType, byte[] payload) {
        super(NdefSimpleType.NDEF_SIMPLE_MSG_MIME);
        // The MIME type is encoded as US-ASCII and checked as a media record; a null payload makes
        // parse return early, which leaves the record empty.
        parse(NdefTnf.media, mimeType.getBytes(Charset.forName("US-ASCII")), payload);
    }

    public static boolean isMimeRecord(NdefTnf tnf, byte[] type) {
        return tnf == NdefTnf.media;
    }

    public String getMainType() {
        return mainType;
    }

    public String getSubType() {
        return subType;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void writeTo(MessageWriter writer) {
        writer.writeMime(mainType + "/" + subType, payload);
    }

    /**
     * A type without "/" is all main type.
     */
    @Override
    public void parse(NdefTnf tnf, byte[] type, byte[] payload) {
        if (!isMimeRecord(tnf, type) || type == null || payload == null) {
            return;
        }
        String mimeType = new String(type, Charset.forName("US-ASCII"));
        int slash = mimeType.indexOf('/');
        mainType = slash < 0 ? mimeType : mimeType.substring(0, slash);
        subType = slash < 0 ? "" : mimeType.substring(slash + 1);
        this.payload = payload;
        // header, type length and payload length bytes, the type, 3 more for a long payload length
        recordSize = payload.length + type.length + (payload.length > 0xFF ? 3 + 3 : 3);
    }

    @Override
    public NdefMessage toMessage() {
        // No payload means no parse has succeeded yet, so there is no message to give.
        if (payload == null) {
            return null;
        }
        return new NdefMessage(new NdefRecord[] {NdefRecord.createMime(mainType + "/" + subType, payload)});
    }

    @Override
    public int getSize() {
        return recordSize;
    }
}
