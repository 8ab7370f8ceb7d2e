/*
 * Carries Wi-Fi credentials (SSID, authentication and encryption types, network key) to and from a
 * handover payload made of attributes, each with two type bytes, a 2-byte big-endian length and a
 * value. parse() accepts only a media record whose type equals a string resource, keeps the raw
 * bytes and fills the fields through parseAttributes(). buildPayload() goes the other way and
 * rebuilds payload from the current fields. writeTo(), toMessage() and updateRecordSize() each
 * call it first, so they reflect the fields at that moment. getSize() returns encodedSize, which
 * only parse() and updateRecordSize() set.
 */
package com.telrovia.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.telrovia.NFC.NFCApplication;
import com.telrovia.demo.R;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class WifiHandoverRecord extends NdefRecordBase {
    private String className = getClass().getName();
    /**
     * Defaults to "New"; only its setter and getter touch it here.
     */
    private String carrierId = "New";
    private byte[] payload = null;
    /**
     * Stays 0 after the no-argument constructor until parse() or updateRecordSize() runs. Field
     * changes made later are not counted until updateRecordSize() runs again.
     */
    private int encodedSize = 0;
    public String ssid;
    public int authType;
    public int encryptionType;
    public String networkKey;
    public String extraData;
    public int flag;

    public int version = 1;

    public WifiHandoverRecord() {
        super(NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_WIFIHANDOVER);
        ssid = "";
        authType = 0;
        encryptionType = 0;
        networkKey = "";
        extraData = "";
        flag = 0;
        payload = null;

    }

    public WifiHandoverRecord(String SSID, int authTypeFlag, int encryptionTypeFlag, String key) {
        super(NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_WIFIHANDOVER);

        ssid = SSID;
        authType = authTypeFlag;
        encryptionType = encryptionTypeFlag;
        networkKey = key;
        extraData = "";
        flag = 0;

        // Builds the payload once here, so getSize() is right from the start.
        updateRecordSize();
    }

    public String getSsid() {
        return ssid;
    }

    public int getAuthType() {
        return authType;
    }

    public int getEncryptionType() {
        return encryptionType;
    }

    public String getNetworkKey() {
        return networkKey;
    }

    private void parseAttributes(ByteBuffer buffer) {
        byte[] value;
        int attrType;
        int attrLen;
        String enc = "UTF-8";

        ((Buffer) buffer).position(0);
        // The position was rewound just above because the caller's put() leaves it at the end;
        // without that, remaining() is 0 and nothing is read.
        try {
            while (buffer.remaining() > 0) {
                // The first type byte is read and dropped, and the second picks the case below.
                // Two bytes then give the length big-endian, e.g. 00 0A is 10.
                attrType = buffer.get();
                if (attrType != 0x10) {
                    // skip any credential entry header.
                }
                attrType = buffer.get();
                attrLen = (0xFF & buffer.get()) << 8;
                attrLen += (0xFF & buffer.get());


                switch (attrType) {
                    case 0x0E:
                        //Credential: its nested attributes are parsed in turn.
                        break;
                    case 0x45:
                        //SSID
                        value = new byte[attrLen];
                        buffer.get(value);
                        try {
                            ssid = new String(value, enc);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        break;
                    case 0x03:
                        //Authentication Type
                        value = new byte[attrLen];
                        buffer.get(value);
                        int int_value = 0;
                        for (int i = 0; i < attrLen; i++) {
                            // Bytes are folded big-endian: 00 20 gives 32.
                            int_value = (int_value << 8) + ((int) value[i] & 0xFF);
                        }
                        authType = int_value;
                        break;
                    case 0x0F:
                        //Encryption Type
                        value = new byte[attrLen];
                        buffer.get(value);
                        int_value = 0;
                        for (int i = 0; i < attrLen; i++) {
                            int_value = (int_value << 8) + ((int) value[i] & 0xFF);
                        }
                        encryptionType = int_value;
                        break;
                    case 0x27:
                        //Network Key
                        value = new byte[attrLen];
                        buffer.get(value);
                        try {
                            networkKey = new String(value, enc);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 0x26:
                        //Network index
                        //not parse this field.
                        byte[] indexValue = new byte[attrLen];
                        // Cases that do not keep their value still read attrLen bytes, so the next
                        // attribute starts in the right place.
                        buffer.get(indexValue);
                        break;
                    case 0x20:
                        // Mac address.
                        value = new byte[attrLen];
                        buffer.get(value);
                        break;

                    case 0x49:
                        // vendor extension
                        //not parse this field.
                        byte[] vendorValue = new byte[attrLen];
                        buffer.get(vendorValue);
                        break;

                    case 0x4A:
                        //Version2
                        byte[] version2 = new byte[attrLen];
                        buffer.get(version2);
                        break;

                    // An unknown attribute is skipped by moving the position. A length beyond the
                    // limit throws IllegalArgumentException, and a short read throws
                    // BufferUnderflowException. Both end parsing quietly, keeping whatever fields
                    // were already set.
                    default:
                        // skip this attribute.
                        ((Buffer) buffer).position(buffer.position() + attrLen);
                }
            }
        } catch (IllegalArgumentException | BufferUnderflowException e) {
        }
    }

    public static boolean isWifiHandoverMime(NdefTnf tnf, byte[] type) {
        if (tnf != NdefTnf.media) {
            return false;
        }

        // Needs the application context to be available; the type must equal the resource string's
        // bytes in the default charset exactly.
        String typeString = NFCApplication.getContext().getString(R.string.mime_type_wifi_handover);
        if (Arrays.equals(typeString.getBytes(), type)) {
            return true;
        }

        return false;
    }

    /**
     * The payload is the extWfaVersion2 attribute, then a credential attribute whose 2-byte length
     * counts every attribute after it. Those attributes are version, SSID, auth type, encryption
     * type, the network key if non-empty, MAC address and the two vendor attributes.
     */
    private void buildPayload() {
        byte[] extWfaVersion2 =
                {0x10, 0x4A, 0x00, 0x01, 0x10};
        byte[] credentialField =
                {0x10, 0x0E, 0x00, 0x00};
        byte[] versionFields =
                {0x10, 0x26, 0x00, 0x01, 0x01};
        byte[] ssidFields =
                {0x10, 0x45};
        byte[] authFields =
                {0x10, 0x03, 0x00, 0x02, 0x00, 0x00};   // set auth type as 0x0000
        byte[] encryptFields =
                {0x10, 0x0F, 0x00, 0x02, 0x00, 0x00};   //set encrypt type as 0;
        byte[] networkKeyField =
                {0x10, 0x27, 0x00, 0x00};
        byte[] macAddressField =
                {0x10, 0x20, 0x00, 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] vendorFields_1 =
                {0x10, 0x49, 0x00, 0x06, 0x00, 0x37, 0x2a, 0x02, 0x01, 0x01};
        byte[] vendorFields_2 =
                {0x10, 0x49, 0x00, 0x06, 0x00, 0x37, 0x2a, 0x00, 0x01, 0x20};


        // Sums only the bytes inside the credential; wfaVersion and the credential header are
        // added when sizing payload.
        int currLen = 0;

        //WFA Version Extendeion field
        byte[] wfaVersion = new byte[extWfaVersion2.length];
        System.arraycopy(extWfaVersion2, 0, wfaVersion, 0, wfaVersion.length);

        //Credential field
        byte[] credential = new byte[credentialField.length];
        System.arraycopy(credentialField, 0, credential, 0, credential.length);

        //Version Version part
        byte[] version = new byte[versionFields.length];
        System.arraycopy(versionFields, 0, version, 0, version.length);

        currLen += version.length;

        //credential SSID Fields
        byte[] ssid_ = new byte[ssid.getBytes().length + 4];
        System.arraycopy(ssidFields, 0, ssid_, 0, ssidFields.length);
        ssid_[ssidFields.length] = (byte) ((ssid.getBytes().length & 0xFF00) >> 8);
        ssid_[ssidFields.length + 1] = (byte) (ssid.getBytes().length & 0xFF);
        System.arraycopy(ssid.getBytes(), 0, ssid_, 4, ssid.getBytes().length);
        currLen += ssid_.length;

        //Credential Authentication Type.
        byte[] authType_ = new byte[authFields.length];
        System.arraycopy(authFields, 0, authType_, 0, authType_.length);
        // Only the low byte of authType goes into the last value byte and the byte before stays 0,
        // so 0x0120 is written as 00 20; encryptionType is handled the same way.
        authType_[authType_.length - 1] = (byte) (authType & 0xFF);

        currLen += authType_.length;

        //Credential Encryption type
        byte[] encryptType_ = new byte[encryptFields.length];
        System.arraycopy(encryptFields, 0, encryptType_, 0, encryptType_.length);
        encryptType_[encryptType_.length - 1] = (byte) (encryptionType & 0xFF);

        currLen += encryptType_.length;

        //Network key
        byte[] networkKey_ = null;
        // With a null or empty key no key attribute is written, and the credential is that much
        // shorter.
        if (null != networkKey && !networkKey.isEmpty()) {
            networkKey_ = new byte[networkKey.getBytes().length + 4];
            System.arraycopy(networkKeyField, 0, networkKey_, 0, networkKeyField.length);
            // Indexes 2 and 3 overwrite the zero length bytes copied from networkKeyField.
            networkKey_[networkKeyField.length - 2] = (byte) ((networkKey.getBytes().length & 0xFF00) >> 8);
            networkKey_[networkKeyField.length - 1] = (byte) (networkKey.getBytes().length & 0xFF);
            System.arraycopy(networkKey.getBytes(), 0, networkKey_, 4, networkKey.getBytes().length);

            currLen += networkKey_.length;
        }

        //MAC Address
        byte[] macAddress = new byte[macAddressField.length];
        System.arraycopy(macAddressField, 0, macAddress, 0, macAddressField.length);

        currLen += macAddress.length;

        //Vendor(1, 2)
        byte[] vendor = new byte[vendorFields_1.length + vendorFields_2.length];
        System.arraycopy(vendorFields_1, 0, vendor, 0, vendorFields_1.length);
        System.arraycopy(vendorFields_2, 0, vendor, vendorFields_1.length, vendorFields_2.length);

        currLen += vendor.length;

        // Example: SSID "Home" and key "secret12" give 5+8+6+6+12+10+20 = 67, so these bytes are
        // 00 43 and payload is 5+4+67 = 76 bytes.
        credential[2] = (byte) ((currLen & 0xFF00) >> 8);
        credential[3] = (byte) (currLen & 0xFF);


        int totalLen = 0;
        // Sized exactly from the parts, so the copies below must add up to this length; a new
        // attribute must be added to currLen too.
        payload = new byte[wfaVersion.length + credential.length + currLen];
        System.arraycopy(wfaVersion, 0, payload, totalLen, wfaVersion.length);
        totalLen += wfaVersion.length;

        System.arraycopy(credential, 0, payload, totalLen, credential.length);
        totalLen += credential.length;

        System.arraycopy(version, 0, payload, totalLen, version.length);
        totalLen += version.length;

        System.arraycopy(ssid_, 0, payload, totalLen, ssid_.length);
        totalLen += ssid_.length;

        System.arraycopy(authType_, 0, payload, totalLen, authType_.length);
        totalLen += authType_.length;

        System.arraycopy(encryptType_, 0, payload, totalLen, encryptType_.length);
        totalLen += encryptType_.length;

        if (networkKey_ != null) {
            System.arraycopy(networkKey_, 0, payload, totalLen, networkKey_.length);
            totalLen += networkKey_.length;
        }


        System.arraycopy(macAddress, 0, payload, totalLen, macAddress.length);
        totalLen += macAddress.length;
        System.arraycopy(vendor, 0, payload, totalLen, vendor.length);
        totalLen += vendor.length;
    }

    @Override
    public void writeTo(MessageWriter writer) {
        buildPayload();
        writer.writeWifiHandover(payload);
    }

    @Override
    public void parse(NdefTnf tnf, byte[] type, byte[] data) {
        // Records of any other TNF or type leave every field unchanged.
        if (WifiHandoverRecord.isWifiHandoverMime(tnf, type)) {
            // payload refers to the caller's array, not a copy. Fields whose attributes are absent
            // from the data keep their earlier values.
            payload = data;
            ByteBuffer bBuffer = ByteBuffer.allocate(data.length);
            bBuffer.put(data);

            parseAttributes(bBuffer);

            if (data.length > 255) {
                encodedSize = data.length + 3 + 4;
            } else {
                encodedSize = data.length + 4;
            }
        }
    }

    public void setCarrierId(String id) {
        carrierId = id;
    }

    public String getCarrierId() {
        return carrierId;
    }

    @Override
    public int getSize() {
        return encodedSize;
    }

    @Override
    public NdefMessage toMessage() {
        buildPayload();
        NdefRecord[] records = new NdefRecord[1];

        String mimeType = "application/vnd.wfa.wsc";
        // Wraps the freshly built payload as one MIME media record with an empty id.
        NdefRecord mimeRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeType.getBytes(), new byte[0], payload);
        records[0] = mimeRecord;

        return new NdefMessage(records);
    }

    public byte[] getPayload() {
        return payload;
    }

    public void updateRecordSize() {
        buildPayload();
        // Example: a 76-byte payload gives 80 and a 300-byte payload gives 307; parse() applies
        // the same rule to the received data.
        if (payload.length > 255) {
            encodedSize = payload.length + 3 + 4;
        } else {
            encodedSize = payload.length + 4;
        }
    }
}
