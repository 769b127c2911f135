/*
 * Declares a getter and setter for a custom item id and a glint flag.
 */
package com.ralrilio.custom;

public interface ItemRenderStateCustomItemAccessor {
    void ralrilio$setCustomItemId(String id);

    String ralrilio$getCustomItemId();

    void ralrilio$setCustomItemGlint(boolean glint);

    boolean ralrilio$hasCustomItemGlint();
}
