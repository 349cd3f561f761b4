/*
 * Robolectric tests of MainActivity run against a real ChatServer that setUp starts fresh for each
 * test with DEFAULT_DATA and Alice signed in, and that tearDown stops. They cover one visit's
 * lifecycle (the SDK running flag, loading and sending), back navigation over the page stack, and
 * the language the host chose. They also check that ChatMessageBroker drops replies after release,
 * that the activity finishes at once when setup is incomplete, and that recreation rebuilds one
 * chat page. Server replies come asynchronously, so checks on lists poll with TestHost.waitFor,
 * which idles the main looper until the condition holds.
 */
package sh.lilith.lilithchat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import chatserver.ChatServer;
import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.TestHost;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.pages.chat.ChatPageLauncher;
import sh.lilith.lilithchat.sdk.SdkLifecycle;
import sh.lilith.lilithchat.sdk.SdkState;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ChatServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startAndSignIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Looked up on every call, because the list belongs to whichever activity is passed, including
     * the second one built later.
     */
    private static ListView messages(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.lilithchat_sdk_lv_messages);
    }

    @Test
    public void opensTheConversationSendsAndStopsWhenFinished() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, TestHost.chatIntent()).setup();
        final MainActivity activity = controller.get();
        // Once setup() has run, the visit has started the SDK.
        assertTrue(SdkLifecycle.isRunning());
        assertEquals("Dragon Guild", ((Toolbar) activity.findViewById(R.id.lilithchat_sdk_toolbar)).getTitle());
        // Group 100 has two messages in DEFAULT_DATA, and Bob's is first.
        TestHost.waitFor(() -> messages(activity).getCount() == 2);
        assertEquals("Bob: Raid at eight tonight?", messages(activity).getItemAtPosition(0));

        ((EditText) activity.findViewById(R.id.lilithchat_sdk_et_input)).setText("See you there");
        activity.findViewById(R.id.lilithchat_sdk_btn_send).performClick();
        // The third row is the server's echo of the sent text, with the sender's nickname in
        // front.
        TestHost.waitFor(() -> messages(activity).getCount() == 3);
        assertEquals("Alice: See you there", messages(activity).getItemAtPosition(2));

        activity.finish();
        // Driving the activity through to destroy is what ends the visit and stops the SDK.
        controller.pause().stop().destroy();
        assertFalse(SdkLifecycle.isRunning());

        // A new visit reloads from the same server, so the message sent earlier is still there as
        // the third row.
        final MainActivity again = Robolectric.buildActivity(MainActivity.class, TestHost.chatIntent()).setup().get();
        TestHost.waitFor(() -> messages(again).getCount() == 3);
        assertEquals("Alice: See you there", messages(again).getItemAtPosition(2));
    }

    @Test
    public void backHidesTheTopPageThenFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, TestHost.chatIntent()).setup().get();
        ChatPageLauncher.launch(activity, ChatPageLauncher.groupChat(200, "Raid Team")).show(true);
        // The Dragon Guild page plus the Raid Team page pushed over it.
        assertEquals(2, TestHost.pages(activity).getChildCount());
        // The first back press pops only the top page. The second, with one page left, finishes
        // the activity.
        activity.onBackPressed();
        assertEquals(1, TestHost.pages(activity).getChildCount());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void usesTheLanguageTheHostSet() {
        // The language has to be set before the activity is built. The finally block resets it
        // because SdkState is a shared singleton that outlives this test.
        SdkState.getInstance().setLanguage("zh-CN");
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, TestHost.chatIntent()).setup().get();
            // "zh-CN" is expected to become Locale.SIMPLIFIED_CHINESE in the activity's
            // configuration.
            assertEquals(Locale.SIMPLIFIED_CHINESE, activity.getResources().getConfiguration().getLocales().get(0));
        } finally {
            SdkState.getInstance().setLanguage(null);
        }
    }

    @Test
    public void aReleasedBrokerDropsTheRepliesOfTheClosedVisit() throws Exception {
        final List<String> replies = new ArrayList<>();
        // A request made before release must never reach its callback, while the one made after it
        // must.
        ChatMessageBroker.getInstance().loadMessages(ChatPageLauncher.TYPE_GROUP, 100, (json, result, info) -> replies.add("closed visit"));
        ChatMessageBroker.getInstance().release();
        ChatMessageBroker.getInstance().loadMessages(ChatPageLauncher.TYPE_GROUP, 100, (json, result, info) -> replies.add("new visit"));
        TestHost.waitFor(() -> replies.contains("new visit"));
        // Waiting longer and idling the looper again gives the earlier reply time to arrive, so
        // its absence from the list means something.
        Thread.sleep(200);
        TestHost.layout();
        assertEquals(Arrays.asList("new visit"), replies);
    }

    @Test
    public void finishesAtOnceWhenTheSdkIsNotSetUp() {
        // A null address and a null user make SdkState.isInitialized false.
        SdkState.getInstance().setup(RuntimeEnvironment.getApplication(), null, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, TestHost.chatIntent()).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsExactlyOneChatPage() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, TestHost.chatIntent()).setup();
        // Recreation must not stack a restored chat page on top of a new one, so exactly one page
        // view is expected.
        controller.recreate();
        final MainActivity activity = controller.get();
        assertEquals(1, TestHost.pages(activity).getChildCount());
        // The recreated page still loads its messages and takes its title from the intent bundle.
        TestHost.waitFor(() -> messages(activity).getCount() >= 2);
        assertEquals("Dragon Guild", ((Toolbar) activity.findViewById(R.id.lilithchat_sdk_toolbar)).getTitle());
    }
}
