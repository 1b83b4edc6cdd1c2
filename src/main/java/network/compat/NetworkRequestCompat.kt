/*
 * Holds an optional value expected to be a NetworkRequest; equals and hashCode follow that value,
 * so two empty wrappers are equal and both hash to 0.
 */
package network.compat

import android.net.NetworkRequest

import work.WorkLog

class NetworkRequestCompat(private val wrapped: Any? = null) {

    /**
     * Throws ClassCastException when the held value is non-null and not a NetworkRequest.
     */
    fun getWrapped(): NetworkRequest? = wrapped as NetworkRequest?

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NetworkRequestCompat) return false

        if (wrapped != other.wrapped) return false

        return true
    }

    override fun hashCode(): Int {
        return wrapped?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "NetworkRequestCompat(wrapped=$wrapped)"
    }

    companion object {
        private val TAG: String = WorkLog.tagWithPrefix("NetworkRequestCompat")
        fun getTag(): String = TAG
    }
}
