/*
 * Shows AtGroupMemberPage over the fixture's activity with group data from the test server. Tests
 * check what the list holds, how members are grouped by letter, what a tap reports, and when the
 * page closes. show() wires a listener that records each pick in picked, either a GroupMember or
 * the string "all", so picks can be checked in order. Members arrive after the page is shown, so
 * tests wait with TestHost.waitFor until the list fills. They call TestHost.layout before using
 * child views or scroll positions.
 */
package sh.lilith.lilithchat.pages.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.ChatUiFixture;
import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.TestHost;
import sh.lilith.lilithchat.lib.ui.SideBar;
import sh.lilith.lilithchat.pojo.GroupMember;

@RunWith(RobolectricTestRunner.class)
public class AtGroupMemberPageTest extends ChatUiFixture {
    private final List<Object> picked = new ArrayList<>();
    /**
     * msgType goes to newInstance unchanged. The tests use 5 and 0, and with 0 the everyone row
     * depends on the group.
     */
    private AtGroupMemberPage show(long groupId, int msgType) {
        AtGroupMemberPage page = AtGroupMemberPage.newInstance(activity, groupId, msgType);
        page.setSelectListener(new AtGroupMemberPage.ItemSelectListener() {
            @Override
            public void onSelectGroupMember(GroupMember member, int confirmAction) {
                picked.add(member);
            }

            @Override
            public void onSelectAtAll() {
                picked.add("all");
            }
        });
        page.show(false);
        return page;
    }

    private static ListView list(AtGroupMemberPage page) {
        return (ListView) page.findViewById(R.id.lilithchat_sdk_lv_group_member_list);
    }

    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        // Starts after the header views because getItemAtPosition counts headers too; the comma is
        // left off the last row.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            GroupMember member = (GroupMember) list.getItemAtPosition(i);
            // Each member becomes its letter, a space and its nickname, for example "B Bob".
            names.append(member.letter).append(' ').append(member.nickname).append(i < list.getCount() - 1 ? ", " : "");
        }
        return names.toString();
    }

    @Test
    public void mentionsAMemberOrEveryoneOfTheGroup() throws Exception {
        AtGroupMemberPage page = show(100, 5);
        final ListView list = list(page);
        // The count includes the header: four members plus the everyone row.
        TestHost.waitFor(() -> list.getCount() == 5);
        assertEquals(1, list.getHeaderViewsCount());
        // Members are grouped under their index letter, and the name starting with a digit goes
        // under '#' at the end.
        assertEquals("B Bob, B bella, Z 张伟, # 9Lives", names(list));

        // Position 2 counts the header, so it is the second member.
        list.performItemClick(null, 2, 0);
        assertEquals("bella", ((GroupMember) picked.get(0)).nickname);
        // A pick closes the page, so its view is detached.
        assertNull(page.getView().getParent());

        AtGroupMemberPage again = show(100, 5);
        final ListView list2 = list(again);
        TestHost.waitFor(() -> list2.getCount() == 5);
        TestHost.layout();
        // Child 0 is the header row that picks everyone; it exists as a child only after layout.
        list2.getChildAt(0).performClick();
        assertEquals("all", picked.get(1));
        assertNull(again.getView().getParent());
    }

    @Test
    public void otherTypesOfferEveryoneOnlyWithAnAtAllConfig() throws Exception {
        final ListView withConfig = list(show(100, 0));
        final ListView withoutConfig = list(show(200, 0));
        // Both pages load at the same time. The header of the first page is part of the wait along
        // with both counts, so all three are ready before anything is read.
        TestHost.waitFor(() -> withConfig.getHeaderViewsCount() == 1 && withConfig.getCount() == 5 && withoutConfig.getCount() == 5);
        TestHost.layout();
        assertEquals("B Bob, B bella, Z 张伟, # 9Lives", names(withConfig));
        assertEquals(0, withoutConfig.getHeaderViewsCount());
        // Without a header, all five rows are members, including one under L that group 100 does
        // not list.
        assertEquals("B Bob, B bella, L 李娜, Z 张伟, # 9Lives", names(withoutConfig));
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void touchingALetterScrollsToItsFirstMember() throws Exception {
        AtGroupMemberPage page = show(200, 0);
        final ListView list = list(page);
        TestHost.waitFor(() -> list.getCount() == 5);
        TestHost.layout();

        SideBar sideBar = (SideBar) page.findViewById(R.id.lilithchat_sdk_alphabetical_index_bar);
        float y = sideBar.getHeight() * 1.5f / 4; // B, L, Z, #
        long now = SystemClock.uptimeMillis();
        // A y of 1.5 quarters of the bar's height is the middle of the second of four letters, so
        // the touch lands on L.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        TextView floatLetter = (TextView) page.findViewById(R.id.lilithchat_sdk_tv_zoomed_in_letter_float_layer);
        assertEquals("L", floatLetter.getText().toString());
        assertEquals(View.VISIBLE, floatLetter.getVisibility());
        TestHost.layout();
        // Position 2 is the first member under L: the two B members sit at 0 and 1, and group 200
        // has no header.
        assertEquals(2, list.getFirstVisiblePosition());
    }

    @Test
    public void anUnknownGroupShowsTheLoadFailedView() throws Exception {
        // The server knows no group 999, so loading fails.
        final AtGroupMemberPage page = show(999, 5);
        TestHost.waitFor(() -> page.findViewById(R.id.lilithchat_sdk_layout_load_failed).getVisibility() == View.VISIBLE);
        assertTrue(list(page).getCount() == 0);
    }
}
