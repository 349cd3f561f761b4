/*
 * A plain holder of a uid and nickname, both set by the constructor.
 */
package sh.lilith.lilithchat.pojo;

/** The signed-in user. */
public class UserInfo {
    public long uid;
    public String nickname;

    public UserInfo(long uid, String nickname) {
        this.uid = uid;
        this.nickname = nickname;
    }
}
