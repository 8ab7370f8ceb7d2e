/*
 * Carries raw bytes as an external-type record with a fixed type string, which isProductRecord and
 * writeTo both use. parse keeps the payload only when TNF and type match, and otherwise leaves it
 * as it was.
 */
package com.telrovia.ndef;

import android.nfc.NdefMessage;

import java.util.Arrays;

public class ProductRecord extends NdefRecordBase {
    private byte []payload=null;
    private String label="New";

    public ProductRecord() {

        super(NdefSimpleType.NDEF_SIMPLE_MSG_PRODUCT);
        this.payload=null;
    }

    public ProductRecord(byte []data)
    {
        super(NdefSimpleType.NDEF_SIMPLE_MSG_PRODUCT);
        payload=data;
    }

    public static boolean isProductRecord(NdefTnf tnf, byte[] type) {

        byte []productType="fskele.com:nfc_prduct".getBytes();
        return tnf == NdefTnf.external &&
                Arrays.equals(type, productType);
    }

    @Override
    public void writeTo(MessageWriter writer) {
        writer.writeRecord(NdefTnf.external, "fskele.com:nfc_prduct".getBytes(), payload);
    }

    @Override
    public void parse(NdefTnf tnf, byte[] type, byte[] payload) {

        if (isProductRecord(tnf, type)) {
                this.payload=payload;
        }
    }

    public byte[]getPayload()
    {return payload;}

    @Override
    public NdefMessage toMessage() {
        return null;
    }

    @Override
    public int getSize() {

        String type="fskele.com:nfc_prduct";
        int prefixLen=1;

        // Needs a non-null payload. With the 21-character type, a 7-byte payload gives 7+21+1+1 =
        // 30, plus 1 for a payload of at most 255 bytes (4 past that): 31.
        int size=payload.length + type.length()+prefixLen+1;

        if (payload.length > 0xFF) {
            size+=4;
        } else {
            size+=1;
        }
        return size;
    }
}
