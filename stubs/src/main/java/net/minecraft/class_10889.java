// Stand-in for Minecraft's BlockModelPart (class_10889): one part of a block model; its quads for a
// face, or (face null) those not culled by any face.
package net.minecraft;

import java.util.List;

public interface class_10889 {
    List<class_777> method_68509(class_2350 face);
}
