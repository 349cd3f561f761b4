/*
 * Stand-in for the Paginize page library (not served by any registry): written for this project
 * with only what its pages use.
 */
package net.neevek.android.lib.paginize;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;
import net.neevek.android.lib.paginize.annotation.PageLayoutByName;

/**
 * A screen shown inside a {@link PageActivity}. Its view is built from the layout annotations of
 * its class and base classes, base first, and its annotated fields are injected after that.
 */
public abstract class Page {
    private final PageActivity pageActivity;
    private final View view;
    private Bundle bundle = new Bundle();

    public Page(PageActivity pageActivity) {
        this.pageActivity = pageActivity;

        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (Class<?> c = getClass(); c != Page.class; c = c.getSuperclass()) {
            classes.add(0, c);
        }

        View root = null;
        for (Class<?> c : classes) {
            PageLayoutByName pageLayout = c.getAnnotation(PageLayoutByName.class);
            if (pageLayout != null) {
                root = lazyInitializeLayout(resolve(pageLayout.value(), "layout"));
            }
            InsertPageLayoutByName insert = c.getAnnotation(InsertPageLayoutByName.class);
            if (insert != null) {
                ViewGroup parent = (ViewGroup) root.findViewById(resolve(insert.parent(), "id"));
                LayoutInflater.from(pageActivity).inflate(resolve(insert.value(), "layout"), parent, true);
            }
        }
        view = root;

        for (Class<?> c : classes) {
            for (Field field : c.getDeclaredFields()) {
                InjectViewByName inject = field.getAnnotation(InjectViewByName.class);
                if (inject != null) {
                    field.setAccessible(true);
                    try {
                        field.set(this, view.findViewById(resolve(inject.value(), "id")));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    private int resolve(String name, String type) {
        int id = pageActivity.getResources().getIdentifier(name, type, pageActivity.getPackageName());
        if (id == 0) {
            throw new Resources.NotFoundException(type + "/" + name);
        }
        return id;
    }

    public PageActivity getContext() {
        return pageActivity;
    }

    public View getView() {
        return view;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public View findViewById(int id) {
        return view.findViewById(id);
    }

    public View lazyInitializeLayout(int layoutResId) {
        return LayoutInflater.from(pageActivity).inflate(layoutResId, null, false);
    }

    /** Puts the page on top of its activity's page stack. */
    public void show(boolean animated) {
        pageActivity.pushPage(this);
    }

    /** Takes the page off its activity's page stack; the page under it is uncovered. */
    public void hide(boolean animated) {
        pageActivity.popPage(this);
    }

    /** Called when the page has been put on the stack, before onShown. */
    public void onShow() {
    }

    public void onShown() {
    }

    /** Called when the page above this one has been hidden; from is that page. */
    public void onUncover(Object from) {
    }

    /** Called when the page has left the stack, or its activity is destroyed. */
    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }
}
