/*
 * Shows the first-run tutorial as a five-page swipe pager with a dot indicator, and records how
 * far the user has progressed. When the skip button is pressed, it saves that page, marks the
 * tutorial completed, starts the protection screen and finishes itself. Views are looked up
 * through a small per-id cache that this activity shares with its setup code.
 */
package ru.talrefen.protectednotes.module.tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.ViewIds;
import ru.talrefen.protectednotes.module.BaseActivity;
import ru.talrefen.protectednotes.module.protection.ProtectionActivity;

public final class TutorialActivity extends BaseActivity {

    /**
     * Furthest page reached, starting at 0. It only ever grows, by one per forward selection.
     */
    private int currentPage = 0;
    /**
     * Created lazily on the first lookup.
     */
    private HashMap<Integer, View> viewCache;

    // -----------------------------------------------------------------------------------------
    //                                          Launcher
    // -----------------------------------------------------------------------------------------

    public static final class Launcher {

        private Launcher() {
        }

        public Intent createIntent(Context context) {
            return new Intent(context, TutorialActivity.class);
        }
    }

    public static final Launcher launcher = new Launcher();

    // -----------------------------------------------------------------------------------------
    //                                          Activity
    // -----------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        setupPager();
    }

    @Override
    protected boolean requiresProtection() {
        return false;
    }

    @Override
    protected boolean allowsBackNavigation() {
        return true;
    }

    // Looks a view up once and caches it by id
    public View findViewCached(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        // A missing view is stored as null, so its id is searched again on the next call rather
        // than being cached as absent.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    // -----------------------------------------------------------------------------------------
    //                                          Init
    // -----------------------------------------------------------------------------------------

    private void setupPager() {
        ViewPager pager = (ViewPager) findViewCached(ViewIds.id.pagerTutorial);
        // The adapter receives the fixed list of five pages built below.
        pager.setAdapter(new TutorialPagerAdapter(this, createTutorialPages()));

        CircleIndicator indicator = (CircleIndicator) findViewCached(ViewIds.id.pagerIndicator);
        // The indicator is bound to the same cached pager, so its dots follow the pager's pages.
        indicator.setViewPager((ViewPager) findViewCached(ViewIds.id.pagerTutorial));

        ((ViewPager) findViewCached(ViewIds.id.pagerTutorial)).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int
                    positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Going back does not lower the count. For example, swiping 0 to 1 to 2 gives 2,
                // returning to 1 leaves 2, and going forward to 2 again leaves 2 because 2 > 2 is
                // false.
                if (position > currentPage) currentPage++;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        ((Button) findViewCached(ViewIds.id.btnSkipTutorial)).setOnClickListener(v -> {
            // Saves the furthest page index reached before leaving the tutorial.
            settingsStore.setTutorialPage(currentPage);
            openProtection();
        });
    }

    // -----------------------------------------------------------------------------------------
    //                                          Internal
    // -----------------------------------------------------------------------------------------

    private List<TutorialPage> createTutorialPages() {
        // Page i takes element i of both the title and description arrays. Each array must
        // therefore hold at least five entries, or indexing throws ArrayIndexOutOfBoundsException.
        // The list order is the order in which the pages are shown.
        return Arrays.asList(
                new TutorialPage(R.drawable.ic_app_logo_borders,
                        getResources().getStringArray(R.array.tutorial_titles)[0],
                        getResources().getStringArray(R.array.tutorial_descriptions)[0]),
                new TutorialPage(R.drawable.ic_tutorial_protection,
                        getResources().getStringArray(R.array.tutorial_titles)[1],
                        getResources().getStringArray(R.array.tutorial_descriptions)[1]),
                new TutorialPage(R.drawable.ic_tutorial_structure_notes,
                        getResources().getStringArray(R.array.tutorial_titles)[2],
                        getResources().getStringArray(R.array.tutorial_descriptions)[2]),
                new TutorialPage(R.drawable.ic_tutorial_documents,
                        getResources().getStringArray(R.array.tutorial_titles)[3],
                        getResources().getStringArray(R.array.tutorial_descriptions)[3]),
                new TutorialPage(R.drawable.ic_tutorial_google_drive,
                        getResources().getStringArray(R.array.tutorial_titles)[4],
                        getResources().getStringArray(R.array.tutorial_descriptions)[4])
        );
    }

    private void openProtection() {
        // The tutorial is marked completed before the next screen is opened.
        tutorialHelper.markCompleted();

        startActivity(ProtectionActivity.createIntent(this));
        // Finishing removes the tutorial from the task, so pressing back on the protection screen
        // does not return here.
        finish();
    }

}
