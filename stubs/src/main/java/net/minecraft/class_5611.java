// Stand-in for Minecraft's Vector2f (class_5611): its statics read the u and v halves of a packed
// uv (u in the high 32 bits, v in the low 32 bits, each as float bits).
package net.minecraft;

public class class_5611 {
    public static float method_76641(long packedUv) {
        return Float.intBitsToFloat((int) (packedUv >>> 32));
    }

    public static float method_76642(long packedUv) {
        return Float.intBitsToFloat((int) packedUv);
    }
}
