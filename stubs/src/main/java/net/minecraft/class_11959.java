// Stand-in for Minecraft's ChestBlockEntityRenderState (class_11959): a chest's type, lid and look for
// one frame.
package net.minecraft;

public class class_11959 extends class_11954 {
    public class_2745 field_62693 = class_2745.field_12569;
    public float field_62694;
    public float field_62695;
    public class_11960 field_62696 = class_11960.field_62704;

    // Stand-in for ChestBlockEntityRenderState.Variant (class_11959$class_11960): which chest texture set.
    public enum class_11960 {
        field_62697,
        field_62698,
        field_62699,
        field_62700,
        field_62701,
        field_62702,
        field_62703,
        field_62704
    }
}
