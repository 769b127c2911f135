/*
 * Adds pose storage to class_10015 so it satisfies DragonPoseRenderState: a part registry, bone
 * transforms, hidden ids and an optional allowed set. ralrilio$setPoseData stores them, and the
 * getters return them for DragonEntityModelMixin to apply after method_23621.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.client.render.DragonPoseRenderState;
import com.ralrilio.data.TransformF;

import java.util.Map;
import java.util.Set;

import net.minecraft.class_10015;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_10015.class)
public class EnderDragonEntityRenderStateMixin implements DragonPoseRenderState {
	@Unique private MobModelPartRegistry ralrilio$poseRegistry;
	@Unique private Map<String, TransformF> ralrilio$boneTransforms = Map.of();
	@Unique private Set<String> ralrilio$hiddenParts = Set.of();
	/**
	 * Stays null until a non-null set is given. Null means every part is allowed, unlike the other
	 * two collections, which default to empty.
	 */
	@Unique private Set<String> ralrilio$allowedParts;

	@Override
	public void ralrilio$setPoseData(MobModelPartRegistry registry, Map<String, TransformF> boneTransforms,
		Set<String> hiddenParts, Set<String> allowedParts) {
		ralrilio$poseRegistry = registry;
		// Inputs are copied into immutable collections, so later changes to the caller's map or
		// sets don't reach this state. Map.copyOf and Set.copyOf throw on null keys, values or
		// elements.
		ralrilio$boneTransforms = boneTransforms != null ? Map.copyOf(boneTransforms) : Map.of();
		ralrilio$hiddenParts = hiddenParts != null ? Set.copyOf(hiddenParts) : Set.of();
		ralrilio$allowedParts = allowedParts != null ? Set.copyOf(allowedParts) : null;
	}

	@Override
	public MobModelPartRegistry ralrilio$getRegistry() {
		return ralrilio$poseRegistry;
	}

	@Override
	public Map<String, TransformF> ralrilio$getBoneTransforms() {
		return ralrilio$boneTransforms;
	}

	@Override
	public Set<String> ralrilio$getHiddenParts() {
		return ralrilio$hiddenParts;
	}

	@Override
	public Set<String> ralrilio$getAllowedParts() {
		return ralrilio$allowedParts;
	}
}
