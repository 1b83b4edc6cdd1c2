/*
 * Wraps a public-key authentication response as a Credential, keeping the JSON string next to the
 * raw Bundle. Instances come only from fromBundle, and construction rejects any JSON that
 * JsonValidator does not accept.
 */
package app.credentials

import android.os.Bundle
import androidx.credentials.internal.FrameworkClassParsingException
import json.check.JsonValidator

public class PublicKeyCredential private constructor(
    /** The authentication response json string. */
    private val authenticationResponseJson: String,
    data: Bundle,
) : Credential(TYPE_PUBLIC_KEY_CREDENTIAL, data) {

    init {
        require(JsonValidator.isValid(authenticationResponseJson)) {
            "authenticationResponseJson must not be empty, and must be a valid JSON"
        }
    }

    public companion object {
        /** The type value for public key credential related operations. */
        public const val TYPE_PUBLIC_KEY_CREDENTIAL: String =
            "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"

        internal fun fromBundle(data: Bundle): PublicKeyCredential {
            try {
                // A missing key fails the !! check and invalid JSON fails the init require; both
                // become FrameworkClassParsingException for the caller.
                val authenticationResponseJson =
                    data.getString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON")!!
                return PublicKeyCredential(authenticationResponseJson, data)
            } catch (e: Exception) {
                throw FrameworkClassParsingException()
            }
        }
    }
}
