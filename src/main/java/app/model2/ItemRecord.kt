/*
 * Records a named, positioned item with a creation time and a private category number. Records are
 * compared by id and carried through a Parcel via the @JvmField CREATOR in the companion.
 */
package app.model2

import android.os.Parcel
import android.os.Parcelable

class ItemRecord(
    var id: Long,
    val createdAt: Long,
    private val category: Int,
    var name: String,
    var position: Int
) : Parcelable {
    /**
     * An id of -1, which createDefault sets, counts as new.
     */
    fun isNew(): Boolean = id == -1L

    override fun describeContents(): Int = 0

    /**
     * Equality and hashCode use the id alone. Records that differ only in name or position are
     * equal, and so are any two with id -1.
     */
    override fun equals(other: Any?): Boolean = other is ItemRecord && id == other.id

    override fun hashCode(): Int = id.hashCode()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeLong(createdAt)
        dest.writeInt(category)
        dest.writeString(name)
        dest.writeInt(position)
    }

    constructor(parcel: Parcel) : this(
        id = parcel.readLong(),
        createdAt = parcel.readLong(),
        category = parcel.readInt(),
        name = parcel.readString() ?: "",
        position = parcel.readInt()
    )

    companion object {
        fun createDefault(): ItemRecord {
            return ItemRecord(-1, 0, 0, "", 0)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<ItemRecord> = object : Parcelable.Creator<ItemRecord> {
            override fun createFromParcel(source: Parcel): ItemRecord = ItemRecord(source)

            override fun newArray(size: Int): Array<ItemRecord?> = arrayOfNulls(size)
        }
    }
}
