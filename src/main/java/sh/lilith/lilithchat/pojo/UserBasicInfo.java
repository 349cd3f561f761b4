package sh.lilith.lilithchat.pojo;

/** A user as kept in the local user database. */
public class UserBasicInfo {
    public long uid;
    public String nickname;
    public String avatarUrl;
}
