/*
 * Reports the active connection as "none", "wifi", "cellular" or "ethernet", either once on
 * request or as events while monitoring. startNetworkMonitoring seeds lastStatus and registers one
 * ConnectivityManager callback, kept in networkCallback. Each callback recomputes the status, and
 * reportStatus forwards it only when it differs from lastStatus. stopNetworkMonitoring unregisters
 * the callback and clears that field, so a later start registers a fresh one.
 */
package com.ixtatia.broadcast.plugins

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.ixtatia.broadcast.WebAppInterface
import org.json.JSONObject

class NetworkPlugin(private val bridge: WebAppInterface) : MBBPlugin {

    /**
     * Non-null exactly while a callback is registered. A repeated start call sees it, registers
     * nothing more and still replies success.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var lastStatus: String? = null

    override fun handle(method: String, params: JSONObject, callbackId: String): Boolean {
        when (method) {
            "getNetworkStatus" -> {
                val status = getNetworkStatus(bridge.context)
                bridge.sendSuccess(callbackId, status)
                return true
            }
            "startNetworkMonitoring" -> {
                // Each change of status reaches the page as a NetworkStatusChanged event.
                if (networkCallback == null) {
                    // Seeding here keeps a callback that finds the same status as at start from
                    // emitting an event.
                    lastStatus = getNetworkStatus(bridge.context)
                    val callback = object : ConnectivityManager.NetworkCallback() {
                        // All three overrides ignore their network argument and re-read the active
                        // network, so a change on another network emits nothing unless the active
                        // status changes.
                        override fun onAvailable(network: Network) = reportStatus()
                        override fun onLost(network: Network) = reportStatus()
                        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = reportStatus()
                    }
                    networkCallback = callback
                    connectivityManager().registerNetworkCallback(NetworkRequest.Builder().build(), callback)
                }
                bridge.sendSuccess(callbackId, null)
                return true
            }
            "stopNetworkMonitoring" -> {
                // A stop without a prior start unregisters nothing and still replies success.
                networkCallback?.let { connectivityManager().unregisterNetworkCallback(it) }
                networkCallback = null
                bridge.sendSuccess(callbackId, null)
                return true
            }
        }
        return false
    }

    private fun connectivityManager() =
        bridge.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun reportStatus() {
        val status = getNetworkStatus(bridge.context)
        // Example: lastStatus is "wifi", then Wi-Fi drops and cellular becomes active. The status
        // "cellular" differs, so lastStatus updates and one event fires. Later capability changes
        // on that network compute "cellular" again and fire nothing.
        if (status != lastStatus) {
            lastStatus = status
            bridge.triggerEvent("NetworkStatusChanged", status)
        }
    }

    private fun getNetworkStatus(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: Network = cm.activeNetwork ?: return "none"
        val networkCapabilities: NetworkCapabilities? = cm.getNetworkCapabilities(activeNetwork)

        return when {
            networkCapabilities == null -> "none"
            // Checks run in this order, so a network with both Wi-Fi and cellular transports
            // reports "wifi". A network with only other transports falls to "none".
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "none"
        }
    }
}
