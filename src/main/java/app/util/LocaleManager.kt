/*
 * Stores the chosen language through AppPreferences and applies a locale to a Context's resources.
 * Saving and applying are separate calls that the caller must make in turn.
 */
package app.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.util.Log
import app.analytics.AppPreferences
import java.util.Locale

class LocaleManager(private val prefManager: AppPreferences) {

  private val tag = "TAGG : ${LocaleManager::class.java.simpleName}"

  fun saveLanguage(language: String?) {
    prefManager.setSelectedLocale(language)
  }

  fun initContext(context: Context) {
  }

  fun setLocale(context: Context, language: String?) {
    // A null language falls back to the device default locale.
    val locale: Locale = if (language == null) Locale.getDefault() else Locale(language)
    val resources = context.resources
    val configuration = resources.configuration
    Log.d(tag, "Setting locale ${locale.language}")
    configuration.setLocale(locale)
    // Changes the configuration of this context's resources in place; views that already exist
    // keep the text they were built with.
    resources.updateConfiguration(configuration, resources.displayMetrics)
  }
}
