/*
 * Declares a getter and setter pair for a Quaternionf override.
 */
package com.ralrilio.client.render;

import org.joml.Quaternionf;

public interface ModelPartQuatOverrideAccessor {
    Quaternionf ralrilio$getQuatOverride();

    void ralrilio$setQuatOverride(Quaternionf quatOverride);
}
