package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.data.models.Session
import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.TransactionData

/** Receives the events of a payment session. */
interface SessionListener {
    fun onSessionOpen(transactionData: TransactionData)

    fun onSessionClosed(session: Session?)

    fun onSessionFailed(failure: SessionFailure)
}
