package sh.lilith.lilithchat.pojo;

/** A group member as listed for mentions; letter is the index letter of the nickname. */
public class GroupMember {
    public long uid;
    public String nickname;
    public String avatarUrl;
    public char letter;
}
