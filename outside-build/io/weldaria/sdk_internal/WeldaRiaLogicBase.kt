package io.weldaria.sdk_internal

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Build
import androidx.annotation.ChecksSdkIntAtLeast
import androidx.lifecycle.asFlow
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.DeviceCompatibility
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.enums.SetupFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.CancelListener
import io.weldaria.sdk.utils.listeners.CompatibilityListener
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
import io.weldaria.sdk_internal.remote.SdkApiClient
import io.weldaria.sdk_internal.remote.ServiceApi
import io.weldaria.sdk_internal.workers.UpdateWorker
import java.time.LocalDateTime
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base logic for WeldaRia SDK operations and plugin management.
 * 
 * This abstract class provides the core functionality for:
 * - Payment plugin management (install/update/version checking)
 * - SDK operations (purchase, refund, reconciliation, etc.)
 * - Device compatibility checking
 * - Login session and payment session handling
 * 
 * The class handles the lifecycle of the SDK including periodic
 * plugin update checks via a background worker.
 * 
 * @property context Application context for Android system interactions
 * @property authenticationData Authentication credentials for the SDK
 * @property locale Localization settings for the SDK
 * @property dataEnvironment Environment configuration (server URL, plugin package)
 * @property networkConfiguration Network configuration settings
 */
abstract class WeldaRiaLogicBase(
    private val context: Context,
    private val authenticationData: AuthenticationData,
    private val locale: Locale,
    dataEnvironment: DataEnvironments,
    uiConfiguration: UIConfiguration,
    loadingUi: Boolean,
    private val networkConfiguration: NetworkConfiguration,
) {
    /**
     * Single scope on the IO dispatcher, used here only to collect the update worker's status from
     * init.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * The client is built with the host app's own package name and the environment's server URL,
     * both fixed for the life of this instance.
     */
    val serviceApi: ServiceApi = SdkApiClient(context, context.packageName, dataEnvironment.serverUrl)
    
    // Internal plugin package name based on data environment for backward compatibility
    protected val paymentPlugin: String = dataEnvironment.let { environment ->
        when (environment) {
            // The package probe runs once, when the instance is built. If the newer package is
            // installed afterwards, this instance keeps the fallback name until it is recreated.
            DataEnvironments.PRODUCTION, DataEnvironments.STAGING -> {
                // First, try to check if the new plugin package exists
                try {                    
                    // The returned PackageInfo is discarded: only whether NameNotFoundException is
                    // thrown matters here.
                    context.packageManager.getPackageInfo(environment.pluginPackageName, 0)
                    // New plugin package exists, use it
                    environment.pluginPackageName
                } catch (e: PackageManager.NameNotFoundException) {
                    // New plugin package doesn't exist, use the old one for backward compatibility
                    "io.weldaria.softpos"
                }
            }
            // These environments have no fallback. If their package is missing, isPackageExist()
            // is false and every operation takes its install-required path.
            DataEnvironments.SANDBOX, DataEnvironments.TESTING -> {
                // SANDBOX and TESTING environments always use their own plugin package
                environment.pluginPackageName
            }
        }
    }

    /**
     * -1 means no known version, the same value getInstalledPluginVersion() returns when the
     * plugin is absent.
     */
    private var remotePluginVersion: Long = -1
    protected var isForceUpdate: Boolean = false
    /**
     * While true, every operation below takes its install-required path even though the package is
     * installed. setup() reads it through isInstallRequired().
     */
    protected var isUpdateNeeded = false
    
    // Login session management
    private var loginSession: String? = null

    companion object {
        /**
         * Shared-preferences key for the login session UUID, so a new instance resumes the last
         * session.
         */
        private const val LOGIN_SESSION_UUID = "login_session_uuid"
    }

    /**
     * Background worker that runs periodically to check for plugin updates.
     */
    private val updateRequest =
        PeriodicWorkRequestBuilder<UpdateWorker>(1, TimeUnit.HOURS).setInputData(
            Data.Builder()
                .putString("serverUrl", dataEnvironment.serverUrl)
                .putString("paymentPlugin", paymentPlugin)
                .build()
        ).build()

    /**
     * Property initializers and init run in text order. updateRequest reads paymentPlugin, so it
     * must stay below it, and this block needs both already set.
     */
    init {
        // Unique work: a new instance replaces the earlier instance's hourly request, so only one
        // is ever scheduled, and it is this instance's request that the flow below observes. One
        // hour is above WorkManager's 15-minute minimum for periodic work.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork("UpdateWorker", ExistingPeriodicWorkPolicy.REPLACE, updateRequest)
        // Observes only this instance's request, by id. Periodic work goes back to ENQUEUED after
        // each run instead of finishing, so this flow keeps emitting and does not end on its own.
        val updateWorkInfo = WorkManager.getInstance(context).getWorkInfoByIdLiveData(updateRequest.id).asFlow()
        
        scope.launch {
            updateWorkInfo.also {
                collectUpdateWorkInfo(it, this@WeldaRiaLogicBase)
            }
        }

        // Restore the last stored login session
        fun retrieveLastLoginSession(): String? =
            getSharedPreferences().getString(LOGIN_SESSION_UUID, null)

        // Restored before any operation can run. The value is null if nothing was ever stored, and
        // the empty string after logout(), because logout writes "" rather than removing the key.
        loginSession = retrieveLastLoginSession()
        // Configure service with plugin settings
        ServiceCommunication.setConfigurationValue(
            paymentPlugin, 
            loadingUi=loadingUi,
            uiConfiguration = uiConfiguration,
            networkConfiguration = networkConfiguration
        )
    }

    /**
     * Gets the installed payment plugin package information.
     * @return PackageInfo if plugin is installed, null otherwise
     */
    private fun getPluginPackage(): PackageInfo? {
        // Returns null rather than throwing when paymentPlugin is not installed.
        return try {
            val packageManager = context.packageManager
            packageManager.getPackageInfo(paymentPlugin, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Gets the installed plugin version code.
     * @return Version code of installed plugin, or -1 if not installed
     */
    internal fun getInstalledPluginVersion(): Long {
        return getPluginPackage()?.let {
            // longVersionCode exists only from API 28. Below that, the int versionCode is widened,
            // so a versionCode of 42 yields 42L. An absent plugin yields -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else it.versionCode.toLong().toLong()
        } ?: -1
    }

    /**
     * Gets shared preferences for storing session data.
     * @return SharedPreferences instance for this SDK
     */
    private fun getSharedPreferences(): SharedPreferences {
        // Fixed file name in private mode, so every instance in the same app shares the stored
        // session.
        return context.getSharedPreferences("weldaria-sdk-shared-preferences", Context.MODE_PRIVATE)
    }

    @SuppressLint("ApplySharedPref")
    private fun updateLoginSession(loginSessionUuid: String) {
        // commit() writes synchronously, so the session is on disk before the in-memory field
        // changes and before the caller's onSuccess runs.
        getSharedPreferences().edit().putString(LOGIN_SESSION_UUID, loginSessionUuid).commit()
        this.loginSession = loginSessionUuid
    }

    /**
     * The annotation lets lint treat code behind isSupportedSdk() as running on API 26 (Android
     * 8.0) or later.
     */
    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.O)
    private fun isSupportedSdk() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /**
     * Checks if the payment plugin package is installed on the device.
     * @return true if plugin is installed, false otherwise
     */
    protected fun isPackageExist(): Boolean {
        // Same probe as getPluginPackage(), reduced to a Boolean.
        return try {
            context.packageManager.getPackageInfo(paymentPlugin, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }



    /**
     * Checks if plugin installation/update is required.
     * @return true if plugin needs to be installed or updated
     */
    private fun isInstallRequired() = !isPackageExist() || isUpdateNeeded
    
    /**
     * Abstract method for installing/updating the payment plugin.
     * Implemented by subclasses to handle plugin installation logic.
     */
    protected abstract suspend fun install(): Boolean

    /**
     * Logs in to the WeldaRia service.
     * @param onSuccess Callback for successful login
     * @param onInvalidStatus Callback for invalid status
     * @param onError Callback for login failure
     */
    internal suspend fun login(
        finishTimeOut: Long = 30,
        enableUiDismiss: Boolean,
        onSuccess: suspend () -> Unit,
        onInvalidStatus: suspend (List<StatusCheckError>) -> Unit,
        onError: suspend (message: String) -> Unit
    ) {
        // Callbacks that switch to Main thread for UI operations
        val onPluginUpdateRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                // Hands the original arguments to the update-required handler on Main so it can
                // run the login again once the plugin is updated.
                loginPluginUpdateRequired(finishTimeOut, enableUiDismiss, onSuccess, onInvalidStatus, onError)
            }
        }
        
        // The new UUID is persisted before the caller's onSuccess, so operations started from that
        // callback already send it.
        val onSuccessLoginReturnUuid: suspend (String) -> Unit = { loginSessionUuid ->
            updateLoginSession(loginSessionUuid)
            onSuccess()
        }
        
        // login itself skips the SDK and package checks. The current session may be null, empty or
        // a stored UUID.
        ServiceCommunication.login(
            context, 
            loginSession, 
            authenticationData,
            locale, 
            finishTimeOut,
            enableUiDismiss,  
            loginCallback(
                onSuccessLoginReturnUuid, 
                onInvalidStatus, 
                onError, 
                onPluginUpdateRequired
            )
        )

    }

    /**
     * Performs a payment transaction.
     * @param transactionId Optional transaction ID for tracking
     * @param amount Payment amount
     * @param customerReferenceNumber Optional customer reference number
     * @param enableReceiptUi Whether to show receipt UI
     * @param enableReversal Whether to enable reversal
     * @param finishTimeOut Timeout for the operation
     * @param listener Callback for payment success/failure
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
        // Callbacks that switch to Main thread for UI operations
        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                // The install-required handler gets every purchase argument so the purchase can be
                // resumed after installing.
                purchaseInstallRequired(
                    transactionId,
                    amount,
                    customerReferenceNumber,
                    enableReceiptUi,
                    enableReversal,
                    enableUiDismiss,
                    finishTimeOut,
                    listener
                )
            }
        }
        
        // Argument order differs from purchase's own: enableUiDismiss comes first here.
        val onNotAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                purchaseNotAuthenticated(
                    enableUiDismiss,
                    transactionId,
                    amount,
                    customerReferenceNumber,
                    enableReceiptUi,
                    enableReversal,
                    finishTimeOut,
                    listener
                )
            }
        }
        
        // Pre-flight checks before executing purchase
        if (!isSupportedSdk()) {
            // The SDK check always comes first, so unsupported devices never reach the package
            // checks or the install flow.
            purchaseUnsupportedVersion(listener)
            return
        }

        // Same condition as isInstallRequired(). The handler switches to Main itself, so it can be
        // called from any dispatcher.
        if (!isPackageExist() || isUpdateNeeded) {
            onInstallRequired()
            return
        }

        // Execute the payment operation in background thread
        withContext(Dispatchers.IO) {
            // A purchase is a payment with no receipt to refund, a fixed amount and no admin PIN.
            // Both handlers also go into the callback, since the service can report these states
            // after the call starts.
            ServiceCommunication.payment(
                context = context,
                loginSession = loginSession,
                transactionId = transactionId,
                message = "purchase",
                amount = amount,
                locale = locale,
                receiptUuidToRefund = null,
                customerReferenceNumber = customerReferenceNumber,
                enableReceiptUi = enableReceiptUi,
                enableReversal = enableReversal,
                enableUiDismiss = enableUiDismiss,
                editableRefundAmount = false,
                finishTimeOut = finishTimeOut,
                adminPin = null,
                listener = purchaseCallback(onNotAuthenticated, onInstallRequired, listener)
            )
        }
    }

    /**
     * Performs a refund transaction.
     * @param transactionId Optional transaction ID for tracking
     * @param amount Refund amount
     * @param transactionUuid UUID of the transaction to refund
     * @param customerReferenceNumber Optional customer reference number
     * @param enableReceiptUi Whether to show receipt UI
     * @param enableReversal Whether to enable reversal
     * @param enableEditableRefundAmountUi Whether to allow amount editing in UI
     * @param finishTimeOut Timeout for the operation
     * @param adminPin Optional admin PIN
     * @param listener Callback for refund success/failure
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
        // Callbacks that switch to Main thread for UI operations
        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                refundInstallRequired(
                    transactionId,
                    amount,
                    transactionUuid,
                    customerReferenceNumber,
                    enableReceiptUi,
                    enableUiDismiss,
                    enableEditableRefundAmountUi,
                    enableReversal,
                    finishTimeOut,
                    adminPin,
                    listener
                )
            }
        }
        
        val onNotAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                // Here too enableUiDismiss leads, unlike in refund's parameter list.
                refundNotAuthenticated(
                    enableUiDismiss,
                    transactionId,
                    amount,
                    transactionUuid,
                    customerReferenceNumber,
                    enableReceiptUi,
                    enableEditableRefundAmountUi,
                    enableReversal,
                    finishTimeOut,
                    adminPin,
                    listener
                )
            }
        }
        
        // Pre-flight checks before executing refund
        if (!isSupportedSdk()) {
            refundUnsupportedVersion(listener)
            return
        }

        if (!isPackageExist() || isUpdateNeeded) {
            onInstallRequired()
            return
        }

        // Execute the payment operation in background thread
        withContext(Dispatchers.IO) {
            // A refund is the same payment call with message "refund", and transactionUuid passed
            // as the receipt to refund.
            ServiceCommunication.payment(
                context = context,
                loginSession = loginSession,
                transactionId = transactionId,
                message = "refund",
                amount = amount,
                locale = locale,
                receiptUuidToRefund = transactionUuid,
                customerReferenceNumber = customerReferenceNumber,
                enableReceiptUi = enableReceiptUi,
                enableReversal = enableReversal,
                enableUiDismiss = enableUiDismiss,
                editableRefundAmount = enableEditableRefundAmountUi,
                finishTimeOut = finishTimeOut,
                adminPin = adminPin,
                listener = refundCallback(onNotAuthenticated, onInstallRequired, listener)
            )
        }
    }

    /**
     * Performs a reconciliation.
     * @param reconcileId Unique ID for this reconciliation
     * @param enableReceiptUi Whether to show receipt UI
     * @param enableUiDismiss Whether to allow UI dismissal
     * @param adminPin Optional admin PIN
     * @param finishTimeOut Timeout for the operation
     * @param listener Callback for reconciliation success/failure
     */
    suspend fun reconcile(
        reconcileId: UUID,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        adminPin: String?,
        finishTimeOut: Long,
        listener: ReconcileListener
    ) {
        // Callbacks that switch to Main thread for UI operations
        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                reconcileInstallRequired(
                    reconcileId,
                    enableReceiptUi,
                    enableUiDismiss,
                    adminPin,
                    finishTimeOut,
                    listener
                )
            }
        }
        
        val onNotAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                reconcileNotAuthenticated(
                    enableUiDismiss,
                    reconcileId,
                    enableReceiptUi,
                    adminPin,
                    finishTimeOut,
                    listener
                )
            }
        }
        
        // Pre-flight checks before executing reconciliation
        if (!isSupportedSdk()) {
            reconcileUnsupportedVersion(listener)
            return
        }

        if (!isPackageExist() || isUpdateNeeded) {
            onInstallRequired()
            return
        }

        // Execute reconciliation in background thread
        withContext(Dispatchers.IO) {
            // Arguments are positional. enableReceiptUi and enableUiDismiss are both Boolean, so
            // swapping them still compiles.
            ServiceCommunication.reconcile(
                context,
                reconcileId,
                loginSession,
                enableReceiptUi,
                enableUiDismiss,
                adminPin,
                finishTimeOut,
                locale,
                reconcileCallback(onNotAuthenticated, onInstallRequired, listener)
            )
        }
    }

    /**
     * Retrieves a reconciliation record by its UUID.
     * @param reconciliationUuid Unique identifier of the reconciliation
     * @param listener Callback for reconciliation retrieval success/failure
     */
    suspend fun getReconciliationByUuid(
        reconciliationUuid: String,
        listener: GetReconcileListener
    ) {
        // Callbacks that switch to Main thread for UI operations
        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                getReconciliationByUuidInstallRequired(reconciliationUuid, listener)
            }
        }
        
        val onNotAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                getReconciliationByUuidNotAuthenticated(reconciliationUuid, listener)
            }
        }
        
        // Pre-flight checks before executing reconciliation retrieval
        if (!isSupportedSdk()) {
            getReconciliationByUuidUnsupportedVersion(listener)
            return
        }

        if (!isPackageExist() || isUpdateNeeded) {
            onInstallRequired()
            return
        }

        // Execute reconciliation retrieval in background thread
        withContext(Dispatchers.IO) {
            // Unlike purchaseCallback, this callback takes the listener first and the install
            // handler last.
            ServiceCommunication.getReconciliationByUuid(
                context,
                loginSession,
                reconciliationUuid,
                locale,
                getReconciliationByUuidCallback(listener, onNotAuthenticated, onInstallRequired)
            )
        }
    }

    /**
     * Retrieves a transaction record by its UUID.
     * @param transactionUuid Unique identifier of the transaction
     * @param listener Callback for transaction retrieval success/failure
     */
    suspend fun getTransactionByUuid(
        transactionUuid: String,
        listener: GetTransactionListener
    ) {
        // Callbacks that switch to Main thread for UI operations
        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                getTransactionByUuidInstallRequired(transactionUuid, listener)
            }
        }
        
        val onNotAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                getTransactionByUuidNotAuthenticated(transactionUuid, listener)
            }
        }
        
        // Pre-flight checks before executing transaction retrieval
        if (!isSupportedSdk()) {
            getTransactionByUuidUnsupportedVersion(listener)
            return
        }

        if (!isPackageExist() || isUpdateNeeded) {
            onInstallRequired()
            return
        }

        // Execute transaction retrieval in background thread
        withContext(Dispatchers.IO) {
            ServiceCommunication.getTransactionByUuid(
                context,
                loginSession,
                transactionUuid,
                locale,
                getTransactionByUuidCallback(listener, onNotAuthenticated, onInstallRequired)
            )
        }
    }

    /**
     * Retrieves a paginated list of reconciliation records.
     * @param page Page number to retrieve
     * @param pageSize Number of records per page
     * @param startDate Optional start date for filtering
     * @param endDate Optional end date for filtering
     * @param listener Callback for reconciliation list retrieval success/failure
     */
    suspend fun getReconciliationListPage(
        page: Int,
        pageSize: Int,
        startDate: LocalDateTime?,
        endDate: LocalDateTime?,
        listener: GetReconciliationPageListener
    ) {
        // Callbacks that switch to Main thread for UI operations
        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                getReconciliationListPageInstallRequired(page, pageSize, startDate, endDate, listener)
            }
        }
        
        val onNotAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                getReconciliationListPageNotAuthenticated(page, pageSize, startDate, endDate, listener)
            }
        }
        
        // Pre-flight checks before executing reconciliation list retrieval
        if (!isSupportedSdk()) {
            getReconciliationListPageUnsupportedVersion(listener)
            return
        }

        if (!isPackageExist() || isUpdateNeeded) {
            onInstallRequired()
            return
        }

        // Execute reconciliation list retrieval in background thread
        withContext(Dispatchers.IO) {
            // Here page comes before the dates and pageSize after them. page and pageSize are both
            // Int, so swapping them compiles silently.
            ServiceCommunication.getReconciliationListPage(
                context,
                loginSession,
                page,
                startDate,
                endDate,
                pageSize,
                locale,
                getReconciliationListPageCallback(listener, onNotAuthenticated, onInstallRequired)
            )
        }
    }

    /**
     * Retrieves a paginated list of transaction records.
     * @param page Page number to retrieve
     * @param pageSize Number of records per page
     * @param startDate Optional start date for filtering
     * @param endDate Optional end date for filtering
     * @param listener Callback for transaction list retrieval success/failure
     */
    suspend fun getTransactionListPage(
        page: Int,
        pageSize: Int,
        startDate: LocalDateTime?,
        endDate: LocalDateTime?,
        listener: GetTransactionPageListener
    ) {
        // Callbacks that switch to Main thread for UI operations
        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                getTransactionListPageInstallRequired(page, pageSize, startDate, endDate, listener)
            }
        }
        
        val onNotAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                getTransactionListPageNotAuthenticated(page, pageSize, startDate, endDate, listener)
            }
        }
        
        // Pre-flight checks before executing transaction list retrieval
        if (!isSupportedSdk()) {
            getTransactionListPageUnsupportedVersion(listener)
            return
        }

        if (!isPackageExist() || isUpdateNeeded) {
            onInstallRequired()
            return
        }

        // Execute transaction list retrieval in background thread
        withContext(Dispatchers.IO) {
            // This call takes the dates before page, the reverse of getReconciliationListPage, and
            // keeps page and pageSize adjacent.
            ServiceCommunication.getTransactionListPage(
                context,
                loginSession,
                startDate,
                endDate,
                page,
                pageSize,
                locale,
                getTransactionListPageCallback(listener, onNotAuthenticated, onInstallRequired)
            )
        }
    }

    /**
     * Performs a reversal of a transaction.
     * @param transactionUuid UUID of the transaction to reverse
     * @param enableReceiptUi Whether to show receipt UI
     * @param enableUiDismiss Whether to allow UI dismissal
     * @param finishTimeOut Timeout for the operation
     * @param listener Callback for reversal success/failure
     */
    suspend fun reversal(
        transactionUuid: String?,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        finishTimeOut: Long,
        listener: ReversalListener
    ) {
        // Callbacks that switch to Main thread for UI operations
        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                reversalInstallRequired(transactionUuid, enableReceiptUi, enableUiDismiss, finishTimeOut, listener)
            }
        }
        
        val onNotAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                reversalNotAuthenticated(enableUiDismiss, transactionUuid, enableReceiptUi, finishTimeOut, listener)
            }
        }
        
        // Pre-flight checks before executing reversal
        if (!isSupportedSdk()) {
            reversalUnsupportedVersion(listener)
            return
        }

        if (!isPackageExist() || isUpdateNeeded) {
            onInstallRequired()
            return
        }

        // Execute reversal operation in background thread
        withContext(Dispatchers.IO) {
            // Arguments are positional, and the two Boolean flags must stay in this order.
            ServiceCommunication.reversal(
                context,
                loginSession,
                transactionUuid,
                enableReceiptUi,
                enableUiDismiss,
                finishTimeOut,
                locale,
                reversalCallback(onNotAuthenticated, onInstallRequired, listener)
            )
        }
    }

    /**
     * Requests cancellation of the current operation.
     * @param cancelWithReverse Whether to cancel with reversal
     * @param listener Callback for cancellation request success/failure
     */
    suspend fun requestCancel(cancelWithReverse: Boolean, listener: CancelListener) {
        // Execute cancellation request in background thread
        withContext(Dispatchers.IO) {
            // Cancel skips the SDK, package and session checks and goes straight to the plugin
            // package resolved at construction.
            val pluginPackageName = paymentPlugin
            ServiceCommunication.requestCancel(cancelWithReverse, context, pluginPackageName, listener)
        }
    }

    /**
     * Checks device compatibility with the SDK.
     * Returns a list of compatibility issues if any are found.
     * @param listener Callback for compatibility check success/failure
     */
    suspend fun deviceCompatibility(listener: CompatibilityListener) {
        // Collect all compatibility issues found
        val issues = mutableListOf<DeviceCompatibility>()
        
        // Check for Android SDK version compatibility

        if (!isSupportedSdk()) {
            // Checks do not stop at the first issue, so the listener gets every problem found.
            // When both checks pass, the list is empty.
            issues.add(
                DeviceCompatibility.UNSUPPORTED_ANDROID_SDK
            )
        }
        
        // Check for NFC availability
        if (!nfcSupported()) {
            issues.add(DeviceCompatibility.UNSUPPORTED_NFC)
        }
        
        // Switch to Main thread for UI callbacks
        withContext(Dispatchers.Main.immediate) {
            // Main.immediate runs without a re-dispatch when the caller is already on the main
            // thread.
            deviceCompatibilityCheck(issues, listener)
        }
    }

    
    /**
     * Checks if NFC is supported on the device.
     * @return true if the device model is listed or an NFC adapter is available
     */
    private fun nfcSupported(): Boolean{
        // Listed device models are always treated as NFC-capable
        if (Build.MODEL in listOf(
                "UN20",
                "N910 Pro",
                "e5",
                "e11",
                "F20",
                "e7",
                "F300",
                "P8",
                "P5",
                "P12",
                "p12",
                "Nano 6",
                "F600",
                "X800",
                "rk3399-Android10",
                "S30"
            )
        ) return true
        
        // For other devices, check NFC adapter availability
        val adapter = NfcAdapter.getDefaultAdapter(context)
        // Models are compared exactly and case-sensitively, so "P12" and "p12" are separate
        // entries. getDefaultAdapter is null only when there is no NFC hardware. NFC that is
        // present but switched off still counts as supported.
        return adapter != null
    }

    
    /**
     * Starts the share URL service.
     * @param url URL to share
     * @param timeoutMillis Timeout in milliseconds (optional)
     * @param listener Callback for service start success/failure
     */
    fun startShareUrlService(url: String, timeoutMillis: Long?, listener: ShareUrlServiceListener) {
        // Delegate to the shared URL utility
        io.weldaria.sdk_internal.utils.shareUrl.startShareUrlService(context, url, timeoutMillis, listener)
    }

    /**
     * Stops the shared URL service.
     */
    fun stopShareUrlService() {
        // Delegate to the shared URL utility
        io.weldaria.sdk_internal.utils.shareUrl.stopShareUrlService(context)
    }

    /**
     * Logs out from the WeldaRia service.
     * @param enableUiDismiss Whether to allow UI dismissal
     * @param listener Callback for logout success/failure
     */
    suspend fun logout(enableUiDismiss: Boolean, listener: LogoutListener) {
        // Callbacks that switch to Main thread for UI operations
        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                // Logout has no not-authenticated handler, only install-required.
                logoutInstallRequired(enableUiDismiss, listener)
            }
        }
        
        // The session is set to "" rather than cleared, so later operations send an empty session
        // instead of null.
        val onSuccess: () -> Unit = {
            updateLoginSession("")
        }
        
        // Pre-flight checks before executing logout
        if (!isSupportedSdk()) {
            logoutUnsupportedVersion(listener)
            return
        }

        if (!isPackageExist() || isUpdateNeeded) {
            onInstallRequired()
            return
        }

        // Execute logout operation in background thread
        withContext(Dispatchers.IO) {
            // Passes the session being ended. The stored value changes only if logoutCallback
            // invokes onSuccess.
            ServiceCommunication.logout(context, loginSession, enableUiDismiss,
                logoutCallback(onSuccess, listener)
            )
        }
    }

    /**
     * Performs setup operations for the WeldaRia SDK.
     * This method makes sure the plugin is installed and up-to-date,
     * then continues with the authenticated flow.
     * @param enableUiDismiss Whether to allow UI dismissal
     * @param setupListener Callback for setup success/failure
     */
    suspend fun setup(enableUiDismiss: Boolean, setupListener: SetupListener) {
        // Authenticated flow, run on the Main thread
        val onAuthenticationRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                // setupAuthenticated always runs on Main, whether or not an install happened
                // first.
                setupAuthenticated(enableUiDismiss, setupListener)
            }
        }

        // Install plugin if required
        if (isInstallRequired()) {
            // setup has no SDK check, unlike the other operations. install() is called on Main, so
            // its implementation must not block the thread.
            withContext(Dispatchers.Main) {
                // true means the plugin is now installed. false reports NotInstalled and skips
                // authentication.
                val installStatus = install()
                if (installStatus) {
                    // Plugin installed successfully, proceed with authentication
                    onAuthenticationRequired()
                } else {
                    setupListener.onSetupFailed(SetupFailure.NotInstalled)
                }
            }
            // Return is needed so the authenticated flow is not started a second time below.
            return
        }
        
        // Plugin is already installed and up-to-date
        onAuthenticationRequired()
    }

    /**
     * Performs a payment session operation.
     * @param sessionId The session ID to execute
     * @param finishTimeOut Timeout for the operation
     * @param enableReceiptUi Whether to enable receipt UI
     * @param enableReversal Whether to enable reversal
     * @param listener Callback for session success/failure
     */
    suspend fun paymentSession(
        sessionId: String,
        finishTimeOut: Long,
        enableReceiptUi: Boolean,
        enableReversal: Boolean,
        enableUiDismiss: Boolean,
        listener: SessionListener
    ) {
        // Callbacks for the install-required and not-authenticated cases
        val onInstallRequired: suspend () -> Unit = {
            paymentSessionInstallRequired(listener)
        }
        
        // The not-authenticated handler switches to Main. The install-required handler above does
        // not, so it runs on whatever dispatcher invokes it.
        val onNotAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                paymentSessionNotAuthenticated(enableUiDismiss, sessionId, finishTimeOut, enableReceiptUi, enableReversal, listener)
            }
        }
        
        // Pre-flight checks before executing payment session
        if (!isSupportedSdk()) {
            paymentSessionUnsupportedVersion(listener)
            return
        }

        // Same gate as the other operations. Here onInstallRequired runs on the caller's
        // dispatcher.
        if (!isPackageExist() || isUpdateNeeded) {
            onInstallRequired()
            return
        }

        // Execute payment session operation in background thread
        withContext(Dispatchers.IO) {
            // The session is identified by sessionId alone. enableReceiptUi, enableUiDismiss and
            // enableReversal are positional Booleans, so their order must match the callee
            // exactly.
            ServiceCommunication.session(
                context,
                loginSession,
                null, // transactionId is null for session
                sessionId,
                finishTimeOut,
                enableReceiptUi,
                enableUiDismiss,
                enableReversal,
                paymentSessionCallback(onNotAuthenticated, onInstallRequired, listener)
            )
        }
    }

}
