// Stand-in for the payment plugin app (its `pluginService` for cancel and dismiss), used by the tests and the example.
package io.weldaria.pluginstub

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import io.weldaria.pluginstub.PluginStubState.APPROVED
import io.weldaria.pluginstub.PluginStubState.REVERSED

/**
 * Answers `cancelTransaction` / `cancelTransactionWithReverse` / `requestId` messages through
 * `msg.replyTo` with `cancelStatus` and `cancelWithReverseStatus`. A request it can cancel is a
 * pending one (PluginStubState.pendingRequestIds: its payment reply is then cancelled or
 * cancelled with reverse) or a known approved transaction with that localTransactionId (a reverse
 * marks it reversed). Dismiss (no requestId) cancels whatever is pending.
 */
class PluginStubService : Service() {

    private val messenger = Messenger(Handler(Looper.getMainLooper()) { msg -> answer(msg); true })

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    private fun answer(msg: Message) {
        val s = PluginStubState
        val data = Bundle(msg.data)
        s.serviceMessages += data
        val requestId = data.getString("requestId")
        val withReverse = data.getBoolean("cancelTransactionWithReverse", false)
        val cancelled = when {
            requestId == null -> s.pendingRequestIds.isNotEmpty().also {
                s.pendingRequestIds.forEach { id -> s.cancelledRequests[id] = false }
                s.pendingRequestIds.clear()
            }
            s.pendingRequestIds.remove(requestId) -> true.also { s.cancelledRequests[requestId] = withReverse }
            else -> s.transactions.firstOrNull { it.localTransactionId == requestId && it.status == APPROVED }
                ?.also { if (withReverse) s.setStatus(it.uuid, REVERSED) } != null
        }
        val reply = Message.obtain(null, 0)
        reply.data = Bundle().apply {
            putBoolean("cancelStatus", cancelled)
            putBoolean("cancelWithReverseStatus", cancelled && withReverse)
        }
        msg.replyTo?.send(reply)
    }
}
