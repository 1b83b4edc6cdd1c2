// Stand-in for com.neopixl.pixlui.components.edittext.EditText (PixlUI, the fork with link clicks; not served by any
// registry). Only what the app calls: the 3 constructors, g(), setOnTextLinkClickListener and clearHighlight().
package com.neopixl.pixlui.components.edittext;

import android.content.Context;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.MotionEvent;

import links.TextLinkClickListener;

public class EditText extends android.widget.EditText {

    /** The link kinds the app opens (NoteEditorPresenter.openLink): http(s), tel and mailto. */
    private static final int LINK_MASK = Linkify.WEB_URLS | Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES;

    private boolean linksEnabled;
    private TextLinkClickListener linkListener;
    private URLSpan pressedLink;

    public EditText(Context context) {
        super(context);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Turns links on: web addresses, phone numbers and e-mail addresses in the text become link spans now and
     * after every edit, and a tap on one goes to the listener set by setOnTextLinkClickListener.
     * EditNoteFragment.enableLinks calls it when the link preference is on.
     */
    public void g() {
        if (!linksEnabled) {
            linksEnabled = true;
            addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    Linkify.addLinks(s, LINK_MASK);
                }
            });
        }
        Linkify.addLinks(getText(), LINK_MASK);
    }

    public void setOnTextLinkClickListener(TextLinkClickListener listener) {
        linkListener = listener;
    }

    /** Removes the search highlight (background and font colour spans) that TextHighlighter puts on the text. */
    public void clearHighlight() {
        Editable text = getText();
        for (Object span : text.getSpans(0, text.length(), BackgroundColorSpan.class)) text.removeSpan(span);
        for (Object span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) text.removeSpan(span);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (linksEnabled && linkListener != null) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                pressedLink = linkAt(event);
            } else if (action == MotionEvent.ACTION_CANCEL) {
                pressedLink = null;
            } else if (action == MotionEvent.ACTION_UP) {
                URLSpan link = pressedLink;
                pressedLink = null;
                // A tap is a press and a release on the same link.
                if (link != null && link == linkAt(event)) {
                    Editable text = getText();
                    String clicked = text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
                    // The text field sees a cancelled touch, so it does not move the cursor for this tap.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    linkListener.onTextLinkClick(this, clicked, link.getURL());
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /** The link under the touch point, or null. */
    private URLSpan linkAt(MotionEvent event) {
        Layout layout = getLayout();
        if (layout == null) return null;
        int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
        int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
        int line = layout.getLineForVertical(y);
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return null;
        int offset = layout.getOffsetForHorizontal(line, x);
        // The nearest boundary may be the one after the tapped character: step back onto the character.
        if (offset > layout.getLineStart(line) && layout.getPrimaryHorizontal(offset) > x) offset--;
        Editable text = getText();
        for (URLSpan span : text.getSpans(offset, offset, URLSpan.class)) {
            if (text.getSpanStart(span) <= offset && offset < text.getSpanEnd(span)) return span;
        }
        return null;
    }
}
