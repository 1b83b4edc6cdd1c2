/*
 * Kotlin extension helpers for views, activities and fragments that pad a view for the on-screen
 * keyboard, show or hide that keyboard, test for a tablet-sized screen, and move a floating action
 * button out of a Snackbar's way. Each helper asks the InputMethodManager or the view's own
 * listeners and holds no state of its own.
 */
@file:JvmName("ViewUtilsKt")

package app.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

/**
 * Bottom padding is the keyboard height minus the system bar inset, floored at 0, for example 900
 * - 120 = 780; with the keyboard hidden it drops to 0.
 */
fun View.applyImeInsetsPadding() {
  ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
    val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
    val navigationBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())

    // Apply the insets paddings to the view.
    v.setPadding(
      v.paddingLeft,
      v.paddingTop,
      v.paddingRight,
      Math.max(imeInsets.bottom - navigationBarsInsets.bottom, 0)
    )

    // Return CONSUMED if you don't want the window insets to keep being
    // passed down to descendant views.
    insets
  }
}

fun Activity.hideKeyboard(): Boolean {
  val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
  // With nothing focused, a new unattached View stands in so there is still a window token to
  // pass.
  val view = this.currentFocus ?: View(this)
  return imm.hideSoftInputFromWindow(view.windowToken, 0)
}

fun Fragment.hideKeyboardFromFragment(): Boolean {
  val imm = this.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
  val view = this.activity?.currentFocus ?: View(this.context)
  return imm.hideSoftInputFromWindow(view.windowToken, 0)
}

fun Context.isTablet(): Boolean {
  // Smallest width in dp, so the result does not change with rotation.
  return resources.configuration.smallestScreenWidthDp >= 600
}

fun EditText.showKeyboard(): Boolean {
  val imm = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
  return imm.showSoftInput(this, 0)
}

fun Snackbar.attachSnackbarToFab(fab: FloatingActionButton?): Snackbar {
  // With no FAB there is nothing to move, and the Snackbar is returned unchanged.
  if (fab == null) return this

  val snackbar = this
  view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
    override fun onLayoutChange(
      v: View?,
      left: Int,
      top: Int,
      right: Int,
      bottom: Int,
      oldLeft: Int,
      oldTop: Int,
      oldRight: Int,
      oldBottom: Int
    ) {
      v?.let {
        // Waits for the first layout with a real height, lifts the FAB by that height, and then
        // unregisters so it runs once.
        if (it.height > 0) {
          val translationY = -it.height.toFloat()
          fab.animate().translationY(translationY).setDuration(200).start()
          snackbar.view.removeOnLayoutChangeListener(this)
        }
      }
    }
  })

  addCallback(object : Snackbar.Callback() {
    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
      // Drops the FAB back to its resting place, and does so faster than it was lifted.
      fab.animate().translationY(0f).setDuration(100).start()
    }
  })

  return this
}
