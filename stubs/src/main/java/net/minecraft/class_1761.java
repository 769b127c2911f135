// Stand-in for Minecraft's ItemGroup (class_1761): a creative inventory tab, with the stacks its entry
// collector adds when the tab's entries are (re)built.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;

public class class_1761 {
    private final class_7915 row;
    private final int column;
    private final class_2561 displayName;
    private final Supplier<class_1799> iconSupplier;
    private final class_7914 entryCollector;
    private List<class_1799> displayStacks = List.of();

    class_1761(class_7915 row, int column, class_2561 displayName, Supplier<class_1799> iconSupplier, class_7914 entryCollector) {
        this.row = row;
        this.column = column;
        this.displayName = displayName;
        this.iconSupplier = iconSupplier;
        this.entryCollector = entryCollector;
    }

    public static class_7913 method_47307(class_7915 row, int column) {
        return new class_7913(row, column);
    }

    /** Runs the entry collector again, then Fabric's modify-entries listeners of this group, and keeps the stacks they add. */
    public void method_47306(class_8128 displayContext) {
        List<class_1799> stacks = new ArrayList<>();
        class_7704 entries = new class_7704() {
            @Override
            public void method_45417(class_1799 stack, class_7705 visibility) {
                // Every stack is kept whatever its visibility, and nothing is checked. In
                // Minecraft the visibility decides whether a stack goes to the tab, the search
                // list or both, and adding the same stack twice throws.
                stacks.add(stack);
            }
        };
        entryCollector.accept(displayContext, entries);
        class_2960 id = class_7923.field_44687.method_10221(this);
        if (id != null) {
            ItemGroupEvents.modifyEntriesEvent(class_5321.method_29179(class_7924.field_44688, id)).invoker()
                    .modifyEntries(new FabricItemGroupEntries(entries));
        }
        // So the display stacks here also hold stacks that Minecraft would show only in search.
        displayStacks = Collections.unmodifiableList(stacks);
    }

    public Collection<class_1799> method_47313() {
        return displayStacks;
    }

    // Stand-in for ItemGroup.Row (class_1761$class_7915).
    public enum class_7915 {
        field_41049,
        field_41050
    }

    // Stand-in for ItemGroup.StackVisibility (class_1761$class_7705).
    public enum class_7705 {
        field_40191,
        field_40192,
        field_40193
    }

    // Stand-in for ItemGroup.DisplayContext (class_1761$class_8128): what the entries are built for.
    public record class_8128(class_7699 comp_1251, boolean comp_1252, class_7225.class_7874 comp_1253) {
    }

    // Stand-in for ItemGroup.Entries (class_1761$class_7704): where an entry collector adds stacks.
    public interface class_7704 {
        void method_45417(class_1799 stack, class_7705 visibility);

        default void method_45420(class_1799 stack) {
            method_45417(stack, class_7705.field_40191);
        }

        default void method_45421(class_1935 item) {
            method_45420(new class_1799(item));
        }

        default void method_45423(Collection<class_1799> stacks) {
            stacks.forEach(this::method_45420);
        }
    }

    // Stand-in for ItemGroup.EntryCollector (class_1761$class_7914).
    @FunctionalInterface
    public interface class_7914 {
        void accept(class_8128 displayContext, class_7704 entries);
    }

    // Stand-in for ItemGroup.Builder (class_1761$class_7913).
    public static class class_7913 {
        private final class_7915 row;
        private final int column;
        private class_2561 displayName = class_2561.method_43473();
        private Supplier<class_1799> iconSupplier = () -> class_1799.field_8037;
        private class_7914 entryCollector = (displayContext, entries) -> {
        };

        public class_7913(class_7915 row, int column) {
            this.row = row;
            this.column = column;
        }

        public class_7913 method_47321(class_2561 displayName) {
            this.displayName = displayName;
            return this;
        }

        public class_7913 method_47320(Supplier<class_1799> iconSupplier) {
            this.iconSupplier = iconSupplier;
            return this;
        }

        public class_7913 method_47317(class_7914 entryCollector) {
            this.entryCollector = entryCollector;
            return this;
        }

        public class_1761 method_47324() {
            return new class_1761(row, column, displayName, iconSupplier, entryCollector);
        }
    }
}
