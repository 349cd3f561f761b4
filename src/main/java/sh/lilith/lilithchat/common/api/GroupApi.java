package sh.lilith.lilithchat.common.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

import sh.lilith.lilithchat.common.db.UserDatabase;
import sh.lilith.lilithchat.lib.network.callback.JsonCallback;

/**
 * Group and contact calls to the chat server. The users that come back are saved in the
 * UserDatabase. No reply is kept here, so forceNet changes nothing: every call reaches the server.
 */
public class GroupApi {
    /** Replies with members: {uid, role, nickname, avatar_url}. */
    public static void getGroupMembers(long groupId, boolean forceNet, JsonCallback<JSONObject> callback) {
        request("/whmp/group.member.list", "group_id", groupId, "members", true, callback);
    }

    /** Replies with list: {uid, user_type, nickname, avatar_url, signature}. */
    public static void fetchContactList(long uid, boolean forceNet, boolean saveUsers, JsonCallback<JSONObject> callback) {
        request("/whmp/contact.list", "uid", uid, "list", saveUsers, callback);
    }

    private static void request(String path, String key, long id, final String usersKey, final boolean saveUsers,
                                final JsonCallback<JSONObject> callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(key, id);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        ApiClient.request(path, body.toString(), new ApiCallback() {
            @Override
            public void onResponse(JSONObject json, int result, String info) {
                if (result == 0 && saveUsers) {
                    JSONArray users = json.optJSONArray(usersKey);
                    if (users != null) {
                        UserDatabase.getInstance().saveUsers(users);
                    }
                }
                callback.onResult(json, false, json != null ? HttpURLConnection.HTTP_OK : 0, result, info);
            }
        });
    }
}
