/*
 * Stateless static helpers for screen measurement, color choice and date/time text. The formatting
 * methods take their patterns and words from string resources. formatDayAndTime builds on
 * formatDayLabel and formatTime, and formatRelativeDate also calls formatTime. A time of 0 is
 * treated as "no date" and gives an empty string in formatRelativeDate, formatDayLabel and
 * formatDayAndTime.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Point;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.core.graphics.ColorUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class DateTimeUtils {

  // pixels per dp, taken from the horizontal screen dpi
  private static float getDensity(Resources res) {
    return res.getDisplayMetrics().xdpi / 160f;
  }

  /**
   * Rounds to the nearest pixel: with xdpi 320 the density is 2, so 56 dp gives 112 px.
   */
  public static int dpToPx(Resources res, int dp) {
    float density = getDensity(res);
    return Math.round(dp * density);
  }

  public static String formatDate(Context context, long timeInMillis) {
    return DateFormat.getDateFormat(context).format(new Date(timeInMillis));
  }

  public static int getActionBarHeight(Context context){
    TypedValue tv = new TypedValue();
    // Uses the theme's action bar size when the attribute resolves and falls back to 56 dp
    // converted through dpToPx otherwise.
    if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
      return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
    }
    return dpToPx(context.getResources(), 56);
  }

  @SuppressWarnings("deprecation")
  public static int getScreenWidth(Activity activity) {
    // On API 30 and above the width is the window bounds minus left and right insets of system
    // bars and display cutout. Insets are taken ignoring visibility, so hidden bars still reduce
    // the width. Older releases read the full display size instead.
    if (DeviceInfo.isAtLeastSdk30()) {
      WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();

      Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
          WindowInsets.Type.systemBars()
              | WindowInsets.Type.displayCutout());
      return metrics.getBounds().width() - insets.left - insets.right;
    } else {
      Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
          .getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      return size.x;
    }
  }

  public static int blendColor(int color, Resources res) {
    int defaultColor = res.getColor(2131099722);

    // A color of 0 or one equal to the second resource color is replaced by the default. Any other
    // color is mixed 70 percent input with 30 percent default by blendARGB.
    return (color == 0 || color == res.getColor(2131100708))
        ? defaultColor
        : ColorUtils.blendARGB(color, defaultColor, 0.3f);
  }

  /**
   * Formats the same instant with two resource patterns and joins them as "date, time" in the
   * default locale.
   */
  public static String formatDateTime(long timeInMillis, Resources resources) {
    Date dateTime = new Date(timeInMillis);
    SimpleDateFormat sdfDate = new SimpleDateFormat(resources.getString(2131820849), Locale.getDefault());
    SimpleDateFormat sdfTime = new SimpleDateFormat(resources.getString(2131820852), Locale.getDefault());
    return sdfDate.format(dateTime) + ", " + sdfTime.format(dateTime);
  }

  public static String formatTime(Resources resources, boolean deviceIsRtl, long timeInMillis) {
    // The RTL flag selects between two time patterns; the RTL one is the same pattern
    // formatDateTime uses for its time part.
    String timeFormatResId = deviceIsRtl
        ? resources.getString(2131820852)
        : resources.getString(2131820851);
    SimpleDateFormat sdfTime = new SimpleDateFormat(timeFormatResId, Locale.getDefault());
    Date dateTime = new Date(timeInMillis);
    return sdfTime.format(dateTime);
  }

  public static String formatRelativeDate(Resources res, boolean deviceIsRtl, long timeInMillis) {
    // Prefix text plus a space; it is built first but discarded when the time is 0.
    String dateEdited = res.getString(2131820937) + " ";
    if (timeInMillis == 0) {
      return "";
    }

    Date thatDate = new Date(timeInMillis);
    Calendar cal = Calendar.getInstance();
    cal.setTime(thatDate);
    Calendar today = Calendar.getInstance();
    Calendar yesterday = Calendar.getInstance();
    yesterday.add(Calendar.DATE, -1);

    // Today and yesterday are matched by day of year only inside the current year. On January 1, a
    // time from December 31 falls to the other-year branch and gets its year appended.
    if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
      if (cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
        dateEdited += res.getString(2131820692) + ", " +
            res.getString(2131821364) + " " +
            DateTimeUtils.formatTime(res, deviceIsRtl, timeInMillis);
      } else if (cal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
        dateEdited += res.getString(2131820694) + ", " +
            res.getString(2131821364) + " " +
            DateTimeUtils.formatTime(res, deviceIsRtl, timeInMillis);
      } else {
        // Other dates in the current year use the date pattern without a year.
        SimpleDateFormat sdf = new SimpleDateFormat(res.getString(2131820848), Locale.getDefault());
        dateEdited += sdf.format(thatDate);
      }
    } else {
      SimpleDateFormat sdf = new SimpleDateFormat(res.getString(2131820848), Locale.getDefault());
      // Dates from another year get ", " and the four-digit year appended to the pattern output.
      dateEdited += sdf.format(thatDate) + ", " + cal.get(Calendar.YEAR);
    }
    return dateEdited;
  }

  public static String formatDayLabel(Resources resources, long timeInMillis) {
    String res;
    if (timeInMillis == 0) {
      return "";
    }

    Date thatDate = new Date(timeInMillis);
    Calendar cal = Calendar.getInstance();
    cal.setTime(thatDate);
    Calendar today = Calendar.getInstance();
    Calendar yesterday = Calendar.getInstance();
    yesterday.add(Calendar.DATE, -1);
    Calendar tomorrow = Calendar.getInstance();
    tomorrow.add(Calendar.DATE, 1);

    // Each case compares both year and day of year, so yesterday and tomorrow are still recognised
    // across a year boundary.
    if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
        cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
      res = resources.getString(2131820692);
    } else if (cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
        cal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
      res = resources.getString(2131820694);
    } else if (cal.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR) &&
        cal.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR)) {
      res = resources.getString(2131820693);
    } else {
      // Any day other than yesterday, today or tomorrow falls back to the resource date pattern.
      SimpleDateFormat sdf = new SimpleDateFormat(resources.getString(2131820848),
          Locale.getDefault());
      res = sdf.format(thatDate);
    }
    return res;
  }

  public static String formatDayAndTime(Resources resources, boolean deviceIsRtl, long timeInMillis) {
    if (timeInMillis == 0) {
      return "";
    }
    // Joins the day label, a resource word and the time, for example "label, word 10:30".
    return formatDayLabel(resources, timeInMillis) + ", " +
        resources.getString(2131821364) + " " +
        DateTimeUtils.formatTime(resources, deviceIsRtl, timeInMillis);
  }
}
