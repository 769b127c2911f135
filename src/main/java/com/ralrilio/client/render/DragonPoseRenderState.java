package com.ralrilio.client.render;

import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.data.TransformF;

import java.util.Map;
import java.util.Set;

/**
 * The getters mirror the four arguments of ralrilio$setPoseData, one each, with the same types.
 */
public interface DragonPoseRenderState {
    void ralrilio$setPoseData(
            MobModelPartRegistry registry,
            Map<String, TransformF> boneTransforms,
            Set<String> hiddenParts,
            Set<String> allowedParts
    );

    MobModelPartRegistry ralrilio$getRegistry();

    Map<String, TransformF> ralrilio$getBoneTransforms();

    Set<String> ralrilio$getHiddenParts();

    Set<String> ralrilio$getAllowedParts();
}
