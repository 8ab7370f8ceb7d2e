package com.telrovia.ndef;

/**
 * Validity states reported for a single NDEF record.
 */
public enum NdefRecordState {
    STATE_NDEFREC_OK,                   /*!< Ndef record is okay */
    STATE_NDEFREC_UNSET,                /*!< Ndef unset */
    STATE_NDEFREC_TNF_RFU_USED,         /*!< Tnf type is not supported by the NDEF service */
    STATE_NDEFREC_TYPE_LEN_INVALID,     /*!< Type length of the NDEF record is not supported */
    STATE_NDEFREC_DATA_MISSED,
}
