package sh.lilith.lilithchat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;
import sh.lilith.lilithchat.activities.MainActivity;
import sh.lilith.lilithchat.pages.chat.ChatPageLauncher;
import sh.lilith.lilithchat.pojo.UserInfo;
import sh.lilith.lilithchat.sdk.SdkState;

/** What the tests do as the host game: run the chat server stand-in and set the SDK up against it. */
public final class TestHost {
    private TestHost() {
    }

    /** Starts a chat server on a free loopback port and signs in Alice (uid 1) against it. */
    public static ChatServer startAndSignIn() throws Exception {
        ChatServer server = ChatServer.start(0, ChatServer.DEFAULT_DATA);
        SdkState.getInstance().setup(RuntimeEnvironment.getApplication(), server.getAddress(), new UserInfo(1, "Alice"));
        return server;
    }

    /** The chat UI as the host opens it, on the Dragon Guild's chat page; other pages show over it. */
    public static MainActivity openChatUi() {
        return Robolectric.buildActivity(MainActivity.class, chatIntent()).setup().get();
    }

    /** The intent that opens the chat UI on the Dragon Guild's conversation. */
    public static Intent chatIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("nav_to_lilith_chat_ui_bundle", ChatPageLauncher.groupChat(100, "Dragon Guild"));
    }

    /** The stack of page views that the activity shows, the top one last. */
    public static ViewGroup pages(MainActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static View topPage(MainActivity activity) {
        return pages(activity).getChildAt(pages(activity).getChildCount() - 1);
    }

    /** Lets the main looper run for a while, so that views are laid out. */
    public static void layout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds, as replies from the server arrive. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
