// Stand-in for Mojang's brigadier CommandSyntaxException: a typed command that cannot be parsed or
// run, with the place in the input where it went wrong.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;

    private final String input;
    private final int cursor;
    private final boolean unknownCommand;

    public CommandSyntaxException(String message, StringReader reader) {
        this(message, reader, false);
    }

    private CommandSyntaxException(String message, StringReader reader, boolean unknownCommand) {
        super(message, null, false, false);
        this.input = reader != null ? reader.getString() : null;
        this.cursor = reader != null ? reader.getCursor() : -1;
        this.unknownCommand = unknownCommand;
    }

    /** The dispatcher found no command or argument node for the input (a client hands such a line on to the server). */
    public static CommandSyntaxException unknown(String message, StringReader reader) {
        return new CommandSyntaxException(message, reader, true);
    }

    public boolean isUnknownCommand() {
        return unknownCommand;
    }

    public String getRawMessage() {
        return super.getMessage();
    }

    /** The message, and the input up to where it went wrong: "Unknown command at position 0: <--[HERE]". */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return super.getMessage();
        }
        int at = Math.min(input.length(), cursor);
        String context = (at > CONTEXT_AMOUNT ? "..." : "") + input.substring(Math.max(0, at - CONTEXT_AMOUNT), at);
        return super.getMessage() + " at position " + at + ": " + context + "<--[HERE]";
    }

    public int getCursor() {
        return cursor;
    }
}
