/*
 * Base for the app's bottom sheets, all built in onCreateView. A subclass supplies the layout id
 * and the theme mode, then fills the inflated root in setupContent. The root is inflated through a
 * themed copy of the inflater and given a matching background. A hidden-state listener on the
 * sheet behaviour calls the optional onBottomSheetHidden hook.
 */
package app.host;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import ru.talrefen.protectednotes.R;

/**
 * Bottom sheet that inflates the subclass layout, colours it for the app theme given by
 * getBackgroundMode (1 is the dark theme) and hands the root to setupContent.
 */
public abstract class BaseBottomSheetDialogFragment extends BottomSheetDialogFragment {

    protected abstract int getLayoutResId();

    protected abstract void setupContent(View rootView);

    protected abstract int getBackgroundMode();

    /**
     * Called when the sheet is swiped away.
     */
    protected void onBottomSheetHidden() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Only mode 1 counts as dark; any other value gets the light look.
        boolean dark = getBackgroundMode() == 1;
        // The cloned inflater applies the Material dark or light overlay to the inflated views,
        // whatever the host activity's theme is.
        LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(requireContext(),
                dark ? R.style.ThemeOverlay_MaterialComponents_Dark : R.style.ThemeOverlay_MaterialComponents_Light));
        View rootView = themedInflater.inflate(getLayoutResId(), container, false);
        // Dark grey for the dark theme and white otherwise, so the sheet matches the overlay
        // chosen above.
        rootView.setBackgroundColor(dark ? Color.rgb(48, 48, 48) : Color.WHITE);

        // The check skips the listener when the dialog is absent or of another type.
        if (getDialog() instanceof BottomSheetDialog) {
            ((BottomSheetDialog) getDialog()).getBehavior().addBottomSheetCallback(
                    new BottomSheetBehavior.BottomSheetCallback() {
                        @Override
                        public void onStateChanged(@NonNull View bottomSheet, int newState) {
                            // Only the hidden state triggers the hook; dragging, expanding or
                            // collapsing do not.
                            if (newState == BottomSheetBehavior.STATE_HIDDEN) onBottomSheetHidden();
                        }

                        @Override
                        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                        }
                    });
        }

        // The subclass fills the root before it is returned and attached.
        setupContent(rootView);
        return rootView;
    }
}
