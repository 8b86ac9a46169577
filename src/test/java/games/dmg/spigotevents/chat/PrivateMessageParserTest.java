/*
 * Checks which chat command lines the parser takes as private messages and how it splits each into
 * command, target and body.
 */
package games.dmg.spigotevents.chat;

import static games.dmg.spigotevents.chat.PrivateMessageParser.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;

import games.dmg.spigotevents.chat.PrivateMessageParser.PrivateMessage;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class PrivateMessageParserTest {
    @Test
    void readsEachCommandFormNamespaceAndReply() {
        for (String command : List.of("msg", "message", "tell", "w", "whisper", "pm")) {
            // Extra spaces between target and body are dropped, but spaces inside and at the end
            // of the body are kept.
            assertEquals(Optional.of(new PrivateMessage(command, "Steve", "hi  there ")),
                    parse("/" + command + " Steve   hi  there "));
        }
        // A namespace prefix is removed and the command is lower-cased.
        assertEquals(Optional.of(new PrivateMessage("tell", "Steve", "hi")), parse("/minecraft:TELL Steve hi"));
        // Reply commands take no target: the target is empty and all the rest is the body.
        assertEquals(Optional.of(new PrivateMessage("r", "", "see you")), parse("/r  see you"));
        assertEquals(Optional.of(new PrivateMessage("reply", "", "ok")), parse("/essentials:reply ok"));
    }

    @Test
    void rejectsOtherCommandsAndMissingBodies() {
        // A body of only spaces counts as missing.
        for (String line : Arrays.asList(null, "", "/", "msg Steve hi", "/msg", "/msg ", "/msg Steve",
                "/msg Steve   ", "/r", "/reply   ", "/help Steve hi", "/me waves")) {
            assertEquals(Optional.empty(), parse(line), String.valueOf(line));
        }
    }
}
