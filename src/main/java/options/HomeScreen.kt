package options

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** A screen the app can open on start; the type is the value stored in the preferences. */
class HomeScreen(val type: Int, @StringRes val name: Int, @DrawableRes val icon: Int)
