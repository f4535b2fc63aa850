/*
 * Maps integer payment result codes to named outcomes, with valueOf(Int) turning a received id
 * back into its constant.
 */
package io.weldaria.sdk_internal.hiddenApp

internal enum class PaymentResultCode(val id: Int) {
    NONE(-1),
    INVALID_PAYMENT_TYPE(1),
    INVALID_HEALTH_CHECK(2),
    SESSION_EXPIRE(3),
    PAYMENT_APPROVED(100),
    PAYMENT_DECLINED(101),
    PAYMENT_CANCELED(102),
    PAYMENT_TRY_ANOTHER_CARD(103),
    PAYMENT_PROCESSING_ERROR(104),
    PAYMENT_NETWORK_ERROR(105),
    PAYMENT_MESSAGE(106);

    companion object {

        /**
         * Unlisted ids, including -1, 0 and 4 through 99, fall through to NONE instead of
         * throwing, unlike the built-in valueOf(String) on an unknown name.
         */
        fun valueOf(id: Int) = when (id) {
            1 -> INVALID_PAYMENT_TYPE
            2 -> INVALID_HEALTH_CHECK
            3 -> SESSION_EXPIRE
            100 -> PAYMENT_APPROVED
            101 -> PAYMENT_DECLINED
            102 -> PAYMENT_CANCELED
            103 -> PAYMENT_TRY_ANOTHER_CARD
            104 -> PAYMENT_PROCESSING_ERROR
            105 -> PAYMENT_NETWORK_ERROR
            106 -> PAYMENT_MESSAGE
            else -> NONE
        }
    }
}
