// Stand-in for Mojang's brigadier CommandDispatcher: the command tree, and the parsing and running of
// a typed line through it. At each node the literal named by the next word is tried, else each
// argument the source may use, backtracking on failure; the node the whole line ends on runs.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Parses and runs the line (without its leading slash); its result is the command's. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = parseNodes(root, reader, source, arguments);
        if (node.getCommand() == null) {
            throw CommandSyntaxException.unknown("Unknown or incomplete command", reader);
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    private CommandNode<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException furthest = null;
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> childArguments = new HashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
                }
                CommandNode<S> end = child;
                if (reader.canRead()) {
                    reader.skip();
                    end = parseNodes(child, reader, source, childArguments);
                }
                arguments.putAll(childArguments);
                return end;
            } catch (CommandSyntaxException e) {
                if (furthest == null || e.getCursor() > furthest.getCursor()) {
                    furthest = e;
                }
            }
        }
        if (furthest != null) {
            throw furthest;
        }
        reader.setCursor(start);
        throw CommandSyntaxException.unknown(node == root ? "Unknown command" : "Incorrect argument for command", reader);
    }
}
