// Stand-in for Minecraft's StateManager (class_2689): an owner's (a block's) properties and every
// state they make, all made up front; the first one is the default.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class class_2689<O, S extends class_2688<O, S>> {
    private final O owner;
    private final Map<String, class_2769<?>> properties;
    private final List<S> states;

    private class_2689(O owner, class_2691<O, S> factory, Map<String, class_2769<?>> properties) {
        this.owner = owner;
        this.properties = Collections.unmodifiableMap(new TreeMap<>(properties));
        List<Map<class_2769<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (class_2769<?> property : this.properties.values()) {
            List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<class_2769<?>, Comparable<?>> combination : combinations) {
                for (Comparable<?> value : property.method_11898()) {
                    Map<class_2769<?>, Comparable<?>> entries = new LinkedHashMap<>(combination);
                    entries.put(property, value);
                    next.add(entries);
                }
            }
            combinations = next;
        }
        Map<Map<class_2769<?>, Comparable<?>>, S> byEntries = new LinkedHashMap<>();
        for (Map<class_2769<?>, Comparable<?>> entries : combinations) {
            byEntries.put(entries, factory.create(owner, entries));
        }
        for (S state : byEntries.values()) {
            state.createWithTable(byEntries);
        }
        this.states = List.copyOf(byEntries.values());
    }

    public S method_11664() {
        return states.get(0);
    }

    @Override
    public String toString() {
        return "StateManager{owner=" + owner + ", properties=" + properties.keySet() + "}";
    }

    // Stand-in for StateManager.Factory (class_2689$class_2691): makes a state from its entries.
    public interface class_2691<O, S> {
        S create(O owner, Map<class_2769<?>, Comparable<?>> entries);
    }

    // Stand-in for StateManager.Builder (class_2689$class_2690): collects the properties an owner
    // declares.
    public static class class_2690<O, S extends class_2688<O, S>> {
        private final O owner;
        private final Map<String, class_2769<?>> namedProperties = new LinkedHashMap<>();

        public class_2690(O owner) {
            this.owner = owner;
        }

        public class_2690<O, S> method_11667(class_2769<?>... properties) {
            for (class_2769<?> property : properties) {
                // Minecraft's Builder throws on a repeated name, a badly formed name or a property
                // with fewer than two values. This stub keeps the last property given for each
                // name.
                namedProperties.put(property.method_11899(), property);
            }
            return this;
        }

        public class_2689<O, S> method_11668(class_2691<O, S> factory) {
            return new class_2689<>(owner, factory, namedProperties);
        }
    }
}
