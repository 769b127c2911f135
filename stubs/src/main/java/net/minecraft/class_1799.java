// Stand-in for Minecraft's ItemStack (class_1799): a count of one item, with its data components
// (the item's defaults with the stack's own changes on top), and its codecs. The codecs keep the
// components whose types carry a codec, in Minecraft's form: {id, count, components: {...}}, where
// a removed default shows as "!id".
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Map;
import java.util.Optional;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);

    public static final Codec<class_1799> field_24671 = class_2509.codec(stack -> {
        class_2487 tag = new class_2487();
        tag.method_10582("id", String.valueOf(class_7923.field_41178.method_10221(stack.item)));
        tag.method_10569("count", stack.count);
        class_2487 components = stack.writeComponents();
        if (!components.method_33133()) {
            tag.method_10566("components", components);
        }
        return tag;
    }, tag -> {
        if (!(tag instanceof class_2487 compound)) {
            return DataResult.error(() -> "Not a compound: " + tag);
        }
        class_2960 id = class_2960.method_12829(compound.method_68564("id", ""));
        class_1792 item = id == null ? null : class_7923.field_41178.method_63535(id);
        if (item == null || item == class_1802.field_8162) {
            return DataResult.error(() -> "Unknown item: " + compound);
        }
        // The count is taken as stored, with 1 when it is absent and no range check. Minecraft's
        // codec accepts only counts from 1 to 99.
        class_1799 stack = new class_1799(item, compound.method_68083("count", 1));
        stack.readComponents(compound.method_68568("components"));
        return DataResult.success(stack);
    });

    public static final class_9139<class_9129, class_1799> field_49268 = class_9139.method_56438((stack, buf) -> {
        // The packet form writes the item as its id string and the component changes as one NBT
        // compound. Minecraft writes a registry entry and sends each component through its own
        // packet codec.
        buf.method_10804(stack.method_7960() ? 0 : stack.count);
        if (!stack.method_7960()) {
            buf.method_10814(String.valueOf(class_7923.field_41178.method_10221(stack.item)));
            buf.method_10794(stack.writeComponents());
        }
    }, buf -> {
        int count = buf.method_10816();
        if (count <= 0) {
            return field_8037;
        }
        class_1792 item = class_7923.field_41178.method_63535(class_2960.method_12829(buf.method_19772()));
        class_2487 components = buf.method_10798();
        if (item == null) {
            return field_8037;
        }
        class_1799 stack = new class_1799(item, count);
        stack.readComponents(components);
        return stack;
    });

    private final class_1792 item;
    private final int count;
    private final class_9335 components;

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this.item = item.method_8389();
        this.count = count;
        this.components = new class_9335(this.item.method_57347());
    }

    private class_1799(class_1792 item, int count, class_9335 components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    /** useOnBlock: the item's use on the block the context names. */
    public class_1269 method_7981(class_1838 context) {
        return method_7909().method_7884(context);
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    public boolean method_7960() {
        return item == class_1802.field_8162 || count <= 0;
    }

    public boolean method_31574(class_1792 other) {
        return method_7909() == other;
    }

    public boolean method_31573(class_6862<class_1792> tag) {
        return ((class_2370<class_1792>) class_7923.field_41178).isIn(method_7909(), tag);
    }

    public static boolean method_31577(class_1799 left, class_1799 right) {
        if (left.method_7909() != right.method_7909()) {
            return false;
        }
        return left.method_7960() && right.method_7960() || left.method_57353().equals(right.method_57353());
    }

    public class_1799 method_7972() {
        return method_7960() ? field_8037 : new class_1799(item, count, components.copy());
    }

    public class_1799 method_46651(int newCount) {
        return method_7960() ? field_8037 : new class_1799(item, newCount, components.copy());
    }

    public class_9323 method_57353() {
        return method_7960() ? field_8037.components : components;
    }

    public <T> T method_58694(class_9331<? extends T> type) {
        return method_7960() ? null : components.method_57829(type);
    }

    public <T> T method_58695(class_9331<? extends T> type, T fallback) {
        T value = method_58694(type);
        return value != null ? value : fallback;
    }

    public <T> T method_57379(class_9331<? super T> type, T value) {
        return components.set(type, value);
    }

    public <T> T method_57381(class_9331<? extends T> type) {
        return components.remove(type);
    }

    public int method_7919() {
        return class_3532.method_15340(method_58695(class_9334.field_49629, 0), 0, method_7936());
    }

    public int method_7936() {
        return method_58695(class_9334.field_50072, 0);
    }

    /** Whether the stack shows the enchantment glint (the stand-in has no enchantments, only the override). */
    public boolean method_7958() {
        return method_58695(class_9334.field_49641, false);
    }

    public class_1839 method_7976() {
        return method_7909().useAction;
    }

    public int method_7935(class_1309 user) {
        // The user is ignored and the item's fixed use time is returned. Minecraft asks the item,
        // and a crossbow, for one, works its time out from the stack and the user.
        return method_7909().maxUseTime;
    }

    /** The swing the stack gives the arm: its component, else the plain swing of 6 ticks. */
    public class_12126 method_75218() {
        return method_58695(class_9334.field_63633, new class_12126(class_12122.field_63399, 6));
    }

    private class_2487 writeComponents() {
        class_2487 tag = new class_2487();
        for (Map.Entry<class_9331<?>, Optional<?>> change : components.changes().entrySet()) {
            if (!(change.getKey() instanceof class_9334.Type<?> type) || type.codec == null) {
                continue;
            }
            String id = String.valueOf(class_7923.field_49658.method_10221(type));
            if (change.getValue().isEmpty()) {
                tag.method_10566("!" + id, new class_2487());
            } else {
                encode(type, change.getValue().get()).ifPresent(encoded -> tag.method_10566(id, encoded));
            }
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> Optional<class_2520> encode(class_9334.Type<T> type, Object value) {
        return type.codec.encodeStart(class_2509.field_11560, (T) value).result();
    }

    private void readComponents(class_2487 tag) {
        for (String key : tag.method_10541()) {
            boolean removed = key.startsWith("!");
            class_2960 id = class_2960.method_12829(removed ? key.substring(1) : key);
            class_9331<?> type = id == null ? null : class_7923.field_49658.method_63535(id);
            if (!(type instanceof class_9334.Type<?> known) || known.codec == null) {
                continue;
            }
            if (removed) {
                components.remove(known);
            } else {
                decode(known, tag.method_10580(key));
            }
        }
    }

    private <T> void decode(class_9334.Type<T> type, class_2520 element) {
        type.codec.parse(class_2509.field_11560, element).result().ifPresent(value -> components.set(type, value));
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
