package sh.lilith.lilithchat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import chatserver.ChatServer;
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
