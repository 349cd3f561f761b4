/*
 * One process-wide instance keeps the current UserInfo, which SdkState.setup sets. getSelfInfo
 * returns the same object as getCurrentUser, and both return null until a user is set.
 */
package sh.lilith.lilithchat.session;

import sh.lilith.lilithchat.pojo.UserInfo;

/** Holds the signed-in user. */
public class SessionManager {
    private static final SessionManager instance = new SessionManager();

    private UserInfo currentUser;

    public static SessionManager getInstance() {
        return instance;
    }

    public void setCurrentUser(UserInfo user) {
        currentUser = user;
    }

    public UserInfo getCurrentUser() {
        return currentUser;
    }

    public UserInfo getSelfInfo() {
        return getCurrentUser();
    }
}
