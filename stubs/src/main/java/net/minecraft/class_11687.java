// Stand-in for Minecraft's ItemCommandRenderer (class_11687): replays a batching queue's item
// commands, drawing each item's quads under the matrix entry it was submitted with.
package net.minecraft;

public class class_11687 {
    private final class_4587 field_61844 = new class_4587();

    public void method_73010(class_11788 queue, class_4597.class_4598 vertexConsumers, class_4618 outlineVertexConsumers) {
        for (class_11661.class_11668 command : queue.method_73522()) {
            field_61844.method_22903();
            try {
                field_61844.method_23760().method_23761().set(command.comp_4498().method_23761());
                field_61844.method_23760().method_23762().set(command.comp_4498().method_23762());
                class_918.method_62476(command.displayContext(), field_61844, vertexConsumers, command.light(),
                        command.overlay(), command.tintLayers(), command.quads(), command.comp_4641(), command.comp_4642());
            } finally {
                field_61844.method_22909();
            }
        }
    }
}
