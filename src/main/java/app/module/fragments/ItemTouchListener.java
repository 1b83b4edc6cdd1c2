/*
 * Turns taps on RecyclerView rows into callbacks carrying the row view, its adapter position and
 * the raw event. Each event over a row is fed to a GestureDetector inside onInterceptTouchEvent,
 * and the callback fires when the detector reports the release that ends a tap. Interception is
 * refused on every path, so the RecyclerView and its rows still handle every event themselves.
 */
package app.module.fragments;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a tap on a list item with its adapter position and the event; other gestures (scroll,
 * long press, drag) pass through untouched.
 */
public class ItemTouchListener implements RecyclerView.OnItemTouchListener {

    public interface ItemClickCallback {
        void onItemClick(View view, int position, MotionEvent event);
    }

    private final ItemClickCallback callback;
    private final GestureDetector gestureDetector;

    public ItemTouchListener(Context context, ItemClickCallback callback) {
        this.callback = callback;
        // onSingleTapUp returns true, so the detector's onTouchEvent reports true on the up event
        // that completes a tap; the other gesture callbacks keep their default false.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // Events that land outside any row never reach the detector. The position passed on can be
        // RecyclerView.NO_POSITION for a row that is being removed.
        if (child != null && gestureDetector.onTouchEvent(e)) {
            callback.onItemClick(child, recyclerView.getChildAdapterPosition(child), e);
        }
        // Returning false means onTouchEvent below is never called for this listener.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
