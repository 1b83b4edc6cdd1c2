/*
 * Thin wrappers that return a NetworkRequest's transport types and capabilities as int arrays;
 * callers must check for API level 31 first.
 */
package network.compat

import android.net.NetworkRequest
import androidx.annotation.RequiresApi

internal object NetworkRequestReader {

    @RequiresApi(31)
    fun getTransportTypes(networkRequest: NetworkRequest): IntArray =
        networkRequest.transportTypes

    @RequiresApi(31)
    fun getCapabilities(networkRequest: NetworkRequest): IntArray =
        networkRequest.capabilities

}
