/*
 * ItemTouchHelper callback that turns gestures on the notes list into NoteAdapterActions calls: a
 * swipe removes the item, a drag moves it, and every gesture state change commits pending moves.
 * Subclasses supply the visible reactions through onSwipeFinished, setSwipeActive and
 * showSwipeBackground. onChildDraw keeps the latest swipe offset so onSwiped can report its
 * direction, and canSwipe blocks the background colors for 300 ms after each swipe. Movement flags
 * depend on the holder type, the pin icon and the layout manager.
 */
package app.module.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.analytics.AppPreferences;

import ru.talrefen.protectednotes.R;

public abstract class SwipeActionCallback extends ItemTouchHelper.Callback {

    private final NoteAdapterActions actions;
    /**
     * colorLeft (green_done) is shown for dX above 20 and colorRight (red_todo) for dX below -20.
     */
    private final int colorLeft;
    private final int colorRight;
    /**
     * Last horizontal offset drawn during a swipe; its sign at onSwiped tells removeItem which way
     * the item went.
     */
    private int swipeOffset;
    /**
     * Taken from the supportDragging argument; it enables long-press drag and also gates the swipe
     * background colors.
     */
    private boolean swipeEnabled;
    private boolean leftSwipeEnabled;

    private RecyclerView.ViewHolder swipedViewHolder;

    /**
     * False for 300 ms after each swipe; meanwhile onChildDraw still moves the item but shows no
     * background color.
     */
    private boolean canSwipe = true;

    private Context context;
    private AppPreferences settings;

    public abstract void onSwipeFinished();

    public abstract void setSwipeActive(boolean active);

    public abstract void showSwipeBackground(int color);

    public SwipeActionCallback(Context context, AppPreferences settings, NoteAdapterActions adapter,
                               boolean supportDragging, boolean visibleLeft) {
        actions = adapter;
        swipeEnabled = supportDragging;
        leftSwipeEnabled = visibleLeft;
        this.context = context;
        this.settings = settings;

        colorRight = context.getResources().getColor(R.color.red_todo);
        colorLeft = this.context.getResources().getColor(R.color.green_done);
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        // withSwipe is true when the last offset was positive, that is, swiped toward the right.
        actions.removeItem(position, (swipeOffset > 0));
        onSwipeFinished();
        canSwipe = false;

        // The no-argument Handler posts to the calling thread's looper, here the main thread that
        // ItemTouchHelper calls onSwiped on.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                canSwipe = true;
            }
        }, 300);
    }

    /**
     * Swiping a note away follows the swipe-to-delete preference.
     */
    @Override
    public boolean isItemViewSwipeEnabled() {
        return settings.isSwipeToDeleteEnabled();
    }

    /**
     * Long press starts a drag only with the constructor flag; the notes list starts its drags
     * itself from the item's long click.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return swipeEnabled;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {

        // Rejects moves between different view types, such as a note dropped on a header row;
        // returning false leaves the adapter unchanged.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // Returning true makes ItemTouchHelper treat the holder as moved to the target's position.
        actions.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        // The idle state arrives when a drag or swipe ends.
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            setSwipeActive(false);
        }

        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            swipedViewHolder = viewHolder;
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_fast);
            viewHolder.itemView.startAnimation(animation);

            // The flags make the haptic pulse play even when the view or system haptic settings
            // turn it off.
            viewHolder.itemView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                    | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            setSwipeActive(true);
        }
        // Runs on every state change, so moves collected during a drag are flushed once it drops
        // back to idle.
        actions.commitPendingChanges();

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Restores full opacity once the gesture ends, before the view is reused.
        viewHolder.itemView.setAlpha(1.0f);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        if (viewHolder instanceof NotesAdapter.NoteViewHolder) {
            // pinned notes can be swiped but not dragged
            if (((NotesAdapter.NoteViewHolder) viewHolder).pinIcon.getVisibility() == View.VISIBLE) {
                return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
            }

            int dragFlags;
            int swipeFlags;

            // Staggered grid items can be dragged in four directions and list items only up and
            // down; both layouts allow swiping either way.
            if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            } else {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            }
            return makeMovementFlags(dragFlags, swipeFlags);

        } else {
            // Holders other than NoteViewHolder, such as headers, can be neither dragged nor
            // swiped.
            return makeMovementFlags(0, 0);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // During a swipe the item is translated by hand instead of through super.onChildDraw.
            swipeOffset = (int) dX;
            viewHolder.itemView.setTranslationX(dX);

            // For example, dX 35 shows colorLeft, dX -50 shows colorRight and dX 10 passes -1 for
            // the dead zone between -20 and 20.
            if (swipeEnabled && canSwipe) {
                if (dX > 20) {
                    showSwipeBackground(colorLeft);
                } else if (dX < -20) {
                    showSwipeBackground(colorRight);
                } else {
                    showSwipeBackground(-1);
                }
            }
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
