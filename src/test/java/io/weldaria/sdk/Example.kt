/*
 * Runs setup, then a purchase of 1500, then a refund of 500 against the SANDBOX plugin package
 * registered through PluginGlue, and prints each listener callback. Each request is launched on
 * the main dispatcher, and PluginGlue.runUntilIdle is called before the next request is launched.
 * The refund depends on the purchase, because it reuses the uuid that the purchase callback
 * stored.
 */
package io.weldaria.sdk

import io.weldaria.pluginstub.PluginGlue
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.SetupFailure
import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.sdk.utils.listeners.PurchaseListener
import io.weldaria.sdk.utils.listeners.RefundListener
import io.weldaria.sdk.utils.listeners.SetupListener
import io.weldaria.sdk_internal.data.DataEnvironments
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A host app's part: the stand-in plugin (stubs/) is the installed SANDBOX plugin; set up with a
 * Jwt, buy 1500, refund 500 of that purchase, and print every listener callback.
 * Run: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun setupPurchaseRefund() {
        val context = RuntimeEnvironment.getApplication()
        PluginGlue.reset()
        // The plugin is installed before WeldaRia is built, so it is already present when setup is
        // launched.
        PluginGlue.installPlugin(context, "io.weldaria.weldaria.sandbox")

        val weldaRia = WeldaRia(
            context, AuthenticationData.Jwt("example-host-jwt"), Locale.ENGLISH,
            DataEnvironments.SANDBOX, UIConfiguration(), true, NetworkConfiguration.DEFAULT, DevApi(null, null)
        )

        CoroutineScope(Dispatchers.Main).launch {
            weldaRia.setup(enableUiDismiss = true, setupListener = object : SetupListener {
                override fun onSetupCompleted() = println("onSetupCompleted")
                override fun onSetupFailed(failure: SetupFailure) = println("onSetupFailed: $failure")
            })
        }
        PluginGlue.runUntilIdle()

        // Stays null if the purchase fails or returns no data entries; the refund is then sent
        // with a null transactionUuid.
        var purchaseUuid: String? = null
        CoroutineScope(Dispatchers.Main).launch {
            weldaRia.purchase(
                transactionId = UUID.randomUUID(), amount = 1500, customerReferenceNumber = null,
                enableReceiptUi = false, enableReversal = true, enableUiDismiss = true, finishTimeOut = 30,
                listener = object : PurchaseListener {
                    override fun onPurchaseApproved(transactionData: TransactionData) {
                        println("onPurchaseApproved: $transactionData")
                        // Only the first entry's uuid is kept; firstOrNull and the safe calls turn
                        // a missing or empty list into null instead of throwing.
                        purchaseUuid = transactionData.data?.firstOrNull()?.uuid
                    }
                    override fun onPurchaseFailed(failure: PurchaseFailure) = println("onPurchaseFailed: $failure")
                }
            )
        }
        PluginGlue.runUntilIdle()

        CoroutineScope(Dispatchers.Main).launch {
            // Refunds 500 of the 1500 purchase under a new random transactionId; in this call,
            // transactionUuid is the only value that ties it to the purchase.
            weldaRia.refund(
                transactionId = UUID.randomUUID(), amount = 500, transactionUuid = purchaseUuid,
                customerReferenceNumber = null, enableReceiptUi = false, enableUiDismiss = true,
                enableEditableRefundAmountUi = false, enableReversal = false, finishTimeOut = 30, adminPin = null,
                listener = object : RefundListener {
                    override fun onRefundApproved(transactionData: TransactionData) =
                        println("onRefundApproved: $transactionData")
                    override fun onRefundFailed(failure: RefundFailure) = println("onRefundFailed: $failure")
                }
            )
        }
        // This last drive lets the refund request run before the test method returns, so its
        // callback can print.
        PluginGlue.runUntilIdle()
    }
}
