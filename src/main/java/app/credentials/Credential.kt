package app.credentials

import android.os.Bundle
import androidx.credentials.internal.FrameworkClassParsingException

public abstract class Credential internal constructor(
    /** Returns the type of the credential. */
    public val type: String,
    /** Returns the [Bundle] containing detailed data relevant to the credential. */
    public val data: Bundle,
) {
    public companion object {
        /** Creates a [Credential] object from the given [data] and the corresponding [type]. */
        @JvmStatic
        public fun createFrom(type: String, data: Bundle): Credential {
            // An unknown type, or a known type whose bundle fails to parse, falls back to
            // GenericCredential with the raw type and data, so this method does not throw
            // FrameworkClassParsingException.
            try {
                when (type) {
                    PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL ->
                        return PublicKeyCredential.fromBundle(data)
                    "android.credentials.TYPE_PASSWORD_CREDENTIAL" ->
                        return PasswordCredential.fromBundle(data)
                    else -> throw FrameworkClassParsingException()
                }
            } catch (e: FrameworkClassParsingException) {
                return GenericCredential(type, data)
            }
        }
    }
}
