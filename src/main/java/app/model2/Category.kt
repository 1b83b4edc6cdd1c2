/*
 * Pairs a mutable id with a fixed type and passes both through a Parcel, the id first as a long,
 * then the type as an int.
 */
package app.model2

import android.os.Parcel
import android.os.Parcelable

class Category(
    var id: Long,
    val type: Int
) : Parcelable {
    /**
     * Only type 0 counts as the default type.
     */
    fun isDefaultType(): Boolean = type == 0

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeInt(type)
    }

    constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readInt())

    companion object CREATOR : Parcelable.Creator<Category> {
        override fun createFromParcel(parcel: Parcel): Category {
            return Category(parcel)
        }

        override fun newArray(size: Int): Array<Category?> {
            return arrayOfNulls(size)
        }
    }
}
