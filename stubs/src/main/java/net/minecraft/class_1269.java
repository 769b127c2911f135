// Stand-in for Minecraft's ActionResult (class_1269): what an item or block use did. SUCCESS, PASS
// and FAIL, each of its own kind as in Minecraft since 1.21.2.
package net.minecraft;

public interface class_1269 {
    class_9860 field_5812 = new class_9860();
    class_9859 field_5811 = new class_9859();
    class_9857 field_5814 = new class_9857();

    // Stand-in for ActionResult.Success (class_1269$class_9860).
    final class class_9860 implements class_1269 {
    }

    // Stand-in for ActionResult.Pass (class_1269$class_9859).
    final class class_9859 implements class_1269 {
    }

    // Stand-in for ActionResult.Fail (class_1269$class_9857).
    final class class_9857 implements class_1269 {
    }
}
