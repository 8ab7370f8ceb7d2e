/*
 * Abstract base for NDEF record models. Each subclass fixes its NdefSimpleType when constructed
 * and fills itself from raw TNF, type and payload bytes in parse. It can then write itself to a
 * MessageWriter, become an NdefMessage, and report a size.
 */
package com.telrovia.ndef;

import android.nfc.NdefMessage;

import java.io.Serializable;

public abstract class NdefRecordBase implements Serializable {

    private NdefSimpleType type;

    protected NdefRecordBase(NdefSimpleType type) {
        this.type = type;
    }

    public abstract void writeTo(MessageWriter writer);
    public abstract void parse(NdefTnf tnf, byte[] type, byte[] record);
    public abstract NdefMessage toMessage();
    public abstract int getSize();

    public final NdefSimpleType getType() {
        return type;
    }

}
