/*
 * Supplies the fixed list of selectable app languages and a cache duration of sixty days expressed
 * in milliseconds.
 */
package app.attrs;

import android.content.res.Resources;

import app.language.AppLanguage;

import ru.talrefen.protectednotes.R;

import java.util.concurrent.TimeUnit;

public abstract class LanguageConfig {
    public static final long cacheDuration;

    public static AppLanguage[] getLanguages(Resources resources) {
        AppLanguage[] languages = new AppLanguage[7];
        // Slot 0 has a null code and is the only entry whose label comes from resources
        // (system_language); every other entry pairs a two-letter code with a fixed name.
        languages[0] = new AppLanguage((String) null, resources.getString(R.string.system_language));
        languages[1] = new AppLanguage("en", "English");
        languages[2] = new AppLanguage("es", "Español");
        languages[3] = new AppLanguage("fr", "Français");
        languages[4] = new AppLanguage("de", "Deutsch");
        languages[5] = new AppLanguage("pt", "Português");
        languages[6] = new AppLanguage("ru", "Русский");
        return languages;
    }

    static {
        // 60 days × 86,400,000 ms = 5,184,000,000 ms, which exceeds the int range and so needs a
        // long.
        cacheDuration = TimeUnit.MILLISECONDS.convert(60L, TimeUnit.DAYS);
    }
}
