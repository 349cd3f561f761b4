/*
 * Registers a command with CommandRegistry and shows ChatSelectCommandPage for it. Tests check the
 * title, the listed items, search filtering, the clear action at the search box's right edge, and
 * what a pick reports before the page closes. The listener copies info, item and selection start
 * into an array so they can be checked after the page is gone. A command that was never registered
 * gives an empty list.
 */
package sh.lilith.lilithchat.pages.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sh.lilith.lilithchat.ChatUiFixture;
import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.TestHost;
import sh.lilith.lilithchat.command.config.CommandInfo;
import sh.lilith.lilithchat.command.config.CommandItem;
import sh.lilith.lilithchat.command.config.CommandRegistry;

@RunWith(RobolectricTestRunner.class)
public class ChatSelectCommandPageTest extends ChatUiFixture {
    private static CommandItem item(String name) {
        CommandItem item = new CommandItem();
        item.name = name;
        // The description is built from the name so each such item has a subtitle; the item made
        // by hand below has none.
        item.description = name + " of the guild";
        return item;
    }

    private static String shown(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((CommandItem) list.getItemAtPosition(i)).name);
        }
        return String.join(", ", names);
    }

    /**
     * A down and an up at the same point, centred vertically; x chooses where across the box the
     * tap lands.
     */
    private static void tap(EditText view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void filtersThenPicksAnItem() {
        CommandInfo info = new CommandInfo();
        info.command = "/hero";
        info.title = "Pick a hero";
        CommandItem rogue = new CommandItem();
        rogue.name = "Rogue";
        info.items = Arrays.asList(item("Archer"), item("Mage"), item("Warrior"), rogue);
        // Registered before newInstance so the page can find the items under "/hero".
        CommandRegistry.getInstance().register(info);
        final Object[] picked = new Object[3];

        // 7 comes back unchanged as selectionStart in onSelect.
        ChatSelectCommandPage page = ChatSelectCommandPage.newInstance(activity, "/hero", 7);
        page.setSelectListener(new ChatSelectCommandPage.ItemSelectListener() {
            @Override
            public void onSelect(CommandInfo info, CommandItem item, int selectionStart) {
                picked[0] = info;
                picked[1] = item;
                picked[2] = selectionStart;
            }
        });
        page.show(false);
        TestHost.layout();
        ListView list = page.getListView();
        assertEquals("Pick a hero", ((Toolbar) page.findViewById(R.id.lilithchat_sdk_toolbar)).getTitle());
        assertEquals("Archer, Mage, Warrior, Rogue", shown(list));
        // Row 3 is drawn into the view built for row 0, so a null description must clear the
        // subtitle left from the first row.
        View rogueRow = list.getAdapter().getView(3, list.getAdapter().getView(0, null, list), list);
        assertEquals("", ((TextView) rogueRow.findViewById(R.id.lilithchat_sdk_tv_subtitle)).getText().toString());

        EditText search = (EditText) page.findViewById(R.id.lilithchat_sdk_et_search);
        // Matching ignores case: "AR" keeps the first and third items.
        search.setText("AR");
        assertEquals("Archer, Warrior", shown(list));
        // A tap near the left edge leaves the text alone.
        tap(search, 1);
        assertEquals("AR", search.getText().toString());
        // A tap one pixel inside the right padding, where the clear action sits, empties the box
        // and brings back the full list.
        tap(search, search.getWidth() - search.getPaddingRight() - 1);
        assertEquals("", search.getText().toString());
        assertEquals("Archer, Mage, Warrior, Rogue", shown(list));

        search.setText("mag");
        // Position 0 of the filtered list is item 1 of the registered list, and the checks below
        // require the same object, not a copy.
        list.performItemClick(null, 0, 0);
        assertSame(info, picked[0]);
        assertSame(info.items.get(1), picked[1]);
        assertEquals(7, picked[2]);
        // A pick closes the page.
        assertNull(page.getView().getParent());
    }

    @Test
    public void anUnknownCommandShowsNoItems() {
        ChatSelectCommandPage page = ChatSelectCommandPage.newInstance(activity, "/nothing", 0);
        page.show(false);
        // An unknown command gives an empty list rather than an error.
        assertEquals(0, page.getListView().getCount());
    }
}
