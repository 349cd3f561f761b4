package sh.lilith.lilithchat.sdk;

import android.content.Context;

import sh.lilith.lilithchat.pojo.UserInfo;
import sh.lilith.lilithchat.session.SessionManager;

/**
 * What the host game sets up before it opens any chat UI: the application context, the chat
 * server's address and the signed-in user, and optionally the UI language.
 */
public class SdkState {
    private static final SdkState instance = new SdkState();

    private Context context;
    private String serverAddress;
    private String language;

    public static SdkState getInstance() {
        return instance;
    }

    /**
     * @param serverAddress the chat server's base address, such as http://127.0.0.1:8080
     * @param user          the signed-in user
     */
    public void setup(Context context, String serverAddress, UserInfo user) {
        this.context = context.getApplicationContext();
        this.serverAddress = serverAddress;
        SessionManager.getInstance().setCurrentUser(user);
    }

    /** A language tag such as "zh-CN"; null follows the device. */
    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isInitialized() {
        return context != null && serverAddress != null && SessionManager.getInstance().getCurrentUser() != null;
    }

    public Context getContext() {
        return context;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getLanguage() {
        return language;
    }
}
