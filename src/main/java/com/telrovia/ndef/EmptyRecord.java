/*
 * Represents a record with no content: it gives the base a null type, writes and parses nothing,
 * builds no message and reports a size of 0.
 */
package com.telrovia.ndef;

import android.nfc.NdefMessage;

public class EmptyRecord extends NdefRecordBase {


    protected EmptyRecord() {
        super(null);
    }

    @Override
    public void writeTo(MessageWriter writer) {

    }

    @Override
    public void parse(NdefTnf tnf, byte[] type, byte[] payload) {

    }



    @Override
    public NdefMessage toMessage() {
        return null;
    }

    @Override
    public int getSize() {
        return 0;
    }
}
