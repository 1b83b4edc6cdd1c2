package app.util

import android.graphics.Color

/** The background colour of an initial avatar: the same letter always gets the same colour. */
object Initial {
    private val colors = intArrayOf(
        Color.parseColor("#e57373"), Color.parseColor("#64b5f6"), Color.parseColor("#81c784"),
        Color.parseColor("#ffb74d"), Color.parseColor("#ba68c8"), Color.parseColor("#4db6ac")
    )

    @JvmStatic
    fun getInitial(letter: String?): Int {
        // A null letter becomes an empty key. Trimming and uppercasing give " a" and "A" the same
        // colour.
        val key = letter?.trim()?.uppercase() ?: ""
        // floorMod keeps the index in 0..5 even for a negative hash code.
        return colors[Math.floorMod(key.hashCode(), colors.size)]
    }
}
