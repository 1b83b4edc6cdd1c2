/*
 * Keeps four independent boolean flags, all false at the start and after reset, and carries them
 * through a Parcel as four bytes.
 */
package app.model2

import android.os.Parcel
import android.os.Parcelable

class FlagSet() : Parcelable {
    var first = false

    var second = false

    var third = false

    var fourth = false

    fun reset() {
        first = false
        second = false
        third = false
        fourth = false
    }

    override fun describeContents(): Int = 0

    /**
     * Writes the flags in order, first to fourth, one byte each, 1 for true. The parcel
     * constructor reads them back in the same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (first) 1 else 0)
        parcel.writeByte(if (second) 1 else 0)
        parcel.writeByte(if (third) 1 else 0)
        parcel.writeByte(if (fourth) 1 else 0)
    }

    /**
     * Any nonzero byte reads as true.
     */
    constructor(parcel: Parcel) : this() {
        first = parcel.readByte().toInt() != 0
        second = parcel.readByte().toInt() != 0
        third = parcel.readByte().toInt() != 0
        fourth = parcel.readByte().toInt() != 0
    }

    companion object CREATOR : Parcelable.Creator<FlagSet> {
        override fun createFromParcel(parcel: Parcel): FlagSet {
            return FlagSet(parcel)
        }

        override fun newArray(size: Int): Array<FlagSet?> {
            return arrayOfNulls(size)
        }
    }
}
