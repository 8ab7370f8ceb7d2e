/*
 * Round-trip tests for the NDEF record classes: records are built, turned into NDEF bytes either
 * by the Android framework or by MultipleRecord.toMessage, and parsed back through MessageWriter
 * and NdefRecordParser. The tests then check which record class each entry became and what its
 * fields hold. The readBack helpers are the shared read path, and the test methods only differ in
 * how they produce the bytes. Further tests cover the choice of URI prefix code, geo URIs that are
 * read as no position, text encodings and record sizes, handover payloads built by other writers,
 * vCard parsing, and the error codes for bytes that cannot be read.
 */
package com.telrovia.ndef;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Records to tag bytes and back: MultipleRecord -> MessageWriter -> NDEF bytes -> MessageWriter ->
 * NdefRecordParser.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordParserTest {

    /**
     * Used both to build payload bytes and to decode them, so expected and parsed strings are
     * compared under the same charset.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Requires ERR_NDEF_OK before parsing, so a failed read shows up as its error code. The
     * parser's result is cast to MultipleRecord, and every test here reads messages of two or more
     * records.
     */
    private static List<NdefRecordBase> readBack(byte[] messageBytes) {
        MessageWriter read = new MessageWriter(messageBytes);
        assertEquals(NdefErrorCode.ERR_NDEF_OK, read.getError());
        return ((MultipleRecord) new NdefRecordParser(read).getRecord()).getRecords();
    }

    /**
     * Lets a test feed records serialized by the framework's NdefMessage, that is, by a writer
     * other than the app's own.
     */
    private static List<NdefRecordBase> readBack(NdefRecord... records) {
        return readBack(new NdefMessage(records).toByteArray());
    }

    /**
     * Builds a URI record with a chosen prefix code byte, which NdefRecord.createUri would pick by
     * itself. Example: uri(0, "geo:1,2") gives the payload [0x00, 'g','e','o',':','1',',','2'], 8
     * bytes, so the whole URI sits in the text.
     */
    private static NdefRecord uri(int code, String rest) {
        byte[] text = rest.getBytes(UTF8);
        byte[] payload = new byte[text.length + 1];
        payload[0] = (byte) code;
        System.arraycopy(text, 0, payload, 1, text.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], payload);
    }

    /**
     * The order of `written` fixes the indices used by every cast and assertion below.
     */
    @Test
    public void everyRecordTypeSurvivesWritingAndReading() {
        // The raw vCard and poster bytes are kept so their payloads can be compared byte for byte
        // after reading.
        byte[] vcard = "BEGIN:VCARD\nVERSION:3.0\nFN:Ann Lee\nEND:VCARD".getBytes(UTF8);
        VCardPayload card = new VCardPayload();
        card.setPayload(vcard);
        // The smart poster payload is itself a complete NDEF message with a URI record and a text
        // record.
        byte[] poster = new NdefMessage(NdefRecord.createUri("http://a.b"), NdefRecord.createTextRecord("en", "A")).toByteArray();
        SmartPoster smartPoster = new SmartPoster();
        smartPoster.setPayload(poster);
        List<NdefRecordBase> written = Arrays.asList(new TextMessage("Hallo"),
                new UriRecord("https://www.example.com/x"), new PhoneRecord("+491234"),
                new SmsRecord("+4917", "Hi & bye?\nsee you"), new MailRecord("a@b.de", "Sub ject", "x&y=z"),
                new GeoLocationRecord("1.5", "2.5"), card, new MimeRecord("text/plain", "data".getBytes()),
                new AarRecord("com.example.app"), new WifiHandoverRecord("MyNet", 0x20, 0x08, "secret12"),
                new BluetoothHandoverRecord("Headset", "00:11:22:33:44:55"), smartPoster);
        // The MessageWriter is sized to the number of records the MultipleRecord will write.
        MultipleRecord message = new MultipleRecord(new MessageWriter(written.size()), written);

        List<NdefRecordBase> read = readBack(message.toMessage().toByteArray());

        // Count and class are checked per index before any cast, so a record parsed as the wrong
        // kind fails here with a class mismatch.
        assertEquals(written.size(), read.size());
        for (int i = 0; i < read.size(); i++) {
            assertEquals(written.get(i).getClass(), read.get(i).getClass());
        }
        assertEquals("Hallo", ((TextMessage) read.get(0)).getText());
        // On reading, a URI is split into the prefix from the table and the remaining text.
        assertEquals("https://www.", ((UriRecord) read.get(1)).getPrefix());
        assertEquals("example.com/x", ((UriRecord) read.get(1)).getUriText());
        assertEquals("+491234", ((PhoneRecord) read.get(2)).getPhoneNumber());
        assertEquals("+4917", ((SmsRecord) read.get(3)).getContact());
        // The SMS body holds '&', '?' and a newline, so writing the sms URI and reading it back
        // must round-trip these characters.
        assertEquals("Hi & bye?\nsee you", ((SmsRecord) read.get(3)).getBody());
        MailRecord mail = (MailRecord) read.get(4);
        // The subject with a space and the body with '&' and '=' must also come back unchanged.
        assertEquals(Arrays.asList("a@b.de", "Sub ject", "x&y=z"), Arrays.asList(mail.getAddress(), mail.getSubject(), mail.getBody()));
        assertEquals("1.5", ((GeoLocationRecord) read.get(5)).getLatitude());
        assertEquals("2.5", ((GeoLocationRecord) read.get(5)).getLongitude());
        assertArrayEquals(vcard, ((VCardPayload) read.get(6)).getPayload());
        MimeRecord mime = (MimeRecord) read.get(7);
        assertEquals("text/plain", mime.getMainType() + "/" + mime.getSubType());
        assertArrayEquals("data".getBytes(), mime.getPayload());
        assertEquals("com.example.app", ((AarRecord) read.get(8)).getPackageName());
        WifiHandoverRecord wifi = (WifiHandoverRecord) read.get(9);
        assertEquals(Arrays.asList("MyNet", "secret12", 0x20, 0x08), Arrays.<Object>asList(wifi.getSsid(), wifi.getNetworkKey(), wifi.getAuthType(), wifi.getEncryptionType()));
        BluetoothHandoverRecord bt = (BluetoothHandoverRecord) read.get(10);
        assertEquals("Headset", bt.getDeviceName());
        // The Bluetooth address is read back as twelve hex digits without colons.
        assertEquals("001122334455", bt.getAddress());
        assertArrayEquals(poster, ((SmartPoster) read.get(11)).getPayload());
        // getSize must equal the byte length of the message the record actually writes.
        assertEquals(message.toMessage().getByteArrayLength(), message.getSize());
    }

    @Test
    public void uriPrefixCodesAndUriKinds() {
        // the longest prefix of the table wins
        assertEquals(0x02, new UriRecord("https://www.x.org").getPayload()[0]);
        assertEquals(0x1E, new UriRecord("urn:epc:id:sgtin").getPayload()[0]);
        assertEquals(0x08, new UriRecord("ftp://ftp.x.org").getPayload()[0]);
        // A scheme that matches no table entry gets code 0x00 and keeps the whole string as its
        // URI text.
        UriRecord custom = new UriRecord("custom:xyz");
        assertEquals(0x00, custom.getPayload()[0]);
        assertEquals("custom:xyz", custom.getUriText());

        // The kind is chosen from the full URI, prefix plus text. For the sms and geo entries the
        // code is 0, so the scheme can only come from the text. The reserved code 0x40 with "odd"
        // falls back to a plain UriRecord.
        List<NdefRecordBase> read = readBack(NdefRecord.createUri("tel:+1"), NdefRecord.createUri("mailto:a@b.c"),
                uri(0, "sms:+1?body=x"), uri(0, "geo:1,2"), NdefRecord.createUri("http://a.b"), uri(0x40, "odd"));
        List<Class<?>> kinds = new ArrayList<>();
        for (NdefRecordBase record : read) {
            kinds.add(record.getClass());
        }
        assertEquals(Arrays.<Class<?>>asList(PhoneRecord.class, MailRecord.class, SmsRecord.class,
                GeoLocationRecord.class, UriRecord.class, UriRecord.class), kinds);
        assertEquals("a@b.c", ((MailRecord) read.get(1)).getAddress());
        assertEquals("http://", ((UriRecord) read.get(4)).getPrefix());
        // a reserved code stands for no prefix
        assertEquals("", ((UriRecord) read.get(5)).getPrefix());
        assertEquals("odd", ((UriRecord) read.get(5)).getUriText());
    }

    @Test
    public void geoUrisWithoutBothCoordinatesReadAsNoPosition() {
        // Each of the four forms is still typed GeoLocationRecord, since the casts below would
        // throw otherwise, but each has both coordinates empty.
        List<NdefRecordBase> read = readBack(uri(0, "geo:12"), uri(0, "geo:1,2(Here)"),
                uri(0, "geo:0,0?q=12(Here)"), uri(0, "geo:0,0?q=("));
        // All four records are kept; none is dropped for lacking a position.
        assertEquals(4, read.size());
        for (NdefRecordBase record : read) {
            assertEquals("", ((GeoLocationRecord) record).getLatitude());
            assertEquals("", ((GeoLocationRecord) record).getLongitude());
        }
    }

    @Test
    public void textRecordLanguageEncodingAndSize() {
        // UTF-16BE gives the text without a byte order mark, 2 bytes per character here, so 10
        // bytes.
        byte[] utf16 = "Grüße".getBytes(Charset.forName("UTF-16BE"));
        // The payload is a status byte, 5 language bytes and the text, 1 + 5 + 10 = 16 bytes.
        byte[] payload = new byte[1 + 5 + utf16.length];
        payload[0] = (byte) 0x85;   // UTF-16, language code of 5 bytes
        System.arraycopy("en-US".getBytes(), 0, payload, 1, 5);
        // The text starts at offset 6, right after the status byte and the 5-byte language code.
        System.arraycopy(utf16, 0, payload, 6, utf16.length);
        // The second record comes from createTextRecord, which encodes UTF-8, so both encodings
        // must decode to the same string.
        List<NdefRecordBase> read = readBack(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload),
                NdefRecord.createTextRecord("de", "Grüße"));
        assertEquals("Grüße", ((TextMessage) read.get(0)).getText());
        assertEquals("Grüße", ((TextMessage) read.get(1)).getText());

        // sizes are the bytes the record takes, also just past the short record form
        for (int length : new int[] {5, 250, 254, 400}) {
            // A short record stores its payload length in one byte, at most 255. With the text
            // record's header bytes added, 250 and 254 characters sit around that limit and 400 is
            // well past it, so getSize has to move to the four-byte length field exactly where the
            // writer does.
            char[] chars = new char[length];
            Arrays.fill(chars, 'a');
            TextMessage text = new TextMessage(new String(chars));
            assertEquals(text.toMessage().getByteArrayLength(), text.getSize());
        }
    }

    @Test
    public void handoverRecordsFromOtherWriters() {
        // 0x1061 (key provided automatically) is an attribute the record does not read
        byte[] wsc = {0x10, 0x0E, 0x00, 0x2E,
                0x10, 0x26, 0x00, 0x01, 0x01, 0x10, 0x61, 0x00, 0x01, 0x01,
                0x10, 0x45, 0x00, 0x04, 'H', 'o', 'm', 'e',
                0x10, 0x03, 0x00, 0x02, 0x00, 0x20,
                0x10, 0x0F, 0x00, 0x02, 0x00, 0x08,
                0x10, 0x27, 0x00, 0x08, 'p', 'a', 's', 's', '1', '2', '3', '4',
                0x10, 0x20, 0x00, 0x06, 1, 2, 3, 4, 5, 6};
        // A Bluetooth OOB payload as another writer lays it out, with a class-of-device entry
        // before the complete name.
        byte[] oob = {0x16, 0x00, 0x55, 0x44, 0x33, 0x22, 0x11, 0x00,
                0x04, 0x0D, 0x04, 0x04, 0x20,
                0x08, 0x09, 'S', 'p', 'e', 'a', 'k', 'e', 'r'};
        // a shortened name (0x08), then the complete name (0x09), then the class of device
        byte[] names = {0x1A, 0x00, 0x55, 0x44, 0x33, 0x22, 0x11, 0x00, 0x04, 0x08, 'S', 'p', 'k',
                0x08, 0x09, 'S', 'p', 'e', 'a', 'k', 'e', 'r', 0x04, 0x0D, 0x04, 0x04, 0x20};
        // The MIME type string alone selects WifiHandoverRecord or BluetoothHandoverRecord. The
        // attribute skipped in `wsc` must not stop the reading of the attributes after it.
        List<NdefRecordBase> read = readBack(NdefRecord.createMime("application/vnd.wfa.wsc", wsc),
                NdefRecord.createMime("application/vnd.bluetooth.ep.oob", oob),
                NdefRecord.createMime("application/vnd.bluetooth.ep.oob", names));
        WifiHandoverRecord wifi = (WifiHandoverRecord) read.get(0);
        assertEquals(Arrays.asList("Home", "pass1234", 0x20, 0x08), Arrays.<Object>asList(wifi.getSsid(), wifi.getNetworkKey(), wifi.getAuthType(), wifi.getEncryptionType()));
        BluetoothHandoverRecord bt = (BluetoothHandoverRecord) read.get(1);
        // The device name comes from the complete-name entry.
        assertEquals("Speaker", bt.getDeviceName());
        assertEquals("001122334455", bt.getAddress());
        BluetoothHandoverRecord named = (BluetoothHandoverRecord) read.get(2);
        // After refreshPayload, the payload's last five bytes must still equal the class-of-device
        // entry that came last in `names`, next to both name entries.
        named.refreshPayload();
        byte[] rebuilt = named.getPayload();
        assertArrayEquals(new byte[] {0x04, 0x0D, 0x04, 0x04, 0x20}, Arrays.copyOfRange(rebuilt, rebuilt.length - 5, rebuilt.length));
    }

    @Test
    public void vCardOfAnyMimeSpellingIsParsed() {
        String text = "BEGIN:VCARD\nVERSION:2.1\nFN:John Doe\nTEL;CELL:+123\nEMAIL;WORK:j@x.com\nEND:VCARD";
        // The MIME type is spelled "text/x-vCard" in mixed case and still becomes a VCardPayload.
        // The octet-stream record stays a generic MimeRecord.
        List<NdefRecordBase> read = readBack(NdefRecord.createMime("text/x-vCard", text.getBytes(UTF8)),
                NdefRecord.createMime("application/octet-stream", new byte[] {1, 2}));
        assertTrue(read.get(0) instanceof VCardPayload);
        VCardContact contact = new VCardContact();
        // The parser fills the contact from the decoded payload text. Name and phone are trimmed
        // because the parser's values can end in a space.
        new VCardParser(new String(((VCardPayload) read.get(0)).getPayload(), UTF8)).parseVCard(contact);
        assertEquals("John Doe", contact.getFormattedName().trim());
        assertEquals("+123", contact.getCellPhone().trim());
        assertEquals("j@x.com", contact.getWorkEmail());
        MimeRecord other = (MimeRecord) read.get(1);
        // The subtype is the part of the MIME type after the slash.
        assertEquals("octet-stream", other.getSubType());
    }

    @Test
    public void vCardValuesKeepTheirColonsAndThePropertyAfterThePhotoIsRead() {
        VCardContact contact = new VCardContact();
        // The URL value contains colons, so only the first colon may end the property name. The
        // base64 photo spans two lines, and "REVG" is a continuation that is joined on. The TEL
        // line after it must still be read as its own property.
        new VCardParser("BEGIN:VCARD\nURL:https://example.com/a\nPHOTO;JPEG;ENCODING=BASE64:QUJD\nREVG\n"
                + "TEL;CELL:+123\nEND:VCARD").parseVCard(contact);
        assertEquals("https://example.com/a", contact.getUrl().trim());
        assertEquals("QUJDREVG", contact.getPhoto());
        assertEquals("+123", contact.getCellPhone().trim());

        VCardContact empty = new VCardContact();
        // Empty text yields 0, and the contact's fields stay null.
        assertEquals(0, new VCardParser("").parseVCard(empty));
        assertNull(empty.getFormattedName());
    }

    @Test
    public void unreadableMessageBytesGiveAnError() {
        // Bytes that do not form a complete message give the parsing error, while an empty array
        // gives the uninitialized-buffer error.
        assertEquals(NdefErrorCode.ERR_NDEF_PARSING, new MessageWriter(new byte[] {(byte) 0xD1, 0x01, 0x09}).getError());
        assertEquals(NdefErrorCode.ERR_NDEF_UNINTIALIZED_BUFFER, new MessageWriter(new byte[0]).getError());
        // For another unreadable array, the writer reports zero records.
        assertEquals(0, new MessageWriter(new byte[] {1, 2, 3}).getRecordCount());
    }
}
