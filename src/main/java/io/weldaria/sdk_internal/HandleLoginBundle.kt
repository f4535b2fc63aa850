/*
 * Hands a login result bundle straight to handleLoginResponse with the same four callbacks, adding
 * no logic of its own.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.enums.StatusCheckError

/**
 * Being suspend, it can be called only from a coroutine or another suspend function.
 */
internal suspend fun handleLoginBundle(
    bundle: Bundle,
    onSuccessLoginReturnUuid: suspend (loginSessionUuid: String) -> Unit,
    onInvalidStatus: suspend (statusCheckErrors: List<StatusCheckError>) -> Unit,
    onError: suspend (message: String) -> Unit,
    onPluginUpdateRequired: suspend () -> Unit
) {
    handleLoginResponse(
        bundle,
        onSuccessLoginReturnUuid,
        onInvalidStatus,
        onError,
        onPluginUpdateRequired
    )
}
