/*
 * Builds small styled views and resolves colors, icons and drawables for labels, reminders,
 * counters and avatars. Every member lives in the companion object, so callers never create an
 * instance. Label styling flows from buildLabelView into applyLabelStyle, which picks a color set
 * by position and hands it to createRoundedBackground, while reminder views set their background
 * and tint from flags. Theme colors go through resolveThemeColor, which falls back to a resource
 * color when the attribute is missing and to a fixed color when there is no context. No state is
 * kept between calls.
 */
package app.util

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import app.analytics.AppPreferences
import app.model2.Category
import app.model2.ItemRecord
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.custom.AvatarDrawable

abstract class ColorPalette {

  companion object {

    @JvmStatic
    fun inflateCountView(context: Context, count: Int): View {
      // Inflating without a parent means the root's layout_ attributes are not turned into layout
      // params, and the caller must add the returned view to a container.
      val container = LayoutInflater.from(context).inflate(R.layout.container_number, null)
      // The !! throws if the layout has no tvNumber TextView, and the count is shown in plain
      // decimal, so 12 becomes "12".
      container.findViewById<TextView>(R.id.tvNumber)!!.text = count.toString()
      return container
    }

    @JvmStatic
    fun buildLabelView(
      context: Context,
      label: ItemRecord,
      showSecondaryBg: Boolean,
      isDarkTheme: Boolean,
      clickListener: () -> Unit
    ): TextView {
      val horizontalPadding = context.resources.getDimensionPixelSize(R.dimen.label_padding_horizontal)
      val verticalPadding = context.resources.getDimensionPixelSize(R.dimen.label_padding_vertical)

      val labelView = TextView(context)
      labelView.text = label.name
      labelView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
      // getDimension already returns pixels, so the size is set in PX units to avoid scaling it a
      // second time.
      labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.txt_2))
      // Background and text color come from the label's position, and out-of-range positions fall
      // back as described in applyLabelStyle.
      applyLabelStyle(
        context.resources,
        label.position,
        showSecondaryBg,
        isDarkTheme,
        labelView
      )
      // The clicked view is dropped and only clickListener runs.
      labelView.setOnClickListener { v -> dispatchClick(clickListener, v) }

      return labelView
    }

    @JvmStatic
    fun buildReminderView(
      context: Context,
      reminder: Category,
      is24HoursTime: Boolean,
      showSecondaryBg: Boolean,
      isCheckable: Boolean,
      clickListener: () -> Unit
    ): TextView {
      val horizontalPadding = context.resources.getDimensionPixelSize(R.dimen.label_padding_horizontal)
      val verticalPadding = context.resources.getDimensionPixelSize(R.dimen.label_padding_vertical)

      val view = TextView(context)
      // The text comes from DateTimeUtils.formatDayAndTime, given the reminder's id and the
      // 24-hour flag.
      view.text = DateTimeUtils.formatDayAndTime(context.resources, is24HoursTime, reminder.id)
      view.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
      view.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.txt_2))

      // isCheckable drives both this text color and the icon set below: true gives dark text with
      // blue icons, and false gives white text with white icons.
      if (isCheckable) view.setTextColor(context.resources.getColor(R.color.black_text))
      else view.setTextColor(context.resources.getColor(R.color.white))
      // showSecondaryBg switches to the white small label background, independently of
      // isCheckable.
      val bg = if (showSecondaryBg) R.drawable.bg_label_small_white else R.drawable.bg_label_small

      view.setBackgroundDrawable(context.resources.getDrawable(bg))

      val oneTimeR = if (isCheckable) R.drawable.ic_reminder_onetime_blue else R.drawable.ic_reminder_onetime_white
      val dayAndTimeR = if (isCheckable) R.drawable.ic_reminder_blue else R.drawable.ic_reminder_white

      // Default-type reminders get the day-and-time icon and all others the one-time icon. The
      // icon sits at the start edge with intrinsic bounds, and its spacing to the text reuses the
      // horizontal padding.
      view.setCompoundDrawablesWithIntrinsicBounds(
        context.resources.getDrawable(
          if (reminder.isDefaultType()) dayAndTimeR else oneTimeR),
        null, null, null)
      view.compoundDrawablePadding = horizontalPadding
      view.setOnClickListener { v -> dispatchReminderClick(clickListener, v) }

      return view
    }

    /**
     * Both dispatch helpers ignore v and simply invoke the action.
     */
    private fun dispatchClick(clickAction: () -> Unit, v: View) {
      clickAction.invoke()
    }

    private fun dispatchReminderClick(clickAction: () -> Unit, v: View) {
      clickAction.invoke()
    }

    /**
     * Primary and accent share blue_primary as their fallback, secondary falls back to blue_dark,
     * and background falls back to white.
     */
    @JvmStatic
    fun getPrimaryColor(context: Context?) = resolveThemeColor(context, R.attr.colorPrimary,
      R.color.blue_primary)

    fun getSecondaryColor(context: Context?) = resolveThemeColor(context, R.attr.colorPrimaryDark,
      R.color.blue_dark)

    fun getAccentColor(context: Context?) = resolveThemeColor(context, R.attr.colorAccent,
      R.color.blue_primary)
    /**
     * Returns primary then secondary, so index 0 is colorPrimary and index 1 is colorPrimaryDark,
     * and the accent color is not included.
     */
    fun getAccentColors(context: Context?) = intArrayOf(getPrimaryColor(context), getSecondaryColor(context))

    @JvmStatic
    fun getBackgroundColor(context: Context?) = resolveThemeColor(context, android.R.attr.colorBackground,
      R.color.white)

    /**
     * Reads one attribute from the context's theme and returns its color, using the default color
     * resource if the attribute is unset. A null context returns a fixed hex color without
     * touching resources.
     */
    private fun resolveThemeColor(context: Context?, attr: Int, default: Int): Int {
      return context?.let {
        val value = TypedValue()
        val a = it.obtainStyledAttributes(value.data, intArrayOf(attr))
        // Index 0 is the single attribute requested. recycle must follow the read, because the
        // TypedArray goes back to a shared pool and must not be used afterwards.
        val color = a.getColor(0, it.resources.getColor(default))
        a.recycle()
        color
      } ?: Color.parseColor("#3690eb")
    }

    fun createInitialAvatar(letter: String?, addBorder: Boolean): Drawable {
        // Takes the first character, or "0" when letter is null or empty, so "Notes" gives "N".
        val initial = if (!letter.isNullOrEmpty()) letter.substring(0, 1) else "0"
        val bb = AvatarDrawable.builder()
                .fontSettings().textSettings().colorSettings()
                .defaultColor(Color.WHITE)
        // A border width is set on the builder only when addBorder is true.
        if (addBorder) bb.setBorderWidth(4)
        // The drawn text is initial, while the second argument is derived from the full letter
        // string by Initial.getInitial.
        return bb.forRound().buildRound(initial, Initial.getInitial(letter))
    }

    @JvmStatic
    fun applyLabelStyle(
      resources: Resources,
      position: Int,
      showSecondary: Boolean,
      isDarkTheme: Boolean,
      textView: TextView
    ) {
      // Positions 1 to 6 each pick their own background, secondary and text colors, while 0,
      // negatives and anything above 6 fall to the else branch and use set 0. For example,
      // position 3 with showSecondary true gives an lb_color_secondary_3 background with
      // lb_color_text_3 text.
      when (position) {
        1 -> {
          textView.setBackgroundDrawable(createRoundedBackground(
            resources,
            showSecondary,
            R.color.lb_color_background_1,
            R.color.lb_color_secondary_1
          )
          )
          textView.setTextColor(resources.getColor(R.color.lb_color_text_1))
        }
        2 -> {
          textView.setBackgroundDrawable(createRoundedBackground(
            resources,
            showSecondary,
            R.color.lb_color_background_2,
            R.color.lb_color_secondary_2
          )
          )
          textView.setTextColor(resources.getColor(R.color.lb_color_text_2))
        }
        3 -> {
          textView.setBackgroundDrawable(createRoundedBackground(
            resources,
            showSecondary,
            R.color.lb_color_background_3,
            R.color.lb_color_secondary_3
          )
          )
          textView.setTextColor(resources.getColor(R.color.lb_color_text_3))
        }
        4 -> {
          textView.setBackgroundDrawable(createRoundedBackground(
            resources,
            showSecondary,
            R.color.lb_color_background_4,
            R.color.lb_color_secondary_4
          )
          )
          textView.setTextColor(resources.getColor(R.color.lb_color_text_4))
        }
        5 -> {
          textView.setBackgroundDrawable(createRoundedBackground(
            resources,
            showSecondary,
            R.color.lb_color_background_5,
            R.color.lb_color_secondary_5
          )
          )
          textView.setTextColor(resources.getColor(R.color.lb_color_text_5))
        }
        6 -> {
          textView.setBackgroundDrawable(createRoundedBackground(
            resources,
            showSecondary,
            R.color.lb_color_background_6,
            R.color.lb_color_secondary_6
          )
          )
          textView.setTextColor(resources.getColor(R.color.lb_color_text_6))
        }
        else -> {//0
          textView.setBackgroundDrawable(createRoundedBackground(
            resources,
            showSecondary,
            R.color.lb_color_background_0,
            R.color.lb_color_secondary_0
          )
          )
          // Only set 0 depends on isDarkTheme: the dark theme uses the night text color, otherwise
          // the text is white.
          if (isDarkTheme) textView.setTextColor(resources.getColor(R.color.lb_color_text_0_night)) else textView.setTextColor(
            resources.getColor(R.color.white))
        }
      }
    }

    /**
     * Returns a new filled rounded rectangle on each call, so views do not share one drawable
     * instance.
     */
    private fun createRoundedBackground(
      resources: Resources, showSecondary: Boolean, color: Int, secondaryColor: Int
    ): Drawable {
      val cornerRadius = resources.getDimension(R.dimen.rectangle_corner_radius)
      // RoundRectShape takes eight values, an x and a y radius for each corner in the order
      // top-left, top-right, bottom-right, bottom-left. All of them get the same dimension, for
      // example 8px on every corner. Null inset and inner radii give a solid shape with no hole.
      val radii = floatArrayOf(
        cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius,
        cornerRadius)
      val roundRectShape = RoundRectShape(radii, null, null)
      val background = ShapeDrawable(roundRectShape)

      // showSecondary selects secondaryColor instead of color, and the fill color is the only
      // difference between the two.
      if (showSecondary) background.paint.color = resources.getColor(secondaryColor)
      else background.paint.color = resources.getColor(color)

      return background
    }

    @JvmStatic
    fun getIconRes(position: Int): Int {
      // Values 1 to 9 map to their matching icons, and every other value, including 0 and 10, uses
      // ic_items_0.
      return when (position) {
        1 -> R.drawable.ic_items_1
        2 -> R.drawable.ic_items_2
        3 -> R.drawable.ic_items_3
        4 -> R.drawable.ic_items_4
        5 -> R.drawable.ic_items_5
        6 -> R.drawable.ic_items_6
        7 -> R.drawable.ic_items_7
        8 -> R.drawable.ic_items_8
        9 -> R.drawable.ic_items_9

        else -> R.drawable.ic_items_0
      }
    }

    fun getPriorityIconRes(prefManager: AppPreferences): Int {
      // Keyed by the app theme preference rather than a position, and theme values outside 1 to 9
      // use ic_priority_0.
      return when (prefManager.appTheme) {
        1 -> R.drawable.ic_priority_1
        2 -> R.drawable.ic_priority_2
        3 -> R.drawable.ic_priority_3
        4 -> R.drawable.ic_priority_4
        5 -> R.drawable.ic_priority_5
        6 -> R.drawable.ic_priority_6
        7 -> R.drawable.ic_priority_7
        8 -> R.drawable.ic_priority_8
        9 -> R.drawable.ic_priority_9

        else -> R.drawable.ic_priority_0
      }
    }

    @JvmStatic
    fun getTextColorRes(position: Int): Int {
      // Positions 2 to 9 each have their own entry, while 1, 0 and every value outside 2 to 9
      // share the else value.
      return when (position) {
        2 -> R.color.lb_color_overdued
        3 -> 2131100664
        4 -> 2131100713
        5 -> 2131099774
        6 -> R.color.lb_color_text_8
        7 -> R.color.lb_color_accent_7
        8 -> 2131100668
        9 -> 2131100589

        else -> 2131099688
      }
    }

    /**
     * Returns a color resource id, not a resolved color, and only theme 1 picks the dark variant.
     */
    @JvmStatic
    fun getSelectedBackgroundColor(theme: Int): Int =
      if (theme == 1) R.color.label_selected_background_dark else R.color.label_selected_background

    /**
     * Blends every channel, alpha included, linearly: ratio 0 gives color1 and ratio 1 gives
     * color2. Opaque black and opaque white at 0.5 give 0xFF7F7F7F, because 127.5 is truncated to
     * 127.
     */
    @JvmStatic
    fun blendColors(color1: Int, color2: Int, ratio: Float): Int {
      return ColorUtils.blendARGB(color1, color2, ratio)
    }
  }
}
