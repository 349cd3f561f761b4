/*
 * Fetches group 100's members through GroupApi from the test server, then adds one uid that has no
 * user record. It shows SelectGroupMemberListPage over that array and checks the names shown, a
 * recycled row, selection by row tap and by checkbox, and the uids a confirm reports.
 */
package sh.lilith.lilithchat.pages.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sh.lilith.lilithchat.ChatUiFixture;
import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.TestHost;
import sh.lilith.lilithchat.common.api.GroupApi;
import sh.lilith.lilithchat.lib.network.callback.JsonCallback;

@RunWith(RobolectricTestRunner.class)
public class SelectGroupMemberListPageTest extends ChatUiFixture {
    @Test
    public void picksMembersOtherThanTheOwner() throws Exception {
        final JSONArray[] members = new JSONArray[1];
        // The callback keeps only the members array; the wait below depends on it becoming
        // non-null.
        GroupApi.getGroupMembers(100, true, new JsonCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject data, boolean fromCache, int statusCode, int code, String message) {
                members[0] = data.optJSONArray("members");
            }
        });
        TestHost.waitFor(() -> members[0] != null);
        // This uid has no user record, so its row gets an empty name.
        members[0].put(new JSONObject().put("uid", 99).put("role", 0)); // not in the user database

        final List<Long> confirmed = new ArrayList<>();
        SelectGroupMemberListPage page = new SelectGroupMemberListPage(activity, members[0]);
        page.setConfirmListener(new SelectGroupMemberListPage.OnSelectGroupMemberConfirmClickedListener() {
            @Override
            public void onSelectGroupMembers(List<Long> selectedUids) {
                confirmed.addAll(selectedUids);
            }
        });
        page.show(false);
        ListView list = (ListView) page.findViewById(R.id.lilithchat_sdk_lv_group_list);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.lilithchat_sdk_tv_contact_name)).getText().toString());
        }
        // One name per member in array order, with the added uid last and blank.
        assertEquals(Arrays.asList("Bob", "张伟", "9Lives", "bella", ""), names);
        // A blank-name row drawn into the first row's view must come out blank, not keep the old
        // name.
        View recycled = list.getAdapter().getView(4, list.getAdapter().getView(0, null, list), list);
        assertEquals("", ((TextView) recycled.findViewById(R.id.lilithchat_sdk_tv_contact_name)).getText().toString());

        assertFalse(page.getToolbar().getMenu().getItem(0).isEnabled());
        // Row 0 is tapped, row 2 is checked through its checkbox, and row 1 is tapped twice, which
        // selects it and then deselects it.
        list.performItemClick(null, 0, 0);
        list.getAdapter().getView(2, null, list).findViewById(R.id.lilithchat_sdk_cb_select_contact).performClick();
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 1, 1);
        assertTrue(page.getToolbar().getMenu().getItem(0).isEnabled());

        page.getToolbar().getMenu().performIdentifierAction(R.id.lilithchat_sdk_menu_item_confirm, 0);
        // Two uids come back in this order; row 1, tapped twice, adds none.
        assertEquals(Arrays.asList(2L, 5L), confirmed);
        assertNull(page.getView().getParent());
    }
}
