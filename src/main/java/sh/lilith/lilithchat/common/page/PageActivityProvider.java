package sh.lilith.lilithchat.common.page;

import net.neevek.android.lib.paginize.PageActivity;

/** An activity that hosts the SDK's pages. */
public interface PageActivityProvider {
    PageActivity getPageActivity();
}
