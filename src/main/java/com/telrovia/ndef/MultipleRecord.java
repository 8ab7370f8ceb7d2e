package com.telrovia.ndef;

import android.nfc.NdefMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * A whole NDEF message: the list of records read from a tag file (NdefRecordParser), or the list
 * to write to a tag (NfcTag writes toMessage()).
 */
public class MultipleRecord extends NdefRecordBase {

    private List<NdefRecordBase> records = new ArrayList<>();
    private MessageWriter writer = null;

    public MultipleRecord() {
        super(NdefSimpleType.NDEF_SIMPLE_MULTIPLE_RECORD);
    }

    /**
     * The records to write: each one writes itself into writer, which then holds the message.
     */
    public MultipleRecord(MessageWriter writer, List<NdefRecordBase> records) {
        super(NdefSimpleType.NDEF_SIMPLE_MULTIPLE_RECORD);
        this.records.addAll(records);
        this.writer = writer;
        writeTo(writer);
    }

    /**
     * The records parsed from source, the message they were read from. The parser's extraRecords
     * are not kept: nothing reads them.
     */
    public void setRecords(List<NdefRecordBase> records, List<NdefRecordBase> extraRecords, MessageWriter source) {
        this.records = records;
        this.writer = source;
    }

    public List<NdefRecordBase> getRecords() {
        return records;
    }

    @Override
    public void writeTo(MessageWriter writer) {
        for (NdefRecordBase record : records) {
            record.writeTo(writer);
        }
    }

    /**
     * A message is not one record: it is parsed record by record by NdefRecordParser.
     */
    @Override
    public void parse(NdefTnf tnf, byte[] type, byte[] payload) {
    }

    /**
     * The whole message, or null when it holds no record.
     */
    @Override
    public NdefMessage toMessage() {
        return writer == null ? null : writer.toMessage();
    }

    /**
     * Bytes of the whole message.
     */
    @Override
    public int getSize() {
        return writer == null ? 0 : writer.getCurrentSize();
    }
}
