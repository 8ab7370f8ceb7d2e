/*
 * Builds and parses a mail link held as a well-known URI record. The three-argument constructor
 * encodes the fields into payload at once, and parse fills the fields back in from a payload read
 * off a tag. Both end with updateSize, so getSize matches the payload, and writeTo and toMessage
 * emit that same payload.
 */
package com.telrovia.ndef;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.nio.charset.Charset;

/**
 * Mail as a well-known URI record with the "mailto:" prefix code (0x06): address "?subject="
 * subject "&body=" body, subject and body percent-encoded (RFC 6068).
 */
public class MailRecord extends NdefRecordBase {

    private static final byte MAILTO = 0x06;

    private byte[] payload = null;
    private String address = null;
    private String subject = null;
    private String body = null;
    private String title = "New";
    private int recordSize = 0;

    public MailRecord() {
        super(NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_MAIL);
    }

    public MailRecord(String address, String subject, String body) {
        super(NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_MAIL);
        this.address = address;
        this.subject = subject;
        this.body = body;
        byte[] field = (address + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body))
                .getBytes(Charset.forName("UTF-8"));
        payload = new byte[field.length + 1];
        payload[0] = MAILTO;
        System.arraycopy(field, 0, payload, 1, field.length);
        updateSize();
    }

    /**
     * Any well-known URI record; the parser checks the mailto code itself.
     */
    public static boolean isMailRecord(NdefTnf tnf, byte[] type) {
        return PhoneRecord.isUriRecord(tnf, type);
    }

    public String getAddress() {
        return address;
    }

    public String getSubject() {
        return subject;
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
        // Anything that is not a mailto URI record leaves every field as it was, so a record made
        // with the default constructor keeps a null payload and toMessage returns null.
        if (!isMailRecord(tnf, type) || payload == null || payload.length < 1 || payload[0] != MAILTO) {
            return;
        }
        this.payload = payload;
        String uri = new String(payload, 1, payload.length - 1, Charset.forName("UTF-8"));
        int query = uri.indexOf('?');
        address = query < 0 ? uri : uri.substring(0, query);
        subject = "";
        body = "";
        if (query >= 0) {
            // Parameters other than subject and body are ignored, and a repeated one keeps its
            // last value.
            for (String param : uri.substring(query + 1).split("&")) {
                if (param.startsWith("subject=")) {
                    subject = Uri.decode(param.substring(8));
                } else if (param.startsWith("body=")) {
                    body = Uri.decode(param.substring(5));
                }
            }
        }
        updateSize();
    }

    private void updateSize() {
        // The header, the type length, one payload length byte and the one-byte type "U" add 4. A
        // payload over 255 bytes needs a 4-byte length, which adds 3 more. The 33-byte example
        // gives 37.
        recordSize = payload.length > 0xFF ? payload.length + 3 + 4 : payload.length + 4;
    }

    @Override
    public NdefMessage toMessage() {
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
