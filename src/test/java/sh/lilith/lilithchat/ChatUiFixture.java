package sh.lilith.lilithchat;

import org.junit.After;
import org.junit.Before;

import chatserver.ChatServer;
import sh.lilith.lilithchat.activities.MainActivity;

/** For the tests of the pages that show over the chat page: the server, the host's setup, the chat UI. */
public abstract class ChatUiFixture {
    protected ChatServer server;
    protected MainActivity activity;

    @Before
    public void startChatUi() throws Exception {
        server = TestHost.startAndSignIn();
        activity = TestHost.openChatUi();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
