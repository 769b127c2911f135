// Stand-in for Minecraft's ItemStack (class_1799): a count of one item, with its codecs.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);

    public static final Codec<class_1799> field_24671 = class_2509.codec(stack -> {
        class_2487 tag = new class_2487();
        tag.method_10582("id", String.valueOf(class_7923.field_41178.method_10221(stack.item)));
        tag.method_10569("count", stack.count);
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
        return DataResult.success(new class_1799(item, compound.method_68083("count", 1)));
    });

    public static final class_9139<class_9129, class_1799> field_49268 = class_9139.method_56438((stack, buf) -> {
        buf.method_10804(stack.method_7960() ? 0 : stack.count);
        if (!stack.method_7960()) {
            buf.method_10814(String.valueOf(class_7923.field_41178.method_10221(stack.item)));
        }
    }, buf -> {
        int count = buf.method_10816();
        if (count <= 0) {
            return field_8037;
        }
        class_1792 item = class_7923.field_41178.method_63535(class_2960.method_12829(buf.method_19772()));
        return item == null ? field_8037 : new class_1799(item, count);
    });

    private final class_1792 item;
    private final int count;

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this.item = item.method_8389();
        this.count = count;
    }

    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    public boolean method_7960() {
        return item == class_1802.field_8162 || count <= 0;
    }

    public class_1799 method_46651(int newCount) {
        return method_7960() ? field_8037 : new class_1799(item, newCount);
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
