package sh.lilith.lilithchat.command.config;

import java.util.HashMap;
import java.util.Map;

/** The chat commands that the host registered, found by their command text. */
public class CommandRegistry {
    private static final CommandRegistry instance = new CommandRegistry();

    private final Map<String, CommandInfo> commands = new HashMap<String, CommandInfo>();

    public static CommandRegistry getInstance() {
        return instance;
    }

    /** Registers the command under info.command, replacing one of the same text. */
    public synchronized void register(CommandInfo info) {
        commands.put(info.command, info);
    }

    /** @return the command registered under cmd, or null */
    public synchronized CommandInfo findCommand(String cmd) {
        return commands.get(cmd);
    }
}
