/*
 * Holds one saved password entry with its login, site, comment, ordering and timestamps, and
 * passes it between Android components as a Parcelable. modifiedAt changes only through touch,
 * which sets it to the current time. matches supports text search.
 */
package app.model2

import android.os.Parcel
import android.os.Parcelable

class PasswordItem(
    var id: Long,
    var login: String,
    var password: String,
    var type: Int,
    var name: String,
    var siteAddress: String,
    var comment: String,
    val order: Int,
    val lastUsed: Long,
    val createdAt: Long,
    modifiedAt: Long,
    var visible: Boolean
) : Parcelable {
    var modifiedAt = modifiedAt
        private set

    /**
     * An id of -1, as createEmpty sets, counts as new.
     */
    fun isNew(): Boolean = id == -1L

    /**
     * Case-insensitive substring check on name, site address and comment only; login and password
     * are not searched. An empty query matches every entry.
     */
    fun matches(searchQuery: String): Boolean {
        return name.contains(searchQuery, true)
                || siteAddress.contains(searchQuery, true)
                || comment.contains(searchQuery, true)
    }

    fun touch() {
        modifiedAt = System.currentTimeMillis()
    }

    override fun describeContents(): Int = 0

    override fun toString(): String {
        return "Password: ID = $id, Login = $login, Password = $password, " +
                "Type = $type, isVisible = $visible, Name = $name, Address = $siteAddress, Comment = $comment"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(login)
        dest.writeString(password)
        dest.writeInt(type)
        dest.writeString(name)
        dest.writeString(siteAddress)
        dest.writeString(comment)
        dest.writeInt(order)
        dest.writeLong(lastUsed)
        dest.writeLong(createdAt)
        dest.writeLong(modifiedAt)
        // The byte is inverted: 1 is written for a hidden entry and 0 for a visible one, and the
        // parcel constructor maps 0 back to visible.
        dest.writeByte((if (!visible) 1 else 0).toByte())
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Null strings become empty strings.
     */
    constructor(parcel: Parcel) : this(
        id = parcel.readLong(),
        login = parcel.readString().orEmpty(),
        password = parcel.readString().orEmpty(),
        type = parcel.readInt(),
        name = parcel.readString().orEmpty(),
        siteAddress = parcel.readString().orEmpty(),
        comment = parcel.readString().orEmpty(),
        order = parcel.readInt(),
        lastUsed = parcel.readLong(),
        createdAt = parcel.readLong(),
        modifiedAt = parcel.readLong(),
        visible = parcel.readByte().toInt() == 0
    )

    companion object CREATOR : Parcelable.Creator<PasswordItem> {
        fun createEmpty() = PasswordItem(-1, "", "", 0, "", "", "", 0, 0, 0, 0, false)

        override fun createFromParcel(parcel: Parcel) = PasswordItem(parcel)
        override fun newArray(size: Int): Array<PasswordItem?> = arrayOfNulls(size)
    }
}
