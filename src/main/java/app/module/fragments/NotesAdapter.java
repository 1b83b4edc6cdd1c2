/*
 * Abstract RecyclerView adapter that shows notes as rectangular or grid cards or as header rows,
 * with search filtering, drag reordering and swipe removal with undo. setAllNotes fills allNotes
 * with the full set; applyFilter rebuilds notes from it, and binding, counting, moving and
 * removing all work on notes. Each card bind reads AppPreferences for text size, theme, preview
 * and protection, and loads the note's last image off the main thread through
 * EncryptedImageRepository with RxJava, disposing any earlier load on the same holder. Moves set a
 * pending flag that commitPendingChanges flushes through setNotesInternal, and removeItem records
 * its index so restoreNote can undo it.
 */
package app.module.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.custom.RowLayout;

import app.analytics.AppPreferences;
import app.analytics.EventTracker;
import app.analytics.NotesDbHelper;
import app.attrs.SchedulersFactory;
import app.model2.FlagSet;
import app.model2.ItemRecord;
import app.model2.Note;
import app.util.ColorPalette;
import app.util.DateTimeUtils;
import app.util.DeviceInfo;
import app.util.EncryptedImageRepository;
import app.util.TextHighlighter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

public abstract class NotesAdapter extends RecyclerView.Adapter implements NoteAdapterActions {
    private static final String TAG = "TAGGG : " + NotesAdapter.class.getSimpleName();

    /**
     * Set by moveItem and cleared by commitPendingChanges, so setNotesInternal runs only after at
     * least one move since the last commit.
     */
    private boolean pendingChanges = false;

    // notes currently shown in the list
    protected List<Note> notes = new ArrayList<>();
    // notes from the whole collection
    protected List<Note> allNotes = new ArrayList<>();

    protected Resources resources;

    /**
     * Stored lowercased by applyFilter and handed to the text formatter on every bind; it stays
     * empty until a filter is applied.
     */
    private String searchQuery = "";

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder made by onCreateViewHolder extends BaseViewHolder, so this cast holds.
        bindViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The default label shares the case 1 body, so any type other than 0 or 2 inflates the
        // grid layout; for example, type 5 gets item_note_layout_grid.
        switch (viewType) {
            case 0:
                return new NoteViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_note_layout_rectangular, parent, false));
            default:
            case 1:
                return new NoteViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_note_layout_grid, parent, false));
            case 2:
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.header_pinned_item_stub, parent, false));
        }
    }

    public void bindViewHolder(final BaseViewHolder holder, int position) {
        // Header rows also take a Note from notes; bindHeader shows that note's content as the
        // header text.
        Note note = notes.get(position);

        if (holder instanceof NoteViewHolder) {
            NoteViewHolder noteViewHolder = (NoteViewHolder) holder;
            bindNoteText(note, noteViewHolder);

            bindTitleAndText(note, noteViewHolder);

            bindImage(note, noteViewHolder, position);

            bindLabels(note, noteViewHolder);

            applyCardBackground(noteViewHolder, note.getColor());

            // The outline shadow color setters exist only from API 28, so older devices keep their
            // default shadows.
            if (DeviceInfo.isAtLeastSdk28()) {
                applyShadowColors(noteViewHolder);
            }

            ((NoteViewHolder) holder).container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemLongClick(holder);
                    return false;
                }
            });
        } else if (holder instanceof HeaderViewHolder) {
            bindHeader(note, (HeaderViewHolder) holder);
        }
    }

    private void bindHeader(Note note, HeaderViewHolder holder) {
        holder.headerView.setText(note.getContent());
    }

    private void bindNoteText(Note note, NoteViewHolder holder) {
        String title = note.getTitle();
        // Size comes from settings at bind time, so a changed preference shows on the next rebind.
        holder.titleView.setTextSize(settings.getNoteTextSizeValue());
        holder.titleView.setText(textFormatter.buildPlainText(note, searchQuery));
        // An empty title hides the title view with GONE, so the card has no blank title row.
        holder.titleView.setVisibility(title.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void bindTitleAndText(Note note, NoteViewHolder holder) {
        holder.textView.setTextSize(settings.getNoteTextSizeValue());
        String originalText;
        // Protected notes bind empty body text; for example, a hidden note with a title ends with
        // its text view GONE, while one without a title shows a single empty line.
        if (isHiddenNote(note)) {
            originalText = "";
            holder.textView.setText("");
        } else {
            originalText = note.getContent();
            holder.textView.setText(textFormatter.buildItemText(note, searchQuery));
        }

        // With preview on, text shows up to 7 lines; a note without a title shows one line even
        // with preview off.
        if (originalText.length() > 0 && showPreview) {
            holder.textView.setVisibility(View.VISIBLE);
            holder.textView.setMaxLines(7);
        } else if (note.getTitle().length() == 0) {
            holder.textView.setVisibility(View.VISIBLE);
            holder.textView.setMaxLines(1);
        } else {
            holder.textView.setVisibility(View.GONE);
        }

        // layoutMode is fixed in the constructor, so this color follows the theme set at that
        // time, whereas isLargeLayout reads the setting on every call.
        if (layoutMode == 1) {
            holder.textView.setTextColor(resources.getColor(R.color.gray_hint_dark));
        } else {
            holder.textView.setTextColor(resources.getColor(R.color.black3));
        }

        // The pin icon shows only for pinned notes when displayMode is 1; SwipeActionCallback
        // reads this visibility to keep pinned notes from being dragged.
        if (displayMode == 1) {
            if (note.isPinned()) {
                holder.pinIcon.setVisibility(View.VISIBLE);
            } else {
                holder.pinIcon.setVisibility(View.GONE);
            }
        } else {
            holder.pinIcon.setVisibility(View.GONE);
        }
    }

    private void bindImage(Note note, NoteViewHolder holder, int position) {
        // A recycled holder may still have a load running for its previous note; disposing it
        // keeps that result from reaching this holder.
        if (holder.imageRequest != null) {
            holder.imageRequest.dispose();
            holder.imageRequest = null;
        }
        // The image card appears only when the note has images, preview is on and protection is
        // not hiding the note.
        if (note.hasImages() && showPreview && !isHiddenNote(note)) {
            holder.cardView.setVisibility(View.VISIBLE);

            // Type 0 sizes the image by the fixed header_image_width dimension and type 1 by the
            // measured card width; any other type leaves the card visible without starting a load.
            switch (getItemViewType(position)) {
                case 0:
                    loadDefaultImage(note, holder);
                    break;
                case 1:
                    loadImageWhenLaidOut(note, holder);
                    break;
            }
        } else {
            holder.cardView.setVisibility(View.GONE);
        }
    }

    private void bindLabels(Note note, NoteViewHolder holder) {
        // Holders are reused, so views added by an earlier bind are removed first.
        holder.labelsLayout.removeAllViews();
        if (note.hasReminder() || note.isInFolder() || note.hasLabels()) {
            holder.labelsLayout.setVisibility(View.VISIBLE);
        } else {
            holder.labelsLayout.setVisibility(View.GONE);
        }

        // With preview off the layout can still be visible for a note with labels, a reminder or a
        // folder, but it gets no children.
        if (!showPreview) return;

        if (note.hasLabels()) {
            // Children are added in a fixed order: the label count first, then the reminder, then
            // one view per label.
            holder.labelsLayout.addView(ColorPalette.inflateCountView(context, note.getLabels().size()));
        }

        if (note.hasReminder()) {
            holder.labelsLayout.addView(ColorPalette.buildReminderView(context, note.getReminder(),
                    settings.is24HoursTime(), false, isLargeLayout(), () -> null));
        }

        List<ItemRecord> labels = note.getLabels();
        for (ItemRecord record : labels) {
            holder.labelsLayout.addView(
                    ColorPalette.buildLabelView(context, record, note.getColor() != -1, isLargeLayout(), () -> null));
        }
    }

    private void applyCardBackground(NoteViewHolder holder, int color) {
        // Mutated so that each item recolors its own copy of the drawable.
        LayerDrawable backgroundDrawable = (LayerDrawable) context.getResources()
                .getDrawable(R.drawable.gradient_radial_circle).mutate();
        GradientDrawable layer = (GradientDrawable) backgroundDrawable.findDrawableByLayerId(R.id.oval_shape);

        // When isLargeLayout holds, color 0 becomes white and any other color is used as is;
        // otherwise the color goes through DateTimeUtils.blendColor with the resources.
        if (isLargeLayout()) {
            layer.setColor(color == 0 ? Color.WHITE : color);
        } else {
            layer.setColor(DateTimeUtils.blendColor(color, resources));
        }
        holder.container.setBackgroundDrawable(backgroundDrawable);
    }

    /**
     * Weight of black when the constructor blends the background color into shadowColor.
     */
    private static final float SHADOW_COLOR_RATIO = 0.45f;

    private void applyShadowColors(NoteViewHolder holder) {
        if (isLargeLayout()) {
            holder.container.setOutlineAmbientShadowColor(shadowColor);
            holder.container.setOutlineSpotShadowColor(shadowColor);
        } else {
            holder.container.setOutlineAmbientShadowColor(Color.BLACK);
            holder.container.setOutlineSpotShadowColor(Color.BLACK);
        }
    }

    /**
     * Computed once in the constructor and used only in the isLargeLayout branch of
     * applyShadowColors.
     */
    private final int shadowColor;

    private boolean isLargeLayout() {
        // True for any theme value other than 1, the same test as
        // BaseNotesFragment.applyListBackground.
        return settings.getAppTheme() != 1;
    }

    protected EventTracker settingsRef;
    protected final NoteListUi listener;
    private NotesDbHelper preferencesRef;
    protected Context context;
    private SchedulersFactory imageRequester;

    protected AppPreferences settings;
    private EncryptedImageRepository bitmapLoader;
    private TextHighlighter textFormatter;

    private final int layoutMode;
    private int displayMode;

    @Override
    public int getItemCount() {
        return notes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // -1 means not read yet: the first call caches settings.getNotesViewType and later calls
        // return that value until setViewType replaces it. Every position gets the same type here.
        if (viewType == -1) {
            viewType = settings.getNotesViewType();
        }
        return viewType;
    }

    public void setAllNotes(List<Note> list) {
        // Both lists are cleared and refilled with the same elements, and null leaves both empty;
        // the caller's list object is not kept. searchQuery is not reset, so binds still pass the
        // last query to the formatter while notes shows the unfiltered set.
        notes.clear();
        allNotes.clear();
        if (list != null) {
            notes.addAll(list);
            allNotes.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void setNotesInternal(List<Note> newNotes) {
    }

    public void onNoteChanged(Note note) {
    }

    private boolean isHiddenNote(Note note) {
        // All three must hold: the note's own flag, selective protection mode and protection
        // enabled.
        return note.isSelectiveProtection() && settings.isSelectiveProtectionMode() && settings.isProtectionEnabled();
    }

    public class NoteViewHolder extends BaseViewHolder {
        public ViewGroup container;
        public TextView titleView;
        public TextView textView;
        public CardView cardView;
        public ImageView imageView;
        public RowLayout labelsLayout;
        public ImageView pinIcon;
        /**
         * The current image load for this holder; bindImage and loadNoteImage dispose it before
         * starting another.
         */
        private Disposable imageRequest;

        public NoteViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            titleView = v.findViewById(R.id.note_title);
            textView = v.findViewById(R.id.note_text);
            cardView = v.findViewById(R.id.card_view_image_header);
            imageView = v.findViewById(R.id.image_view_header);
            pinIcon = v.findViewById(R.id.pin_icon);
            labelsLayout = v.findViewById(R.id.labels_layout);
        }
    }

    public class HeaderViewHolder extends BaseViewHolder {
        public TextView headerView;

        public HeaderViewHolder(View v) {
            super(v);
            headerView = v.findViewById(R.id.header_title);
        }
    }

    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    private int viewType = -1;
    /**
     * Initialised from settings.isShowContent in the constructor and changed later only through
     * setShowPreview.
     */
    private boolean showPreview;

    public void setShowPreview(boolean showPreview) {
        this.showPreview = showPreview;
        // Every row is rebound because image visibility, text line limits and label children all
        // depend on showPreview.
        loadDimensions();
        notifyDataSetChanged();
    }

    public void setViewType(int viewType) {
        // No notify is sent, so rows already created keep their layout until the adapter is
        // refreshed.
        this.viewType = viewType;
    }

    public void restoreNote(Note note) {
        // insertPosition comes from the latest removeItem, so only the most recent removal returns
        // to its old place; removing index 3 and then undoing inserts at 3 and tells the listener.
        notes.add(insertPosition, note);
        notifyItemInserted(insertPosition);
        listener.onNoteInserted();
    }

    @Override
    public void commitPendingChanges() {
        // setNotesInternal receives the live notes list, and the flag is cleared whether or not a
        // move happened.
        if (pendingChanges) {
            setNotesInternal(notes);
        }
        pendingChanges = false;
    }

    private int sideMargin;
    /**
     * Written only by removeItem and read by restoreNote.
     */
    private int insertPosition;

    @Override
    public Note removeItem(int position, boolean withSwipe) {
        // Announces the removal, removes the note, and keeps its index so the undo snackbar can
        // reinsert it.
        notifyItemRemoved(position);

        final Note item = notes.remove(position);
        insertPosition = position;
        return item;
    }

    @Override
    public boolean moveItem(int fromPosition, int toPosition) {

        // Adjacent swaps shift the items in between instead of exchanging the two ends: moving 1
        // to 4 in [a,b,c,d,e] gives [a,c,d,e,b].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(notes, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(notes, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        pendingChanges = true;

        // a manual move switches the list to manual ordering
        if (settings.getNotesSortType() != 0) {
            settings.setNotesSortType(0);
            listener.onOrderChanged();
        }

        // Always reports success to the caller.
        return true;
    }

    private void loadDimensions() {
        sideMargin = resources.getDimensionPixelOffset(R.dimen.card_view_side_margin);
    }

    public NotesAdapter(Context context, AppPreferences settings, NotesDbHelper preferences, EncryptedImageRepository imageLoader,
                        TextHighlighter formatter, SchedulersFactory imageRequester, NoteListUi callback,
                        EventTracker settingAccess, int displayMode) {
        // showPreview and layoutMode are taken from settings at this point, and displayMode
        // decides whether pin icons can show.
        this.context = context;
        listener = callback;
        settingsRef = settingAccess;
        this.settings = settings;
        preferencesRef = preferences;
        bitmapLoader = imageLoader;
        textFormatter = formatter;
        this.imageRequester = imageRequester;
        resources = context.getResources();
        showPreview = settings.isShowContent();
        layoutMode = settings.getAppTheme();
        shadowColor = ColorPalette.blendColors(ColorPalette.getBackgroundColor(context), Color.BLACK, SHADOW_COLOR_RATIO);

        this.displayMode = displayMode;

        loadDimensions();
    }

    private void loadImageWhenLaidOut(Note note, NoteViewHolder holder) {
        // imageRatio is shared by all holders: the first grid bind waits for layout and measures
        // it, and later binds reuse that width at once.
        if (imageRatio == 0) {
            holder.container.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself first so it runs once; otherwise each
                            // later layout pass would start another load.
                            holder.container.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // For example, a container 1080 px wide with sideMargin 24 gives an
                            // image size of 1032.
                            imageRatio = getCardWidth(holder);
                            loadNoteImage(note, imageRatio, holder);
                        }
                    });
        } else {
            loadNoteImage(note, imageRatio, holder);
        }
    }

    private void loadDefaultImage(Note note, NoteViewHolder holder) {
        float size = getImageWidth();
        loadNoteImage(note, size, holder);
    }

    private void loadNoteImage(Note note, float size, NoteViewHolder holder) {
        final String imagePath = getLastImagePath(note);
        if (holder.imageRequest != null) {
            holder.imageRequest.dispose();
        }
        // Decoding runs on the io scheduler and the bitmap is set on the main thread; errors are
        // only logged.
        holder.imageRequest = createBitmapRequest(imagePath, size)
                .subscribeOn(imageRequester.io())
                .observeOn(imageRequester.mainThread())
                .subscribe(bitmap -> holder.imageView.setImageBitmap(bitmap),
                        e -> Log.w(TAG, "Error loading bitmap: " + e.getMessage()));
    }

    private Observable<Bitmap> createBitmapRequest(String imagePath, final float size) {
        // Emits at most one bitmap; a null result from the repository becomes an error, so the
        // subscriber logs "Bitmap is null" and sets nothing.
        return Observable.create(new io.reactivex.ObservableOnSubscribe<Bitmap>() {
            public void emitBitmap(ObservableEmitter<Bitmap> e) {
                Bitmap bitmap = loadBitmap(imagePath, size);
                if (bitmap == null) {
                    Throwable throwable = new RuntimeException("Bitmap is null");
                    e.onError(throwable);
                } else {
                    e.onNext(bitmap);
                    e.onComplete();
                }
            }

            @Override
            public void subscribe(ObservableEmitter<Bitmap> subscriber) {
                emitBitmap(subscriber);
            }
        });
    }

    /**
     * Holds a width in pixels despite its name; 0 means no card has been measured yet.
     */
    private float imageRatio = 0;

    private float getCardWidth(NoteViewHolder holder) {
        return holder.container.getWidth() - sideMargin * 2;
    }

    private float getImageWidth() {
        return resources.getDimensionPixelSize(R.dimen.header_image_width);
    }

    private String getLastImagePath(Note note) {
        List<String> images = note.getImageIds();
        // An empty list would throw IndexOutOfBoundsException; bindImage calls this only after
        // hasImages.
        return images.get(images.size() - 1);
    }

    private Bitmap loadBitmap(String imagePath, float size) {
        final int divider = 2;
        return bitmapLoader.loadBitmap(imagePath, size, divider);
    }

    public void applyFilter(String query, FlagSet flagSet) {
        // query must be non-null; it is lowercased once so filterNotes and the formatter both see
        // that form.
        searchQuery = query.toLowerCase();

        notes.clear();
        // Each call starts again from allNotes, so successive filters replace rather than narrow
        // each other.
        if (searchQuery.length() == 0) {
            notes.addAll(allNotes);
        } else {
            filterNotes(searchQuery);
        }

        // Flag three drops checklists and flag four keeps only checklists; with both set the list
        // ends empty.
        if (flagSet != null) {
            if (flagSet.getFirst()) {
                // Flag one keeps only notes with images and flag two only notes with labels; each
                // step narrows the result before it, so both set leave notes having images and
                // labels.
                removeNonImageNotes();
            }
            if (flagSet.getSecond()) {
                removeNonLabelNotes();
            }
            if (flagSet.getThird()) {
                removeArchivedNotes();
            }
            if (flagSet.getFourth()) {
                removeNonArchivedNotes();
            }
        }

        notifyDataSetChanged();
    }

    private void filterNotes(String filterText) {
        for (Note note : allNotes) {
            if (note.matchesQuery(filterText)) {
                notes.add(note);
            }
        }
    }

    private void removeNonArchivedNotes() {
        // ListIterator.remove deletes while iterating without ConcurrentModificationException;
        // this pass keeps only checklist notes.
        ListIterator<Note> iterator = notes.listIterator();
        while (iterator.hasNext()) {
            Note note = iterator.next();
            if (!note.isChecklist()) {
                iterator.remove();
            }
        }
    }

    private void removeNonImageNotes() {
        // Keeps only notes that have images.
        ListIterator<Note> iterator = notes.listIterator();
        while (iterator.hasNext()) {
            Note note = iterator.next();
            if (!note.hasImages()) {
                iterator.remove();
            }
        }
    }

    private void removeNonLabelNotes() {
        // Keeps only notes that have labels.
        ListIterator<Note> iterator = notes.listIterator();
        while (iterator.hasNext()) {
            Note note = iterator.next();
            if (!note.hasLabels()) {
                iterator.remove();
            }
        }
    }

    private void removeArchivedNotes() {
        // Drops checklist notes and keeps the rest.
        ListIterator<Note> iterator = notes.listIterator();
        while (iterator.hasNext()) {
            Note note = iterator.next();
            if (note.isChecklist()) {
                iterator.remove();
            }
        }
    }

    public List<Note> getNotes() {
        // Returns the live list, so a caller's changes alter what the adapter shows without any
        // notify.
        return notes;
    }
}
