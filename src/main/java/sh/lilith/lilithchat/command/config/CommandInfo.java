package sh.lilith.lilithchat.command.config;

import java.util.List;

/** A chat command: the text that calls it, the title of its page and its items. */
public class CommandInfo {
    public String command;
    public String title;
    public List<CommandItem> items;
}
