/*
 * Provides the shared base for the SDK's calls into a separate payment plugin app: each public
 * operation checks the device and plugin, then forwards the request to ServiceCommunication.
 * Construction does four things. It picks the plugin package name, clears old WorkManager work,
 * loads the last login session from SharedPreferences and pushes the configuration into
 * ServiceCommunication. Most operations build two deferred blocks, one for "install required" and
 * one for "not authenticated". Both are handed to the response handler, run on the main dispatcher
 * and retry the request or report failure. The loginSession field is read by every authenticated
 * call; login replaces it and a successful logout clears it.
 */
package io.weldaria.sdk_internal

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Build
import androidx.annotation.ChecksSdkIntAtLeast
import androidx.work.WorkManager
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.DeviceCompatibility
import io.weldaria.sdk.utils.enums.LogoutFailure
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.enums.SetupFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.CancelListener
import io.weldaria.sdk.utils.listeners.CheckSessionListener
import io.weldaria.sdk.utils.listeners.CompatibilityListener
import io.weldaria.sdk.utils.listeners.DismissListener
import io.weldaria.sdk.utils.listeners.GetReconcileListener
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener
import io.weldaria.sdk.utils.listeners.GetTransactionListener
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import io.weldaria.sdk.utils.listeners.LogoutListener
import io.weldaria.sdk.utils.listeners.PurchaseListener
import io.weldaria.sdk.utils.listeners.ReconcileListener
import io.weldaria.sdk.utils.listeners.RefundListener
import io.weldaria.sdk.utils.listeners.ReversalListener
import io.weldaria.sdk.utils.listeners.SessionListener
import io.weldaria.sdk.utils.listeners.SetupListener
import io.weldaria.sdk.utils.listeners.ShareUrlServiceListener
import io.weldaria.sdk_internal.data.DataEnvironments
import io.weldaria.sdk_internal.hiddenApp.ServiceCommunication
import io.weldaria.sdk_internal.utils.shareUrl.startShareUrlService
import io.weldaria.sdk_internal.utils.shareUrl.stopShareUrlService
import java.time.LocalDateTime
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Subclasses supply only install(); all request routing lives here. locale and authenticationData
 * are kept for every call, while the environment, UI, loading, network and dev-API settings are
 * used once in init and not stored.
 */
internal abstract class WeldaRiaLogicBase(
    private val context: Context,
    private val authenticationData: AuthenticationData,
    private val locale: Locale,
    dataEnvironment: DataEnvironments,
    uiConfiguration: UIConfiguration,
    loadingUi: Boolean,
    networkConfiguration: NetworkConfiguration,
    devApi: DevApi
) {
    /**
     * Set once in init, so it stays fixed for the whole life of the object. If the environment's
     * own plugin is installed after construction, a production or staging instance keeps using
     * whichever name it picked at start.
     */
    protected val paymentPlugin: String

    /**
     * Called on the main dispatcher by the install-required paths in login, logout and setup.
     * Returning true makes login and logout retry their request and makes setup continue.
     * Returning false ends the request with a NOT_INSTALLED failure.
     */
    internal abstract suspend fun install(): Boolean

    protected var isForceUpdate = false
    /**
     * Read together with isPackageExist() before each request. While true, requests go to the
     * install-required path even though the plugin package is present.
     */
    protected var isUpdateNeeded = false

    /**
     * Declared with its initializer above init, and Kotlin runs initializers and init blocks in
     * source order. The value read from preferences in init therefore sticks. If this line were
     * moved below init, it would reset the field to null after the read.
     */
    private var loginSession: String? = null

    /**
     * Resolved on every access rather than cached in a field. Android returns the same
     * process-wide instance for a given name, so writes made through one access are visible
     * through the next.
     */
    protected val sharedPreferences: SharedPreferences
        get() = context.getSharedPreferences("weldaria-sdk-shared-preferences", Context.MODE_PRIVATE)

    init {
        // Must run first in init, because the setConfigurationValue call below reads
        // paymentPlugin. A val must also be assigned before init finishes.
        paymentPlugin = backwardSupportPluginPackageName(dataEnvironment)

        // This is fire-and-forget on IO and is not awaited, so it runs alongside the rest of init.
        // Cancels only the plugin-update work an earlier SDK version enqueued (WorkManager tags each
        // request with its worker's class name); the host app's own work is left alone. Any
        // Throwable is swallowed so construction never fails here, for example when WorkManager
        // cannot be obtained.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                WorkManager.getInstance(context).cancelAllWorkByTag("io.weldaria.sdk_internal.workers.UpdateWorker")
                // pruneWork removes finished, failed and cancelled work records from WorkManager's
                // own store. This lets the cancelled requests above be dropped from its database.
                WorkManager.getInstance(context).pruneWork()
            } catch (_: Throwable) {
            }
        }

        // Restores the session left by the last login or logout, so requests made before any new
        // login still carry a session id. On first run the key is absent and the field stays null.
        loginSession = retrieveLastLoginSession()

        // Hands the plugin package and the UI, loading, network and dev-API settings to
        // ServiceCommunication once at construction. The later calls here do not pass them again,
        // except requestCancel and dismiss, which also give the package name directly.
        ServiceCommunication.setConfigurationValue(
            setPaymentPlugin = paymentPlugin,
            setLoadingUi = loadingUi,
            setUIConfiguration = uiConfiguration,
            setNetworkConfiguration = networkConfiguration,
            setDevApi = devApi
        )
    }

    /**
     * commit writes synchronously, which lint flags unless suppressed. The stored value is in
     * place before the caller's success callback runs, so a process death right after login still
     * leaves the new session on disk.
     */
    @SuppressLint("ApplySharedPref")
    private fun updateLoginSession(newLoginSession: String) {
        sharedPreferences.edit()
            .putString(LOGIN_SESSION_UUID, newLoginSession)
            .commit()
        // The field is updated after the disk write, so the in-memory copy is never newer than the
        // stored one.
        loginSession = newLoginSession
    }

    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.O)
    private fun isSupportedSdk(): Boolean {
        // Example: a device on API 25 gets false, and every guarded operation then routes to its
        // unsupported-version handler without contacting the plugin.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    protected fun isPackageExist(): Boolean {
        return try {
            // Flag 0 asks for no extra package details; only whether the lookup throws matters
            // here.
            context.packageManager.getPackageInfo(paymentPlugin, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun isInstallRequired(): Boolean {
        // Example: plugin installed but isUpdateNeeded set gives true; plugin missing gives true
        // whatever the flag says. Only setup uses this helper. The other operations repeat the
        // same test inline.
        return !isPackageExist() || isUpdateNeeded
    }

    /**
     * Unlike the other operations, login has no SDK-version check and no up-front install check.
     * The plugin's answer, handled by handleLoginBundle, decides whether the update path runs.
     */
    suspend fun login(
        finishTimeOut: Long = 30L,
        enableUiDismiss: Boolean,
        onSuccess: suspend () -> Unit,
        onInvalidStatus: suspend (errors: List<StatusCheckError>) -> Unit,
        onError: suspend (error: String) -> Unit
    ) {
        // Runs only when the login response asks for a plugin update. After a successful install
        // it calls login again with the same arguments and callbacks, so the caller receives
        // exactly one outcome from the retried attempt. A failed install reports NOT_INSTALLED
        // through onInvalidStatus instead of onError.
        val onPluginUpdateRequiredBlock = suspend {
            withContext(Dispatchers.Main) {
                if (install()) login(
                    finishTimeOut,
                    enableUiDismiss,
                    onSuccess,
                    onInvalidStatus,
                    onError
                ) else onInvalidStatus(listOf(StatusCheckError.NOT_INSTALLED))
            }
        }

        // Wraps the caller's onSuccess so that the session id returned by the plugin is saved
        // first. Later calls in this object then send the new id.
        val onSuccessLoginReturnUuid: suspend (String) -> Unit = {
            updateLoginSession(it)
            onSuccess.invoke()
        }

        // The current loginSession, possibly null, goes along so the plugin can link the new login
        // to the previous session.
        ServiceCommunication.login(
            context = context,
            authenticationData = authenticationData,
            loginSessionUuid = loginSession,
            locale = locale,
            finishTimeOut = finishTimeOut,
            enableUiDismiss = enableUiDismiss,
            callback = { handleLoginBundle(
                it,
                onSuccessLoginReturnUuid,
                onInvalidStatus,
                onError,
                onPluginUpdateRequiredBlock
            ) }
        )
    }

    /**
     * Follows the common shape of the guarded operations. It builds the retry blocks, rejects
     * devices below API 26, routes to the install path when the plugin is missing or flagged for
     * update, and otherwise sends the request on the IO dispatcher with the stored session.
     */
    suspend fun purchase(
        transactionId: UUID?,
        amount: Long,
        customerReferenceNumber: String?,
        enableReceiptUi: Boolean,
        enableReversal: Boolean,
        enableUiDismiss: Boolean,
        finishTimeOut: Long,
        listener: PurchaseListener
    ) {
        // Built before any check, because it serves two paths: the immediate install branch below
        // and an install-required answer from the plugin through handlePurchaseBundle.
        val onInstallRequiredBlock = suspend {
            withContext(Dispatchers.Main) {
                purchaseInstallRequiredBlock(
                    transactionId = transactionId,
                    amount = amount,
                    customerReferenceNumber = customerReferenceNumber,
                    enableReceiptUi = enableReceiptUi,
                    enableReversal = enableReversal,
                    enableUiDismiss = enableUiDismiss,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                )
            }
        }
        // Receives this instance as base, unlike the install block, so the not-authenticated flow
        // can call back into the object that started the purchase.
        val onNotAuthenticatedBlock = suspend {
            withContext(Dispatchers.Main) {
                purchaseNotAuthenticatedBlock(
                    base = this@WeldaRiaLogicBase,
                    enableUiDismiss = enableUiDismiss,
                    transactionId = transactionId,
                    amount = amount,
                    customerReferenceNumber = customerReferenceNumber,
                    enableReceiptUi = enableReceiptUi,
                    enableReversal = enableReversal,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                )
            }
        }

        if (!isSupportedSdk()) {
            purchaseOnUnsupportedVersion(listener)
            return
        }

        // The same condition as isInstallRequired(), written out inline; a change to one must be
        // made to the other.
        if (!isPackageExist() || isUpdateNeeded) {
            onInstallRequiredBlock.invoke()
            return
        }

        // A purchase sends no original transaction, no admin PIN and no editable refund amount.
        // The payment type string is the only thing that tells this request apart from a refund on
        // the same ServiceCommunication.payment call.
        withContext(Dispatchers.IO) {
            ServiceCommunication.payment(
                context = context,
                loginSessionUuid = loginSession,
                transactionId = transactionId,
                paymentType = "purchase",
                amount = amount,
                locale = locale,
                transactionUuid = null,
                customerReferenceNumber = customerReferenceNumber,
                enableReceiptUi = enableReceiptUi,
                enableReversal = enableReversal,
                enableEditableRefundAmountUi = false,
                enableUiDismiss = enableUiDismiss,
                finishTimeOut = finishTimeOut,
                adminPin = null,
                callback = { handlePurchaseBundle(it, onNotAuthenticatedBlock, onInstallRequiredBlock, listener) }
            )
        }
    }

    /**
     * Uses the same payment channel as purchase but with type "refund". It also forwards the
     * editable-amount flag and the admin PIN supplied by the caller.
     */
    suspend fun refund(
        transactionId: UUID?,
        amount: Long,
        transactionUuid: String?,
        customerReferenceNumber: String?,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        enableEditableRefundAmountUi: Boolean,
        enableReversal: Boolean,
        finishTimeOut: Long,
        adminPin: String?,
        listener: RefundListener
    ) {
        // Captures every argument so the install-required path can rebuild the same refund request
        // later.
        val onInstallRequiredBlock = suspend {
            withContext(Dispatchers.Main) {
                refundInstallRequiredBlock(
                    transactionId = transactionId,
                    amount = amount,
                    transactionUuid = transactionUuid,
                    customerReferenceNumber = customerReferenceNumber,
                    enableReceiptUi = enableReceiptUi,
                    enableUiDismiss = enableUiDismiss,
                    enableEditableRefundAmountUi = enableEditableRefundAmountUi,
                    enableReversal = enableReversal,
                    finishTimeOut = finishTimeOut,
                    adminPin = adminPin,
                    listener = listener
                )
            }
        }
        val onNotAuthenticatedBlock = suspend {
            withContext(Dispatchers.Main) {
                refundNotAuthenticatedBlock(
                    enableUiDismiss = enableUiDismiss,
                    transactionId = transactionId,
                    amount = amount,
                    transactionUuid = transactionUuid,
                    customerReferenceNumber = customerReferenceNumber,
                    enableReceiptUi = enableReceiptUi,
                    enableEditableRefundAmountUi = enableEditableRefundAmountUi,
                    enableReversal = enableReversal,
                    finishTimeOut = finishTimeOut,
                    adminPin = adminPin,
                    listener = listener
                )
            }
        }

        // Builds the action object and invokes it at once; the trailing parentheses are the
        // invocation.
        if (!isSupportedSdk()) {
            RefundUnsupportedVersionAction(listener)()
            return
        }

        if (!isPackageExist() || isUpdateNeeded) {
            onInstallRequiredBlock.invoke()
            return
        }

        // Created before switching to IO, so the handler holds both deferred blocks and the
        // listener when the plugin's response arrives.
        val callback = RefundResponseHandler(
            onNotAuthenticated = onNotAuthenticatedBlock,
            onInstallRequired = onInstallRequiredBlock,
            listener = listener
        )

        withContext(Dispatchers.IO) {
            // For a refund, transactionUuid names the purchase. A purchase sends null there.
            ServiceCommunication.payment(
                context = context,
                loginSessionUuid = loginSession,
                transactionId = transactionId,
                paymentType = "refund",
                amount = amount,
                locale = locale,
                transactionUuid = transactionUuid,
                customerReferenceNumber = customerReferenceNumber,
                enableReceiptUi = enableReceiptUi,
                enableReversal = enableReversal,
                enableEditableRefundAmountUi = enableEditableRefundAmountUi,
                enableUiDismiss = enableUiDismiss,
                finishTimeOut = finishTimeOut,
                adminPin = adminPin,
                callback = callback
            )
        }
    }

    /**
     * reconcileId is a non-null UUID here, unlike the optional transactionId of purchase and
     * refund. The not-authenticated path is an object invoked in place rather than a plain
     * function.
     */
    suspend fun reconcile(
        reconcileId: UUID,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        adminPin: String?,
        finishTimeOut: Long,
        listener: ReconcileListener
    ) {
        val onInstallRequiredBlock = suspend {
            withContext(Dispatchers.Main) {
                reconcileInstallRequiredBlock(
                    base = this@WeldaRiaLogicBase,
                    reconcileId = reconcileId,
                    enableReceiptUi = enableReceiptUi,
                    enableUiDismiss = enableUiDismiss,
                    finishTimeOut = finishTimeOut,
                    adminPin = adminPin,
                    listener = listener
                )
            }
        }
        // Constructs the flow with this instance as base and runs it right away on the main
        // dispatcher.
        val onNotAuthenticatedBlock = suspend {
            withContext(Dispatchers.Main) {
                ReconcileNotAuthenticatedFlow(
                    base = this@WeldaRiaLogicBase,
                    enableUiDismiss = enableUiDismiss,
                    reconcileId = reconcileId,
                    enableReceiptUi = enableReceiptUi,
                    finishTimeOut = finishTimeOut,
                    adminPin = adminPin,
                    listener = listener
                )()
            }
        }

        if (!isSupportedSdk()) {
            ReconcileUnsupportedVersionDispatcher(listener)()
            return
        }

        if (!isPackageExist() || isUpdateNeeded) {
            onInstallRequiredBlock.invoke()
            return
        }

        // The callback is built by reconcileCallback from the two deferred blocks and the listener
        // before ServiceCommunication is called.
        withContext(Dispatchers.IO) {
            ServiceCommunication.reconcile(
                context = context,
                reconcileId = reconcileId,
                loginSessionUuid = loginSession,
                enableReceiptUi = enableReceiptUi,
                enableUiDismiss = enableUiDismiss,
                finishTimeOut = finishTimeOut,
                adminPin = adminPin,
                locale = locale,
                callback = reconcileCallback(
                    onNotAuthenticated = onNotAuthenticatedBlock,
                    onInstallRequired = onInstallRequiredBlock,
                    listener = listener
                )
            )
        }
    }

    /**
     * Looks up one reconciliation by its uuid string through the same guards and session as the
     * other requests. enableReceiptUi and finishTimeOut are forwarded unchanged.
     */
    suspend fun getReconciliationByUuid(
        reconciliationUuid: String,
        enableReceiptUi: Boolean,
        finishTimeOut: Long,
        listener: GetReconcileListener
    ) {
        val onInstallRequiredBlock = suspend {
            withContext(Dispatchers.Main) {
                getReconciliationByUuidInstallRequiredBlock(
                    reconciliationUuid = reconciliationUuid,
                    enableReceiptUi = enableReceiptUi,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                )
            }
        }
        val onNotAuthenticatedBlock = suspend {
            withContext(Dispatchers.Main) {
                getReconciliationByUuidNotAuthenticatedBlock(
                    reconciliationUuid = reconciliationUuid,
                    enableReceiptUi = enableReceiptUi,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                )
            }
        }

        if (!isSupportedSdk()) {
            getReconciliationByUuidOnUnsupportedVersion(listener)
            return
        }

        if (!isPackageExist() || isUpdateNeeded) {
            onInstallRequiredBlock.invoke()
            return
        }

        // No check on reconciliationUuid is made here. An empty or malformed string is passed on
        // as it is.
        withContext(Dispatchers.IO) {
            ServiceCommunication.getReconciliationByUuid(
                context = context,
                loginSessionUuid = loginSession,
                reconciliationUuid = reconciliationUuid,
                locale = locale,
                enableReceiptUi = enableReceiptUi,
                finishTimeOut = finishTimeOut,
                callback = getReconciliationByUuidCallback(
                    listener = listener,
                    onNotAuthenticated = onNotAuthenticatedBlock,
                    onInstallRequired = onInstallRequiredBlock
                )
            )
        }
    }

    /**
     * Same pattern as getReconciliationByUuid but for a single transaction; only the
     * ServiceCommunication method and the handler differ.
     */
    suspend fun getTransactionByUuid(
        transactionUuid: String,
        enableReceiptUi: Boolean,
        finishTimeOut: Long,
        listener: GetTransactionListener
    ) {
        val onInstallRequiredBlock = suspend {
            withContext(Dispatchers.Main) {
                getTransactionByUuidInstallRequiredBlock(
                    transactionUuid = transactionUuid,
                    enableReceiptUi = enableReceiptUi,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                )
            }
        }
        val onNotAuthenticatedBlock = suspend {
            withContext(Dispatchers.Main) {
                getTransactionByUuidNotAuthenticatedBlock(
                    transactionUuid = transactionUuid,
                    enableReceiptUi = enableReceiptUi,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                )
            }
        }

        if (!isSupportedSdk()) {
            getTransactionByUuidOnUnsupportedVersion(listener)
            return
        }

        if (!isPackageExist() || isUpdateNeeded) {
            onInstallRequiredBlock.invoke()
            return
        }

        withContext(Dispatchers.IO) {
            ServiceCommunication.getTransactionByUuid(
                context = context,
                loginSessionUuid = loginSession,
                transactionUuid = transactionUuid,
                locale = locale,
                enableReceiptUi = enableReceiptUi,
                finishTimeOut = finishTimeOut,
                callback = getTransactionByUuidCallback(
                    listener = listener,
                    onNotAuthenticated = onNotAuthenticatedBlock,
                    onInstallRequired = onInstallRequiredBlock
                )
            )
        }
    }

    /**
     * page and pageSize are passed through without range checks, so paging rules such as where
     * page numbers start are decided by the plugin.
     */
    suspend fun getReconciliationListPage(
        page: Int,
        pageSize: Int,
        startDate: LocalDateTime?,
        endDate: LocalDateTime?,
        listener: GetReconciliationPageListener
    ) {
        // Keeps the whole query, including dates, so the retry after install asks for the same
        // page.
        val onInstallRequiredBlock = suspend {
            withContext(Dispatchers.Main) {
                getReconciliationListPageInstallRequiredBlock(
                    page = page,
                    pageSize = pageSize,
                    startDate = startDate,
                    endDate = endDate,
                    listener = listener
                )
            }
        }
        val onNotAuthenticatedBlock = suspend {
            withContext(Dispatchers.Main) {
                getReconciliationListPageNotAuthenticatedBlock(
                    page = page,
                    pageSize = pageSize,
                    startDate = startDate,
                    endDate = endDate,
                    listener = listener
                )
            }
        }

        if (!isSupportedSdk()) {
            getReconciliationListPageOnUnsupportedVersion(listener)
            return
        }

        if (!isPackageExist() || isUpdateNeeded) {
            onInstallRequiredBlock.invoke()
            return
        }

        withContext(Dispatchers.IO) {
            // Null dates are passed as they are.
            ServiceCommunication.getReconciliationListPage(
                context = context,
                loginSessionUuid = loginSession,
                page = page,
                startDate = startDate,
                endDate = endDate,
                pageSize = pageSize,
                locale = locale,
                callback = getReconciliationListPageCallback(
                    listener = listener,
                    onNotAuthenticated = onNotAuthenticatedBlock,
                    onInstallRequired = onInstallRequiredBlock
                )
            )
        }
    }

    /**
     * Adds an optional customerReferenceNumber filter to the transaction page query. A null value
     * is forwarded as null.
     */
    suspend fun getTransactionsList(
        page: Int,
        pageSize: Int,
        startDate: LocalDateTime?,
        endDate: LocalDateTime?,
        customerReferenceNumber: String?,
        listener: GetTransactionPageListener
    ) {
        val onInstallRequiredBlock = suspend {
            withContext(Dispatchers.Main) {
                getTransactionsListInstallRequiredBlock(
                    page = page,
                    pageSize = pageSize,
                    startDate = startDate,
                    endDate = endDate,
                    customerReferenceNumber = customerReferenceNumber,
                    listener = listener
                )
            }
        }
        val onNotAuthenticatedBlock = suspend {
            withContext(Dispatchers.Main) {
                getTransactionsListNotAuthenticatedBlock(
                    page = page,
                    pageSize = pageSize,
                    startDate = startDate,
                    endDate = endDate,
                    customerReferenceNumber = customerReferenceNumber,
                    listener = listener
                )
            }
        }

        if (!isSupportedSdk()) {
            getTransactionsListOnUnsupportedVersion(listener)
            return
        }

        if (!isPackageExist() || isUpdateNeeded) {
            onInstallRequiredBlock.invoke()
            return
        }

        withContext(Dispatchers.IO) {
            // Null dates are passed through unchanged.
            ServiceCommunication.getTransactionsList(
                context = context,
                loginSessionUuid = loginSession,
                startDate = startDate,
                endDate = endDate,
                page = page,
                pageSize = pageSize,
                locale = locale,
                customerReferenceNumber = customerReferenceNumber,
                callback = { getTransactionsListResponse(
                    bundle = it,
                    listener = listener,
                    onNotAuthenticated = onNotAuthenticatedBlock,
                    onInstallRequired = onInstallRequiredBlock
                ) }
            )
        }
    }

    /**
     * transactionUuid is nullable here and goes to the plugin unchanged; this method does not
     * reject null.
     */
    suspend fun reversal(
        transactionUuid: String?,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        finishTimeOut: Long,
        listener: ReversalListener
    ) {
        val onInstallRequiredBlock = suspend {
            withContext(Dispatchers.Main) {
                reversalInstallRequiredBlock(
                    transactionUuid = transactionUuid,
                    enableReceiptUi = enableReceiptUi,
                    enableUiDismiss = enableUiDismiss,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                )
            }
        }
        val onNotAuthenticatedBlock = suspend {
            withContext(Dispatchers.Main) {
                reversalNotAuthenticatedBlock(
                    enableUiDismiss = enableUiDismiss,
                    transactionUuid = transactionUuid,
                    enableReceiptUi = enableReceiptUi,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                )
            }
        }

        if (!isSupportedSdk()) {
            reversalOnUnsupportedVersion(listener)
            return
        }

        if (!isPackageExist() || isUpdateNeeded) {
            onInstallRequiredBlock.invoke()
            return
        }

        // The reversal goes out with the stored session and the caller's locale. Its response is
        // handled by a ReversalResponseHandler holding both deferred blocks.
        withContext(Dispatchers.IO) {
            ServiceCommunication.reversal(
                context = context,
                loginSessionUuid = loginSession,
                transactionUuid = transactionUuid,
                enableReceiptUi = enableReceiptUi,
                enableUiDismiss = enableUiDismiss,
                finishTimeOut = finishTimeOut,
                locale = locale,
                callback = ReversalResponseHandler(
                    onNotAuthenticated = onNotAuthenticatedBlock,
                    onInstallRequired = onInstallRequiredBlock,
                    listener = listener
                )
            )
        }
    }

    /**
     * Skips the SDK, install and session checks that guard the other requests. The plugin package
     * name is passed directly, and all outcomes go to the listener through ServiceCommunication.
     */
    suspend fun requestCancel(cancelWithReverse: Boolean, requestId: String, listener: CancelListener) {
        withContext(Dispatchers.IO) {
            ServiceCommunication.requestCancel(
                cancelWithReverse = cancelWithReverse,
                requestId = requestId,
                context = context,
                pluginPackageName = paymentPlugin,
                listener = listener
            )
        }
    }

    /**
     * Like requestCancel, this has no SDK or install checks and sends only the context, package
     * name and listener.
     */
    suspend fun dismiss(listener: DismissListener) {
        withContext(Dispatchers.IO) {
            ServiceCommunication.dismiss(
                context = context,
                pluginPackageName = paymentPlugin,
                listener = listener
            )
        }
    }

    /**
     * Never contacts the plugin; it only inspects the device. Example: a device on API 28 without
     * NFC yields a list holding only UNSUPPORTED_NFC. An empty list means both checks passed.
     */
    suspend fun deviceCompatibility(listener: CompatibilityListener) {
        val compatibilityList = mutableListOf<DeviceCompatibility>()
        if (!isSupportedSdk()) {
            compatibilityList.add(DeviceCompatibility.UNSUPPORTED_ANDROID_SDK)
        }
        if (!nfcSupported()) {
            compatibilityList.add(DeviceCompatibility.UNSUPPORTED_NFC)
        }

        // Main.immediate skips redispatching when the caller is already on the main thread, so the
        // result can be delivered within the same call.
        withContext(Dispatchers.Main.immediate) {
            deviceCompatibilityResult(compatibilityList, listener)
        }
    }

    // Listed device models count as NFC-capable without querying the adapter
    private fun nfcSupported(): Boolean {
        // Matching is exact and case-sensitive, which is why "P12" and "p12" are listed
        // separately. For any other model, NfcAdapter.getDefaultAdapter returns null when the
        // device has no NFC hardware, so null means unsupported.
        return when (Build.MODEL) {
            "X800", "N910 Pro", "e11", "e7", "e5", "F600", "P8", "T2", "rk3399-Android10", "P12", "F300", "UN20", "p12", "P5", "S680", "P3", "S30", "F20" -> true
            else -> NfcAdapter.getDefaultAdapter(context) != null
        }
    }

    /**
     * The call on context resolves to the imported Context extension, not to this member.
     */
    fun startShareUrlService(url: String, timeoutMillis: Long?, listener: ShareUrlServiceListener) {
        context.startShareUrlService(url, timeoutMillis, listener)
    }

    /**
     * The call on context resolves to the imported Context extension, not to this member.
     */
    fun stopShareUrlService() = context.stopShareUrlService()

    /**
     * Forwards the value, including null, straight to ServiceCommunication. No SDK, install or
     * session checks apply.
     */
    fun setProxyMetaData(metaData: String?) {
        ServiceCommunication.setProxyMetaData(metaData)
    }

    /**
     * Has no not-authenticated path. When the plugin is missing or flagged for update, it installs
     * and calls logout again with the same arguments.
     */
    suspend fun logout(
        enableUiDismiss: Boolean,
        listener: LogoutListener
    ) {
        val onInstallRequiredBlock = suspend {
            withContext(Dispatchers.Main) {
                if (install()) logout(enableUiDismiss = enableUiDismiss, listener = listener)
                else listener.onLogoutFailed(LogoutFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED)))
            }
        }
        // A successful logout stores an empty string instead of removing the key. Later calls
        // therefore send "" as the session id rather than null, until the next login replaces it.
        val onSuccessBlock: () -> Unit = {
            updateLoginSession("")
        }

        if (!isSupportedSdk()) {
            logoutOnUnsupportedVersion(listener)
            return
        }

        if (!isPackageExist() || isUpdateNeeded) {
            onInstallRequiredBlock.invoke()
            return
        }

        withContext(Dispatchers.IO) {
            ServiceCommunication.logout(
                context = context,
                loginSessionUuid = loginSession,
                enableUiDismiss = enableUiDismiss,
                callback = { handleLogoutResponse(
                    onSuccess = onSuccessBlock,
                    bundle = it,
                    listener = listener
                ) }
            )
        }
    }

    /**
     * Has no SDK-version check. It uses isInstallRequired() and, when an install is needed, runs
     * install() and the follow-up step together in one main-dispatcher block.
     */
    suspend fun setup(
        enableUiDismiss: Boolean,
        setupListener: SetupListener
    ) {
        val onAuthenticatedBlock = suspend {
            withContext(Dispatchers.Main) {
                setupAuthenticatedBlock(enableUiDismiss, setupListener)
            }
        }

        if (isInstallRequired()) {
            withContext(Dispatchers.Main) {
                if (install()) {
                    // onAuthenticatedBlock itself switches to Main, so calling it from inside the
                    // Main context above nests a second, harmless withContext.
                    onAuthenticatedBlock()
                } else {
                    setupListener.onSetupFailed(SetupFailure.NotInstalled)
                }
            }
        } else {
            onAuthenticatedBlock()
        }
    }

    /**
     * Runs a payment identified by a session id instead of an amount. The deferred blocks capture
     * the same flags so a retry rebuilds an identical session request.
     */
    suspend fun paymentSession(
        sessionId: String,
        finishTimeOut: Long,
        enableReceiptUi: Boolean,
        enableReversal: Boolean,
        enableUiDismiss: Boolean,
        listener: SessionListener
    ) {
        val onInstallRequiredBlock = suspend {
            withContext(Dispatchers.Main) {
                paymentSessionOnInstallRequired(
                    sessionId = sessionId,
                    finishTimeOut = finishTimeOut,
                    enableReceiptUi = enableReceiptUi,
                    enableReversal = enableReversal,
                    enableUiDismiss = enableUiDismiss,
                    listener = listener
                )
            }
        }
        val onNotAuthenticatedBlock = suspend {
            withContext(Dispatchers.Main) {
                paymentSessionNotAuthenticatedBlock(
                    enableUiDismiss = enableUiDismiss,
                    sessionId = sessionId,
                    finishTimeOut = finishTimeOut,
                    enableReceiptUi = enableReceiptUi,
                    enableReversal = enableReversal,
                    listener = listener
                )
            }
        }

        if (!isSupportedSdk()) {
            notifyUnsupportedVersion(listener)
            return
        }

        if (!isPackageExist() || isUpdateNeeded) {
            onInstallRequiredBlock.invoke()
            return
        }

        withContext(Dispatchers.IO) {
            // transactionUuid is always null for sessions.
            ServiceCommunication.session(
                context = context,
                loginSessionUuid = loginSession,
                transactionUuid = null,
                sessionId = sessionId,
                finishTimeOut = finishTimeOut,
                enableReceiptUi = enableReceiptUi,
                enableUiDismiss = enableUiDismiss,
                enableReversal = enableReversal,
                callback = { onPaymentSessionResponse(
                    response = it,
                    onNotAuthenticated = onNotAuthenticatedBlock,
                    onInstallRequired = onInstallRequiredBlock,
                    listener = listener
                ) }
            )
        }
    }

    /**
     * Sends only the context and callback, with no stored login session. The response is handled
     * by handleSessionBundle without any not-authenticated path.
     */
    suspend fun getUserSession(listener: CheckSessionListener) {
        val onInstallRequiredBlock = suspend {
            withContext(Dispatchers.Main) {
                getUserSessionInstallRequiredBlock(listener = listener)
            }
        }

        if (!isSupportedSdk()) {
            getUserSessionOnUnsupportedVersion(listener)
            return
        }

        if (!isPackageExist() || isUpdateNeeded) {
            onInstallRequiredBlock.invoke()
            return
        }

        withContext(Dispatchers.IO) {
            ServiceCommunication.getUserSession(
                context,
                { handleSessionBundle(it, listener) }
            )
        }
    }

    /**
     * The when has no else branch, so a new environment constant will not compile until it gets a
     * branch here. Example: production with only the legacy package installed returns
     * "io.weldaria.softpos". Production with its own plugin present returns that plugin's name.
     */
    private fun backwardSupportPluginPackageName(dataEnvironment: DataEnvironments): String {
        return when (dataEnvironment) {
            DataEnvironments.PRODUCTION, DataEnvironments.STAGING ->
                try {
                    // Falls back to the legacy plugin package when the environment's plugin isn't installed
                    context.packageManager.getPackageInfo(dataEnvironment.pluginPackageName, 0)
                    dataEnvironment.pluginPackageName
                } catch (_: PackageManager.NameNotFoundException) {
                    "io.weldaria.softpos"
                }

            // Sandbox and testing use their own package name without probing, so a missing plugin
            // there is found only later by isPackageExist().
            DataEnvironments.SANDBOX,
            DataEnvironments.TESTING -> dataEnvironment.pluginPackageName
        }
    }

    /**
     * Returns null when the key has never been written; after a logout it returns the empty string
     * stored there.
     */
    private fun retrieveLastLoginSession(): String? {
        return sharedPreferences.getString(LOGIN_SESSION_UUID, null)
    }

    companion object {
        /**
         * The one key this class reads and writes in the SDK's private preferences file, shared by
         * login, logout and the restore in init.
         */
        private const val LOGIN_SESSION_UUID = "login_session_uuid"
    }
}
