/*
 * Shows the notes trash screen: a toolbar with its menu, and a RecyclerView fed by a
 * TrashNotesAdapter whose swipes and taps are routed to NotesPresenter. Dependencies are injected
 * into the package-private fields in onCreate, before any other method uses them. onCreateView
 * then builds the toolbar, attaches itself as the presenter's view and chooses the layout manager.
 * It builds the adapter and hands it to the presenter, and only then asks for the notes, because
 * the loaded list goes straight to that adapter. The presenter answers through the NotesView
 * methods below, which use the toolbar, menu and recycler created here.
 */
package notes.sync;

import app.host.BaseActivity;
import app.attrs.DataStore;
import app.attrs.SchedulersFactory;
import app.analytics.AppPreferences;
import app.analytics.EventTracker;
import app.analytics.NotesDbHelper;
import app.di2.ResourcesModule;
import app.module.fragments.BaseNotesFragment;
import app.module.fragments.ItemTouchListener;
import app.module.fragments.SwipeActionCallback;
import app.model2.Note;

import java.util.List;
import app.util.EncryptedImageRepository;
import app.util.TextHighlighter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import ru.talrefen.protectednotes.NotepadApp;
import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.custom.SpacingItemDecoration;
import ru.talrefen.protectednotes.module.notelist.NotesActivity;

public class NotesFragment extends BaseNotesFragment implements NotesView {

  private static final String TAG = "TAGG : " + NotesFragment.class.getSimpleName();

  private Toolbar toolbar;
  private RecyclerView recyclerView;
  private Menu menu;

  private ItemTouchHelper itemTouchHelper;

  /**
   * Filled in by dependency injection during onCreate, and package-private so
   * NotesFragmentInjector can assign them; every use below comes after that call.
   */
  NotesPresenter presenter;
  NoteCleaner notesRepository;
  AppPreferences sortSettings;
  TextHighlighter dataHolder;
  NotesDbHelper layoutSettings;
  EncryptedImageRepository stateHolder;
  DataStore preferences;
  EventTracker eventBus;
  SchedulersFactory schedulers;


  public static NotesFragment newInstance() {
    return new NotesFragment();
  }

  /**
   * Throws ClassCastException when the fragment is hosted by any other activity.
   */
  protected NotesActivity getNotesActivity() {
    return (NotesActivity) getActivity();
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // A retained fragment is not recreated on a configuration change, so the injection below runs
    // once and the injected presenter survives rotation.
    setRetainInstance(true);

    ((NotepadApp) getActivity().getApplication()).getAppComponent()
            .widgetInjector(new ResourcesModule(getResources()))
            .inject(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    // Resets the status bar to the default dark primary colour, which a swipe may have changed
    // through applyToolbarColor.
    getNotesActivity().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

    View rootView = inflater.inflate(R.layout.fragment_notes, parent, false);
    // rootView and emptyContainer are fields inherited from BaseNotesFragment; setUpToolbar reads
    // rootView, so it must be assigned first.
    this.rootView = rootView;
    this.emptyContainer = rootView.findViewById(R.id.fragment_container);
    recyclerView = this.rootView.findViewById(R.id.messageRecyclerView);

    // Must come before updateMenuState, which reaches setFilterActive and needs the menu inflated
    // here.
    setUpToolbar();
    applyListBackground(recyclerView, sortSettings);
    // Attached before the three calls below, each of which calls back into this view.
    presenter.attachView(this);
    presenter.setColumnCount(getNotesActivity().getColumnCount());
    presenter.updateMenuState();
    // View type 0 installs a LinearLayoutManager through hideProgress, and type 1 a staggered grid
    // through setSortOrder using the column count set just above.
    presenter.updateLayoutMode();

    Resources resources = getResources();
    int m = resources.getDimensionPixelSize(R.dimen.spacing_small);
    int half = resources.getDimensionPixelSize(R.dimen.spacing_small_half);
    // The decoration reads the view type once, when the view is created.
    SpacingItemDecoration decorator = new SpacingItemDecoration(m, half, isListLayout());
    recyclerView.addItemDecoration(decorator);

    // Runs before loadNotes so the presenter already holds the adapter that receives the loaded
    // list.
    setUpRecycler();
    presenter.loadNotes();

    return this.rootView;
  }

  private void setUpRecycler() {
    adapter = new TrashNotesAdapter(
            getActivity(), notesRepository, sortSettings, layoutSettings, dataHolder, stateHolder, schedulers, this, eventBus);

    SwipeActionCallback swipeHandler = new SwipeActionCallback(
            getActivity(), sortSettings, adapter, true, false) {
      @Override
      public void showSwipeBackground(int direction) {
        // The int handed over is used as a colour for the status bar and toolbar; -1 restores the
        // defaults.
        applyToolbarColor(direction);
      }

      @Override
      public void setSwipeActive(boolean active) {

      }

      @Override
      public void onSwipeFinished() {
        // Restores the default colours first, then lets the presenter recompute whether the empty
        // view shows.
        applyToolbarColor(-1);
        presenter.onNoteDeleted();
      }
    };

    recyclerView.setAdapter(adapter);
    presenter.setAdapter(adapter);

    itemTouchHelper = new ItemTouchHelper(swipeHandler);
    itemTouchHelper.attachToRecyclerView(recyclerView);
    // Tapping any row only shows a message through the presenter; trashed notes are not opened.
    recyclerView.addOnItemTouchListener(new ItemTouchListener(getActivity(), new ItemTouchListener.ItemClickCallback() {
      @Override
      public void onItemClick(View view, int position, MotionEvent event) {
        presenter.showError();
      }
    }));
  }

  @Override
  public void onDestroyView() {
    // Leaving the screen deletes the trashed notes past their expiry. The presenter drops its view
    // first, so the result never reaches this destroyed view.
    presenter.emptyTrash();
    super.onDestroyView();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a successful result for request code 812 reloads the list; every result still goes to
    // the base class.
    if (requestCode == 812 && resultCode == Activity.RESULT_OK) {
      presenter.loadNotes();
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Returns true for the two handled items and false otherwise, so the toolbar reports unknown ids
   * as unhandled.
   */
  private boolean onMenuOptionSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_action_show_hidden:
        // Flips the checkmark; the presenter stores the new state and tells the adapter whether to
        // show previews.
        boolean filtered = !item.isChecked();
        item.setChecked(filtered);
        presenter.setDisplayOption(filtered);
        break;
      case R.id.menu_action_empty_trash:
        // The presenter shows the confirmation dialog only when it holds at least one note.
        presenter.confirmEmptyTrash();
        break;
      default:
        return false;
    }
    return true;
  }

  private boolean isListLayout() {
    return sortSettings.getNotesViewType() == 0;
  }

  /**
   * -1 is the sentinel for restoring the theme colours; any other value is used directly as the
   * colour of both the status bar and the toolbar.
   */
  private void applyToolbarColor(int direction) {
    BaseActivity activity = getNotesActivity();
    if (direction == -1) {
      activity.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
      toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    } else {
      activity.setStatusBarColor(direction);
      toolbar.setBackgroundColor(direction);
    }
  }

  private void setUpToolbar() {
    toolbar = rootView.findViewById(R.id.toolbar);
    toolbar.inflateMenu(R.menu.menu_notes_activity);
    menu = toolbar.getMenu();

    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        return onMenuOptionSelected(item);
      }
    });

    toolbar.setNavigationIcon(R.drawable.ic_drawer);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getNotesActivity().openDrawer();
      }
    });
  }

  @Override
  public void hideProgress() {
    // Switches the list to a single-column LinearLayoutManager; the presenter calls it for view
    // type 0.
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
  }

  @Override
  public void setSortOrder(int columnCount) {
    // Vertical staggered grid with columnCount spans, used for view type 1; a count of 2 gives two
    // columns.
    StaggeredGridLayoutManager gridLayoutManager =
            new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(gridLayoutManager);
  }

  @Override
  public void setFilterActive(boolean active) {
    // Needs the menu from setUpToolbar, so it must not be called before onCreateView has run it.
    menu.findItem(R.id.menu_action_show_hidden).setChecked(active);
  }

  @Override
  public void refreshNotes() {
    presenter.loadNotes();
  }

  @Override
  public void setTitleRes(int titleResId) {
    toolbar.setTitle(titleResId);
  }

  @Override
  public void showNotes(List<Note> noteList) {
    // The presenter hands the trash list to the adapter itself.
  }

  @Override
  public void onNoteInserted() {
    presenter.onDataChanged();
  }

  @Override
  public void onNoteUpdated(String message, final Note note) {
    // Shown after a left swipe: yes hands the note to adapter.onNoteChanged, which deletes it
    // through the repository, and no hands it to restoreNote, which also updates it in the
    // repository.
    Dialog dialog = getNotesActivity().newAlertBuilder()
            .setMessage(message)
            .setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                adapter.onNoteChanged(note);
              }
            })
            .setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                adapter.restoreNote(note);
              }
            })
            .create();
    // Not cancelable, so back or an outside tap cannot dismiss it without one of the two outcomes.
    dialog.setCancelable(false);
    dialog.show();
  }


  @Override
  public void showEmptyTrashConfirmation() {
    Dialog dialog = getNotesActivity().newAlertBuilder()
            .setMessage(R.string.alert_empty_trash)
            .setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // Deletes every note the presenter holds, then reloads the list.
                presenter.deleteNotes();
              }
            })
            .setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
              }
            })
            .create();
    dialog.show();
  }

}
