/*
 * Pairs a label with a drawable resource id for one IconItemAdapter row.
 */
package app.editnote.binding

import androidx.annotation.DrawableRes

class IconTextItem(val text: String, @DrawableRes val iconRes: Int)
