package sh.lilith.lilithchat.pages.chat;

import android.os.Bundle;

import net.neevek.android.lib.paginize.PageActivity;

/**
 * Builds the chat page for the conversation that a Bundle names: KEY_CHAT_TYPE (TYPE_PRIVATE or
 * TYPE_GROUP), KEY_TARGET_ID (the other user's uid or the group id) and KEY_TITLE.
 */
public class ChatPageLauncher {
    public static final String KEY_CHAT_TYPE = "chat_type";
    public static final String KEY_TARGET_ID = "target_id";
    public static final String KEY_TITLE = "title";
    public static final int TYPE_PRIVATE = 1;
    public static final int TYPE_GROUP = 2;

    public static ChatPage launch(PageActivity activity, Bundle data) {
        ChatPage page = new ChatPage(activity);
        if (data != null) {
            page.getBundle().putAll(data);
        }
        return page;
    }

    public static Bundle groupChat(long groupId, String title) {
        Bundle data = new Bundle();
        data.putInt(KEY_CHAT_TYPE, TYPE_GROUP);
        data.putLong(KEY_TARGET_ID, groupId);
        data.putString(KEY_TITLE, title);
        return data;
    }
}
