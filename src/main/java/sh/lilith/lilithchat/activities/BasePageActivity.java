package sh.lilith.lilithchat.activities;

import net.neevek.android.lib.paginize.PageActivity;

/** Base of the SDK's activities that host a stack of pages. */
public abstract class BasePageActivity extends PageActivity {
}
