package com.telrovia.ndef;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The NDEF message of one tag file: each record's TNF, type and payload, the message size and
 * the error met while reading it. Read side: built from a tag's NdefMessage or its raw bytes.
 * Write side: the record classes append themselves through the write... methods (writeTo), and
 * toMessage / toByteArray give what is written to the tag.
 */
public class MessageWriter implements Serializable {

    private final List<NdefTnf> tnfs;
    private final List<byte[]> types;
    private final List<byte[]> ids;
    private final List<byte[]> payloads;
    private NdefErrorCode error = NdefErrorCode.ERR_NDEF_OK;

    /**
     * An empty message that is about to receive recordCount records.
     */
    public MessageWriter(int recordCount) {
        tnfs = new ArrayList<>(recordCount);
        types = new ArrayList<>(recordCount);
        ids = new ArrayList<>(recordCount);
        payloads = new ArrayList<>(recordCount);
    }

    /**
     * The records of a message read from a tag. A null message (an empty tag) gives no records.
     */
    public MessageWriter(NdefMessage message) {
        this(message == null ? 0 : message.getRecords().length);
        if (message != null) {
            for (NdefRecord record : message.getRecords()) {
                add(record);
            }
        }
    }

    /**
     * The records of a raw NDEF message (e.g. a Type 4 NDEF file without its length field).
     * Missing bytes give ERR_NDEF_UNINTIALIZED_BUFFER, bytes that are no NDEF message
     * ERR_NDEF_PARSING; both leave no records.
     */
    public MessageWriter(byte[] messageBytes) {
        this(0);
        if (messageBytes == null || messageBytes.length == 0) {
            error = NdefErrorCode.ERR_NDEF_UNINTIALIZED_BUFFER;
            return;
        }
        try {
            for (NdefRecord record : new NdefMessage(messageBytes).getRecords()) {
                add(record);
            }
        } catch (FormatException e) {
            error = NdefErrorCode.ERR_NDEF_PARSING;
        }
    }

    public void add(NdefRecord record) {
        addRecord(NdefTnf.values()[record.getTnf()], record.getType(), record.getId(), record.getPayload());
    }

    private void addRecord(NdefTnf tnf, byte[] type, byte[] id, byte[] payload) {
        tnfs.add(tnf);
        types.add(type == null ? new byte[0] : type);
        ids.add(id == null ? new byte[0] : id);
        payloads.add(payload == null ? new byte[0] : payload);
    }

    public int getRecordCount() {
        return tnfs.size();
    }

    public NdefTnf getTnf(int index) {
        return tnfs.get(index);
    }

    public byte[] getType(int index) {
        return types.get(index);
    }

    public byte[] getPayload(int index) {
        return payloads.get(index);
    }

    public NdefErrorCode getError() {
        return error;
    }

    /**
     * Bytes of the whole message as it is stored on the tag, 0 when it holds no record.
     */
    public int getCurrentSize() {
        NdefMessage message = toMessage();
        return message == null ? 0 : message.getByteArrayLength();
    }

    /**
     * The records as one NdefMessage, or null when there is none.
     */
    public NdefMessage toMessage() {
        if (tnfs.isEmpty()) {
            return null;
        }
        NdefRecord[] records = new NdefRecord[tnfs.size()];
        for (int i = 0; i < records.length; i++) {
            records[i] = new NdefRecord((short) tnfs.get(i).ordinal(), types.get(i), ids.get(i), payloads.get(i));
        }
        return new NdefMessage(records);
    }

    /**
     * The message's bytes, or an empty array when it holds no record.
     */
    public byte[] toByteArray() {
        NdefMessage message = toMessage();
        return message == null ? new byte[0] : message.toByteArray();
    }

    // ---- the write... methods the record classes call from writeTo ----

    /**
     * Appends any record.
     */
    public void writeRecord(NdefTnf tnf, byte[] type, byte[] payload) {
        addRecord(tnf, type, null, payload);
    }

    /**
     * Well-known Text record, UTF-8 in the default locale's language.
     */
    public void writeText(String text) {
        add(NdefRecord.createTextRecord(null, text));
    }

    /**
     * Well-known URI record from its payload (URI identifier code, then the rest of the URI).
     */
    public void writeUri(byte[] payload) {
        writeRecord(NdefTnf.wellknown, NdefRecord.RTD_URI, payload);
    }

    /**
     * Smart poster record from its payload (the nested message).
     */
    public void write(byte[] payload) {
        writeRecord(NdefTnf.wellknown, NdefRecord.RTD_SMART_POSTER, payload);
    }

    /**
     * Android Application Record for the package.
     */
    public void writeAar(String packageName) {
        add(NdefRecord.createApplicationRecord(packageName));
    }

    /**
     * Bluetooth OOB handover data as an "application/vnd.bluetooth.ep.oob" MIME record.
     */
    public void writeBytes(byte[] payload) {
        writeRecord(NdefTnf.media, "application/vnd.bluetooth.ep.oob".getBytes(), payload);
    }

    /**
     * Wi-Fi credential as an "application/vnd.wfa.wsc" MIME record.
     */
    public void writeWifiHandover(byte[] payload) {
        writeRecord(NdefTnf.media, "application/vnd.wfa.wsc".getBytes(), payload);
    }

    /**
     * MIME record of the given type ("text/plain", "text/vcard" ...).
     */
    public void writeMime(String mimeType, byte[] payload) {
        writeRecord(NdefTnf.media, mimeType.getBytes(), payload);
    }
}
