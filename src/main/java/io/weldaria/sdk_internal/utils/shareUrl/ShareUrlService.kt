/*
 * Emulates an NFC Type 4 tag through host card emulation, answering a reader's command APDUs so
 * that the reader gets a single NDEF URI record built from the URL in the start intent. A reader
 * first selects the application by name, then selects the capability container or the NDEF file by
 * ID, which sets the per-instance state. Each later READ BINARY is served from whichever file that
 * state names. The URL and listener live in the companion object, so the static setListener call
 * and every instance share them until onDestroy clears them. Refused commands, reads with no file
 * selected and reads reaching the NDEF message are reported through onProcessed.
 */
package io.weldaria.sdk_internal.utils.shareUrl

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.util.Log
import io.weldaria.sdk.utils.listeners.ShareUrlServiceListener
import io.weldaria.sdk_internal.utils.hexStringToByteArray
import java.nio.charset.Charset
import java.util.Arrays

class ShareUrlService : HostApduService() {


    companion object {

        /**
         * Set from the start intent in onStartCommand; while it is null, processCommandApdu
         * refuses every command.
         */
        private var url: String? = null

        /**
         * Checked only against the read offset in ccFile and ndefFile, not against offset plus
         * length.
         */
        private val NDEF_MAX_LENGTH = 128

        private val SW_OK = "9000".hexStringToByteArray()
        private val SW_TAG_NOT_FOUND = "6a82".hexStringToByteArray()
        private val SW_FUNCTION_NOT_SUPPORTED = "6a81".hexStringToByteArray()
        private val SW_END_OF_FILE_BEFORE_REACHED_LE_BYTES = "6282".hexStringToByteArray()


        /**
         * Type 4 Tag command APDU offsets
         */
        private val C_APDU_INS = 1
        /**
         * Indices into the command APDU; index 0 holds the class byte, which no branch here
         * checks.
         */
        private val C_APDU_P1 = 2
        private val C_APDU_P2 = 3
        private val C_APDU_LC = 4
        private val C_APDU_DATA = 5

        private val ISO7816_SELECT_FILE: Byte = 0xA4.toByte()
        private val ISO7816_READ_BINARY: Byte = 0xB0.toByte()

        private val C_APDU_P1_SELECT_BY_ID: Byte = 0x00.toByte()
        private val C_APDU_P1_SELECT_BY_NAME: Byte = 0x04.toByte()

        private val TYPE4_TAG_AID = "D2760000850101"

        private val SELECT_APDU_HEADER = "00A40400"


        /**
         * Builds the NDEF file contents as a two-byte big-endian length followed by the encoded
         * message, so a 300-byte message gets the prefix 0x01 0x2C; it is rebuilt from the current
         * url on each call.
         */
        private fun ndefMessageBytes(): ByteArray {
            val uriRecord = NdefRecord(
                NdefRecord.TNF_ABSOLUTE_URI, url?.toByteArray(Charset.forName("US-ASCII")),
                ByteArray(0), ByteArray(0)
            )
            val ndefMessageAsByteArray = NdefMessage(uriRecord).toByteArray()
            val ndefMessageSizeAsBytes = byteArrayOf(
                (ndefMessageAsByteArray.size shr 8).toByte(), ndefMessageAsByteArray.size.toByte()
            )
            return concatByteArrays(ndefMessageSizeAsBytes, ndefMessageAsByteArray)
        }

        private fun concatByteArrays(a: ByteArray, b: ByteArray): ByteArray {
            return a + b
        }

        /**
         * Builds the SELECT-by-name command a reader is expected to send: header, one hex byte
         * giving the AID length in bytes, the AID, then an Le of 00; a 14-character AID gives the
         * length byte 07.
         */
        private fun buildSelectApdu(aid: String): ByteArray {
            // Format: [CLASS | INSTRUCTION | PARAMETER 1 | PARAMETER 2 | LENGTH | DATA]
            return (SELECT_APDU_HEADER +
                    String.format("%02X", aid.length / 2) +
                    aid + "00").hexStringToByteArray()
        }


        /**
         * Must stay below TYPE4_TAG_AID and SELECT_APDU_HEADER, because companion properties
         * initialise in declaration order and an earlier use would see them still null.
         */
        private val SELECT_APDU = buildSelectApdu(TYPE4_TAG_AID)

        /**
         * Sent back verbatim, a slice at a time, while state is READING_CC_FILE.
         */
        private val CC_FILE = "000F20005400FF0406E104008000FF".hexStringToByteArray()

        /**
         * Static so it can be set before any instance exists; startShareUrlService calls it before
         * startService so onCreate reaches the new listener.
         */
        fun setListener(shareUrlServiceListener: ShareUrlServiceListener) {
            listener = shareUrlServiceListener
        }

        private var listener: ShareUrlServiceListener? = null
    }

    enum class State {
        READING_CC_FILE, READING_NDEF_FILE, NONE
    }

    /**
     * Starts at NONE for each instance, so a READ BINARY before any select by ID is rejected with
     * SW_TAG_NOT_FOUND.
     */
    private var state: State = State.NONE


    override fun onCreate() {
        super.onCreate()
        listener?.onCreated()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Copied into the shared companion field because later APDUs arrive through
        // processCommandApdu without the intent.
        url = intent?.getStringExtra("url")
        return super.onStartCommand(intent, flags, startId)
    }


    /**
     * Dispatches on the instruction byte and P1: both SELECT forms are answered directly and READ
     * BINARY is routed by state. Any other command, a null command, or any exception, such as an
     * index past the end of a short APDU or a read range past the end of a file, falls through to
     * onProcessed(false) and SW_FUNCTION_NOT_SUPPORTED.
     */
    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray {
        if (url == null) {
            listener?.onProcessed(false)
            return SW_FUNCTION_NOT_SUPPORTED
        }
        try {
            commandApdu?.let {

                val cmdP1 = commandApdu[C_APDU_P1]
                val cmdP2 = commandApdu[C_APDU_P2]
                val cmdLc = commandApdu[C_APDU_LC]
                // In a READ BINARY the byte at this index is the Le, so it is used as the number
                // of bytes to return.
                val cmdLcInt: Int = commandApdu[C_APDU_LC].toInt()
                // READ BINARY offset from P1 and P2, e.g. P1 0x00 and P2 0x02 give offset 2, just
                // past the NDEF length prefix.
                val cmdOffset = (cmdP1.toInt() shl 8) + cmdP2.toInt()

                when {

                    commandApdu[C_APDU_INS] == ISO7816_SELECT_FILE && cmdP1 == C_APDU_P1_SELECT_BY_ID -> {
                        return selectById(commandApdu, cmdLc)

                    }
                    commandApdu[C_APDU_INS] == ISO7816_SELECT_FILE && cmdP1 == C_APDU_P1_SELECT_BY_NAME -> {
                        return selectByName(commandApdu)
                    }
                    commandApdu[C_APDU_INS] == ISO7816_READ_BINARY -> {
                        when (state) {
                            State.NONE -> {
                                listener?.onProcessed(false)
                                return SW_TAG_NOT_FOUND
                            }
                            State.READING_CC_FILE -> {
                                return ccFile(cmdOffset, cmdLcInt)
                            }
                            State.READING_NDEF_FILE -> {
                                return ndefFile(cmdOffset, cmdLcInt)
                            }
                        }

                    }
                }
            }

        } catch (t: Throwable) {
            Log.d("ShareUrlService", t.toString())
        }

        listener?.onProcessed(false)

        return SW_FUNCTION_NOT_SUPPORTED

    }

    private fun selectById(
        commandApdu: ByteArray, cmdLc: Byte
    ): ByteArray {
        Log.d("ShareUrlService", "C_APDU_P1_SELECT_BY_ID")
        // P2 only says what the reader wants back (0x0C nothing, 0x00 in older readers); the file
        // named in the data is selected either way.
        if (cmdLc == 0x02.toByte() && commandApdu[C_APDU_DATA] == 0xE1.toByte() && (commandApdu[C_APDU_DATA + 1] == 0x03.toByte() || commandApdu[C_APDU_DATA + 1] == 0x04.toByte())) {
            // E1 03 selects the capability container and E1 04 the NDEF file; the choice holds
            // until the next select by ID.
            if (commandApdu[C_APDU_DATA + 1] == 0x03.toByte()) {
                state = State.READING_CC_FILE
                Log.d("ShareUrlService", "READING_CC_FILE STATE")
            } else if (commandApdu[C_APDU_DATA + 1] == 0x04.toByte()) {
                state = State.READING_NDEF_FILE
                Log.d("ShareUrlService", "READING_NDEF_FILE STATE")
            }
            return SW_OK
        } else {
            Log.d("ShareUrlService", "C_APDU_P1_SELECT_BY_ID FAIL")
            return SW_TAG_NOT_FOUND
        }
    }

    /**
     * Matches only a byte-for-byte copy of SELECT_APDU, so the same AID sent without the trailing
     * Le byte or with another class byte gets SW_FUNCTION_NOT_SUPPORTED.
     */
    private fun selectByName(commandApdu: ByteArray): ByteArray {
        Log.d("ShareUrlService", "C_APDU_P1_SELECT_BY_NAME")

        return if (Arrays.equals(
                SELECT_APDU, commandApdu
            )
        ) SW_OK else SW_FUNCTION_NOT_SUPPORTED
    }

    /**
     * Returns the requested slice of CC_FILE followed by SW_OK; a slice ending past CC_FILE
     * throws, and processCommandApdu turns that into SW_FUNCTION_NOT_SUPPORTED.
     */
    private fun ccFile(cmdOffset: Int, cmdLcInt: Int): ByteArray {
        if (cmdOffset > NDEF_MAX_LENGTH) {
            Log.d("ShareUrlService", "READING_CC_FILE FAIL LENGTH")

            return SW_END_OF_FILE_BEFORE_REACHED_LE_BYTES
        }
        Log.d("ShareUrlService", "READING_CC_FILE SUCCESS")


        return concatByteArrays(
            CC_FILE.copyOfRange(
                cmdOffset, cmdOffset + cmdLcInt
            ), SW_OK
        )
    }

    private fun ndefFile(cmdOffset: Int, cmdLcInt: Int): ByteArray {
        if (cmdOffset > NDEF_MAX_LENGTH) {
            Log.d("ShareUrlService", "READING_NDEF_FILE FAIL LENGTH")

            return SW_END_OF_FILE_BEFORE_REACHED_LE_BYTES
        }

        Log.d(
            "ShareUrlService",
            "READING_NDEF_FILE SUCCESS ${ndefMessageBytes().size} $cmdOffset : $cmdLcInt"
        )

        // A read at offset 0 returns only the length prefix; each read at a positive offset
        // reaches the message itself and reports success again.
        if (cmdOffset > 0) listener?.onProcessed(true)

        return concatByteArrays(
            ndefMessageBytes().copyOfRange(
                cmdOffset, cmdOffset + cmdLcInt
            ), SW_OK
        )


    }

    override fun onDeactivated(reason: Int) {
        Log.d("ShareUrlService", "Deactivated: $reason")
    }

    override fun onDestroy() {
        // Clearing the shared url and listener means a later instance refuses commands until a new
        // start intent supplies a url and setListener is called again.
        listener?.onDestroyed()
        listener = null
        url = null
        super.onDestroy()

    }

}
