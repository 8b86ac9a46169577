/*
 * Recognises private-message commands in a raw command line that starts with a slash. The command
 * name is lowercased and stripped of any namespace prefix up to its last colon. For reply
 * commands, everything after the name becomes the message and the recipient is empty. For the
 * explicit commands, the next token is the recipient and the rest is the message. Any other
 * command, or a line missing a required part, yields an empty result.
 */
package games.dmg.spigotevents.chat;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Extracts the command, recipient and message from private-message commands.
 */
public final class PrivateMessageParser {
    private static final Set<String> EXPLICIT_COMMANDS = Set.of(
            "msg", "message", "tell", "w", "whisper", "pm"
    );
    private static final Set<String> REPLY_COMMANDS = Set.of("reply", "r");

    private PrivateMessageParser() {
    }

    public record PrivateMessage(String command, String recipient, String message) {
    }

    public static Optional<PrivateMessage> parse(String commandLine) {
        // At least one character must follow the slash.
        if (commandLine == null || commandLine.length() < 2 || commandLine.charAt(0) != '/') {
            return Optional.empty();
        }

        // No whitespace after the name means there are no arguments, so "/msg" returns empty.
        int nameEnd = nextWhitespace(commandLine, 1);
        if (nameEnd < 0) {
            return Optional.empty();
        }
        String command = commandLine.substring(1, nameEnd).toLowerCase(Locale.ROOT);
        // "/minecraft:tell" reduces to "tell"; with several colons, only the text after the last
        // one is kept.
        int namespace = command.lastIndexOf(':');
        if (namespace >= 0) {
            command = command.substring(namespace + 1);
        }

        // A name followed only by whitespace, as in "/r   ", leaves nothing to parse.
        int firstArgumentStart = skipWhitespace(commandLine, nameEnd);
        if (firstArgumentStart >= commandLine.length()) {
            return Optional.empty();
        }

        // The reply target does not appear in the text, so the recipient is empty, and the message
        // keeps its inner spacing exactly as typed.
        if (REPLY_COMMANDS.contains(command)) {
            return Optional.of(new PrivateMessage(
                    command,
                    "",
                    commandLine.substring(firstArgumentStart)));
        }
        if (!EXPLICIT_COMMANDS.contains(command)) {
            return Optional.empty();
        }

        // "/msg Bob" has no whitespace after the recipient, so it returns empty. "/msg Bob   "
        // passes this check but fails the next one, because messageStart reaches the end of the
        // line.
        int recipientEnd = nextWhitespace(commandLine, firstArgumentStart);
        if (recipientEnd < 0) {
            return Optional.empty();
        }
        int messageStart = skipWhitespace(commandLine, recipientEnd);
        if (messageStart >= commandLine.length()) {
            return Optional.empty();
        }

        // For example, "/w  Alex  hi there" gives command "w", recipient "Alex" and message "hi
        // there".
        return Optional.of(new PrivateMessage(
                command,
                commandLine.substring(firstArgumentStart, recipientEnd),
                commandLine.substring(messageStart)));
    }

    /**
     * Returns -1 when no whitespace follows start.
     */
    private static int nextWhitespace(String value, int start) {
        for (int i = start; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns value.length() when only whitespace remains.
     */
    private static int skipWhitespace(String value, int start) {
        int index = start;
        while (index < value.length() && Character.isWhitespace(value.charAt(index))) {
            index++;
        }
        return index;
    }
}
