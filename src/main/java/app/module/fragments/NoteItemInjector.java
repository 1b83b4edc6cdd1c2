/*
 * Static helper that assigns an AppPreferences into the prefManager field of an
 * ImagesGalleryDialog.
 */
package app.module.fragments;

import app.analytics.AppPreferences;

import ru.talrefen.protectednotes.module.notelist.ImagesGalleryDialog;

public abstract class NoteItemInjector {

    public static void injectSettings(ImagesGalleryDialog instance, AppPreferences setRef) {
        instance.prefManager = setRef;
    }
}
