// Stand-in for Minecraft's RotationAxis (class_7833): a rotation about one fixed axis.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Unlike Minecraft's RotationAxis, this stub lacks the factory for an arbitrary axis.
 */
@FunctionalInterface
public interface class_7833 {
    class_7833 field_40713 = radians -> new Quaternionf().rotationX(-radians);
    class_7833 field_40714 = radians -> new Quaternionf().rotationX(radians);
    class_7833 field_40715 = radians -> new Quaternionf().rotationY(-radians);
    class_7833 field_40716 = radians -> new Quaternionf().rotationY(radians);
    class_7833 field_40717 = radians -> new Quaternionf().rotationZ(-radians);
    class_7833 field_40718 = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
