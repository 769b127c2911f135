/*
 * Changes the class_630 parts of a class_3879 at the head of its two render methods, using the
 * bone transforms of the current MobPoseRenderContext, but only when that context asks for
 * deferred restore. Before a part is changed, a MobModelPartSnapshot of it is pushed onto the
 * stack from MobPoseRenderContext.getSnapshotStack(), so that stack holds the prior values of
 * every part this call touched. A model whose parts are the registry's own objects is handled by
 * bone id. Any other model is walked from its root parts through reflected child maps. Static
 * synchronized sets let each distinct log line print once.
 */
package com.ralrilio.mixin;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.client.render.MobModelPartSnapshot;
import com.ralrilio.client.render.MobPoseRenderContext;
import com.ralrilio.data.Float3;
import com.ralrilio.data.TransformF;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3879.class)
public abstract class EntityModelMixin {
	/**
	 * Holds the first field from RALRILIO_CHILDREN_FIELD_NAMES that class_630 declares, and stays
	 * null until one is found.
	 */
	@Unique
	private static Field ralrilio$childrenField;
	/**
	 * Tried in order by ralrilio$getChildrenField; the first name that class_630 declares is
	 * cached and later names are not checked.
	 */
	@Unique
	private static final String[] RALRILIO_CHILDREN_FIELD_NAMES = new String[]{"children", "field_3661"};
	@Unique
	private static long ralrilio$lastDebugMs = 0L;
	/**
	 * Keys are "simpleName:defer", so each model class logs once per deferral value.
	 */
	@Unique
	private static final Set<String> ralrilio$seenClasses = Collections.synchronizedSet(new HashSet<>());
	@Unique
	private static final Set<String> ralrilio$seenAllClasses = Collections.synchronizedSet(new HashSet<>());
	/**
	 * Keys are "modelId:boneId", so each missing bone logs once per model.
	 */
	@Unique
	private static final Set<String> ralrilio$seenMissingBones = Collections.synchronizedSet(new HashSet<>());

	@Shadow
	public abstract List<class_630> method_63513();

	/**
	 * Both render overloads, with and without the extra color int, run the same step at HEAD, so
	 * parts are changed before anything is drawn.
	 */
	@Inject(method = "method_60879(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;II)V", at = @At("HEAD"))
	private void ralrilio$applyBoneTransformsBeforeRender(class_4587 matrices, class_4588 consumer, int light, int overlay, CallbackInfo ci) {
		this.ralrilio$applyDeferredBoneTransforms();
	}

	@Inject(method = "method_62100(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;III)V", at = @At("HEAD"))
	private void ralrilio$applyBoneTransformsBeforeRenderColor(class_4587 matrices, class_4588 consumer, int light, int overlay, int color, CallbackInfo ci) {
		this.ralrilio$applyDeferredBoneTransforms();
	}

	@Unique
	private void ralrilio$applyDeferredBoneTransforms() {
		// The one-time log runs for every model while a context exists, even when deferral is off
		// and nothing is applied.
		MobPoseRenderContext context = MobPoseRenderContext.current();
		if (context != null) {
			String cls = this.getClass().getSimpleName();
			boolean defer = context.shouldDeferRestore();
			if (ralrilio$seenAllClasses.add(cls + ":" + defer)) {
				RalriLioMod.LOGGER.info("ENTITY_MODEL_MIXIN ALL_RENDER class={} deferRestore={} applyToFields={}",
					cls, defer, context.shouldApplyToFields());
			}
		}
		if (context == null || !context.shouldDeferRestore()) {
			return;
		}
		Map<String, TransformF> transforms = context.getBoneTransforms();
		if (transforms == null || transforms.isEmpty()) {
			return;
		}
		MobModelPartRegistry registry = context.getRegistry();
		if (registry == null) {
			return;
		}

		List<class_630> allParts;
		try {
			// If the part list cannot be fetched, the model renders unchanged.
			allParts = this.method_63513();
		} catch (Exception e) {
			return;
		}
		if (allParts == null || allParts.isEmpty()) {
			return;
		}

		// The model counts as the base model only if one of its parts is the very object that the
		// registry holds for that part's id. For example, part P with id "head" and
		// registry.getPart("head") == P is enough. Equal but distinct objects do not match.
		boolean isBaseModel = false;
		for (class_630 part : allParts) {
			if (part == null) continue;
			String id = context.getPartId(part);
			if (id == null || id.isBlank()) continue;
			class_630 registered = registry.getPart(id);
			if (registered == part) {
				isBaseModel = true;
				break;
			}
		}

		Deque<MobModelPartSnapshot> stack = MobPoseRenderContext.getSnapshotStack();

		String className = this.getClass().getSimpleName();
		String logKey = className + ":" + isBaseModel;
		if (ralrilio$seenClasses.add(logKey)) {
			RalriLioMod.LOGGER.info("ENTITY_MODEL_MIXIN render HEAD class={} partsCount={} isBase={} transformCount={} modelId={}",
				className, allParts.size(), isBaseModel, transforms.size(), registry.getModelId());
		}

		if (isBaseModel) {
			ralrilio$applyFromRegistry(registry, transforms, stack);
		} else {
			ralrilio$applyToFeatureModel(allParts, transforms, stack, context);
		}
	}

	@Unique
	private static void ralrilio$applyFromRegistry(MobModelPartRegistry registry, Map<String, TransformF> transforms, Deque<MobModelPartSnapshot> stack) {
		for (Map.Entry<String, TransformF> entry : transforms.entrySet()) {
			String id = entry.getKey();
			TransformF transform = entry.getValue();
			// Null ids, null transforms and DEFAULT transforms are skipped, so untouched parts get
			// no snapshot.
			if (id == null || id.isBlank() || transform == null || transform.equals(TransformF.DEFAULT)) continue;
			class_630 part = registry.getPart(id);
			if (part == null) {
				String key = registry.getModelId() + ":" + id;
				if (ralrilio$seenMissingBones.add(key)) {
					RalriLioMod.LOGGER.info("ENTITY_MODEL_MIXIN dropped bone id={} modelId={} (not in registry)",
						id, registry.getModelId());
				}
				continue;
			}
			// The snapshot is pushed before the change so it records the values from before the
			// transform. Because the transform adds and multiplies, this order matters.
			stack.push(new MobModelPartSnapshot(part));
			ralrilio$applyTransform(part, transform);
		}
	}

	@Unique
	private static final Set<String> ralrilio$seenFeatureClasses = Collections.synchronizedSet(new HashSet<>());

	@Unique
	private static void ralrilio$applyToFeatureModel(List<class_630> allParts, Map<String, TransformF> transforms, Deque<MobModelPartSnapshot> stack, MobPoseRenderContext context) {
		// Parts are compared by identity. Any part that is some listed part's child is left out of
		// the roots, so each subtree is walked once from its top. A child that is also listed in
		// allParts would otherwise get its transform added twice.
		Set<class_630> childParts = Collections.newSetFromMap(new IdentityHashMap<>());
		for (class_630 part : allParts) {
			if (part == null) continue;
			for (class_630 child : ralrilio$resolveChildren(part).values()) {
				if (child != null) childParts.add(child);
			}
		}
		int rootCount = 0;
		int appliedCount = 0;
		for (class_630 part : allParts) {
			if (part == null || childParts.contains(part)) continue;
			rootCount++;
			appliedCount += ralrilio$walkAndApplyCount(part, "", transforms, stack, context);
		}
		// The class name of stack frame 3 is used only to key the one-time log. When the stack is
		// 4 frames or shorter, "?" is used.
		String caller = Thread.currentThread().getStackTrace().length > 4
			? Thread.currentThread().getStackTrace()[3].getClassName() : "?";
		String key = caller + ":" + rootCount;
		if (ralrilio$seenFeatureClasses.add(key)) {
			RalriLioMod.LOGGER.info("ENTITY_MODEL_MIXIN featureModel roots={} totalParts={} transformsApplied={} transformKeys={} caller={}",
				rootCount, allParts.size(), appliedCount, transforms.keySet(), caller);
		}
	}

	@Unique
	private static void ralrilio$walkAndApply(class_630 part, String pathPrefix, Map<String, TransformF> transforms, Deque<MobModelPartSnapshot> stack, MobPoseRenderContext context) {
		ralrilio$walkAndApplyCount(part, pathPrefix, transforms, stack, context);
	}

	@Unique
	private static int ralrilio$walkAndApplyCount(class_630 part, String pathPrefix, Map<String, TransformF> transforms, Deque<MobModelPartSnapshot> stack, MobPoseRenderContext context) {
		if (part == null) return 0;
		int count = 0;
		// Root parts are walked with an empty path, so they can only match through the context's
		// part id.
		TransformF currentTransform = ralrilio$resolveFeatureTransform(context, transforms, part, pathPrefix);
		if (currentTransform != null && !currentTransform.equals(TransformF.DEFAULT)) {
			stack.push(new MobModelPartSnapshot(part));
			ralrilio$applyTransform(part, currentTransform);
			count++;
		}
		Map<String, class_630> children = ralrilio$resolveChildren(part);
		for (Map.Entry<String, class_630> entry : children.entrySet()) {
			String name = entry.getKey();
			class_630 child = entry.getValue();
			if (name == null || name.isBlank() || child == null) continue;
			// For example, root child "body" gets the path "body", and its child "arm" gets
			// "body/arm". Children with null or blank names, and their whole subtrees, are
			// skipped.
			String path = pathPrefix.isEmpty() ? name : pathPrefix + "/" + name;
			count += ralrilio$walkAndApplyCount(child, path, transforms, stack, context);
		}
		return count;
	}

	@Unique
	private static TransformF ralrilio$resolveFeatureTransform(MobPoseRenderContext context, Map<String, TransformF> transforms, class_630 part, String path) {
		if (transforms == null || transforms.isEmpty() || part == null) {
			return null;
		}
		TransformF transform = null;
		if (path != null && !path.isBlank()) {
			transform = transforms.get(path);
			if (transform != null && !transform.equals(TransformF.DEFAULT)) {
				return transform;
			}
		}
		if (context == null) {
			return transform;
		}
		String mappedId = context.getPartId(part);
		if (mappedId == null || mappedId.isBlank()) {
			return transform;
		}
		return transforms.get(mappedId);
	}

	@Unique
	private static void ralrilio$applyTransform(class_630 part, TransformF transform) {
		Float3 pos = transform.pos();
		Float3 rot = transform.rot();
		Float3 scale = transform.scale();
		part.field_3657 += pos.x();
		part.field_3656 += pos.y();
		part.field_3655 += pos.z();
		part.field_3654 += rot.x() * ((float) Math.PI / 180F);
		part.field_3675 += rot.y() * ((float) Math.PI / 180F);
		part.field_3674 += rot.z() * ((float) Math.PI / 180F);
		part.field_37938 *= scale.x();
		part.field_37939 *= scale.y();
		part.field_37940 *= scale.z();
	}

	@Unique
	private static Map<String, class_630> ralrilio$resolveChildren(class_630 part) {
		if (part == null) {
			return Map.of();
		}
		Field field = ralrilio$getChildrenField();
		if (field == null) {
			return Map.of();
		}
		try {
			Object value = field.get(part);
			if (value instanceof Map<?, ?> map) {
				Map<String, class_630> typed = new LinkedHashMap<>();
				for (Map.Entry<?, ?> e : map.entrySet()) {
					if (e.getKey() instanceof String key && e.getValue() instanceof class_630 child) {
						typed.put(key, child);
					}
				}
				return typed;
			}
		} catch (IllegalAccessException ignored) {
		}
		return Map.of();
	}

	@Unique
	private static Field ralrilio$getChildrenField() {
		if (ralrilio$childrenField != null) {
			return ralrilio$childrenField;
		}
		for (String name : RALRILIO_CHILDREN_FIELD_NAMES) {
			try {
				Field field = class_630.class.getDeclaredField(name);
				field.setAccessible(true);
				ralrilio$childrenField = field;
				return field;
			} catch (NoSuchFieldException ignored) {
			}
		}
		return null;
	}

}
