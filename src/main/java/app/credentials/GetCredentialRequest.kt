/*
 * A credential request that passes every argument unchanged to CredentialRequest and adds one
 * check: an empty type string fails with IllegalArgumentException.
 */
package app.credentials

import android.os.Bundle

open class GetCredentialRequest constructor(
    type: String,
    requestData: Bundle,
    candidateQueryData: Bundle,
    isSystemProviderRequired: Boolean,
    isAutoSelectAllowed: Boolean = false,
    allowedProviders: Set<String> = emptySet()
) : CredentialRequest(
    type,
    requestData,
    candidateQueryData,
    isSystemProviderRequired,
    isAutoSelectAllowed,
    allowedProviders
) {
    init {
        require(type.length > 0) { "type should not be empty" }
    }

}
