/*
 * Stand-in for the Paginize page library (not served by any registry): written for this project
 * with only what its pages use.
 */
package net.neevek.android.lib.paginize;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts a stack of pages; only the top one is visible. Back hides the top page, and on the last
 * page finishes the activity. The stack is saved with the activity's state and rebuilt from it:
 * each page class with a (PageActivity) constructor comes back with its bundle.
 */
public abstract class PageActivity extends AppCompatActivity {
    private static final String KEY_PAGES = PageActivity.class.getName() + "_pages";

    private final List<Page> pages = new ArrayList<Page>();
    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        setContentView(container);
    }

    /** Runs after onCreate, and not for an activity that finished there. */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ArrayList<Bundle> saved = savedInstanceState.getParcelableArrayList(KEY_PAGES);
        if (saved != null) {
            for (Bundle state : saved) {
                Page page = restorePage(state);
                if (page != null) {
                    page.show(false);
                }
            }
        }
    }

    private Page restorePage(Bundle state) {
        try {
            Constructor<?> constructor = Class.forName(state.getString("class")).getDeclaredConstructor(PageActivity.class);
            constructor.setAccessible(true);
            Page page = (Page) constructor.newInstance(this);
            page.setBundle(state.getBundle("bundle"));
            page.onRestoreInstanceState(state.getBundle("state"));
            return page;
        } catch (ReflectiveOperationException e) {
            // a page that needs more than the activity to be built does not come back
            return null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<Bundle> saved = new ArrayList<Bundle>();
        for (Page page : pages) {
            Bundle state = new Bundle();
            state.putString("class", page.getClass().getName());
            state.putBundle("bundle", page.getBundle());
            Bundle pageState = new Bundle();
            page.onSaveInstanceState(pageState);
            state.putBundle("state", pageState);
            saved.add(state);
        }
        outState.putParcelableArrayList(KEY_PAGES, saved);
    }

    void pushPage(Page page) {
        if (!pages.isEmpty()) {
            pages.get(pages.size() - 1).getView().setVisibility(View.GONE);
        }
        pages.add(page);
        container.addView(page.getView());
        page.onShow();
        page.onShown();
    }

    void popPage(Page page) {
        int index = pages.indexOf(page);
        if (index < 0) {
            return;
        }
        pages.remove(index);
        container.removeView(page.getView());
        page.onDestroy();
        if (index == pages.size() && index > 0) {
            Page uncovered = pages.get(index - 1);
            uncovered.getView().setVisibility(View.VISIBLE);
            uncovered.onUncover(page);
        }
    }

    @Override
    public void onBackPressed() {
        if (pages.size() > 1) {
            pages.get(pages.size() - 1).hide(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (Page page : pages) {
            page.onDestroy();
        }
    }
}
