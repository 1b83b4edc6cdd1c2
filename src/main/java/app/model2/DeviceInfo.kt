/*
 * Describes a device by id, timestamp and name, and passes them through a Parcel in that order.
 * createEmpty builds the blank value that isEmpty recognizes.
 */
package app.model2

import android.os.Parcel
import android.os.Parcelable

class DeviceInfo(
    val deviceId: String,
    val timestamp: Long,
    val name: String,
) : Parcelable {
    /**
     * The name is not checked: only an empty id together with a zero timestamp counts as empty.
     */
    fun isEmpty(): Boolean = deviceId.isEmpty() && timestamp == 0L

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(deviceId)
        dest.writeLong(timestamp)
        dest.writeString(name)
    }

    /**
     * Null strings read from the parcel become empty strings.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().orEmpty(),
        parcel.readLong(),
        parcel.readString().orEmpty()
    )

    companion object CREATOR : Parcelable.Creator<DeviceInfo> {
        fun createEmpty() = DeviceInfo("", 0, "")

        override fun createFromParcel(parcel: Parcel): DeviceInfo {
            return DeviceInfo(parcel)
        }

        override fun newArray(size: Int): Array<DeviceInfo?> {
            return arrayOfNulls(size)
        }
    }
}
