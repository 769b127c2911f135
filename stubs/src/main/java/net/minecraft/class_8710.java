// Stand-in for Minecraft's CustomPayload (class_8710): a mod's packet body and its typed id.
package net.minecraft;

public interface class_8710 {
    class_9154<? extends class_8710> method_56479();

    // Stand-in for CustomPayload.Id (class_8710.class_9154).
    record class_9154<T extends class_8710>(class_2960 id) {
    }

    // Stand-in for CustomPayload.Type (class_8710.class_9155): a payload id with its codec.
    record class_9155<B, T extends class_8710>(class_9154<T> id, class_9139<B, T> codec) {
    }
}
