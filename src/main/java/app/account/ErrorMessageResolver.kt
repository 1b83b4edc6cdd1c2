/*
 * Turns a Firebase or app failure into a localized message string taken from the given Resources.
 * Each case returns one fixed resource id, and no text from the exception itself reaches the user.
 */
package app.account

import android.content.res.Resources
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.firestore.FirebaseFirestoreException
import ru.talrefen.protectednotes.custom.ReadableMessageException

class ErrorMessageResolver(private val resources: Resources) {

    /**
     * Firestore permission failures are recognised by the text PERMISSION_DENIED in the message,
     * not by an error code. A null message counts as no match.
     */
    private fun Throwable.isPermissionDenied() =
        this is FirebaseFirestoreException && message?.contains("PERMISSION_DENIED") ?: false

    /**
     * Cases are tested top to bottom, so the permission check is applied before the type checks. A
     * null error and any unmatched type both yield the same resource.
     */
    fun messageFor(e: Throwable?): String = when {
        e == null -> resources.getString(2131821386)
        e.isPermissionDenied() ->
            resources.getString(2131820808)
        e is FirebaseNetworkException ->
            resources.getString(2131820814)
        e is FirebaseAuthInvalidCredentialsException ->
            resources.getString(2131820813)
        e is FirebaseAuthInvalidUserException ->
            resources.getString(2131820816)
        e is FirebaseAuthUserCollisionException ->
            resources.getString(2131820819)
        e is ReadableMessageException ->
            resources.getString(2131821067)
        else ->
            resources.getString(2131821386)
    }
}
