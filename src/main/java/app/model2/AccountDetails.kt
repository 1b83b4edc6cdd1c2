/*
 * Carries one account's site, user, login, password and related text fields, all nullable, and
 * passes them between Android components as a Parcelable. The CREATOR companion also builds an
 * all-null instance, which isEmpty reports as empty.
 */
package app.model2

import android.os.Parcel
import android.os.Parcelable

class AccountDetails(
    val site: String?,
    val user: String?,
    val login: String?,
    val password: String?,
    val notes: String?,
    val email: String?,
    val tag: String?,
    val pin: String?,
    var category: String?,
    var extra: String?,
) : Parcelable {
    /**
     * True when any one of site, user, password or category is null or blank. Login, notes, email,
     * tag, pin and extra are not checked.
     */
    fun isEmpty(): Boolean {
        return site.isNullOrBlank()
                || user.isNullOrBlank()
                || password.isNullOrBlank()
                || category.isNullOrBlank()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(site)
        dest.writeString(user)
        dest.writeString(login)
        dest.writeString(password)
        dest.writeString(notes)
        dest.writeString(email)
        dest.writeString(tag)
        dest.writeString(pin)
        dest.writeString(category)
        dest.writeString(extra)
    }

    /**
     * Reads the ten strings in the order writeToParcel writes them. A field written as null comes
     * back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    companion object CREATOR : Parcelable.Creator<AccountDetails> {
        fun createEmpty(): AccountDetails {
            return AccountDetails(null, null, null, null, null, null, null, null, null, null)
        }

        override fun createFromParcel(parcel: Parcel): AccountDetails {
            return AccountDetails(parcel)
        }

        override fun newArray(size: Int): Array<AccountDetails?> {
            return arrayOfNulls(size)
        }
    }
}
