package sh.lilith.lilithchat.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The list view of the SDK's list pages. */
public class OverScrollListView extends ListView {
    public OverScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
