// Stand-in for Minecraft's ResourceManager (class_3300): the resources of the loaded packs.
package net.minecraft;

import java.util.Map;
import java.util.function.Predicate;

public interface class_3300 extends class_5912 {
    /** The resources under a folder (e.g. "textures/entity") whose ids pass the filter. */
    Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate);
}
