package sh.lilith.lilithchat.common.api;

import org.json.JSONObject;

/** Receives a chat server reply on the main thread; result 0 is success, json is null on failure. */
public interface ApiCallback {
    void onResponse(JSONObject json, int result, String info);
}
