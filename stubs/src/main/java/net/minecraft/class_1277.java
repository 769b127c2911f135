// Stand-in for Minecraft's SimpleInventory (class_1277): a fixed number of stack slots, empty at first.
package net.minecraft;

public class class_1277 implements class_1263 {
    private final class_2371<class_1799> stacks = class_2371.method_10211();

    public class_1277(int size) {
        for (int i = 0; i < size; i++) {
            stacks.add(class_1799.field_8037);
        }
    }

    @Override
    public int method_5439() {
        return stacks.size();
    }

    @Override
    public class_1799 method_5438(int slot) {
        return slot >= 0 && slot < stacks.size() ? stacks.get(slot) : class_1799.field_8037;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        stacks.set(slot, stack);
    }
}
