/*
 * Holds a named item's id, type, creation time and update time, and passes them through a Parcel
 * in declaration order. The type defaults to 0 when not given.
 */
package app.model2

import android.os.Parcel
import android.os.Parcelable

class TimedItem(
    val id: Long,
    var name: String,
    val createdAt: Long,
    updatedAt: Long,
    val type: Int = 0
) : Parcelable {
    /**
     * Readable from outside, but only updateTimestamp changes it, setting the current wall-clock
     * time in milliseconds.
     */
    var updatedAt = updatedAt
        private set

    override fun describeContents(): Int = 0

    fun updateTimestamp() {
        updatedAt = System.currentTimeMillis()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(name)
        dest.writeLong(createdAt)
        dest.writeLong(updatedAt)
        dest.writeInt(type)
    }

    /**
     * A null name from the parcel becomes an empty string.
     */
    constructor(parcel: Parcel) : this(
        id = parcel.readLong(),
        name = parcel.readString() ?: "",
        createdAt = parcel.readLong(),
        updatedAt = parcel.readLong(),
        type = parcel.readInt()
    )

    companion object CREATOR : Parcelable.Creator<TimedItem> {
        override fun createFromParcel(parcel: Parcel): TimedItem = TimedItem(parcel)
        override fun newArray(size: Int): Array<TimedItem?> = arrayOfNulls(size)
    }
}
