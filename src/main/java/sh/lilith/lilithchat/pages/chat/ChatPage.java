/*
 * The page bundle is filled by ChatPageLauncher only after the constructor returns, so the
 * conversation's type, id and title are read in onShow rather than when the page is built. Each
 * show asks ChatMessageBroker for the messages and fills the adapter with "nickname: content"
 * rows. It then moves from the loading view to the content view, or to the load-failed view.
 * Sending trims the input, posts it through the same broker and appends the message the server
 * returns, so one adapter is fed by both paths.
 */
package sh.lilith.lilithchat.pages.chat;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.api.ApiCallback;
import sh.lilith.lilithchat.common.page.ContentContainerPage;
import sh.lilith.lilithchat.common.toast.ToastHelper;
import sh.lilith.lilithchat.im.ChatMessageBroker;

/** One conversation: its title, its messages from the chat server, and a box to send text. */
@InsertPageLayoutByName(value = "lilithchat_sdk_page_chat", parent = "lilithchat_sdk_layout_content_container")
public class ChatPage extends ContentContainerPage {
    @InjectViewByName("lilithchat_sdk_lv_messages")
    private ListView messageList;
    @InjectViewByName("lilithchat_sdk_et_input")
    private EditText inputBox;
    @InjectViewByName("lilithchat_sdk_btn_send")
    private Button sendButton;

    private ArrayAdapter<String> adapter;

    ChatPage(PageActivity activity) {
        super(activity);
        // messageList and sendButton are used straight after super, so the injected views must
        // already exist at this point.
        adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
        messageList.setAdapter(adapter);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    public void onShow() {
        super.onShow();
        setTitle(getBundle().getString(ChatPageLauncher.KEY_TITLE));
        showLoading();
        ChatMessageBroker.getInstance().loadMessages(getChatType(), getTargetId(), new ApiCallback() {
            @Override
            public void onResponse(JSONObject json, int result, String info) {
                // Any non-zero result counts as a failure, and the adapter is left as it was.
                if (result != 0) {
                    showLoadFailed();
                    return;
                }
                // Clearing first keeps a reload from doubling the rows, since onShow runs again on
                // every reload.
                adapter.clear();
                JSONArray list = json.optJSONArray("list");
                // A reply with no list gives an empty page rather than an error.
                for (int i = 0; list != null && i < list.length(); i++) {
                    adapter.add(format(list.optJSONObject(i)));
                }
                showContent();
            }
        });
    }

    @Override
    protected boolean onReloadRequested() {
        // A retry runs the same load as showing the page, title included.
        onShow();
        return true;
    }

    private void send() {
        String text = inputBox.getText().toString().trim();
        // Empty or whitespace-only input is not sent.
        if (text.length() == 0) {
            return;
        }
        ChatMessageBroker.getInstance().sendMessage(getChatType(), getTargetId(), text, new ApiCallback() {
            @Override
            public void onResponse(JSONObject json, int result, String info) {
                if (result != 0) {
                    ToastHelper.show(getContext().getString(R.string.lilithchat_sdk_send_failed));
                    return;
                }
                // The row is built from the message the server echoes back, so Alice sending "See
                // you there" shows as "Alice: See you there". The input is cleared only on
                // success, so text that failed to send stays in the box.
                adapter.add(format(json.optJSONObject("message")));
                inputBox.setText("");
            }
        });
    }

    private int getChatType() {
        // A missing key reads as 0, as Bundle.getInt does by default.
        return getBundle().getInt(ChatPageLauncher.KEY_CHAT_TYPE);
    }

    private long getTargetId() {
        return getBundle().getLong(ChatPageLauncher.KEY_TARGET_ID);
    }

    /**
     * Builds the row text: nickname Bob and content "Raid at eight tonight?" give "Bob: Raid at
     * eight tonight?".
     */
    private static String format(JSONObject message) {
        return message.optString("nickname") + ": " + message.optString("content");
    }
}
