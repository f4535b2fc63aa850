package io.weldaria.sdk.utils.listeners

/** Receives the lifecycle events of the NFC share-URL service. */
interface ShareUrlServiceListener {
    fun onCreated()

    fun onProcessed(success: Boolean)

    fun onDestroyed()
}
