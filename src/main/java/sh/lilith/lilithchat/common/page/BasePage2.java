/*
 * Routes toolbar menu clicks to the onConfirmMenuItemClicked hook and exposes the parent's
 * loading, content and load-failed switches under other names.
 */
package sh.lilith.lilithchat.common.page;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.neevek.android.lib.paginize.PageActivity;

import sh.lilith.lilithchat.R;

/** A content page whose toolbar menu holds a confirm item. */
public abstract class BasePage2 extends ContentContainerPage {
    public BasePage2(PageActivity activity) {
        super(activity);
        getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the confirm item's id reaches the hook; every other item reports the click
                // as unhandled.
                return item.getItemId() == R.id.lilithchat_sdk_menu_item_confirm && onConfirmMenuItemClicked(item);
            }
        });
    }

    public void setMenuResource(int menuResId) {
        // Clearing first makes repeated calls replace the menu instead of appending to it.
        getToolbar().getMenu().clear();
        getToolbar().inflateMenu(menuResId);
    }

    /** @return whether the click was handled */
    protected boolean onConfirmMenuItemClicked(MenuItem item) {
        return false;
    }

    public void showLoadingView() {
        showLoading();
    }

    public void showContentView() {
        showContent();
    }

    public void showErrorView() {
        showLoadFailed();
    }
}
