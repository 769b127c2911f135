/*
 * Draws a baked custom model three ways: as textured geometry queued for rendering (render), as
 * opaque geometry written straight into a consumer provider, optionally limited to one bone
 * (renderMask), and as debug lines for bone axes, pivots and bounds (renderDebug). Each entry
 * point applies the world transform on the caller's matrix stack, copies the resulting pose and
 * normal matrices into a fresh local stack, then walks the bone tree recursively from the root
 * bones. Every bone and cube pushes before applying its transform and pops in a finally block, so
 * sibling transforms never accumulate. Bones hidden by name also hide all their descendants.
 */
package com.ralrilio.client.custommodel;

import com.ralrilio.data.Float3;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_11785;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_7833;

import org.joml.Matrix4f;

public final class CustomModelRenderer {
	/**
	 * Used whenever the model carries no texture id, so a model without one still draws with some
	 * texture.
	 */
	private static final class_2960 DEBUG_TEXTURE = class_2960.method_60655("minecraft", "textures/block/stone.png");
	private static final float DEBUG_AXIS_LENGTH = 0.25F;
	private static final float DEBUG_PIVOT_SIZE = 0.05F;

	public void render(BakedCustomModel model,
		TransformD transform,
		class_4587 matrices,
		class_11785 queue,
		int light,
		int overlay,
		float alpha,
		Map<String, TransformF> poseBones,
		Set<String> hiddenBones)
	{
		if (model == null || matrices == null || queue == null) return;
		class_2960 texture = model.textureId() != null ? model.textureId() : DEBUG_TEXTURE;
		// Any alpha below 0.999 switches to a different layer from the opaque one, so values that
		// round to full opacity keep the opaque path.
		class_1921 layer = alpha < 0.999F
			? class_12249.method_76000(texture)
			: class_12249.method_75969(texture, false);
		// Converts the 0..1 alpha to a vertex alpha byte and clamps it: 0.5 gives round(127.5) =
		// 128, 1.2 gives 306 clamped to 255, and a negative alpha gives 0.
		int alphaByte = class_3532.method_15340(Math.round(alpha * 255.0F), 0, 255);

		matrices.method_22903();
		try {
			applyGlobalTransform(matrices, transform);
			queue.method_73483(matrices, layer, (entry, consumer) -> {
				// The callback gets its own stack seeded with the submitted pose and normal
				// matrices, so the bone recursion pushes and pops there and never touches the
				// caller's stack, which the finally block pops.
				class_4587 local = new class_4587();
				class_4587.class_4665 localEntry = local.method_23760();
				localEntry.method_23761().set(entry.method_23761());
				localEntry.method_23762().set(entry.method_23762());
				renderBones(model.rootBones(), local, consumer, light, overlay, alphaByte, poseBones, hiddenBones, null);
			});
		} finally {
			matrices.method_22909();
		}
	}

	/**
	 * Unlike render, this writes immediately into a consumer from the provider, always at full
	 * alpha with a fixed overlay and the opaque layer. When drawFull is false only cubes of the
	 * bone named targetBone are drawn, but every bone's transform is still applied so that bone
	 * lands in its posed position.
	 */
	public void renderMask(BakedCustomModel model,
		TransformD transform,
		class_4587 matrices,
		class_4597 consumers,
		int light,
		boolean drawFull,
		String targetBone,
		Map<String, TransformF> poseBones,
		Set<String> hiddenBones)
	{
		if (model == null || matrices == null || consumers == null) return;
		class_2960 texture = model.textureId() != null ? model.textureId() : DEBUG_TEXTURE;
		class_1921 layer = class_12249.method_75969(texture, false);
		class_4588 consumer = consumers.method_73477(layer);

		matrices.method_22903();
		try {
			applyGlobalTransform(matrices, transform);
			class_4587 local = new class_4587();
			class_4587.class_4665 localEntry = local.method_23760();
			localEntry.method_23761().set(matrices.method_23760().method_23761());
			localEntry.method_23762().set(matrices.method_23760().method_23762());
			// A null onlyBone, and also a blank targetBone (checked in renderBone), means every
			// visible bone is drawn.
			String onlyBone = drawFull ? null : targetBone;
			renderBones(model.rootBones(), local, consumer, light, class_4608.field_21444, 255, poseBones, hiddenBones, onlyBone);
		} finally {
			matrices.method_22909();
		}
	}

	public void renderDebug(BakedCustomModel model,
		TransformD transform,
		class_4587 matrices,
		class_11785 queue,
		Map<String, TransformF> poseBones,
		Set<String> hiddenBones,
		String selectedBone)
	{
		if (model == null || matrices == null || queue == null) return;
		matrices.method_22903();
		try {
			applyGlobalTransform(matrices, transform);
			// Bones are drawn first and the model-wide bounds after, both on the same local stack,
			// so the bounds box sits in model space and not in any bone's space.
			queue.method_73483(matrices, class_12249.method_76668(), (entry, consumer) -> {
				class_4587 local = new class_4587();
				class_4587.class_4665 localEntry = local.method_23760();
				localEntry.method_23761().set(entry.method_23761());
				localEntry.method_23762().set(entry.method_23762());
				renderDebugBones(model.rootBones(), local, consumer, poseBones, hiddenBones, selectedBone);
				renderDebugBounds(model, local, consumer, selectedBone);
			});
		} finally {
			matrices.method_22909();
		}
	}

	private void renderBones(List<BakedCustomModel.BakedBone> bones,
		class_4587 matrices,
		class_4588 consumer,
		int light,
		int overlay,
		int alpha,
		Map<String, TransformF> poseBones,
		Set<String> hiddenBones,
		String onlyBone)
	{
		if (bones == null) return;
		for (BakedCustomModel.BakedBone bone : bones) {
			renderBone(bone, matrices, consumer, light, overlay, alpha, poseBones, hiddenBones, onlyBone, false);
		}
	}

	/**
	 * A hidden bone still applies its transform and recurses, but passes hidden = true down, so
	 * nothing beneath it draws. The onlyBone match is by exact name per bone, so children of the
	 * target bone are not drawn unless they share its name. bone.cubes() and bone.children() are
	 * iterated without a null check.
	 */
	private void renderBone(BakedCustomModel.BakedBone bone,
		class_4587 matrices,
		class_4588 consumer,
		int light,
		int overlay,
		int alpha,
		Map<String, TransformF> poseBones,
		Set<String> hiddenBones,
		String onlyBone,
		boolean parentHidden)
	{
		if (bone == null) return;
		boolean hidden = parentHidden || (hiddenBones != null && hiddenBones.contains(bone.name()));
		matrices.method_22903();
		try {
			applyBoneTransform(matrices, bone, poseBones != null ? poseBones.get(bone.name()) : null);
			// Cubes draw when no filter is set or this bone's name equals the filter.
			boolean renderCubes = onlyBone == null || onlyBone.isBlank() || onlyBone.equals(bone.name());
			if (!hidden && renderCubes) {
				for (BakedCustomModel.BakedCube cube : bone.cubes()) {
					renderCube(cube, matrices, consumer, light, overlay, alpha);
				}
			}
			for (BakedCustomModel.BakedBone child : bone.children()) {
				renderBone(child, matrices, consumer, light, overlay, alpha, poseBones, hiddenBones, onlyBone, hidden);
			}
		} finally {
			matrices.method_22909();
		}
	}

	/**
	 * Cube-local pivot, rotation and origin are applied on top of the bone's transform, inside
	 * their own push/pop. Null quads or null vertex arrays are skipped, and each remaining vertex
	 * is emitted in stored order with the current pose.
	 */
	private void renderCube(BakedCustomModel.BakedCube cube,
		class_4587 matrices,
		class_4588 consumer,
		int light,
		int overlay,
		int alpha)
	{
		if (cube == null || cube.quads() == null || cube.quads().length == 0) return;
		matrices.method_22903();
		try {
			applyCubeTransform(matrices, cube);
			class_4587.class_4665 entry = matrices.method_23760();
			for (BakedCustomModel.BakedQuad quad : cube.quads()) {
				if (quad == null || quad.vertices() == null) continue;
				for (BakedCustomModel.BakedVertex vertex : quad.vertices()) {
					if (vertex == null) continue;
					emitVertex(consumer, entry, vertex, light, overlay, alpha);
				}
			}
		} finally {
			matrices.method_22909();
		}
	}

	private void renderDebugBones(List<BakedCustomModel.BakedBone> bones,
		class_4587 matrices,
		class_4588 consumer,
		Map<String, TransformF> poseBones,
		Set<String> hiddenBones,
		String selectedBone)
	{
		if (bones == null) return;
		for (BakedCustomModel.BakedBone bone : bones) {
			renderDebugBone(bone, matrices, consumer, poseBones, hiddenBones, selectedBone, false);
		}
	}

	/**
	 * Axes and the pivot cross are drawn at the origin of the bone's frame after its transform,
	 * for every non-hidden bone. The bounds box is added only for the bone whose name equals
	 * selectedBone. Hidden state propagates to children exactly as in renderBone.
	 */
	private void renderDebugBone(BakedCustomModel.BakedBone bone,
		class_4587 matrices,
		class_4588 consumer,
		Map<String, TransformF> poseBones,
		Set<String> hiddenBones,
		String selectedBone,
		boolean parentHidden)
	{
		if (bone == null) return;
		boolean hidden = parentHidden || (hiddenBones != null && hiddenBones.contains(bone.name()));
		matrices.method_22903();
		try {
			applyBoneTransform(matrices, bone, poseBones != null ? poseBones.get(bone.name()) : null);
			if (!hidden) {
				drawAxisLines(matrices, consumer, DEBUG_AXIS_LENGTH);
				drawPivotCross(matrices, consumer, DEBUG_PIVOT_SIZE);
				if (selectedBone != null && selectedBone.equals(bone.name())) {
					drawBoneBounds(bone, matrices, consumer);
				}
			}
			for (BakedCustomModel.BakedBone child : bone.children()) {
				renderDebugBone(child, matrices, consumer, poseBones, hiddenBones, selectedBone, hidden);
			}
		} finally {
			matrices.method_22909();
		}
	}

	private void renderDebugBounds(BakedCustomModel model,
		class_4587 matrices,
		class_4588 consumer,
		String selectedBone)
	{
		if (model == null || consumer == null) return;
		class_238 bounds = model.bounds();
		if (bounds != null) {
			drawBoxLines(matrices, consumer,
				(float) bounds.field_1323, (float) bounds.field_1322, (float) bounds.field_1321,
				(float) bounds.field_1320, (float) bounds.field_1325, (float) bounds.field_1324,
				64, 220, 255, 220);
		}
	}

	private void drawBoneBounds(BakedCustomModel.BakedBone bone, class_4587 matrices, class_4588 consumer) {
		if (bone == null || consumer == null) return;
		class_238 bounds = bone.bounds();
		if (bounds == null) return;
		drawBoxLines(matrices, consumer,
			(float) bounds.field_1323, (float) bounds.field_1322, (float) bounds.field_1321,
			(float) bounds.field_1320, (float) bounds.field_1325, (float) bounds.field_1324,
			255, 180, 64, 220);
	}

	private void drawAxisLines(class_4587 matrices, class_4588 consumer, float length) {
		class_4587.class_4665 entry = matrices.method_23760();
		line(consumer, entry, 0, 0, 0, length, 0, 0, 255, 64, 64, 220);
		line(consumer, entry, 0, 0, 0, 0, length, 0, 64, 255, 64, 220);
		line(consumer, entry, 0, 0, 0, 0, 0, length, 64, 160, 255, 220);
	}

	private void drawPivotCross(class_4587 matrices, class_4588 consumer, float size) {
		class_4587.class_4665 entry = matrices.method_23760();
		float half = size * 0.5F;
		line(consumer, entry, -half, 0, 0, half, 0, 0, 255, 255, 255, 220);
		line(consumer, entry, 0, -half, 0, 0, half, 0, 255, 255, 255, 220);
		line(consumer, entry, 0, 0, -half, 0, 0, half, 255, 255, 255, 220);
	}

	/**
	 * Emits the 12 edges of an axis-aligned box as separate segments: four around the y1 face,
	 * four around the y2 face, then four vertical edges joining them.
	 */
	private void drawBoxLines(class_4587 matrices, class_4588 consumer,
		float x1, float y1, float z1, float x2, float y2, float z2,
		int r, int g, int b, int a)
	{
		class_4587.class_4665 entry = matrices.method_23760();
		line(consumer, entry, x1, y1, z1, x2, y1, z1, r, g, b, a);
		line(consumer, entry, x2, y1, z1, x2, y1, z2, r, g, b, a);
		line(consumer, entry, x2, y1, z2, x1, y1, z2, r, g, b, a);
		line(consumer, entry, x1, y1, z2, x1, y1, z1, r, g, b, a);
		line(consumer, entry, x1, y2, z1, x2, y2, z1, r, g, b, a);
		line(consumer, entry, x2, y2, z1, x2, y2, z2, r, g, b, a);
		line(consumer, entry, x2, y2, z2, x1, y2, z2, r, g, b, a);
		line(consumer, entry, x1, y2, z2, x1, y2, z1, r, g, b, a);
		line(consumer, entry, x1, y1, z1, x1, y2, z1, r, g, b, a);
		line(consumer, entry, x2, y1, z1, x2, y2, z1, r, g, b, a);
		line(consumer, entry, x2, y1, z2, x2, y2, z2, r, g, b, a);
		line(consumer, entry, x1, y1, z2, x1, y2, z2, r, g, b, a);
	}

	/**
	 * Each segment is two vertices, each transformed by the entry's pose matrix. Both carry the
	 * same up normal (0, 1, 0) whatever the segment's direction.
	 */
	private void line(class_4588 consumer, class_4587.class_4665 entry,
		float x1, float y1, float z1, float x2, float y2, float z2,
		int r, int g, int b, int a)
	{
		Matrix4f matrix = entry.method_23761();
		consumer.method_22918(matrix, x1, y1, z1)
			.method_1336(r, g, b, a)
			.method_60831(entry, 0.0F, 1.0F, 0.0F);
		consumer.method_22918(matrix, x2, y2, z2)
			.method_1336(r, g, b, a)
			.method_60831(entry, 0.0F, 1.0F, 0.0F);
	}

	private void emitVertex(class_4588 consumer, class_4587.class_4665 entry,
		BakedCustomModel.BakedVertex vertex, int light, int overlay, int alpha)
	{
		// Vertex color is fixed white with the given alpha, so the texture colors pass through
		// unchanged and only transparency varies. Position and normal are transformed by the
		// entry's matrices.
		consumer.method_22918(entry.method_23761(), vertex.x(), vertex.y(), vertex.z())
			.method_1336(255, 255, 255, alpha)
			.method_22913(vertex.u(), vertex.v())
			.method_22922(overlay)
			.method_60803(light)
			.method_60831(entry, vertex.nx(), vertex.ny(), vertex.nz());
	}

	/**
	 * A null transform leaves the stack unchanged. Otherwise the order is translate, rotate,
	 * scale, so the scale never affects the translation.
	 */
	private void applyGlobalTransform(class_4587 matrices, TransformD transform) {
		if (transform == null) return;
		// Positions are in model pixels; 1/16 converts them to blocks.
		matrices.method_46416(
			(float) (transform.pos().x() * 0.0625),
			(float) (transform.pos().y() * 0.0625),
			(float) (transform.pos().z() * 0.0625)
		);
		// A quaternion takes precedence over Euler angles when present. The Euler fallback rotates
		// about Y, then X, then Z, in degrees, which is a different order from the bone and cube
		// transforms.
		if (transform.hasRotationQuaternion()) {
			matrices.method_22907(transform.rotQuat());
		} else {
			Float3 rot = transform.rot();
			matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
			matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
			matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));
		}
		Float3 scale = transform.combinedScale();
		matrices.method_22905(scale.x(), scale.y(), scale.z());
	}

	/**
	 * Rotates and scales the bone about its pivot (translate to pivot, rotate X then Y then Z,
	 * scale, translate back), then adds the offset. Pose rotation is added to the rest rotation in
	 * degrees, and pose scale multiplies only around the pivot. A null pose means zero offset,
	 * zero rotation and unit scale. pivot, rotation and translation must be non-null.
	 */
	private void applyBoneTransform(class_4587 matrices, BakedCustomModel.BakedBone bone, TransformF pose) {
		if (bone == null) return;
		Float3 pivot = bone.pivot();
		Float3 rotation = bone.rotation();
		Float3 translation = bone.translation();

		Float3 posePos = pose != null ? pose.pos() : Float3.ZERO;
		Float3 poseRot = pose != null ? pose.rot() : Float3.ZERO;
		Float3 poseScale = pose != null ? pose.scale() : Float3.ONE;

		matrices.method_46416(pivot.x(), pivot.y(), pivot.z());

		float rx = rotation.x() + poseRot.x();
		float ry = rotation.y() + poseRot.y();
		float rz = rotation.z() + poseRot.z();

		// Zero-angle rotations and unit scale are skipped, which leaves the matrix the same as
		// applying them would.
		if (rx != 0.0F) {
			matrices.method_22907(class_7833.field_40714.rotationDegrees(rx));
		}
		if (ry != 0.0F) {
			matrices.method_22907(class_7833.field_40716.rotationDegrees(ry));
		}
		if (rz != 0.0F) {
			matrices.method_22907(class_7833.field_40718.rotationDegrees(rz));
		}

		if (poseScale.x() != 1.0F || poseScale.y() != 1.0F || poseScale.z() != 1.0F) {
			matrices.method_22905(poseScale.x(), poseScale.y(), poseScale.z());
		}

		matrices.method_46416(-pivot.x(), -pivot.y(), -pivot.z());

		// The pose position is scaled by 1/16 while the bone's own translation is added as is. For
		// example, translation.x = 0.5 with posePos.x = 8 gives tx = 0.5 + 0.5 = 1.0.
		float tx = translation.x() + posePos.x() * 0.0625F;
		float ty = translation.y() + posePos.y() * 0.0625F;
		float tz = translation.z() + posePos.z() * 0.0625F;
		if (tx != 0.0F || ty != 0.0F || tz != 0.0F) matrices.method_46416(tx, ty, tz);
	}

	/**
	 * Pivot and rotation are optional. When both are present the cube rotates about its pivot in
	 * X, Y, Z order. The origin must be non-null and is applied last, after the pivot has been
	 * undone, so it positions the cube in the already rotated frame.
	 */
	private void applyCubeTransform(class_4587 matrices, BakedCustomModel.BakedCube cube) {
		if (cube == null) return;
		Float3 pivot = cube.pivot();
		Float3 rotation = cube.rotation();
		if (pivot != null) {
			matrices.method_46416(pivot.x(), pivot.y(), pivot.z());
		}
		if (rotation != null) {
			float rx = rotation.x();
			float ry = rotation.y();
			float rz = rotation.z();
			if (rx != 0.0F) matrices.method_22907(class_7833.field_40714.rotationDegrees(rx));
			if (ry != 0.0F) matrices.method_22907(class_7833.field_40716.rotationDegrees(ry));
			if (rz != 0.0F) matrices.method_22907(class_7833.field_40718.rotationDegrees(rz));
		}
		if (pivot != null) {
			matrices.method_46416(-pivot.x(), -pivot.y(), -pivot.z());
		}
		Float3 origin = cube.origin();
		matrices.method_46416(origin.x(), origin.y(), origin.z());
	}
}
