/*
 * Assigns an integer code to each request command and maps a received code back to its command,
 * with UNDEFINED for any unknown code.
 */
package io.weldaria.sdk_internal.hiddenApp

internal enum class RequestCommands(val id: Int) {

    UNDEFINED(-1),

    INITIALIZE(0),

    LOGIN(100),
    LOGOUT(101),

    /**
     * Codes 102 and 103 have no entry, so valueOf(102) returns UNDEFINED.
     */
    PAYMENT(104),
    RECONCILE(105),
    REVERSE(106),

    SESSION(107),

    GET_RECONCILIATION_BY_UUID(108),
    GET_RECONCILIATION_PAGE(109),

    GET_TRANSACTION_PAGE(110),
    GET_TRANSACTION_BY_UUID(111);

    companion object {
        /**
         * Each new entry needs its own branch here; otherwise its code falls through to UNDEFINED.
         */
        fun valueOf(id: Int): RequestCommands {
            return when (id) {
                INITIALIZE.id -> INITIALIZE
                LOGIN.id -> LOGIN
                LOGOUT.id -> LOGOUT
                PAYMENT.id -> PAYMENT
                RECONCILE.id -> RECONCILE
                REVERSE.id -> REVERSE
                SESSION.id -> SESSION
                GET_RECONCILIATION_BY_UUID.id -> GET_RECONCILIATION_BY_UUID
                GET_RECONCILIATION_PAGE.id -> GET_RECONCILIATION_PAGE
                GET_TRANSACTION_PAGE.id -> GET_TRANSACTION_PAGE
                GET_TRANSACTION_BY_UUID.id -> GET_TRANSACTION_BY_UUID
                else -> UNDEFINED
            }
        }
    }

}
