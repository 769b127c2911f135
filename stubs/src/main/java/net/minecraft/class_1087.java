// Stand-in for Minecraft's BlockStateModel (class_1087; BakedModel before 1.21.5): a baked block
// model, made of parts that each hold quads per face, plus the sprite its particles use.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public interface class_1087 {
    void method_68513(class_5819 random, List<class_10889> parts);

    class_1058 method_68511();

    default List<class_10889> method_68512(class_5819 random) {
        List<class_10889> parts = new ArrayList<>();
        method_68513(random, parts);
        return parts;
    }
}
