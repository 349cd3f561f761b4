/*
 * In onStart the dialog posts the current user's uid to the group.list endpoint and fills two
 * stores in step: groups keeps the raw JSON objects and adapter keeps the names shown. A click
 * maps the row position back into groups and builds a group-chat Bundle with ChatPageLauncher. It
 * then shows that chat page in pageActivity and dismisses the dialog. The Context passed in must
 * be a PageActivity, because the constructor casts it.
 */
package sh.lilith.lilithchat.pages.group;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import net.neevek.android.lib.paginize.PageActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.api.ApiCallback;
import sh.lilith.lilithchat.common.api.ApiClient;
import sh.lilith.lilithchat.common.toast.ToastHelper;
import sh.lilith.lilithchat.pages.chat.ChatPageLauncher;
import sh.lilith.lilithchat.session.SessionManager;

/**
 * Lists the signed-in user's groups from the chat server; picking one opens that group's chat
 * page in the page activity that the dialog is built with.
 */
public class GroupSelectDialog extends AppCompatDialog {
    private final PageActivity pageActivity;
    /**
     * Kept in the same order as the adapter rows, so a clicked position indexes both.
     */
    private final List<JSONObject> groups = new ArrayList<JSONObject>();
    private final ArrayAdapter<String> adapter;

    public GroupSelectDialog(Context context) {
        super(context);
        // Any context that is not a PageActivity makes this cast throw ClassCastException.
        pageActivity = (PageActivity) context;
        setTitle(R.string.lilithchat_sdk_select_group);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position matches the index in groups because both lists are appended together in
                // a single loop.
                JSONObject group = groups.get(position);
                Bundle data = ChatPageLauncher.groupChat(group.optLong("group_id"), group.optString("name"));
                ChatPageLauncher.launch(pageActivity, data).show(true);
                dismiss();
            }
        });
        setContentView(listView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        JSONObject body = new JSONObject();
        try {
            // Needs a signed-in user in SessionManager, such as the one SdkState.setup stores.
            body.put("uid", SessionManager.getInstance().getCurrentUser().uid);
        } catch (JSONException e) {
            // put with a fixed key and a long value does not fail in practice, so the checked
            // exception is rethrown unchecked instead of being declared.
            throw new IllegalArgumentException(e);
        }
        ApiClient.request("/whmp/group.list", body.toString(), new ApiCallback() {
            @Override
            public void onResponse(JSONObject json, int result, String info) {
                // On failure the dialog shows a toast and closes rather than staying open and
                // empty.
                if (result != 0) {
                    ToastHelper.show(getContext().getString(R.string.lilithchat_sdk_load_failed));
                    dismiss();
                    return;
                }
                JSONArray list = json.optJSONArray("list");
                // A missing list leaves the dialog empty. Rows are appended, never replaced.
                for (int i = 0; list != null && i < list.length(); i++) {
                    groups.add(list.optJSONObject(i));
                    adapter.add(list.optJSONObject(i).optString("name"));
                }
            }
        });
    }
}
