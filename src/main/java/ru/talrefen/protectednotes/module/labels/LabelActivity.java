/*
 * Shows the list of labels in either edit mode or select mode, chosen by the edit_mode extra, and
 * returns the current labels to the caller. The starting list comes from the selected_labels
 * extra, or from saved state after recreation. That list seeds both the LabelsAdapter and the
 * LabelsPresenter, and the presenter is then attached with this activity as its view and refresh
 * listener. User actions go to the presenter, which calls back through LabelsView to show dialogs,
 * errors and the empty state. On back, the presenter's labels and a changed flag are put into the
 * result intent.
 */
package ru.talrefen.protectednotes.module.labels;

import app.labels.LabelsAdapter;
import app.labels.LabelsPresenter;
import app.labels.LabelsView;
import app.labels.ListRefreshable;
import app.labels.LabelSelectionListener;
import labels.EditLabelDialogFragment;
import app.model2.ItemRecord;
import app.host.BaseActivity;
import app.util.ViewUtilsKt;
import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.module.notelist.NoteSyncManager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class LabelActivity extends BaseActivity implements
        LabelsView, ListRefreshable, LabelSelectionListener {

    private LabelsPresenter presenter;

    private RecyclerView recyclerView;
    private FloatingActionButton addButton;
    private ViewGroup emptyState;

    private LabelsAdapter adapter;
    private View fragmentContainer;
    /**
     * Set to true by refresh and carried across recreation under "label_list changed", so the
     * caller learns about changes made before a rotation.
     */
    private boolean labelListChanged;
    /**
     * One result intent is reused; onBackPressed overwrites its extras each time.
     */
    private Intent resultIntent = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter and adapter are created before the content view because initViews hands
        // the adapter to the RecyclerView.
        initPresenter(savedInstanceState);
        setContentView(R.layout.activity_labels);

        if (savedInstanceState != null) {
            labelListChanged = savedInstanceState.getBoolean("label_list changed", false);
        }
        initViews();

        // attach runs after initViews, so callbacks from the presenter find the views already set.
        presenter.attach(this, this);
        initializeEvents();
    }

    @Override
    public void removeLabel(ItemRecord item) {
        // Goes through the same edit dialog used for adding, passing the existing item.
        showEditLabelDialog(item);
    }

    @Override
    protected void onInitReady() {
        // Label sync is observed only when isLocked and device sync are both true. Each applied
        // batch reloads the presenter.
        if (isLocked() && prefs.isDeviceSyncEnabled())
            noteListController.observeLabels(new NoteSyncManager.LabelSyncCallback() {
                @Override
                public void onLabelsApplied() {
                    presenter.reload();
                }
            });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("label_list changed", labelListChanged);
        // Saves the presenter's current labels under the same key as the intent extra;
        // getSelectedLabels reads this first on recreation.
        outState.putParcelableArrayList("selected_labels",
                (ArrayList<ItemRecord>) presenter.getLabels());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        presenter.detach();
        clearEventState();
        super.onDestroy();
    }

    @Override
    public void showAddLabelDialog() {
        // A default record opened in the edit dialog stands for a new label.
        showEditLabelDialog(ItemRecord.Companion.createDefault());
    }

    @Override
    public void setEmptyViewVisible(boolean visible) {
        emptyState.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void confirmDeleteLabel(final ItemRecord item) {
        newAlertBuilder().setTitle(R.string.label_delete_title)
                .setMessage(getString(R.string.label_delete_message, item.getName()))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion starts only after the positive button is pressed; cancel does
                        // nothing.
                        presenter.deleteLabelAsync(item);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create().show();
    }

    @Override
    public void refresh() {
        labelListChanged = true;
        analyticsLogger.logLabelListChanged();
    }

    @Override
    public void showError(String message) {
        // The message is wrapped in a white font tag and parsed as HTML, then the snackbar is
        // attached to the add button.
        ViewUtilsKt.attachSnackbarToFab(
                Snackbar.make(findViewById(android.R.id.content).getRootView(),
                        Html.fromHtml(
                                "<font color=\"#ffffff\">" + message + "</font>"),
                        Snackbar.LENGTH_SHORT),
                addButton)
                .show();
    }

    @Override
    public void onBackPressed() {
        // The result extras use the same keys as the launching intent, so the caller reads
        // selected_labels and label_list changed.
        resultIntent.putParcelableArrayListExtra("selected_labels",
                (ArrayList<ItemRecord>) presenter.getLabels());
        resultIntent.putExtra("label_list changed", labelListChanged);
        setResult(RESULT_OK, resultIntent);
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        // Runs on every stop, not only when the activity is finishing.
        noteListController.clearDownloadState();
        super.onStop();
    }

    // LabelSelectionListener

    @Override
    public void onLabelClicked(ItemRecord item) {
        // A tap is forwarded to the presenter; what the tap means in each mode is decided there.
        presenter.updateLabelAsync(item);
    }

    // end LabelSelectionListener

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow goes through onBackPressed so the result is set just as with
                // the system back.
                onBackPressed();
            }
        });

        toolbar.inflateMenu(R.menu.menu_labels);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return handleMenuItem(item);
            }
        });
        if (isEditMode()) toolbar.setTitle(R.string.label_activity_header);
        else toolbar.setTitle(R.string.label_activity_select_header);
    }

    private boolean handleMenuItem(MenuItem item) {
        // Returning false for any other id leaves that item unhandled by this listener.
        if (item.getItemId() != R.id.action_menu_labels_help) return false;

        showLabelsHelp();
        return true;
    }

    private void initPresenter(Bundle savedInstanceState) {
        List<ItemRecord> originalList = getSelectedLabels(savedInstanceState);
        boolean editMode = isEditMode();
        // A missing extra with no saved list ends creation with IllegalArgumentException.
        if (originalList == null) throw new IllegalArgumentException("Selected labels list must not be null");

        adapter = new LabelsAdapter(this, prefs, originalList, editMode);
        presenter = new LabelsPresenter(adapter, router, premiumGate, schedulersFactory, getResources(),
                originalList, editMode);
    }

    private List<ItemRecord> getSelectedLabels(Bundle savedInstanceState) {
        Intent intent = getIntent();
        ArrayList<ItemRecord> originalList = intent.getParcelableArrayListExtra("selected_labels");
        // On first start, the intent list is used as is.
        if (savedInstanceState == null) return originalList;

        ArrayList<ItemRecord> saved = savedInstanceState.
                getParcelableArrayList("selected_labels");
        // After recreation the saved list wins; the intent list is used only when nothing was
        // saved.
        if (saved != null) return saved;
        return originalList;
    }

    private void showLabelsHelp() {
        CloseDialogFragment.Companion.newInstance()
                .show(getSupportFragmentManager(), "labels_help");
        // prefs.hideLabelsHelpDialog is called whenever help is shown, whether from the menu or
        // automatically in initViews.
        prefs.hideLabelsHelpDialog();
    }

    private void showEditLabelDialog(ItemRecord item) {
        EditLabelDialogFragment dialogFragment = EditLabelDialogFragment.newInstance(item);
        dialogFragment.show(getSupportFragmentManager(), "edit_label_dialog_tag");
    }

    private void initViews() {
        setupToolbar();

        fragmentContainer = findViewById(R.id.container);

        recyclerView = findViewById(R.id.rv_labels);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        setupScrollListener();

        addButton = findViewById(R.id.fab_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button only asks the presenter to refresh the view; no dialog is opened
                // here.
                presenter.refreshView();
            }
        });

        emptyState = findViewById(R.id.empty_view_labels);

        if (prefs.isShowLabelsHelpDialog()) {
            showLabelsHelp();
        }
    }

    private boolean isEditMode() {
        return getIntent().getBooleanExtra("edit_mode", false);
    }

    private void setupScrollListener() {
        // Show the add button at the top or when scrolling up, hide it at the bottom
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example: at the top, canScrollVertically(-1) is false and the button shows. At
                // the bottom while scrolling down, it becomes invisible. Any upward scroll (dy <
                // 0) shows it again, even at the bottom. INVISIBLE keeps the button's space in the
                // layout.
                if (!recyclerView.canScrollVertically(-1)) {
                    addButton.setVisibility(View.VISIBLE);
                } else if (!recyclerView.canScrollVertically(1)) {
                    addButton.setVisibility(View.INVISIBLE);
                }
                if (dy < 0) addButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Builds an edit-mode intent that starts from an empty list.
     */
    public static Intent createAddLabelIntent(Context context) {
        Intent intent = new Intent(context, LabelActivity.class);
        intent.putParcelableArrayListExtra("selected_labels", new ArrayList<ItemRecord>());
        intent.putExtra("edit_mode", true);
        return intent;
    }

    /**
     * Builds a select-mode intent seeded with the given labels, which become the starting
     * selection.
     */
    public static Intent createEditLabelsIntent(Context context, ArrayList<ItemRecord> labels) {
        Intent intent = new Intent(context, LabelActivity.class);
        intent.putParcelableArrayListExtra("selected_labels", labels);
        intent.putExtra("edit_mode", false);
        return intent;
    }
}
