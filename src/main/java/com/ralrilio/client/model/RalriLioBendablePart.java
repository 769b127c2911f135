package com.ralrilio.client.model;

import net.minecraft.class_630;

/**
 * Implemented on class_630 by ModelPartMixin. A part given bendable cuboids draws them after its
 * own cuboids, bent by the pitch (field_3654) of bendSource, its joint child.
 */
public interface RalriLioBendablePart {
    void ralrilio$setBendableCuboids(class_630 bendSource, RalriLioBendableCuboid... cuboids);
}
