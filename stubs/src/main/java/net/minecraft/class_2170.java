// Stand-in for Minecraft's CommandManager (class_2170): the server's command dispatcher, with the
// game's /give, /setblock and /summon and the mods' commands (registered through Fabric's CommandRegistrationCallback) when
// it is created, and the running of a typed command as a source (errors go back to the source).
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_2170 {
    private static final Logger LOGGER = LoggerFactory.getLogger("CommandManager");

    // One argument up to the next space: a player name or selector, an item id.
    private static final ArgumentType<String> TOKEN = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    };

    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public class_2170(class_5364 environment, class_7157 commandRegistryAccess) {
        dispatcher.register(method_9247("give").then(method_9244("targets", TOKEN).then(method_9244("item", TOKEN)
                .executes(context -> give(context, 1))
                .then(method_9244("count", IntegerArgumentType.integer(1))
                        .executes(context -> give(context, IntegerArgumentType.getInteger(context, "count")))))));
        dispatcher.register(method_9247("setblock").then(method_9244("x", TOKEN).then(method_9244("y", TOKEN)
                .then(method_9244("z", TOKEN).then(method_9244("block", TOKEN).executes(class_2170::setBlock))))));
        dispatcher.register(method_9247("summon").then(method_9244("entity", TOKEN).then(method_9244("x", TOKEN).then(method_9244("y", TOKEN)
                .then(method_9244("z", TOKEN).executes(context -> summon(context, "{}"))
                        .then(method_9244("nbt", StringArgumentType.greedyString())
                                .executes(context -> summon(context, StringArgumentType.getString(context, "nbt")))))))));
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, commandRegistryAccess, environment);
    }

    /**
     * summon (SummonCommand): a new entity of the type reads its data from the NBT text, then stands at
     * the position (~ counts from the source's) in the source's world.
     */
    private static int summon(CommandContext<class_2168> context, String nbt) throws CommandSyntaxException {
        class_2168 source = context.getSource();
        String typeId = context.getArgument("entity", String.class);
        class_2960 id = class_2960.method_12829(typeId);
        if (id == null || !class_7923.field_41177.method_10250(id)) {
            throw new CommandSyntaxException("Unknown entity '" + typeId + "'", null);
        }
        class_1297 entity = class_7923.field_41177.method_63535(id).method_5883(source.method_9225(), class_3730.field_16462);
        if (entity == null) {
            throw new CommandSyntaxException("Unable to summon entity", null);
        }
        try {
            entity.method_5651(class_11352.method_71417(class_8942.field_60348, source.method_9225().method_30349(), class_2522.method_67315(nbt)));
        } catch (RuntimeException e) {
            throw new CommandSyntaxException("Invalid NBT: " + e.getMessage(), null);
        }
        class_243 origin = source.method_9222();
        entity.method_5808(position(context, "x", origin.field_1352), position(context, "y", origin.field_1351),
                position(context, "z", origin.field_1350), entity.method_36454(), entity.method_36455());
        source.method_9225().method_8649(entity);
        source.method_9226(() -> class_2561.method_43470("Summoned new " + id), true);
        return 1;
    }

    /** A position's coordinate: a number, or ~ and an offset from the origin's. */
    private static double position(CommandContext<class_2168> context, String name, double origin) throws CommandSyntaxException {
        String text = context.getArgument(name, String.class);
        try {
            return text.startsWith("~") ? origin + (text.length() > 1 ? Double.parseDouble(text.substring(1)) : 0.0) : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid number '" + text + "'", null);
        }
    }

    /**
     * give (GiveCommand): the item, count times, goes into the inventory of each target (@s the source,
     * @p the nearest player, @a every player, or a player's name), in stacks of its maximum size.
     */
    private static int give(CommandContext<class_2168> context, int count) throws CommandSyntaxException {
        class_2168 source = context.getSource();
        String itemId = context.getArgument("item", String.class);
        class_2960 id = class_2960.method_12829(itemId);
        if (id == null || !class_7923.field_41178.method_10250(id)) {
            throw new CommandSyntaxException("Unknown item '" + itemId + "'", null);
        }
        class_1792 item = class_7923.field_41178.method_63535(id);
        int maxCount = new class_1799(item).method_58695(class_9334.field_50071, 64);
        List<class_3222> targets = targets(source, context.getArgument("targets", String.class));
        for (class_3222 player : targets) {
            for (int left = count; left > 0; left -= maxCount) {
                player.method_31548().method_7394(new class_1799(item, Math.min(maxCount, left)));
            }
        }
        String to = targets.size() == 1 ? targets.get(0).method_7334().name() : targets.size() + " players";
        source.method_9226(() -> class_2561.method_43470("Gave " + count + " [" + id + "] to " + to), true);
        return targets.size();
    }

    /** setblock (SetBlockCommand): the block, in its default state, at the position (~ counts from the source's). */
    private static int setBlock(CommandContext<class_2168> context) throws CommandSyntaxException {
        class_2168 source = context.getSource();
        String blockId = context.getArgument("block", String.class);
        class_2960 id = class_2960.method_12829(blockId);
        if (id == null || !class_7923.field_41175.method_10250(id)) {
            throw new CommandSyntaxException("Unknown block type '" + blockId + "'", null);
        }
        class_243 origin = source.method_9222();
        class_2338 pos = new class_2338(coordinate(context, "x", origin.field_1352), coordinate(context, "y", origin.field_1351),
                coordinate(context, "z", origin.field_1350));
        source.method_9225().method_8652(pos, class_7923.field_41175.method_63535(id).method_9564(), 3);
        source.method_9226(() -> class_2561.method_43470("Changed the block at " + pos.method_10263() + ", " + pos.method_10264()
                + ", " + pos.method_10260()), true);
        return 1;
    }

    /** A block coordinate: a whole number, or ~ and an offset from the origin's. */
    private static int coordinate(CommandContext<class_2168> context, String name, double origin) throws CommandSyntaxException {
        String text = context.getArgument(name, String.class);
        try {
            return text.startsWith("~")
                    ? class_3532.method_15357(origin + (text.length() > 1 ? Double.parseDouble(text.substring(1)) : 0.0))
                    : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid integer '" + text + "'", null);
        }
    }

    private static List<class_3222> targets(class_2168 source, String selector) throws CommandSyntaxException {
        List<class_3222> players = new ArrayList<>(source.method_9211().method_3760().method_14571());
        switch (selector) {
            case "@s" -> {
                return List.of(source.method_9207());
            }
            case "@a" -> {
                return players;
            }
            case "@p" -> players.sort((a, b) -> Double.compare(a.method_73189().method_1025(source.method_9222()),
                    b.method_73189().method_1025(source.method_9222())));
            default -> players.removeIf(player -> !player.method_7334().name().equals(selector));
        }
        if (players.isEmpty()) {
            throw new CommandSyntaxException("No player was found", null);
        }
        return List.of(players.get(0));
    }

    /** literal */
    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** getDispatcher */
    public CommandDispatcher<class_2168> method_9235() {
        return dispatcher;
    }

    /** executeWithPrefix: runs the command (a leading slash is dropped); a syntax error or failure is sent to the source. */
    public void method_44252(class_2168 source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", line, e);
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
        }
    }

    // Stand-in for CommandManager.RegistrationEnvironment (class_2170$class_5364): the kinds of server a
    // command is registered for.
    public enum class_5364 {
        field_25419,
        field_25420,
        field_25421
    }
}
