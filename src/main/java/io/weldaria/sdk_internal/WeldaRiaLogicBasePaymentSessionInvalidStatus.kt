/*
 * Forwards status-check errors unchanged to the session listener as an InvalidStatus failure.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.SessionListener

/** Reports an invalid status failure to the listener. */
internal suspend fun WeldaRiaLogicBase.reportInvalidStatus(
    listener: SessionListener,
    statuses: List<StatusCheckError>
) {
    // There is no dispatcher switch here, so the listener runs in the caller's context.
    listener.onSessionFailed(SessionFailure.InvalidStatus(statuses))
}
