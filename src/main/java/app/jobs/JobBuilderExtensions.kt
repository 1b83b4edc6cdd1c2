/*
 * Lets a JobInfo.Builder take an optional NetworkRequest without the caller chaining the builder's
 * return value.
 */
package app.jobs

import android.app.job.JobInfo
import android.net.NetworkRequest

fun JobInfo.Builder.setRequiredNetwork(request: NetworkRequest?) {
    setRequiredNetwork(request)
}
