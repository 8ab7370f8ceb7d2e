package com.telrovia.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.nio.charset.Charset;

/**
 * NDEF well-known URI record: one URI identifier code byte, which stands for a prefix such as
 * "https://www.", then the rest of the URI as UTF-8.
 */
public class UriRecord extends NdefRecordBase {

    /**
     * The URI identifier codes of the NFC Forum URI record type: index = code. Codes past the
     * table are reserved and stand for no prefix.
     */
    public static final String[] URI_PREFIXES = {
            "", "http://www.", "https://www.", "http://", "https://", "tel:", "mailto:",
            "ftp://anonymous:anonymous@", "ftp://ftp.", "ftps://", "sftp://", "smb://", "nfs://",
            "ftp://", "dav://", "news:", "telnet://", "imap:", "rtsp://", "urn:", "pop:", "sip:",
            "sips:", "tftp:", "btspp://", "btl2cap://", "btgoep://", "tcpobex://", "irdaobex://",
            "file://", "urn:epc:id:", "urn:epc:tag:", "urn:epc:pat:", "urn:epc:raw:", "urn:epc:",
            "urn:nfc:"
    };

    private byte[] payload = null;
    private String prefix = "";
    private String uriText = null;
    private String title = "New";
    private int recordSize = 0;

    public UriRecord() {
        super(NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_URI);
    }

    /**
     * The longest prefix of the table that the URI starts with goes into the code byte.
     */
    public UriRecord(String uri) {
        super(NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_URI);
        int code = 0;
        for (int i = 1; i < URI_PREFIXES.length; i++) {
            if (uri.startsWith(URI_PREFIXES[i]) && URI_PREFIXES[i].length() > URI_PREFIXES[code].length()) {
                code = i;
            }
        }
        prefix = URI_PREFIXES[code];
        uriText = uri.substring(prefix.length());
        byte[] field = uriText.getBytes(Charset.forName("UTF-8"));
        payload = new byte[field.length + 1];
        payload[0] = (byte) code;
        System.arraycopy(field, 0, payload, 1, field.length);
        updateSize();
    }

    public static boolean isUriRecord(NdefTnf tnf, byte[] type) {
        return PhoneRecord.isUriRecord(tnf, type);
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * The URI after its prefix.
     */
    public String getUriText() {
        return uriText;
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
        if (isUriRecord(tnf, type) && payload != null && payload.length > 0) {
            this.payload = payload;
            int code = payload[0] & 0xFF;
            prefix = code < URI_PREFIXES.length ? URI_PREFIXES[code] : "";
            uriText = new String(payload, 1, payload.length - 1, Charset.forName("UTF-8"));
            updateSize();
        }
    }

    // header, type length, payload length and the one type byte, 3 more for a long payload length
    private void updateSize() {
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
