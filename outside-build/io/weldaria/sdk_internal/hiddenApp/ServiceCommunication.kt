/*
 * Builds requests from the SDK to a separate payment plugin app and passes them on.
 * setConfigurationValue stores UI, second-display, network and endpoint settings in this
 * singleton's fields. Each command method (login, payment, reconcile, the queries, reversal,
 * logout, session, getUserSession) puts its own keys in a Bundle and hands it to private send.
 * send adds the shared configuration and the RequestCommands id, then passes the bundle and
 * callback to CommunicationActivity.send. Cancel and dismiss take a different path: they bind to a
 * service in the plugin package, trade a Message over Messengers and report the reply to a
 * listener on the main thread.
 */
package io.weldaria.sdk_internal.hiddenApp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger

import androidx.annotation.RequiresApi

import io.weldaria.sdk.utils.SecondDisplayConfiguration
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.CancelFailure
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.DismissFailure
import io.weldaria.sdk.utils.enums.HorizontalUI
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.enums.SupportSecondDisplay
import io.weldaria.sdk.utils.enums.VerticalUI
import io.weldaria.sdk.utils.listeners.CancelListener
import io.weldaria.sdk.utils.listeners.DismissListener

import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import java.util.UUID

/**
 * As a Kotlin object, every request in the process reads the same fields, so a later
 * setConfigurationValue call changes what all later requests send.
 */
object ServiceCommunication {
    /**
     * This and the other lateinit fields are read in send, so any command before
     * setConfigurationValue throws UninitializedPropertyAccessException.
     */
    private lateinit var paymentPlugin: String
    private var loadingUi: Boolean = true
    /**
     * Null is allowed here; send writes it as 0 through the elvis fallback.
     */
    private var supportSecondDisplay: SupportSecondDisplay? = null

    private lateinit var uiConfiguration: UIConfiguration
    private lateinit var uiSecondDisplayConfiguration: SecondDisplayConfiguration
    private var networkConfiguration: NetworkConfiguration = NetworkConfiguration.DEFAULT
    /**
     * Only setProxyMetaData writes this, so setConfigurationValue leaves it alone and it stays
     * null until set.
     */
    private var proxyMetaData: String? = null
    /**
     * Until configured, both endpoint strings are null and send puts null for "posUrl" and
     * "transactionUrl".
     */
    private var devApi = DevApi(null, null)
    private lateinit var horizontalSecondDisplayUI: HorizontalUI
    private lateinit var verticalSecondDisplayUI: VerticalUI

    /**
     * Assigns every setting at once and also derives the two second-display layouts, so it must
     * run before any command that reaches send.
     */
    fun setConfigurationValue(
        setPaymentPlugin: String,
        setLoadingUi: Boolean,
        setSupportSecondDisplay: SupportSecondDisplay?,
        setUIConfiguration: UIConfiguration,
        secondDisplayConfiguration: SecondDisplayConfiguration,
        setNetworkConfiguration: NetworkConfiguration,
        setDevApi: DevApi
    ) {
        paymentPlugin = setPaymentPlugin
        loadingUi = setLoadingUi
        supportSecondDisplay = setSupportSecondDisplay
        uiConfiguration = setUIConfiguration
        uiSecondDisplayConfiguration = secondDisplayConfiguration
        networkConfiguration = setNetworkConfiguration
        devApi = setDevApi

        // Both orientations come from the same uiPosition; send later writes only their ids under
        // the second-display keys.
        horizontalSecondDisplayUI = UIConfiguration.getHorizontalUI(secondDisplayConfiguration.uiPosition)
        verticalSecondDisplayUI = UIConfiguration.getVerticalUI(secondDisplayConfiguration.uiPosition)
    }

    /**
     * Caller keys are put first and the shared keys after, so a caller key with the same name as a
     * shared one, such as "requestCommand", would be overwritten. logout and getUserSession rely
     * on the default empty Bundle.
     */
    private fun send(
        context: Context,
        loginSessionUuid: String?,
        requestCommands: RequestCommands,
        bundle: Bundle = Bundle(),
        enableUiDismiss: Boolean,
        callback: suspend (Bundle) -> Unit
    ) {
        bundle.apply {

            // May be null; getUserSession always passes null here.
            putString("loginSessionUuid", loginSessionUuid)
            // The application context's package name is sent, so the value is the same whichever
            // Activity or Service context the caller passes.
            putString("clientPackageName", context.applicationContext.packageName)
            putBoolean("enableUiDismiss", enableUiDismiss)

            putString(
                "paymentTextAr",
                uiConfiguration.paymentTextAr
            )
            putString(
                "paymentTextEn",
                uiConfiguration.paymentTextEn
            )
            putInt(
                "verticalUi",
                uiConfiguration.verticalUi.id
            )
            putInt(
                "horizontalUi",
                uiConfiguration.horizontalUi.id
            )

            // For example, a null supportSecondDisplay is sent as 0, and a set one is sent as its
            // id.
            putInt("supportSecondDisplay", supportSecondDisplay?.id ?: 0)
            // Second display configurations
            putInt(
                "pinPosition",
                uiSecondDisplayConfiguration.pinPosition.id
            )

            putInt("verticalUiSecondDisplay", verticalSecondDisplayUI.id)
            putInt("horizontalUiSecondDisplay", horizontalSecondDisplayUI.id)


            // Api internal configurations
            putInt("networkConfiguration", networkConfiguration.id)
            putString("posUrl", devApi.posUrl)
            putString("transactionUrl", devApi.transactionUrl)

            putBoolean("loadingUi", loadingUi)

            // This id is what tells the requests apart; every public command passes a different
            // RequestCommands value.
            putInt("requestCommand", requestCommands.id)
            putString("paymentPlugin", paymentPlugin)
            putString("sdkVersion", "125")
            putString("proxyMetaData", proxyMetaData)
        }

        // Request and reply handling belong to CommunicationActivity; this method returns once the
        // bundle and callback are handed over.
        CommunicationActivity.send(context, bundle, callback)
    }

    /**
     * Adds the credentials for the chosen AuthenticationData variant, plus the timeout and the
     * locale's language code, then sends LOGIN.
     */
    suspend fun login(
        context: Context,
        loginSessionUuid: String?,
        authenticationData: AuthenticationData,
        locale: Locale,
        finishTimeOut: Long,
        enableUiDismiss: Boolean,
        callback: suspend (Bundle) -> Unit
    ) {
        send(
            context,
            loginSessionUuid,
            RequestCommands.LOGIN,
            Bundle().apply {
                // Each variant writes different keys: Jwt writes only "jwt", while Email and
                // Mobile each pair their contact value with "tid".
                when (authenticationData) {
                    is AuthenticationData.Jwt -> {
                        putString("jwt", authenticationData.jwt)
                    }
                    is AuthenticationData.Email -> {
                        putString("email", authenticationData.email)
                        putString("tid", authenticationData.tid)
                    }

                    is AuthenticationData.Mobile -> {
                        putString("mobile", authenticationData.mobile)
                        putString("tid", authenticationData.tid)
                    }
                    is AuthenticationData.UserEnter -> {
                        // Stored as the string "true", not a Boolean, as is "DeviceConnect" below.
                        putString("userEnter", "true")
                    }
                    is AuthenticationData.DeviceLinking -> {
                        putString("DeviceConnect", "true")
                    }
                }
                putLong("finishTimeOut", finishTimeOut)
                // Only the language part of the locale is sent, so Locale("ar", "SA") is sent as
                // "ar".
                putString("localeLanguage", locale.language)
            },
            enableUiDismiss,
            { callback(it) }
        )
    }


    /**
     * Sends PAYMENT with the amount, options and optional ids; null optional values are put as
     * null entries, not left out.
     */
    suspend fun payment(
        context: Context,
        loginSessionUuid: String?,
        requestId: UUID?,
        paymentType: String,
        amount: Long,
        locale: Locale,
        transactionUuid: String?,
        customerReferenceNumber: String?,
        enableReceiptUi: Boolean,
        enableReversal: Boolean,
        enableEditableRefundAmountUi: Boolean,
        enableUiDismiss: Boolean,
        finishTimeOut: Long,
        adminPin: String?,
        callback: suspend (Bundle) -> Unit
    ) {
        send(
            context,
            loginSessionUuid,
            RequestCommands.PAYMENT,
            Bundle().apply {
                putString(
                    "paymentType",
                    paymentType
                )
                // The UUID is turned into its string form, and a null requestId is put as null.
                putString("localTransactionId", requestId?.toString())
                putLong("amount", amount)
                putString("transactionUuid", transactionUuid)
                putLong("finishTimeOut", finishTimeOut)
                putString("customerReferenceNumber", customerReferenceNumber)
                putBoolean("enableReceiptUi", enableReceiptUi)
                putBoolean("enableReversal", enableReversal)
                putBoolean("enableEditableRefundAmountUi", enableEditableRefundAmountUi)
                putString("localeLanguage", locale.language)
                putString("adminPin", adminPin)
            },
            enableUiDismiss,
            { callback(it) }
        )
    }


    /**
     * Sends RECONCILE; the caller controls UI dismissal, unlike the lookup queries below.
     */
    suspend fun reconcile(
        context: Context,
        reconcileId: UUID?,
        loginSessionUuid: String?,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        adminPin: String?,
        finishTimeOut: Long,
        locale: Locale,
        callback: suspend (Bundle) -> Unit
    ) {
        send(
            context,
            loginSessionUuid,
            RequestCommands.RECONCILE,
            Bundle().apply {
                putString("reconcileUuid", reconcileId?.toString())
                putBoolean("enableReceiptUi", enableReceiptUi)
                putString("adminPin", adminPin)
                putString("localeLanguage", locale.language)
                putLong("finishTimeOut", finishTimeOut)
            },
            enableUiDismiss,
            { callback(it) }
        )
    }

    /**
     * A read-only lookup: enableUiDismiss is always true, whatever the caller passes.
     */
    suspend fun getReconciliationByUuid(
        context: Context,
        loginSessionUuid: String?,
        reconciliationUuid: String,
        locale: Locale,
        enableReceiptUi: Boolean,
        finishTimeOut: Long,
        callback: suspend (Bundle) -> Unit
    ) {
        send(
            context,
            loginSessionUuid,
            RequestCommands.GET_RECONCILIATION_BY_UUID,
            Bundle().apply {
                putString("reconciliationUuid", reconciliationUuid)
                putBoolean("enableReceiptUi", enableReceiptUi)
                putLong("finishTimeOut", finishTimeOut)
                putString("localeLanguage", locale.language)
            },
            true,
            { callback(it) }
        )
    }

    /**
     * Same shape as getReconciliationByUuid, keyed by "transactionUuid" and sent as
     * GET_TRANSACTION_BY_UUID.
     */
    suspend fun getTransactionByUuid(
        context: Context,
        loginSessionUuid: String?,
        transactionUuid: String,
        locale: Locale,
        enableReceiptUi: Boolean,
        finishTimeOut: Long,
        callback: suspend (Bundle) -> Unit
    ) {
        send(
            context,
            loginSessionUuid,
            RequestCommands.GET_TRANSACTION_BY_UUID,
            Bundle().apply {
                putString("transactionUuid", transactionUuid)
                putBoolean("enableReceiptUi", enableReceiptUi)
                putLong("finishTimeOut", finishTimeOut)
                putString("localeLanguage", locale.language)
            },
            true,
            { callback(it) }
        )
    }

    /**
     * java.time's atZone and toInstant need API 26, hence the annotation on both paging methods.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    suspend fun getReconciliationListPage(
        context: Context,
        loginSessionUuid: String?,
        page: Int,
        startDate: LocalDateTime?,
        endDate: LocalDateTime?,
        pageSize:Int,
        locale: Locale,
        callback: suspend (Bundle) -> Unit
    ) {
        // The LocalDateTime is read in the device's default zone, so the same wall-clock value
        // gives different epoch millis on devices set to different zones.
        val startDateEpoch: Long? = startDate?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
        val endDateEpoch: Long? = endDate?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
        send(
            context,
            loginSessionUuid,
            RequestCommands.GET_RECONCILIATION_PAGE,
            Bundle().apply {
                putInt("page", page)
                putInt("pageSize", pageSize)
                // The dates go as strings, not Longs; a null date makes a null epoch, whose
                // toString() is the text "null".
                putString("startDate", startDateEpoch.toString())
                putString("endDate", endDateEpoch.toString())
                putString("localeLanguage", locale.language)
            },
            true,
            { callback(it) }
        )
    }

    /**
     * Converts the optional date range the same way as getReconciliationListPage and adds the
     * optional filters, then sends GET_TRANSACTIONS_LIST.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    suspend fun getTransactionsList(
        context: Context,
        loginSessionUuid: String?,
        startDate: LocalDateTime?,
        endDate: LocalDateTime?,
        page: Int,
        pageSize: Int,
        locale: Locale,
        customerReferenceNumber: String?,
        isReconciled: Boolean? = null,
        isApproved: Boolean? = null,
        callback: suspend (Bundle) -> Unit
    ) {
        val startDateEpoch: Long? = startDate?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
        val endDateEpoch: Long? = endDate?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()

        send(
            context,
            loginSessionUuid,
            RequestCommands.GET_TRANSACTIONS_LIST,
            Bundle().apply {
                putInt("page", page)
                putString("startDate",startDateEpoch .toString())
                putString("endDate",endDateEpoch .toString())
                putInt("pageSize", pageSize)
                putString("localeLanguage", locale.language)
                putString("customerReferenceNumber", customerReferenceNumber)
                // Optional filters go as strings: true becomes "true", and a null filter is put as
                // a null entry.
                putString("isReconciled", isReconciled?.toString())
                putString("isApproved", isApproved?.toString())
            },
            true,
            { callback(it) }
        )
    }

    /**
     * Sends REVERSE for the given transaction uuid, which may be null and is then put as null.
     */
    suspend fun reversal(
        context: Context,
        loginSessionUuid: String?,
        transactionUuid: String?,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        finishTimeOut: Long,
        locale: Locale,
        callback: suspend (Bundle) -> Unit

    ) {
        send(
            context,
            loginSessionUuid,
            RequestCommands.REVERSE,
            Bundle().apply {
                putString("transactionUuid", transactionUuid)
                putBoolean("enableReceiptUi", enableReceiptUi)
                putString("localeLanguage", locale.language)
                putLong("finishTimeOut", finishTimeOut)
            },
            enableUiDismiss,
            { callback(it) }
        )

    }

    /**
     * Request cancel for transaction
     * @param [cancelWithReverse] to cancel with reverse transaction
     * @param [requestId] transaction request id
     */
    suspend fun requestCancel(
        cancelWithReverse: Boolean,
        requestId: String,
        context: Context,
        pluginPackageName: String,
        listener: CancelListener
    ) {
        // The handler uses the main looper, so listener.onCancel runs on the main thread whatever
        // thread called requestCancel.
        val mainLooper = Looper.getMainLooper()
        lateinit var conn: ServiceConnection
        val incomingHandler: Handler = object : Handler(mainLooper) {
            override fun handleMessage(msgFromPaymentPlugin: Message) {
                super.handleMessage(msgFromPaymentPlugin)
                val receivedBundle = msgFromPaymentPlugin.data

                // Bundle.getBoolean gives false when the reply has no "cancelStatus" key, so a
                // reply without it is reported as false.
                val cancelStatus = receivedBundle.getBoolean("cancelStatus")
                listener.onCancel(cancelStatus)
                // The reply ends the exchange: the binding is released.
                context.applicationContext.unbindService(conn)
            }
        }

        conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {

                // This local messenger wraps incomingHandler; it is sent as the message object and
                // as replyTo, so the plugin can post its answer back here.
                val sdkMessenger = Messenger(incomingHandler)
                // Message.obtain(null, 0, obj) sets what to 0 and obj to the messenger; the
                // request itself goes in the data bundle set below.
                val sdkMessage = Message.obtain(null, 0, sdkMessenger)

                val bundle = Bundle()

                //handle cancel request
                bundle.putBoolean("cancelTransaction", !cancelWithReverse)
                // The two flags are always opposite: cancelWithReverse true gives
                // cancelTransaction false and cancelTransactionWithReverse true.
                bundle.putBoolean("cancelTransactionWithReverse", cancelWithReverse)
                bundle.putString("requestId", requestId)

                sdkMessage.data = bundle
                sdkMessage.replyTo = sdkMessenger
                // Messenger(service) assumes the bound service returns a Messenger binder; the
                // send happens only after the bind has succeeded.
                Messenger(service).send(sdkMessage)
            }

            // Android calls this when a live connection is lost, not when binding fails; a failed
            // bind is reported below.
            override fun onServiceDisconnected(name: ComponentName?) {
                listener.onCancelFailure(
                    CancelFailure.GeneralFailure(
                        "service disconnected: $name"
                    )
                )
                context.applicationContext.unbindService(conn)
            }
        }
        //check if id that it want to cancel is already requested or not
        if (CommunicationActivity.requestId == requestId.lowercase()) {
            // Reached only when the stored CommunicationActivity.requestId equals the lowercased
            // argument. For example, "ABC-1" matches a stored "abc-1", but a stored "ABC-1" never
            // matches.
            val intent = Intent("pluginService")
            // Setting the package makes the "pluginService" intent explicit, so it binds only
            // within pluginPackageName.
            intent.setPackage(pluginPackageName)
            // Binding through the application context keeps the connection from being tied to the
            // caller's Activity, and BIND_AUTO_CREATE starts the service if it is not running.
            if (!context.applicationContext.bindService(intent, conn, Context.BIND_AUTO_CREATE))
                incomingHandler.post {
                    listener.onCancelFailure(CancelFailure.GeneralFailure("cannot bind to $pluginPackageName"))
                }
        } else
            listener.onCancelFailure(CancelFailure.GeneralFailure("there is no transaction to cancel"))
    }

    /**
     * Unlike requestCancel, there is no pending-request check: the "dismissService" bind happens
     * on every call.
     */
    fun dismiss(context: Context, pluginPackageName: String, listener: DismissListener) {
        val mainLooper = Looper.getMainLooper()
        lateinit var conn: ServiceConnection
        val incomingHandler: Handler = object : Handler(mainLooper) {
            override fun handleMessage(msgFromPaymentPlugin: Message) {
                super.handleMessage(msgFromPaymentPlugin)
                val receivedBundle = msgFromPaymentPlugin.data

                // Reads "dismissStatus" from the reply, which is false when the key is missing;
                // the outgoing request sends the same key set to true.
                val cancelStatus = receivedBundle.getBoolean("dismissStatus")
                listener.onDismiss(cancelStatus)
                context.applicationContext.unbindService(conn)
            }
        }
        conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {

                val sdkMessenger = Messenger(incomingHandler)
                val sdkMessage = Message.obtain(null, 0, sdkMessenger)

                val bundle = Bundle()

                //handle dismiss request
                bundle.putBoolean("dismissStatus", true)

                sdkMessage.data = bundle
                sdkMessage.replyTo = sdkMessenger
                Messenger(service).send(sdkMessage)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                listener.onDismissFailure(
                    DismissFailure.GeneralFailure(
                        "service disconnected: $name"
                    )
                )
                context.applicationContext.unbindService(conn)
            }
        }

        // An explicit intent for the plugin package, bound in the same way as the cancel service.
        val intent = Intent("dismissService")
        intent.setPackage(pluginPackageName)
        if (!context.applicationContext.bindService(intent, conn, Context.BIND_AUTO_CREATE))
            incomingHandler.post {
                listener.onDismissFailure(DismissFailure.GeneralFailure("cannot bind to $pluginPackageName"))
            }
    }

    /**
     * Sends LOGOUT with only the shared keys, since no bundle is passed and send's default empty
     * Bundle is used.
     */
    suspend fun logout(
        context: Context,
        loginSessionUuid: String?,
        enableUiDismiss: Boolean,
        callback: suspend (Bundle) -> Unit
    ) {
        send(
            context,
            loginSessionUuid,
            RequestCommands.LOGOUT,
            enableUiDismiss = enableUiDismiss,
            callback = { callback(it) }
        )
    }

    /**
     * Sends SESSION with the session id and optional transaction and request ids; unlike payment,
     * it adds no "localeLanguage" key.
     */
    suspend fun session(
        context: Context,
        loginSessionUuid: String?,
        transactionUuid: String?,
        sessionId: String,
        requestId: UUID?,
        finishTimeOut: Long,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        enableReversal: Boolean,
        callback: suspend (Bundle) -> Unit
    ) {
        send(
            context,
            loginSessionUuid,
            RequestCommands.SESSION,
            Bundle().apply {
                putString("transactionUuid", transactionUuid)
                putString("sessionId", sessionId)
                // Uses the same "localTransactionId" key as payment, so both commands carry the
                // request id the same way.
                putString("localTransactionId", requestId?.toString())
                putLong("finishTimeOut", finishTimeOut)
                putBoolean("enableReceiptUi", enableReceiptUi)
                putBoolean("enableReversal", enableReversal)
            },
            enableUiDismiss,
            { callback(it) }
        )

    }

    /**
     * Set proxy meta data
     * @param [metaData] is a string of proxy meta data
     */
    fun setProxyMetaData(metaData: String?) {
        // The value is read by every later send until this is called again; passing null sends a
        // null "proxyMetaData".
        proxyMetaData = metaData
    }


    /**
     * Not a suspend function, unlike the other commands; it sends CHECK_SESSION with a null login
     * session uuid and UI dismissal always enabled.
     */
    fun getUserSession(
        context: Context,
        callback: suspend (Bundle) -> Unit
    ) {
        send(
            context,
            null,
            RequestCommands.CHECK_SESSION,
            enableUiDismiss = true,
            callback = { callback(it) }
        )
    }

}
