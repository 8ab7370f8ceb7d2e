/*
 * Turns the records held by a MessageWriter into typed record objects and wraps them all in one
 * MultipleRecord. The constructor runs parseRecords, which walks every record index and asks the
 * record classes' type tests in a fixed order. The first class whose test matches parses the
 * payload, and records matching no test are skipped. The finished MultipleRecord is read back with
 * getRecord. A separate static table maps display names to NdefSimpleType values so findTypeName
 * can do a reverse lookup.
 */
package com.telrovia.ndef;

import com.telrovia.NFC.NFCApplication;
import com.telrovia.demo.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class NdefRecordParser {

    private List<NdefRecordBase>records = new ArrayList<>();
    private List<NdefRecordBase> extraRecords = new ArrayList<>();
    /**
     * Filled once, when the class is first initialized, with each key read from string resources
     * through NFCApplication.getContext(). The keys are the strings as resolved at that moment.
     */
    private static final Hashtable<String,NdefSimpleType> typeNames = new
            Hashtable<String, NdefSimpleType>() {{
               put(NFCApplication.getContext().getResources().getString(R.string.mnf_frag_NDEF_rec_type_empty), NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_EMPTY);
               put(NFCApplication.getContext().getResources().getString(R.string.mnf_frag_NDEF_rec_type_txt), NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_TEXT);
               put(NFCApplication.getContext().getResources().getString(R.string.mnf_frag_NDEF_rec_type_bt_handover), NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_BTHANDOVER);
               put(NFCApplication.getContext().getResources().getString(R.string.mnf_frag_NDEF_rec_type_wifi_handover), NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_WIFIHANDOVER);
               put(NFCApplication.getContext().getResources().getString(R.string.mnf_frag_NDEF_rec_type_sms), NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_SMS);
               put(NFCApplication.getContext().getResources().getString(R.string.mnf_frag_NDEF_rec_type_mail), NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_MAIL);
               put(NFCApplication.getContext().getResources().getString(R.string.mnf_frag_NDEF_rec_type_vcard), NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_VCARD);
               put(NFCApplication.getContext().getResources().getString(R.string.mnf_frag_NDEF_rec_type_m24srDiscoveryCtrl), NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_EXT_M24SRDISCOCTRL);
               put(NFCApplication.getContext().getResources().getString(R.string.mnf_frag_NDEF_rec_type_aar), NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_AAR);
               put(NFCApplication.getContext().getResources().getString(R.string.mnf_frag_NDEF_rec_type_mail), NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_MAIL);
               put(NFCApplication.getContext().getResources().getString(R.string.mnf_frag_NDEF_rec_type_sp), NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_SP);
        }};

    /**
     * Stays null when the constructor gets a null writer; otherwise it holds the MultipleRecord
     * built from records.
     */
    private NdefRecordBase record = null;
    private MessageWriter source = null;

    public NdefRecordParser(MessageWriter message)
    {
        source = message;
        // With a null writer nothing is parsed and getRecord returns null. records is cleared
        // first because parseRecords only appends. The MultipleRecord then receives records,
        // extraRecords and the source writer.
        if(source!=null){
            records.clear();
            parseRecords();
            record = new MultipleRecord();
            MultipleRecord multipleRecord = (MultipleRecord)record;
            multipleRecord.setRecords(records,extraRecords,source);
        }
    }

    /**
     * The containsValue check avoids the scan for a type that is not in the table. The scan
     * returns the first key whose value is the same enum constant, and the method falls through to
     * null when none matches.
     */
    public static String findTypeName(NdefSimpleType type) {
        if(typeNames.containsValue(type))
            for(Map.Entry<String,NdefSimpleType>entry:typeNames.entrySet())
                if(type == entry.getValue())
                return entry.getKey();
        return null;
    }

    public NdefRecordBase getRecord() {
        return this.record;
    }

    /**
     * Checks a count-prefixed byte layout. Byte 0 is an entry count, and byte 1 gives how many
     * bytes to skip after the first two. Each entry is then a length byte followed by that many
     * bytes. Example {2,1,x,2,a,b,1,c}: count 2 and start position 3. The entry at 3 has length 2,
     * so pos becomes 6. The entry at 6 has length 1, so pos becomes 8, which equals the array
     * length, and the data is valid.
     */
    public boolean isValid(byte[] record) {
        int pos;
        int numRecords;

        // Zero entries are rejected outright, and any array shorter than 8 bytes also fails.
        if (record == null || record.length < 8) return false; // too short to be valid
        if (record[0] == 0) return false;
        if (record[1] > record.length) return false;

        numRecords = record[0];
        pos = record[1] + 2; // initial position

        // Java bytes are signed, so a byte of 0x80 or more reads as negative. A negative byte 1
        // can put pos before the start, which pos < 0 rejects.
        if (pos < 0 || pos >= record.length) return false;
        if (record[pos] > record.length) return false;

        // walk the length-prefixed entries; they must end exactly at the end of the data
        for(int i=0; i < numRecords; i++) {
            // Re-checked on every pass because a negative length byte can move pos backwards or
            // past the end.
            if (pos < 0 || pos >= record.length) return false;
            // Adds the entry's length; the pos++ below then steps over the length byte itself, so
            // each entry spans record[pos] + 1 bytes.
            pos+= record[pos];
            if (pos + 1 > record.length) return false;
            pos++;
        }
        // Trailing bytes after the last entry leave pos short of the end and fail, so entries must
        // end exactly at the array's end.
        if(pos != record.length) return false;
        return true;
    }

    /**
     * Appends to records without clearing it, so calling this again after construction adds every
     * record a second time. source must be non-null.
     */
    public void parseRecords() {
        int recordCount = source.getRecordCount();
        NdefRecordBase record;

        for (int i = 0; i < recordCount; i++) {

            record = null;

            // The first test that matches wins. The mail, phone, SMS and geo tests also require a
            // specific first payload byte, and for SMS and geo a text prefix. They are tried
            // before the broader UriRecord test, so matching payloads go to those narrower classes
            // first. Every parsed record gets "Read" as its title, label or name.
            if (TextMessage.isTextRecord(source.getTnf(i), source.getType(i))) {
                record = new TextMessage();
                byte []payload  = source.getPayload(i);
                record.parse(source.getTnf(i), source.getType(i), payload);
                ((TextMessage)record).setLabel("Read");

            }
            else if (MailRecord.isMailRecord(source.getTnf(i), source.getType(i))
                    && source.getPayload(i).length > 0
                    && source.getPayload(i)[0] == (byte) 0x06) {
                record = new MailRecord();
                record.parse(source.getTnf(i), source.getType(i), source.getPayload(i));
                ((MailRecord)record).setTitle("Read");
            }
            else if (PhoneRecord.isUriRecord(source.getTnf(i), source.getType(i))
                    && source.getPayload(i).length > 0
                    && source.getPayload(i)[0] == (byte) 0x05) {
                record = new PhoneRecord();
                byte []payload  = source.getPayload(i);
                record.parse(source.getTnf(i), source.getType(i), payload);
                ((PhoneRecord)record).setLabel("Read");
            }
            else if(SmsRecord.isSmsRecord(source.getTnf(i), source.getType(i))
                    && source.getPayload(i).length > 0
                    && source.getPayload(i)[0] == (byte) 0x00
                    && new String(source.getPayload(i)).matches(".?(sms:).*")) {
                record=new SmsRecord();
                record.parse(source.getTnf(i), source.getType(i), source.getPayload(i));
                ((SmsRecord)record).setTitle("Read");
            }//geolocation
            else if(GeoLocationRecord.isWellKnownUri(source.getTnf(i), source.getType(i))
                    && source.getPayload(i).length > 0
                    && source.getPayload(i)[0] == (byte) 0x00
                    && new String(source.getPayload(i)).matches(".?(geo:).*")) {
                // Uses the same pattern as SMS but with a "geo:" prefix. A payload with first byte
                // 0x00 and neither prefix goes on to the later tests.
                record=new GeoLocationRecord();
                byte []payload  = source.getPayload(i);
                record.parse(source.getTnf(i), source.getType(i), payload);
                ((GeoLocationRecord)record).setTitle("Read");
            }
            else if(UriRecord.isUriRecord(source.getTnf(i), source.getType(i))) {
                record=new UriRecord();
                byte []payload  = source.getPayload(i);
                record.parse(source.getTnf(i), source.getType(i), payload);
                ((UriRecord)record).setTitle("Read");
            }
            else if(SmartPoster.isSmartPoster(source.getTnf(i), source.getType(i))) {
                record=new SmartPoster();
                byte []payload  = source.getPayload(i);
                record.parse(source.getTnf(i), source.getType(i), payload);
                ((SmartPoster)record).setTitle("Read");
            }
            else if(VCardPayload.isVCardRecord(source.getTnf(i), source.getType(i))) {
                record = new VCardPayload();
                record.parse(source.getTnf(i), source.getType(i), source.getPayload(i));
                ((VCardPayload)record).setTitle("Read");
            }
            else if(BluetoothHandoverRecord.isBluetoothHandoverRecord(source.getTnf(i), source.getType(i))) {
                record = new BluetoothHandoverRecord();
                record.parse(source.getTnf(i), source.getType(i), source.getPayload(i));
                ((BluetoothHandoverRecord)record).setName("Read");
            }
            else if(AarRecord.isAarType(source.getTnf(i), source.getType(i))) {
                record = new AarRecord();
                record.parse(source.getTnf(i), source.getType(i), source.getPayload(i));
                ((AarRecord)record).setHandoverName("Read");
            }
            else if(WifiHandoverRecord.isWifiHandoverMime(source.getTnf(i), source.getType(i))) {
                record = new WifiHandoverRecord();
                record.parse(source.getTnf(i), source.getType(i), source.getPayload(i));
                ((WifiHandoverRecord)record).setCarrierId("Read");
            }
            else if(MimeRecord.isMimeRecord(source.getTnf(i), source.getType(i))) {
                if(isValid(source.getPayload(i))) {
                    record = new MimeRecord();
                    record.parse(source.getTnf(i), source.getType(i), source.getPayload(i));
                    ((MimeRecord)record).setTitle("Read");
                }
                else {
                    record = new MimeRecord();
                    byte []payload  = source.getPayload(i);
                    record.parse(source.getTnf(i), source.getType(i), payload);
                    ((MimeRecord)record).setTitle("Read");
                }
            }

            // A record matching no test stays null and is left out. Positions in records can
            // therefore differ from the writer's indices.
            if (record != null)	{
                this.records.add(record);
            }
        }
    }
}
