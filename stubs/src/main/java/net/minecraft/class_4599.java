// Stand-in for Minecraft's BufferBuilderStorage (class_4599): the client's shared vertex consumer
// providers. With no GPU their consumers keep nothing (see class_4597 and class_4618).
package net.minecraft;

public class class_4599 {
    private final class_4597.class_4598 entityVertexConsumers = class_4597.method_22991(new class_9799(786432));
    private final class_4618 outlineVertexConsumers = new class_4618();

    /** getEntityVertexConsumers */
    public class_4597.class_4598 method_23000() {
        return entityVertexConsumers;
    }

    /** getOutlineVertexConsumers */
    public class_4618 method_23003() {
        return outlineVertexConsumers;
    }
}
