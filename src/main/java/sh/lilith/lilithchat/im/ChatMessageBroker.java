package sh.lilith.lilithchat.im;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.api.ApiCallback;
import sh.lilith.lilithchat.common.api.ApiClient;
import sh.lilith.lilithchat.session.SessionManager;

/**
 * Carries a conversation's messages between the chat server and the chat pages. Replies reach only
 * the pages of the current visit: after release() those still under way are dropped.
 */
public class ChatMessageBroker {
    private static final ChatMessageBroker instance = new ChatMessageBroker();

    private int visit;

    public static ChatMessageBroker getInstance() {
        return instance;
    }

    /** Replies with list: {uid, nickname, content}, oldest first. */
    public void loadMessages(int chatType, long targetId, ApiCallback callback) {
        request("/whmp/chat.messages", chatType, targetId, null, callback);
    }

    /** Replies with message: the stored {uid, nickname, content}. */
    public void sendMessage(int chatType, long targetId, String content, ApiCallback callback) {
        request("/whmp/chat.send", chatType, targetId, content, callback);
    }

    public void release() {
        visit++;
    }

    private void request(String path, int chatType, long targetId, String content, final ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("uid", SessionManager.getInstance().getCurrentUser().uid);
            body.put("chat_type", chatType);
            body.put("target_id", targetId);
            body.putOpt("content", content);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        final int requestVisit = visit;
        ApiClient.request(path, body.toString(), new ApiCallback() {
            @Override
            public void onResponse(JSONObject json, int result, String info) {
                if (requestVisit == visit) {
                    callback.onResponse(json, result, info);
                }
            }
        });
    }
}
