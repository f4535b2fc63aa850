/*
 * Builds request bundles for an external payment plugin app and passes them, with a shared
 * configuration, to CommunicationActivity.send, whose callback receives the plugin's reply bundle.
 * The configuration lives in this singleton's fields. setConfigurationValue and setProxyMetaData
 * write it, and send reads it on every request, so it must be set before the first request and
 * later changes apply only to later requests. Each public request method puts its own keys, and
 * send then adds the common keys and the RequestCommands id. Cancel and dismiss take a different
 * path: they bind to the plugin's service directly, exchange one Messenger message and report
 * through listener calls on the main thread.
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

import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.CancelFailure
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.listeners.CancelListener
import io.weldaria.sdk.utils.listeners.DismissListener

import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import java.util.UUID

object ServiceCommunication {
    /**
     * send reads this with no check, so any request made before setConfigurationValue throws
     * UninitializedPropertyAccessException; uiConfiguration below works the same way.
     */
    private lateinit var paymentPlugin: String
    private var loadingUi: Boolean = true
    private lateinit var uiConfiguration: UIConfiguration
    private var networkConfiguration: NetworkConfiguration = NetworkConfiguration.DEFAULT
    /**
     * setConfigurationValue does not touch this; only setProxyMetaData changes it, and while it is
     * null the key is still written, holding a null value.
     */
    private var proxyMetaData: String? = null
    private var devApi: DevApi = DevApi(null, null)

    /**
     * Overwrites five of the shared fields in one call; proxyMetaData keeps whatever value it had.
     */
    fun setConfigurationValue(
        setPaymentPlugin: String,
        setLoadingUi: Boolean,
        setUIConfiguration: UIConfiguration,
        setNetworkConfiguration: NetworkConfiguration,
        setDevApi: DevApi
    ) {
        paymentPlugin = setPaymentPlugin
        loadingUi = setLoadingUi
        uiConfiguration = setUIConfiguration
        networkConfiguration = setNetworkConfiguration
        devApi = setDevApi
    }

    // Adds the shared configuration to the request bundle and hands it to the plugin
    private fun send(
        context: Context,
        loginSessionUuid: String?,
        requestCommands: RequestCommands,
        bundle: Bundle = Bundle(),
        enableUiDismiss: Boolean,
        callback: suspend (Bundle) -> Unit
    ) {
        // The common keys are written after the caller's keys, so if a caller used one of these
        // names, its value would be replaced here.
        bundle.apply {
            putString("loginSessionUuid", loginSessionUuid)
            putString(
                "clientPackageName", context.applicationContext.packageName
            )
            putBoolean("enableUiDismiss", enableUiDismiss)
            putString("paymentTextAr", uiConfiguration.paymentTextAr)
            putString("paymentTextEn", uiConfiguration.paymentTextEn)
            putInt("verticalUi", uiConfiguration.verticalUi.id)
            putInt("horizontalUi", uiConfiguration.horizontalUi.id)
            putInt("networkConfiguration", networkConfiguration.id)
            putString("posUrl", devApi.posUrl)
            putString("transactionUrl", devApi.transactionUrl)
            putBoolean("loadingUi", loadingUi)
            // Tells the plugin which operation the rest of the bundle describes; the id comes from
            // the RequestCommands entry that each public method passes.
            putInt("requestCommand", requestCommands.id)
            putString("paymentPlugin", paymentPlugin)
            putString(
                "sdkVersion",
                "108"
            )
            putString("proxyMetaData", proxyMetaData)
        }
        // The reply is delivered to callback by CommunicationActivity.send; nothing in this object
        // reads it.
        CommunicationActivity.send(context, bundle, callback)
    }

    suspend fun login(
        context: Context, loginSessionUuid: String?,
        authenticationData: AuthenticationData, locale: Locale,
        finishTimeOut: Long, enableUiDismiss: Boolean,
        callback: suspend (Bundle) -> Unit,

        ) {
        val bundle = Bundle()
        // Each credential kind is marked by its own keys. Email and Mobile both add tid, while
        // UserEnter and DeviceLinking carry no data and put the string "true" rather than a
        // boolean, so the receiver must read them with getString.
        when (authenticationData) {
            is AuthenticationData.Jwt -> {
                bundle.putString("jwt", authenticationData.jwt)
            }

            is AuthenticationData.Email -> {
                bundle.putString("email", authenticationData.email)
                bundle.putString("tid", authenticationData.tid)
            }

            is AuthenticationData.Mobile -> {
                bundle.putString("mobile", authenticationData.mobile)
                bundle.putString("tid", authenticationData.tid)
            }

            is AuthenticationData.UserEnter -> {
                bundle.putString("userEnter", "true")
            }

            is AuthenticationData.DeviceLinking -> {
                bundle.putString("DeviceConnect", "true")
            }
        }
        bundle.putLong("finishTimeOut", finishTimeOut)
        // Only the language part is sent: Locale("ar", "SA") gives "ar", so country and variant
        // are dropped.
        bundle.putString("localeLanguage", locale.language)
        send(
            context = context,
            loginSessionUuid = loginSessionUuid,
            requestCommands = RequestCommands.LOGIN,
            bundle = bundle,
            enableUiDismiss = enableUiDismiss
        ) {
            callback(it)
        }
    }

    /**
     * The amount is forwarded as a raw Long with no scaling or checks here.
     */
    suspend fun payment(
        context: Context,
        loginSessionUuid: String?,
        transactionId: UUID?,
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
        callback: suspend (Bundle) -> Unit,
    ) {

        val bundle = Bundle()
        bundle.putString("paymentType", paymentType)
        // A null transactionId stores null under localTransactionId rather than leaving the key
        // out; adminPin below behaves the same way.
        bundle.putString("localTransactionId", transactionId?.toString())
        bundle.putLong("amount", amount)
        bundle.putString("transactionUuid", transactionUuid)
        bundle.putLong("finishTimeOut", finishTimeOut)
        bundle.putString("customerReferenceNumber", customerReferenceNumber)
        bundle.putBoolean("enableReceiptUi", enableReceiptUi)
        bundle.putBoolean("enableReversal", enableReversal)
        bundle.putBoolean("enableEditableRefundAmountUi", enableEditableRefundAmountUi)
        bundle.putString("localeLanguage", locale.language)
        bundle.putString("adminPin", adminPin)
        send(
            context = context,
            loginSessionUuid = loginSessionUuid,
            requestCommands = RequestCommands.PAYMENT,
            bundle = bundle,
            enableUiDismiss = enableUiDismiss
        ) {
            callback(it)
        }
    }

    suspend fun reconcile(
        context: Context,
        reconcileId: UUID?,
        loginSessionUuid: String?,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        adminPin: String?,
        finishTimeOut: Long,
        locale: Locale,
        callback: suspend (Bundle) -> Unit,
    ) {
        val bundle = Bundle()
        bundle.putString("reconcileUuid", reconcileId?.toString())
        bundle.putBoolean("enableReceiptUi", enableReceiptUi)
        bundle.putString("adminPin", adminPin)
        bundle.putString("localeLanguage", locale.language)
        bundle.putLong("finishTimeOut", finishTimeOut)
        send(
            context = context,
            loginSessionUuid = loginSessionUuid,
            requestCommands = RequestCommands.RECONCILE,
            bundle = bundle,
            enableUiDismiss = enableUiDismiss
        ) {
            callback(it)
        }
    }


    suspend fun getReconciliationByUuid(
        context: Context,
        loginSessionUuid: String?,
        reconciliationUuid: String,
        locale: Locale,
        enableReceiptUi: Boolean,
        finishTimeOut: Long,
        callback: suspend (Bundle) -> Unit,
    ) {
        val bundle = Bundle()
        bundle.putString("reconciliationUuid", reconciliationUuid)
        bundle.putBoolean("enableReceiptUi", enableReceiptUi)
        bundle.putLong("finishTimeOut", finishTimeOut)
        bundle.putString("localeLanguage", locale.language)
        // The lookup and list requests fix enableUiDismiss to true instead of taking it from the
        // caller; getUserSession does the same.
        send(
            context = context,
            loginSessionUuid = loginSessionUuid,
            requestCommands = RequestCommands.GET_RECONCILIATION_BY_UUID,
            bundle = bundle,
            enableUiDismiss = true
        ) {
            callback(it)
        }
    }

    suspend fun getTransactionByUuid(
        context: Context,
        loginSessionUuid: String?,
        transactionUuid: String,
        locale: Locale,
        enableReceiptUi: Boolean,
        finishTimeOut: Long,
        callback: suspend (Bundle) -> Unit,
    ) {
        val bundle = Bundle()
        bundle.putString("transactionUuid", transactionUuid)
        bundle.putBoolean("enableReceiptUi", enableReceiptUi)
        bundle.putLong("finishTimeOut", finishTimeOut)
        bundle.putString("localeLanguage", locale.language)
        send(
            context = context,
            loginSessionUuid = loginSessionUuid,
            requestCommands = RequestCommands.GET_TRANSACTION_BY_UUID,
            bundle = bundle,
            enableUiDismiss = true
        ) {
            callback(it)
        }
    }


    /**
     * java.time needs API level 26, hence the annotation; callers on older devices must guard the
     * call.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    suspend fun getReconciliationListPage(
        context: Context,
        loginSessionUuid: String?,
        page: Int,
        startDate: LocalDateTime?,
        endDate: LocalDateTime?,
        pageSize: Int,
        locale: Locale,
        callback: suspend (Bundle) -> Unit,
    ) {
        // The local date-time is read in the device's current zone. With a zone of UTC+3, a given
        // wall-clock time maps to an instant 10,800,000 ms earlier than the same time read as UTC.
        // A null date gives a null Long.
        val startDateEpoch = startDate?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
        val endDateEpoch = endDate?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
        val bundle = Bundle()
        bundle.putInt("page", page)
        bundle.putInt("pageSize", pageSize)
        // The epochs travel as strings; a null Long? becomes the text "null" through Kotlin's
        // nullable toString, so a missing bound is still a present key.
        bundle.putString("startDate", startDateEpoch.toString())
        bundle.putString("endDate", endDateEpoch.toString())
        bundle.putString("localeLanguage", locale.language)
        send(
            context = context,
            loginSessionUuid = loginSessionUuid,
            requestCommands = RequestCommands.GET_RECONCILIATION_PAGE,
            bundle = bundle,
            enableUiDismiss = true
        ) {
            callback(it)
        }
    }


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
        callback: suspend (Bundle) -> Unit,
    ) {

        // Uses the same zone conversion and string encoding as getReconciliationListPage, so a
        // null bound reaches the plugin as "null".
        val startDateEpoch = startDate?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
        val endDateEpoch = endDate?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
        val bundle = Bundle()
        bundle.putInt("page", page)
        bundle.putString("startDate", startDateEpoch.toString())
        bundle.putString("endDate", endDateEpoch.toString())
        bundle.putInt("pageSize", pageSize)
        bundle.putString("localeLanguage", locale.language)
        bundle.putString("customerReferenceNumber", customerReferenceNumber)
        send(
            context = context,
            loginSessionUuid = loginSessionUuid,
            requestCommands = RequestCommands.GET_TRANSACTIONS_LIST,
            bundle = bundle,
            enableUiDismiss = true
        ) {
            callback(it)
        }
    }


    suspend fun reversal(
        context: Context,
        loginSessionUuid: String?,
        transactionUuid: String?,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        finishTimeOut: Long,
        locale: Locale,
        callback: suspend (Bundle) -> Unit,
    ) {
        val bundle = Bundle()
        bundle.putString("transactionUuid", transactionUuid)
        bundle.putBoolean("enableReceiptUi", enableReceiptUi)
        bundle.putString("localeLanguage", locale.language)
        bundle.putLong("finishTimeOut", finishTimeOut)
        send(
            context = context,
            loginSessionUuid = loginSessionUuid,
            requestCommands = RequestCommands.REVERSE,
            bundle = bundle,
            enableUiDismiss = enableUiDismiss
        ) {
            callback(it)

        }
    }

    /**
     * Runs one request and reply over a bound Messenger, separate from the CommunicationActivity
     * path, so it can be called while another request is in progress.
     */
    fun requestCancel(
        cancelWithReverse: Boolean,
        requestId: String,
        context: Context,
        pluginPackageName: String,
        listener: CancelListener,
    ) {
        // conn is declared before its object exists because the handler unbinds it while the
        // connection uses the handler. It is assigned before bindService, so both callbacks see it
        // initialized.
        lateinit var conn: ServiceConnection
        // Bound to the main looper, so listener methods, including the bind failure posted below,
        // run on the main thread.
        val incomingHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msgFromPaymentPlugin: Message) {
                super.handleMessage(msgFromPaymentPlugin)
                val receivedBundle = msgFromPaymentPlugin.data
                // getBoolean returns false for a missing key, so a reply that lacks either status
                // reports that status as false.
                val cancelWithReverseStatus = receivedBundle.getBoolean("cancelWithReverseStatus")
                val cancelStatus = receivedBundle.getBoolean("cancelStatus")
                // Both listener methods are called for every reply, whichever kind of cancel was
                // requested.
                listener.onCancel(cancelStatus)
                listener.onCancelWithReverse(cancelWithReverseStatus)
                // The reply ends the exchange: the binding is released.
                context.applicationContext.unbindService(conn)
            }
        }
        conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                val sdkMessenger = Messenger(incomingHandler)
                // what is 0 and obj carries the SDK's own Messenger; the plugin answers through
                // replyTo, set below.
                val sdkMessage = Message.obtain(null, 0, sdkMessenger)

                val bundle = Bundle().apply {
                    // The two flags are always opposite. cancelWithReverse = true sends
                    // cancelTransaction = false and cancelTransactionWithReverse = true; false
                    // sends the reverse.
                    putBoolean("cancelTransaction", !cancelWithReverse)
                    putBoolean("cancelTransactionWithReverse", cancelWithReverse)
                    putString("requestId", requestId)
                }
                sdkMessage.data = bundle
                sdkMessage.replyTo = sdkMessenger
                Messenger(service).send(sdkMessage)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // This runs only when an established connection is lost. A failed bindService is
                // reported below.
                listener.onCancelFailure(CancelFailure.GeneralFailure)
                context.applicationContext.unbindService(conn)

            }
        }

        // The action plus setPackage aims the intent at the plugin's service alone; Android 5.0
        // and later refuse to bind a service through an implicit intent with no package.
        val intent = Intent("pluginService")
        intent.setPackage(pluginPackageName)
        if (!context.applicationContext.bindService(intent, conn, Context.BIND_AUTO_CREATE))
            // Posting rather than calling directly delivers the failure on the main thread after
            // requestCancel returns, matching how the other outcomes arrive.
            incomingHandler.post { listener.onCancelFailure(CancelFailure.GeneralFailure) }
    }


    /**
     * Uses the same bind, send, reply and unbind exchange as requestCancel, but always asks for a
     * plain cancel with no reverse and no requestId, and reports only cancelStatus.
     */
    fun dismiss(
        context: Context,
        pluginPackageName: String,
        listener: DismissListener,
    ) {
        lateinit var conn: ServiceConnection
        val incomingHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msgFromPaymentPlugin: Message) {
                super.handleMessage(msgFromPaymentPlugin)
                val receivedBundle = msgFromPaymentPlugin.data
                // A reply without cancelStatus is reported to onDismiss as false.
                val cancelStatus = receivedBundle.getBoolean("cancelStatus")
                listener.onDismiss(cancelStatus)
                context.applicationContext.unbindService(conn)
            }
        }
        conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                val sdkMessenger = Messenger(incomingHandler)
                val sdkMessage = Message.obtain(null, 0, sdkMessenger)

                val bundle = Bundle().apply {
                    putBoolean("cancelTransaction", true)
                    putBoolean("cancelTransactionWithReverse", false)
                }
                sdkMessage.data = bundle
                sdkMessage.replyTo = sdkMessenger
                Messenger(service).send(sdkMessage)
            }

            // Called only when an established connection drops; a failed bind is reported through
            // the post at the end of dismiss.
            override fun onServiceDisconnected(name: ComponentName?) {
                listener.onDismissFailure(CancelFailure.GeneralFailure)
                context.applicationContext.unbindService(conn)

            }
        }

        val intent = Intent("pluginService")
        intent.setPackage(pluginPackageName)
        if (!context.applicationContext.bindService(intent, conn, Context.BIND_AUTO_CREATE))
            incomingHandler.post { listener.onDismissFailure(CancelFailure.GeneralFailure) }
    }

    /**
     * Sends only the common keys. The default Bundle() is a fresh instance on each call, so no
     * entries carry over between requests.
     */
    suspend fun logout(
        context: Context,
        loginSessionUuid: String?,
        enableUiDismiss: Boolean,
        callback: suspend (Bundle) -> Unit,
    ) {
        send(
            context = context,
            loginSessionUuid = loginSessionUuid,
            requestCommands = RequestCommands.LOGOUT,
            enableUiDismiss = enableUiDismiss
        ) {
            callback(it)
        }
    }


    /**
     * Unlike the other request methods, this one writes no localeLanguage key.
     */
    suspend fun session(
        context: Context,
        loginSessionUuid: String?,
        transactionUuid: String?,
        sessionId: String,
        finishTimeOut: Long,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        enableReversal: Boolean,
        callback: suspend (Bundle) -> Unit,
    ) {
        val bundle = Bundle()
        bundle.putString("transactionUuid", transactionUuid)
        bundle.putString("sessionId", sessionId)
        bundle.putLong("finishTimeOut", finishTimeOut)
        bundle.putBoolean("enableReceiptUi", enableReceiptUi)
        bundle.putBoolean("enableReversal", enableReversal)
        send(
            context = context,
            loginSessionUuid = loginSessionUuid,
            requestCommands = RequestCommands.SESSION,
            bundle = bundle,
            enableUiDismiss = enableUiDismiss
        ) {
            callback(it)
        }
    }

    /**
     * Takes effect on the next send from any request method; passing null clears it.
     */
    fun setProxyMetaData(metaData: String?) {
        this.proxyMetaData = metaData
    }

    /**
     * Unlike the other request methods, this is not a suspend function. It sends CHECK_SESSION
     * with a null login session id and only the common keys.
     */
    fun getUserSession(context: Context, callback:  suspend (Bundle) -> Unit){
        send(
            context = context,
            loginSessionUuid = null,
            requestCommands = RequestCommands.CHECK_SESSION,
            enableUiDismiss = true
        ) {
            callback(it)
        }
    }
}
