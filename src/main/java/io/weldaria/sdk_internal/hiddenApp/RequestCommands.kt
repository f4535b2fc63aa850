/*
 * Converts between integer request ids and named commands: each constant carries its id, and
 * valueOf(Int) decodes a raw id, falling back to UNDEFINED for anything unknown.
 */
package io.weldaria.sdk_internal.hiddenApp

/**
 * Ids jump from 0 to 100, and 102 and 103 are unassigned.
 */
internal enum class RequestCommands(val id: Int) {
    /**
     * The -1 has no branch in valueOf, so valueOf(-1) reaches UNDEFINED through the else branch.
     */
    UNDEFINED(-1),
    INITIALIZE(0),
    LOGIN(100),
    LOGOUT(101),
    PAYMENT(104),
    RECONCILE(105),
    REVERSE(106),
    SESSION(107),
    GET_RECONCILIATION_BY_UUID(108),
    GET_RECONCILIATION_PAGE(109),
    GET_TRANSACTIONS_LIST(110),
    GET_TRANSACTION_BY_UUID(111),
    CHECK_SESSION(112);

    companion object {

            /**
             * This overloads valueOf(String). Unlisted values, including 102 and 103, give
             * UNDEFINED.
             */
            fun valueOf(id: Int) = when (id) {
                // Ids are matched literally, so a new constant needs its own branch here or its id
                // decodes to UNDEFINED; for example, valueOf(107) gives SESSION.
                0 -> INITIALIZE
                100 -> LOGIN
                101 -> LOGOUT
                104 -> PAYMENT
                105 -> RECONCILE
                106 -> REVERSE
                107 -> SESSION
                108 -> GET_RECONCILIATION_BY_UUID
                109 -> GET_RECONCILIATION_PAGE
                110 -> GET_TRANSACTIONS_LIST
                111 -> GET_TRANSACTION_BY_UUID
                112 -> CHECK_SESSION
                else -> UNDEFINED
            }
    }
}
