// Stand-in for links.TextLinkClickListener of the PixlUI link-handling fork (not served by any registry).
package links;

import android.view.View;

/** Told when a link in a PixlUI EditText is tapped. */
public interface TextLinkClickListener {

    /**
     * @param view          the EditText that holds the link
     * @param clickedString the text of the link as shown, e.g. "example.com"
     * @param url           the link target, e.g. "http://example.com", "tel:123", "mailto:a@b.c"
     */
    void onTextLinkClick(View view, String clickedString, String url);
}
