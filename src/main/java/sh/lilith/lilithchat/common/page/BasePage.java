package sh.lilith.lilithchat.common.page;

import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;

import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;

/** A list page: an optional header, which subclasses inflate from its stub, over a list. */
@InsertPageLayoutByName(value = "lilithchat_sdk_page_base_list", parent = "lilithchat_sdk_layout_content_container")
public abstract class BasePage extends ContentContainerPage implements AdapterView.OnItemClickListener {
    @InjectViewByName("lilithchat_sdk_vs_header")
    private ViewStub headerStub;
    @InjectViewByName("lilithchat_sdk_lv_list")
    private ListView listView;

    public BasePage(PageActivity activity) {
        super(activity);
        initHeader(headerStub);
        listView.setOnItemClickListener(this);
    }

    /** Called once from the constructor; the stub is left alone for a page without a header. */
    protected void initHeader(ViewStub viewStub) {
    }

    public ListView getListView() {
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
