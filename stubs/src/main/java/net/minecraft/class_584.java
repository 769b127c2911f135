// Stand-in for Minecraft's ParrotEntityModel (class_584); only its pose enum is used by the mod.
package net.minecraft;

public class class_584 extends class_583<class_10051> {
    public class_584(class_630 root) {
        super(root);
    }

    // Stand-in for ParrotEntityModel.Pose (class_584$class_585): standing or sitting.
    public enum class_585 {
        field_3465,
        field_3466
    }
}
