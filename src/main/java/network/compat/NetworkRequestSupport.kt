/*
 * Reads a NetworkRequest's capabilities and transport types as int arrays. From API 31 it reads
 * them directly through NetworkRequestReader; below that it probes fixed lists of constant values
 * with hasCapability or hasTransport.
 */
package network.compat

import android.net.NetworkRequest
import android.os.Build

// Values of NetworkCapabilities.NET_CAPABILITY_* constants
private val defaultCapabilities: IntArray = intArrayOf(13, 15, 14)

/**
 * Returns the shared array itself, so a caller that writes into it changes it for every later
 * caller.
 */
fun getDefaultCapabilities(): IntArray = defaultCapabilities

fun getSupportedCapabilities(networkRequest: NetworkRequest): IntArray =
    if (Build.VERSION.SDK_INT >= 31) {
        NetworkRequestReader.getCapabilities(networkRequest)
    } else {
        // Values of NetworkCapabilities.NET_CAPABILITY_* constants, checked one by one
        val total = intArrayOf(
            17, 5, 2, 10, 29, 19, 3, 32, 7, 4, 12, 36, 23, 0, 33, 20, 11, 13, 18, 21, 15, 35, 34, 8, 1, 25,
            14, 16, 6, 9
        )

        // The result keeps the probe list's order, and an empty result means that no listed value
        // matched.
        total.filter { networkRequest.hasCapability(it) }
            .toIntArray()
    }

fun getSupportedTransportTypes(networkRequest: NetworkRequest): IntArray =
    if (Build.VERSION.SDK_INT >= 31) {
        NetworkRequestReader.getTransportTypes(networkRequest)
    } else {
        // Values of NetworkCapabilities.TRANSPORT_* constants, checked one by one
        val total = intArrayOf(2, 0, 3, 6, 10, 9, 8, 4, 1, 5)

        total.filter { networkRequest.hasTransport(it) }
            .toIntArray()
    }
