package com.telrovia.stub;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own shadows of BasicTagTechnology and IsoDep fake connect, close and transceive
 * with canned answers. These empty shadows take their place, so the framework's real code runs
 * and the app's NfcA, IsoDep, NfcV and Ndef calls reach StubTag. Use with
 * {@code @Config(shadows = {RealTagTechnology.Basic.class, RealTagTechnology.Iso.class})}.
 */
public final class RealTagTechnology {

    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class Basic {
    }

    @Implements(IsoDep.class)
    public static class Iso {
    }
}
