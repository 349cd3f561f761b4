package sh.lilith.lilithchat.common.page;

import android.support.v7.widget.Toolbar;
import android.view.View;

import net.neevek.android.lib.paginize.Page;
import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.PageLayoutByName;

/**
 * A page with a toolbar over a content container, into which subclasses insert their layout, and a
 * loading and a load-failed view in its place; the load-failed view's retry calls
 * onReloadRequested.
 */
@PageLayoutByName("lilithchat_sdk_page_content_container")
public abstract class ContentContainerPage extends Page {
    @InjectViewByName("lilithchat_sdk_toolbar")
    private Toolbar toolbar;
    @InjectViewByName("lilithchat_sdk_layout_content_container")
    private View contentView;
    @InjectViewByName("lilithchat_sdk_pb_loading")
    private View loadingView;
    @InjectViewByName("lilithchat_sdk_layout_load_failed")
    private View loadFailedView;
    @InjectViewByName("lilithchat_sdk_btn_retry")
    private View retryButton;

    public ContentContainerPage(PageActivity activity) {
        super(activity);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReloadRequested();
            }
        });
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setTitle(CharSequence title) {
        toolbar.setTitle(title);
    }

    public void showLoading() {
        showOnly(loadingView);
    }

    public void showLoadFailed() {
        showOnly(loadFailedView);
    }

    public void showContent() {
        showOnly(contentView);
    }

    private void showOnly(View shown) {
        for (View view : new View[]{contentView, loadingView, loadFailedView}) {
            view.setVisibility(view == shown ? View.VISIBLE : View.GONE);
        }
    }

    /** @return whether the page handled the reload itself */
    protected boolean onReloadRequested() {
        return false;
    }

    public void closePage() {
        hide(true);
    }
}
