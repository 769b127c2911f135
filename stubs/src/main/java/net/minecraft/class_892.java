// Stand-in for Minecraft's EndCrystalEntityRenderer (class_892): draws an end crystal with its model.
package net.minecraft;

public class class_892 extends class_897<class_1511, class_10017> {
    private final class_9946 field_53187;

    public class_892(class_5617.class_5618 context) {
        super(context);
        this.field_4673 = 0.5F;
        this.field_53187 = new class_9946(context.method_32167(new class_5601(class_2960.method_60656("end_crystal"), "main")));
    }

    @Override
    public class_10017 method_55269() {
        return new class_10017();
    }
}
