/*
 * Type name format of a record; the record classes check external and media.
 */
package com.telrovia.ndef;

public enum NdefTnf {
    empty,
    wellknown,
    media,
    uri,
    external,
    unknow,
    unchanged,
    rfu,
}
