package sh.lilith.lilithchat.command.config;

/** One choice of a chat command. */
public class CommandItem {
    public String name;
    public String description;
    public String avatarUrl;
}
