package sh.lilith.lilithchat.pojo;

/** A contact in the contact picker; initial is the index letter of the nickname. */
public class ContactItem {
    public enum ContactStatus {
        NORMAL, SELECTED, DISABLED
    }

    public long uid;
    public String nickname;
    public String avatarUrl;
    public String signature;
    public char initial;
    public ContactStatus status = ContactStatus.NORMAL;
}
