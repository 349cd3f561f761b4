package sh.lilith.lilithchat.common.message;

public interface MessageReceiver {
    /** Called on the main thread. */
    void onReceiveMessage(ChatMessage msg);
}
