package sh.lilith.lilithchat.common.message;

/** A message on the MessageBus between the React UI and its host. */
public class ChatMessage {
    public enum ChatMessageType {
        /** to React: an image to send, data is a map {path} */
        SEND_IMAGE_DATA,
        RN_OPEN_CAMERA,
        RN_OPEN_IMAGE_PICKER,
        RN_CALL_CLOSE_UI
    }

    public final ChatMessageType type;
    public final Object data;

    public ChatMessage(ChatMessageType type, Object data) {
        this.type = type;
        this.data = data;
    }
}
