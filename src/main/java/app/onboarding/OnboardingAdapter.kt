/*
 * Builds pager pages on demand from the pages list. Each page view is inflated, filled from its
 * OnboardingPage and added to the container. That same view is returned as the page's key, which
 * isViewFromObject and destroyItem rely on.
 */
package app.onboarding

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import ru.talrefen.protectednotes.R

/** Shows one [OnboardingPage] per pager page; on a non-default (dark) background the text is white. */
class OnboardingAdapter(
    private val context: Context,
    private val pages: List<OnboardingPage>,
    private val isNonDefaultTheme: Boolean
) : PagerAdapter() {

    override fun getCount() = pages.size

    /**
     * The key returned by instantiateItem is the view itself, so identity is the whole test.
     */
    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = pages[position]
        // attachToRoot is false because the view is added by hand further down; it must be both
        // added and returned.
        val view = LayoutInflater.from(context).inflate(R.layout.item_onboarding_page, container, false)
        view.findViewById<ImageView>(R.id.page_icon).setImageResource(page.icon)
        val title = view.findViewById<TextView>(R.id.page_title)
        val text = view.findViewById<TextView>(R.id.page_text)
        title.text = page.title
        text.text = page.text
        // On the default theme the layout's own text colours stay as they are.
        if (isNonDefaultTheme) {
            title.setTextColor(Color.WHITE)
            text.setTextColor(Color.WHITE)
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        // The item is the view instantiateItem returned, so the cast holds.
        container.removeView(item as View)
    }
}
