/*
 * Holds an SMS as a URI record payload: a zero code byte, then UTF-8 text with "sms:", the number,
 * "?body=" and the message. The two-argument constructor builds that payload, and parse takes
 * number and message back out of it. Both end with updateSize, so getSize follows the current
 * payload.
 */
package com.telrovia.ndef;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.nio.charset.Charset;

/**
 * SMS as a well-known URI record without prefix code (0x00): "sms:" number "?body=" text, the
 * text percent-encoded (RFC 5724).
 */
public class SmsRecord extends NdefRecordBase {

    private static final String SCHEME = "sms:";
    private static final String BODY = "?body=";

    private byte[] payload = null;
    private String contact = null;
    private String body = null;
    private String title = "New";
    private int recordSize = 0;

    public SmsRecord() {
        super(NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_SMS);
    }

    public SmsRecord(String contact, String body) {
        super(NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_SMS);
        this.contact = contact;
        this.body = body;
        // Uri.encode percent-encodes the message, so "Hi there" becomes "Hi%20there". The number
        // is used as given.
        byte[] field = (SCHEME + contact + BODY + Uri.encode(body)).getBytes(Charset.forName("UTF-8"));
        payload = new byte[field.length + 1];
        payload[0] = 0x00;
        System.arraycopy(field, 0, payload, 1, field.length);
        updateSize();
    }

    /**
     * Any well-known URI record; the parser checks the "sms:" scheme itself.
     */
    public static boolean isSmsRecord(NdefTnf tnf, byte[] type) {
        return PhoneRecord.isUriRecord(tnf, type);
    }

    /**
     * The phone number.
     */
    public String getContact() {
        return contact;
    }

    public String getBody() {
        return body;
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
        writer.writeUri(payload);
    }

    @Override
    public void parse(NdefTnf tnf, byte[] type, byte[] payload) {
        // The payload needs at least 5 bytes, the code byte plus "sms:". Rejected input leaves
        // every field as it was.
        if (!isSmsRecord(tnf, type) || payload == null || payload.length < 1 + SCHEME.length()) {
            return;
        }
        // The code byte is skipped without checking its value.
        String uri = new String(payload, 1, payload.length - 1, Charset.forName("UTF-8"));
        if (!uri.startsWith(SCHEME)) {
            return;
        }
        this.payload = payload;
        uri = uri.substring(SCHEME.length());
        int query = uri.indexOf('?');
        // For "sms:+123?body=Hi" the contact is "+123". With no "?", the whole rest of the text is
        // the contact.
        contact = query < 0 ? uri : uri.substring(0, query);
        body = "";
        if (query >= 0) {
            for (String param : uri.substring(query + 1).split("&")) {
                if (param.startsWith("body=")) {
                    // If there are several body parameters, the last one wins. Without any, the
                    // body stays "".
                    body = Uri.decode(param.substring(5));
                }
            }
        }
        updateSize();
    }

    private void updateSize() {
        // Header, type length, payload length and the one type byte make 4. Payloads over 255
        // bytes need a 4-byte length, 3 bytes more, so 300 bytes give 307.
        recordSize = payload.length > 0xFF ? payload.length + 3 + 4 : payload.length + 4;
    }

    @Override
    public NdefMessage toMessage() {
        // A record made with the empty constructor, or one whose parse was rejected, has no
        // payload.
        if (payload == null) {
            return null;
        }
        return new NdefMessage(new NdefRecord[] {
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], payload)});
    }

    @Override
    public int getSize() {
        return recordSize;
    }
}
