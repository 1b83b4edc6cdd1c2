/*
 * Confirmation dialog fragment that keeps its title and message in the arguments bundle, so they
 * come back when the fragment is recreated. onCreate copies them into fields, and onCreateDialog
 * builds the alert through the host BaseActivity's themed builder. Button clicks and detaching are
 * passed to an optional listener set after construction.
 */
package app.host;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.talrefen.protectednotes.R;

public class ConfirmDialogFragment extends androidx.fragment.app.DialogFragment {

    private String title;
    private String message;

    /**
     * Not kept in the bundle, so after recreation it stays null until setListener is called again,
     * and clicks are then ignored.
     */
    private Listener listener;

    /**
     * Casts without a check, so the fragment must be hosted by a BaseActivity or onCreateDialog
     * throws ClassCastException.
     */
    private BaseActivity getHostActivity() {
        return (BaseActivity) getActivity();
    }

    public interface Listener {
        void onPositive();
        void onNegative();
        void onDismiss();
    }

    public static ConfirmDialogFragment newInstance(String title, String message) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the bundle set by newInstance; without it getArguments returns null and this line
        // throws.
        this.title = getArguments().getString("title");
        this.message = getArguments().getString("message");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BaseActivity activity = getHostActivity();

        return activity.newAlertBuilder()
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.dialog_btn_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onPositive();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onNegative();
                    }
                })
                .create();
    }

    @Override
    public void onDetach() {
        // Runs on every detach, including after a button click, so a listener can receive
        // onPositive and then onDismiss.
        if (listener != null) listener.onDismiss();
        super.onDetach();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
