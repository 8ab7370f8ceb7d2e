/*
 * Models an NDEF well-known Text record. The encoder writes a status byte, the default locale's
 * language code and the encoded text, and the parser reads that layout back. The String
 * constructor encodes at once through buildPayload, while the no-argument one waits for parse;
 * both paths set the payload and the recordSize that getSize returns. toMessage wraps a freshly
 * encoded payload in a one-record NdefMessage.
 */
package com.telrovia.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

public class TextMessage extends NdefRecordBase {

    /**
     * False only after parse meets a payload whose status byte has its top bit set, which marks
     * UTF-16.
     */
    boolean utf8 = true;
    private String payloadLength = "";
    private byte[] payload = null;
    /**
     * Zero until buildPayload or a successful parse runs.
     */
    private int recordSize = 0;
    private String label = "New";
    private String text;
    private Locale locale;

    public TextMessage()
    {
        super(NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_TEXT);
        text = null;
        locale = Locale.getDefault();
        utf8 = true;
    }

    public TextMessage(String text)
    {
        super(NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_TEXT);
        this.text = text;
        locale = Locale.getDefault();
        utf8 = true;
        buildPayload();
    }

    public static boolean isTextRecord(NdefTnf tnf, byte[] rtd) {
        return (tnf == NdefTnf.wellknown) && Arrays.equals(rtd, NdefRecord.RTD_TEXT);
    }


    public String getText(){return text;}

    @Override
    public void writeTo(MessageWriter writer) {
        writer.writeText(text);
    }


    @Override
    public void parse(NdefTnf tnf, byte[] type, byte[] payload) {

        // The last test checks that the language code length in the status byte fits in the
        // payload, so textLength below is never negative. If any test fails, the object is left
        // unchanged.
        if (isTextRecord(tnf, type) && payload != null && payload.length > 0
                && (payload[0] & 0x1f) <= payload.length - 1) {

            this.payload = payload;
            payloadLength = String.valueOf(payload.length);
            byte[] payloadCopy = payload.clone();

            // The byte is sign-extended, so a set top bit shifts to -1 and the check is false.
            utf8 = (payloadCopy[0] >> 7) == 0;
            int languageCodeLength = payloadCopy[0] & 0x1f;
            // The language code in the payload is skipped, not read, and the locale is reset to
            // the default.
            locale = Locale.getDefault();

            // With status 0x02 and a 10-byte payload, 2 bytes of language code are skipped and 7
            // bytes of text remain.
            int textLength = payloadCopy.length - 1 - languageCodeLength;
            byte[] text = new byte[textLength];
            System.arraycopy(payloadCopy, 1 + languageCodeLength, text, 0, textLength);

            if (utf8) {this.text = new String(text, Charset.forName("UTF-8"));}
            else {this.text = new String(text, Charset.forName("UTF-16"));}

            // Payloads up to 255 bytes use the short record form with a one-byte length. Larger
            // ones need a four-byte length, which adds 3 bytes.
            if (payloadCopy.length > 255) {recordSize = payloadCopy.length + 3 + 4;
            } else {recordSize = payloadCopy.length + 4;}
        }
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    @Override
    public NdefMessage toMessage() {
        NdefMessage msg = null;

        if (this.text != null) {
            byte[] langBytes = locale.getLanguage().getBytes(Charset.forName("US-ASCII"));
            Charset encoding =  utf8 ? Charset.forName("UTF-8") : Charset.forName("UTF-16");
            byte[] textBytes = text.getBytes(encoding);
            int utfBit = utf8 ? 0 : (1 << 7);
            // For a two-letter language such as en this is 0x02 in UTF-8 and 0x82 in UTF-16.
            char status = (char) (utfBit + langBytes.length);
            byte[] data = new byte[1 + langBytes.length + textBytes.length];
            data[0] = (byte) status;
            System.arraycopy(langBytes, 0, data, 1, langBytes.length);
            System.arraycopy(textBytes, 0, data, 1 + langBytes.length, textBytes.length);

            // The record is given an empty id.
            NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], data);
            NdefRecord[] records = {record};
            msg = new NdefMessage(records);
        }

        return msg;
    }

    public void buildPayload() {

        if (this.text != null) {
            byte[] langBytes = locale.getLanguage().getBytes(Charset.forName("US-ASCII"));
            Charset encoding =  utf8 ? Charset.forName("UTF-8") : Charset.forName("UTF-16");
            byte[] textBytes = text.getBytes(encoding);
            int utfBit = utf8 ? 0 : (1 << 7);
            char status = (char) (utfBit + langBytes.length);

            payload = new byte[1 + langBytes.length + textBytes.length];
            payload[0] = (byte) status;
            System.arraycopy(langBytes, 0, payload, 1, langBytes.length);
            System.arraycopy(textBytes, 0, payload, 1 + langBytes.length, textBytes.length);

            // Text "hello" in UTF-8 with a two-letter language gives a payload of 1 + 2 + 5 = 8
            // bytes and a recordSize of 12.
            if (payload.length > 255) {
                recordSize = payload.length + 3 + 4;
            } else {
                recordSize = payload.length + 4;
            }
        }
    }

    public byte[] getPayload() {
        return payload;
    }


    @Override
    public int getSize() {
        return recordSize;
    }
}
