/*
 * Shows SelectContactListPage with contacts and groups from the test server. Tests check the
 * sectioned list, selection capped by a count, a row that cannot be picked and one that is always
 * picked, the alphabetical side index, and opening a group's chat from a dialog. A third test
 * checks recovery after the server was down. With true as its flag, the page adds a group row at
 * the top of the list.
 */
package sh.lilith.lilithchat.pages.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import chatserver.ChatServer;
import sh.lilith.lilithchat.ChatUiFixture;
import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.TestHost;
import sh.lilith.lilithchat.lib.ui.SideBar;
import sh.lilith.lilithchat.pojo.ContactItem;

@RunWith(RobolectricTestRunner.class)
public class SelectContactListPageTest extends ChatUiFixture {
    private static ListView list(SelectContactListPage page) {
        return (ListView) page.findViewById(R.id.lilithchat_sdk_lv_contact_list);
    }

    private static boolean confirmEnabled(SelectContactListPage page) {
        // The confirm action is taken as the toolbar's first menu item.
        return page.getToolbar().getMenu().getItem(0).isEnabled();
    }

    private static boolean checked(View row) {
        return ((CheckBox) row.findViewById(R.id.lilithchat_sdk_cb_select_contact)).isChecked();
    }

    @Test
    public void picksContactsUpToTheCountAndConfirms() throws Exception {
        final List<ContactItem> confirmed = new ArrayList<>();
        SelectContactListPage page = new SelectContactListPage(activity, false, 2, Arrays.asList(4L), Arrays.asList(5L));
        page.setConfirmListener(new SelectContactListPage.OnSelectContactConfirmClickedListener() {
            @Override
            public void onConfirmClicked(List<ContactItem> contacts) {
                confirmed.addAll(contacts);
            }
        });
        page.show(false);
        final ListView list = list(page);
        TestHost.waitFor(() -> list.getCount() == 5);

        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built fresh with no recycled view, so the header it shows belongs to it
            // alone. Only the first row of a letter shows one: "B Bob;bella;".
            View row = list.getAdapter().getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.lilithchat_sdk_tv_contact_item_header);
            rows.append(header.getVisibility() == View.VISIBLE ? header.getText() + " " : "")
                    .append(((ContactItem) list.getItemAtPosition(i)).nickname).append(';');
        }
        assertEquals("B Bob;bella;L 李娜;Z 张伟;# 9Lives;", rows.toString());

        // Nothing is chosen yet, so confirm is off.
        assertFalse(confirmEnabled(page));
        list.performItemClick(null, 0, 0);
        assertTrue(confirmEnabled(page)); // one of at most two
        list.performItemClick(null, 2, 2); // 李娜 is disabled
        // The tap on the disabled row changed nothing; its status stays DISABLED.
        assertEquals(ContactItem.ContactStatus.DISABLED, ((ContactItem) list.getItemAtPosition(2)).status);
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 3, 3); // a third is past the count
        // With rows 0 and 1 chosen, the cap of two is reached, so the tap on row 3 is refused and
        // it stays NORMAL.
        assertEquals(ContactItem.ContactStatus.NORMAL, ((ContactItem) list.getItemAtPosition(3)).status);
        assertTrue(confirmEnabled(page));

        // disabled rows drawn into recycled ones: 李娜 is left out, 9Lives always in
        View bobRow = list.getAdapter().getView(0, null, list);
        // Row 2 is drawn into a row that was checked and must come out unchecked.
        assertFalse(checked(list.getAdapter().getView(2, bobRow, list)));
        View zhangRow = list.getAdapter().getView(3, null, list);
        // Row 4 is drawn into an unchecked row and must come out checked.
        assertTrue(checked(list.getAdapter().getView(4, zhangRow, list)));

        // Confirm is triggered through the menu, not through a view click.
        page.getToolbar().getMenu().performIdentifierAction(R.id.lilithchat_sdk_menu_item_confirm, 0);
        List<String> names = new ArrayList<>();
        for (ContactItem contact : confirmed) {
            names.add(contact.nickname);
        }
        // Three contacts come back in list order despite the cap of two, so the always-picked row
        // does not count toward the cap.
        assertEquals(Arrays.asList("Bob", "bella", "9Lives"), names);
        assertNull(page.getView().getParent());
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void theIndexSkipsTheGroupItemWhichOpensAGroupsChat() throws Exception {
        // true adds the group row, so six rows load instead of five; the cap here is 1.
        SelectContactListPage page = new SelectContactListPage(activity, true, 1);
        page.show(false);
        final ListView list = list(page);
        TestHost.waitFor(() -> list.getCount() == 6);
        TestHost.layout();

        SideBar sideBar = (SideBar) page.findViewById(R.id.lilithchat_sdk_alphabetical_index_bar);
        long now = SystemClock.uptimeMillis();
        // 1.5 quarters of the bar's height is the middle of the second of four letters, L.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, sideBar.getHeight() * 1.5f / 4, 0));
        TestHost.layout();
        assertEquals(3, list.getFirstVisiblePosition()); // the group item, Bob, bella, then L

        page.findViewById(R.id.lilithchat_sdk_select_contact_select_group).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's list is the first child of its content frame.
        final ListView groups = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        TestHost.waitFor(() -> groups.getCount() == 2);
        // Picking row 1 must dismiss the dialog and open a chat page for that group.
        groups.performItemClick(null, 1, 1);
        assertFalse(dialog.isShowing());
        // The new top page's toolbar carries the group's name.
        Toolbar toolbar = (Toolbar) TestHost.topPage(activity).findViewById(R.id.lilithchat_sdk_toolbar);
        assertEquals("Raid Team", toolbar.getTitle());
    }

    @Test
    public void withTheServerDownShowsTheErrorAndRetries() throws Exception {
        // The regex removes everything up to the last colon, leaving only the port digits, so the
        // server can come back on the same port.
        int port = Integer.parseInt(server.getAddress().replaceAll(".*:", ""));
        // Stopped before the page exists, so its first load fails.
        server.stop();
        final SelectContactListPage page = new SelectContactListPage(activity, false, 1);
        page.show(false);
        final View error = page.findViewById(R.id.lilithchat_sdk_layout_load_failed);
        TestHost.waitFor(() -> error.getVisibility() == View.VISIBLE);

        // Reassigning server keeps the field pointing at the running instance.
        server = ChatServer.start(port, ChatServer.DEFAULT_DATA);
        page.findViewById(R.id.lilithchat_sdk_btn_retry).performClick();
        TestHost.waitFor(() -> list(page).getCount() == 5);
        // A successful retry hides the error view again.
        assertEquals(View.GONE, error.getVisibility());
    }
}
