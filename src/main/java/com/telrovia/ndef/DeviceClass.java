/*
 * Lists the device classes a handover record can carry, including an undefined one.
 */
package com.telrovia.ndef;

enum DeviceClass {
    NDEF_RTD_CLASS_PRINTER,
    NDEF_RTD_CLASS_CAMERA,
    NDEF_RTD_CLASS_SMARTPHONE,
    NDEF_RTD_CLASS_HEADSET,
    NDEF_RTD_CLASS_UNDEF,
}
