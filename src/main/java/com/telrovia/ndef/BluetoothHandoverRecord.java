/*
 * Holds one Bluetooth handover record and converts it to and from payload bytes: a two-byte
 * length, the six-byte device address stored low-order byte first, then length/type/value entries
 * for device name, device class and service data. parse checks the record type, copies the payload
 * into a buffer and lets parseRecord fill the fields; buildPayload and toMessage apply the same
 * layout the other way. refreshPayload and parse also derive getSize from the payload length.
 * Address, name, class and service data are the state both directions share, and address must be
 * set before any payload is built.
 */
package com.telrovia.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.telrovia.codec.HexUtil;
import com.telrovia.NFC.NFCApplication;
import com.telrovia.demo.R;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class BluetoothHandoverRecord extends NdefRecordBase {
    private String tag = getClass().getName();

    /**
     * Display name, separate from the payload; starts as "New" and changes only through setName.
     */
    private String name= "New";
    private byte[] address;
    private String deviceName;
    private byte[] classOfDevice;
    /**
     * Value of the single service entry kept; serviceType is the type byte it is written back
     * with, and parsing keeps only the last such entry seen.
     */
    private byte[] serviceData;
    private byte serviceType;
    /**
     * Last payload built or parsed; getPayload returns this array itself.
     */
    private byte[] payload;
    /**
     * Size reported by getSize; refreshPayload and parse compute it from the payload length.
     */
    private int payloadSize=0;
    private DeviceClass deviceClass = DeviceClass.NDEF_RTD_CLASS_UNDEF;

    /**
     * Maps label text to a device class in insertion order; the empty label maps to the undefined
     * class.
     */
    private static final LinkedHashMap<String, DeviceClass> deviceClasses = new LinkedHashMap<String, DeviceClass>() {{
        put("", DeviceClass.NDEF_RTD_CLASS_UNDEF );
        put("Printer", DeviceClass.NDEF_RTD_CLASS_PRINTER );
        put("Camera", DeviceClass.NDEF_RTD_CLASS_CAMERA );
        put("Smartphone", DeviceClass.NDEF_RTD_CLASS_SMARTPHONE );
        put("Headset", DeviceClass.NDEF_RTD_CLASS_HEADSET );
    }};

    /**
     * Leaves address null, so buildPayload, writeTo and refreshPayload need parse to run first,
     * and toMessage returns null until then.
     */
    public BluetoothHandoverRecord() {
        super(NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_BTHANDOVER);
        address       = null;
        deviceName    = null;
        classOfDevice = null;
        serviceData   = null;
        serviceType   = 0x0;
        payload       = null;
    }

    public BluetoothHandoverRecord(String devname, String devaddr) {
        super(NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_BTHANDOVER);

        // Colons are removed before the text is decoded as hex, so typed separators never reach
        // HexUtil.
        address       = HexUtil.fromHex(devaddr.replaceAll(":", ""));
        deviceName    = devname;
        classOfDevice = null;
        serviceData   = null;
        serviceType   = 0x0;

        // Builds the payload and size now, so getPayload and getSize are valid right after
        // construction.
        refreshPayload();
    }

    /**
     * Fills this record's fields from the supplied payload.
     */
    private void parseRecord(ByteBuffer payload) {
        // A short or truncated buffer ends parsing through the two catches below; fields set
        // before that point keep their values.
        try {
            // Skips the two-byte length field; the loop below is bounded by the buffer's remaining
            // bytes instead.
            payload.position(2);

            // Extract device MAC address (low-order byte first)
            byte[] mac = new byte[6];
            payload.get(mac);
            // Three XOR swaps reverse the six bytes (0 with 5, 1 with 4, 2 with 3), undoing the
            // reversal buildPayload applies when writing.
            mac[0] = (byte) (mac[0] ^ mac[5]);
            mac[5] = (byte) (mac[0] ^ mac[5]);
            mac[0] = (byte) (mac[0] ^ mac[5]);
            mac[1] = (byte) (mac[1] ^ mac[4]);
            mac[4] = (byte) (mac[1] ^ mac[4]);
            mac[1] = (byte) (mac[1] ^ mac[4]);
            mac[2] = (byte) (mac[2] ^ mac[3]);
            mac[3] = (byte) (mac[2] ^ mac[3]);
            mac[2] = (byte) (mac[2] ^ mac[3]);

            address    = mac.clone();
            // Reset so that a type 8 entry always sets the name, while a type 9 entry fills it
            // only when it is still empty.
            deviceName = null;

            // Each entry: length byte, type byte, then (length - 1) value bytes
            while (payload.remaining() > 0) {
                // Masked to 0..255 so a length byte above 127 is not read as negative.
                int length = payload.get() & 0xff;
                if (length == 0) {
                    // A zero length marks the end of the entries
                    break;
                }
                // Not masked, so type bytes above 127 come out negative and fall to the default
                // branch, which skips the entry.
                int aDType = payload.get();

                switch(aDType) {
                    case 8:
                        byte[] den = new byte[length-1];
                        payload.get(den);
                        deviceName = new String(den, Charset.forName("UTF-8"));
                        break;

                    // Types 2 to 7 all store their value in serviceData and remember the type; a
                    // later entry of these types replaces an earlier one.
                    case 2:
                        serviceType = 2;
                        byte[]  ssData16lc = new byte[length - 1];
                        payload.get(ssData16lc);
                        serviceData = ssData16lc;
                        break;
                    case 3:
                        serviceType = 3;
                        byte[]  ssData16gc = new byte[length - 1];
                        payload.get(ssData16gc);
                        serviceData = ssData16gc;
                        break;
                    case 4:
                        serviceType = 4;
                        byte[] ssData32lc = new byte[length - 1];
                        payload.get(ssData32lc);
                        serviceData = ssData32lc;
                        break;
                    case 5:
                        serviceType = 5;
                        byte[] ssData32gc = new byte[length - 1];
                        payload.get(ssData32gc);
                        serviceData = ssData32gc;
                        break;
                    case 6:
                        serviceType = 6;
                        byte[] ssData128lc = new byte[length - 1];
                        payload.get(ssData128lc);
                        serviceData = ssData128lc;
                        break;
                    case 7:
                        serviceType = 7;
                        byte[] ssData128gc = new byte[length - 1];
                        payload.get(ssData128gc);
                        serviceData = ssData128gc;
                        break;

                    case 13:
                        // Always reads three bytes whatever the length byte says, so the following
                        // entries stay aligned only when this entry's length is 4.
                        classOfDevice = new byte[3];
                        payload.get(classOfDevice);
                        break;
                    case 9:
                        byte[] dnd = new byte[length-1];
                        payload.get(dnd);
                        if (deviceName == null) {
                            deviceName = new String(dnd, Charset.forName("UTF-8"));
                        }
                        break;

                    default:
                        // Skip this entry
                        payload.position(payload.position() + length - 1);
                        break;
                }
            }
        } catch (IllegalArgumentException e) {
        } catch (BufferUnderflowException e) {
        }
    }

    /**
     * Helper routine to determine whether an NdefRecord is an Bluetooth Handover record.
     *
     *
     * @return true if the record is an Bluetooth Handover record
     */
    public static boolean isBluetoothHandoverRecord(NdefTnf tnf, byte[] type) {
        // Compares the raw type bytes with the bytes of the resource string; a null type never
        // matches.
        return ((tnf == NdefTnf.media) &&
                Arrays.equals(type, NFCApplication.getContext().getString(R.string.mime_type_bt_handover).getBytes()));
    }

    private void buildPayload() {

        payload = null;

        // address[last] lands first and address[0] last, giving the stored order that parseRecord
        // reverses on reading.
        byte[] bdaddress = new byte[address.length]; // Stored low-order byte first
        for (int i = 0; i < address.length; i++) {
            bdaddress[i] = address[address.length-i-1];
        }

        byte[] bddname = null;
        if (deviceName != null && deviceName.length() != 0) {
            // Entry layout is length, type, value, where length counts the type byte plus the
            // value; the length byte keeps only the low 8 bits, so values up to 254 bytes are
            // encoded exactly.
            bddname = new byte[deviceName.getBytes().length+2];
            bddname[0] = ((byte)((deviceName.getBytes().length+1) & 0xff));
            bddname[1] = 9;
            System.arraycopy(deviceName.getBytes(), 0, bddname, 2, deviceName.getBytes().length);
        }

        byte[] bdclof = null;
        if (classOfDevice != null && classOfDevice.length != 0) {
            bdclof = new byte[classOfDevice.length+2];
            bdclof[0] = ((byte)((classOfDevice.length+1) & 0xff));
            bdclof[1] = 13;
            System.arraycopy(classOfDevice, 0, bdclof, 2, classOfDevice.length);
        }

        byte[] bddata = null;
        if (serviceData != null && serviceData.length != 0) {
            bddata = new byte[serviceData.length+2];
            bddata[0] = ((byte)((serviceData.length+1) & 0xff));
            bddata[1] = serviceType;
            System.arraycopy(serviceData, 0, bddata, 2, serviceData.length);
        }

        // The total includes the two length bytes. Example: six address bytes and the name "Pad"
        // (an entry of 5 bytes) give 6 + 5 + 2 = 13.
        int  size = ((bdaddress!=null)?bdaddress.length:0)+((bddname!=null)?bddname.length:0)+((bdclof!=null)?bdclof.length:0)+((bddata!=null)?bddata.length:0)+2;

        payload = new byte[size];
        // Length is stored low byte first: for 13, payload[0] is 13 and payload[1] is 0; for 300,
        // payload[0] is 44 and payload[1] is 1.
        payload[1] = ((byte)((payload.length & 0xff00) >> 8));
        payload[0] = ((byte)((payload.length & 0xff)));

        System.arraycopy(bdaddress, 0, payload, 2, bdaddress.length);
        // Each entry goes at offset plus the address length, and offset advances by each entry
        // written; in the example above the name entry starts at index 8.
        int offset = 2;

        if (bddname != null) {
            System.arraycopy(bddname, 0, payload, offset+bdaddress.length, bddname.length);
            offset = offset + bddname.length;
        }

        if (bdclof != null) {
            System.arraycopy(bdclof, 0, payload, offset+bdaddress.length, bdclof.length);
            offset = offset + bdclof.length;
        }

        if (bddata != null) {
            System.arraycopy(bddata, 0, payload, offset+bdaddress.length, bddata.length);
        }
    }

    public String getAddress()
    {
        // Hex text of the address bytes in stored order, not in the reversed payload order.
        return(HexUtil.toHex(address));
    }

    @Override
    public void writeTo(MessageWriter writer) {
        // Rebuilds the payload first, so field changes made since the last build are written.
        this.buildPayload();
        writer.writeBytes(this.payload);
    }

    @Override
    public void parse(NdefTnf tnf, byte[] type, byte[] payload) {
        // Records of another type are ignored and leave every field unchanged.
        if (isBluetoothHandoverRecord(tnf, type)) {
            this.payload = payload;

            // The record is identified as Bluetooth Handover. Extract the message information.
            ByteBuffer buffer = ByteBuffer.allocate(payload.length);
            buffer.put(payload);

            parseRecord(buffer);

            // Adds to payloadSize instead of setting it, so each call on the same object increases
            // getSize. Example: a 13-byte payload adds 17, a 300-byte one adds 307.
            if (payload.length > 255)
            {
                payloadSize += payload.length+3+4;
            }
            else
            {
                payloadSize += payload.length+4;
            }
        }
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return(name);
    }

    @Override
    public NdefMessage toMessage() {
        // Returns null while address is null. Otherwise it builds a payload with the same layout
        // as buildPayload in a local array, leaving this.payload and the size unchanged.
        NdefMessage ndefMessage = null;
        byte     payload[] = null;

        if (address != null)
        {
            byte[] bdaddress = new byte[address.length]; // Stored low-order byte first
            for (int i = 0; i < address.length; i++) {
                bdaddress[i] = address[address.length-i-1];
            }

            byte[] bddname = null;
            if (deviceName != null && deviceName.length() != 0) {
                bddname = new byte[deviceName.getBytes().length+2];
                bddname[0] = ((byte)((deviceName.getBytes().length+1) & 0xff));
                bddname[1] = 9;
                System.arraycopy(deviceName.getBytes(), 0, bddname, 2, deviceName.getBytes().length);
            }

            byte[] bdclof = null;
            if (classOfDevice != null && classOfDevice.length != 0) {
                bdclof = new byte[classOfDevice.length+2];
                bdclof[0] = ((byte)((classOfDevice.length+1) & 0xff));
                bdclof[1] = 13;
                System.arraycopy(classOfDevice, 0, bdclof, 2, classOfDevice.length);
            }

            byte[] bddata = null;
            if (serviceData != null && serviceData.length != 0) {
                bddata = new byte[serviceData.length+2];
                bddata[0] = ((byte)((serviceData.length+1) & 0xff));
                bddata[1] = serviceType;
                System.arraycopy(serviceData, 0, bddata, 2, serviceData.length);
            }

            int  size = ((bdaddress!=null)?bdaddress.length:0)+((bddname!=null)?bddname.length:0)+((bdclof!=null)?bdclof.length:0)+((bddata!=null)?bddata.length:0)+2;

            payload = new byte[size];
            payload[1] = ((byte)((payload.length & 0xff00) >> 8));
            payload[0] = ((byte)((payload.length & 0xff)));

            System.arraycopy(bdaddress, 0, payload, 2, bdaddress.length);
            int offset = 2;

            if (bddname != null) {
                System.arraycopy(bddname, 0, payload, offset+bdaddress.length, bddname.length);
                offset = offset + bddname.length;
            }

            if (bdclof != null) {
                System.arraycopy(bdclof, 0, payload, offset+bdaddress.length, bdclof.length);
                offset = offset + bdclof.length;
            }

            if (bddata != null) {
                System.arraycopy(bddata, 0, payload, offset+bdaddress.length, bddata.length);
            }

            NdefRecord[] myRecords;

            myRecords         = new NdefRecord[1];
            // Wraps the payload in one MIME-media record with the Bluetooth OOB MIME type string
            // and an empty id.
            myRecords[0]      = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "application/vnd.bluetooth.ep.oob".getBytes(), new byte[0], payload);

            ndefMessage = new NdefMessage(myRecords);
        }

        return ndefMessage;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public byte[] getPayload() {
        return payload;
    }
    @Override
    public int getSize() {
        return payloadSize;
    }

    /**
     * Sets payloadSize to the payload length plus 4, plus 3 more above 255 bytes: a 13-byte
     * payload gives 17 and a 300-byte payload gives 307. Like buildPayload, it needs address set.
     */
    public void refreshPayload()
    {
        this.buildPayload();
        if (payload.length > 255)
        {
            payloadSize = 3+payload.length+4;
        }
        else
        {
            payloadSize = payload.length+4;
        }
    }

}
