package com.ixtatia.broadcast.plugins

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.ixtatia.broadcast.WebAppInterface
import org.json.JSONObject

/**
 * Answers connectivity queries with "wifi", "cellular", "ethernet" or "none".
 */
class NetworkPlugin(private val bridge: WebAppInterface) : MBBPlugin {
    
    override fun handle(method: String, params: JSONObject, callbackId: String): Boolean {
        when (method) {
            "getNetworkStatus" -> {
                val status = getNetworkStatus(bridge.context)
                bridge.sendSuccess(callbackId, status)
                return true
            }
            "startNetworkMonitoring" -> {
                // Only acknowledges the call; no monitoring is registered.
                bridge.sendSuccess(callbackId, null)
                return true
            }
            "stopNetworkMonitoring" -> {
                // Like start, this only acknowledges the call.
                bridge.sendSuccess(callbackId, null)
                return true
            }
        }
        return false
    }

    private fun getNetworkStatus(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network reports "none" instead of failing.
        val activeNetwork: Network = cm.activeNetwork ?: return "none"
        val networkCapabilities: NetworkCapabilities? = cm.getNetworkCapabilities(activeNetwork)

        // Order matters: a network with both Wi-Fi and cellular transports reports "wifi". Any
        // other transport falls through to "none".
        return when {
            networkCapabilities == null -> "none"
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "none"
        }
    }
}
