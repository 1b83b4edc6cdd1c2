package app.model2

import android.os.Parcel
import android.os.Parcelable

/**
 * An id of 0 or below marks a note that has not been stored yet. reminder.id holds the trigger
 * time in epoch milliseconds and reminder.type the repeat interval; a trigger time of 0 or below
 * means no reminder. folderId -1 means no folder, and dateDelete 0 means the note is not in the
 * trash. The image and recording lists are copied on construction, so callers may edit them.
 */
class Note(
    var id: Long,
    var title: String,
    var content: String,
    val encryptionVersion: Int,
    var folderId: Long,
    var labels: List<ItemRecord>,
    imageIds: List<String>,
    recordingIds: List<String>,
    var reminder: Category,
    var createdAt: Long,
    var lastModified: Long,
    var dateDelete: Long,
    var color: Int,
    var displayType: Int,
    var isSelectiveProtection: Boolean,
    var isPinned: Boolean
) : Parcelable {
    /**
     * The copy here is what lets the copy constructor pass the other note's lists straight in.
     */
    val imageIds: MutableList<String> = ArrayList(imageIds)

    val recordingIds: MutableList<String> = ArrayList(recordingIds)

    /** The editor's cursor position in content; kept in memory only, neither stored nor parcelled. */
    var selection: Int = 0

    /**
     * A new, empty note: no id, no folder and no reminder, colour -1 (the value stored colour 0
     * is read back as), created and modified now.
     */
    constructor() : this(
        -1L, "", "", 1, -1L, ArrayList(), ArrayList(), ArrayList(), Category(0, 0),
        System.currentTimeMillis(), System.currentTimeMillis(), 0, -1, 0, false, false
    )

    /**
     * Copies every field. The lists and the reminder are new objects, so editing the copy leaves
     * the original unchanged; the label records themselves are shared.
     */
    constructor(other: Note) : this(
        other.id, other.title, other.content, other.encryptionVersion, other.folderId,
        ArrayList(other.labels), other.imageIds, other.recordingIds,
        Category(other.reminder.id, other.reminder.type), other.createdAt, other.lastModified,
        other.dateDelete, other.color, other.displayType, other.isSelectiveProtection, other.isPinned
    ) {
        // selection is not a constructor parameter, so it is copied separately.
        selection = other.selection
    }

    /**
     * An id of 0 counts as new too; clearId uses -1.
     */
    val isNew: Boolean
        get() = id <= 0L

    /**
     * Only positive ids are folders, so 0 and -1 both mean no folder.
     */
    val isInFolder: Boolean
        get() = folderId > 0L

    /**
     * Any nonzero value, negative included, counts as in the trash.
     */
    val isDeleted: Boolean
        get() = dateDelete != 0L

    /**
     * Display type 1 is a checklist and 0 plain text; setting false switches back to plain text.
     */
    var isChecklist: Boolean
        get() = displayType == 1
        set(value) {
            // Any value other than 1 reads as plain text. A stored 2 turns into 0 only when false
            // is set.
            displayType = if (value) 1 else 0
        }

    /**
     * Setting it replaces the reminder with a new one of the same repeat interval.
     */
    var reminderTime: Long
        get() = reminder.id
        set(value) {
            reminder = Category(value, reminder.type)
        }

    /**
     * Compares ids only. Unlike isInFolder, this asks about one particular folder.
     */
    fun isInFolder(folder: TimedItem): Boolean = folderId == folder.id

    /**
     * Labels are matched by id.
     */
    fun hasLabel(label: ItemRecord): Boolean = labels.any { it.id == label.id }

    fun hasLabels(): Boolean = labels.isNotEmpty()

    fun hasImages(): Boolean = imageIds.isNotEmpty()

    fun hasRecordings(): Boolean = recordingIds.isNotEmpty()

    /**
     * The repeat interval is ignored, so a time of 0 with a set interval still means no reminder.
     */
    fun hasReminder(): Boolean = reminderTime > 0L

    fun clearReminder() {
        // Clears both the time and the repeat interval.
        reminder = Category(0, 0)
    }

    /**
     * The next save then stores the note as a new row.
     */
    fun clearId() {
        id = -1L
    }

    /**
     * The search ignores case and looks at title and content only.
     */
    fun matchesQuery(query: String): Boolean {
        // An empty query matches every note, since every string contains "".
        return title.contains(query, true) || content.contains(query, true)
    }

    fun addTimestamp() {
        // Uses wall-clock milliseconds, so the value can go backwards if the device clock changes.
        lastModified = System.currentTimeMillis()
    }

    override fun describeContents(): Int = 0

    /**
     * The order must match the Parcel constructor; a new field needs both changed. selection is
     * not written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(title)
        dest.writeString(content)
        dest.writeInt(encryptionVersion)
        dest.writeLong(folderId)
        dest.writeTypedList(labels)
        dest.writeStringList(imageIds)
        dest.writeStringList(recordingIds)
        // Category writes its fields inline here, and Category(parcel) reads them back at the same
        // point.
        reminder.writeToParcel(dest, flags)
        dest.writeLong(createdAt)
        dest.writeLong(lastModified)
        dest.writeLong(dateDelete)
        dest.writeInt(color)
        dest.writeInt(displayType)
        // Booleans go as bytes. Any nonzero byte reads back as true.
        dest.writeByte(if (isSelectiveProtection) 1 else 0)
        dest.writeByte(if (isPinned) 1 else 0)
    }

    /**
     * Fields are read back in the order writeToParcel writes them. Null strings and lists become
     * empty ones.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.createTypedArrayList(ItemRecord.CREATOR) ?: ArrayList(),
        parcel.createStringArrayList() ?: ArrayList(),
        parcel.createStringArrayList() ?: ArrayList(),
        Category(parcel),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte().toInt() != 0,
        parcel.readByte().toInt() != 0
    )

    companion object CREATOR : Parcelable.Creator<Note> {
        override fun createFromParcel(parcel: Parcel): Note = Note(parcel)
        override fun newArray(size: Int): Array<Note?> = arrayOfNulls(size)
    }
}
