/*
 * Describes a bone-parent change for a list of child bones across several NPCs, with a parent bone
 * id, a clear flag and optional preserved transforms per child. The codec is written by hand:
 * write emits the target list, the child list, the parent id, the flag and the transform list,
 * each list prefixed by its count, and read must consume them in exactly that order. Nulls are
 * flattened on write, so every list in a decoded payload is a non-null ArrayList.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record SetBoneParentPayload(
	List<UUID> targetNpcIds,
	List<String> childBoneIds,
	String parentBoneId,
	boolean clear,
	List<SetBoneParentPayload.PreservedTransform> preservedTransforms
) implements class_8710 {
	/**
	 * One snapshot of a child bone on one NPC; write sends its UUID, child id and targetType byte,
	 * then nine doubles for position, rotation and scale.
	 */
	public record PreservedTransform(
		UUID targetNpcId,
		String childBoneId,
		byte targetType,
		double posX,
		double posY,
		double posZ,
		double rotX,
		double rotY,
		double rotZ,
		double scaleX,
		double scaleY,
		double scaleZ
	) {
	}

	public static final class_8710.class_9154<SetBoneParentPayload> ID = new class_8710.class_9154<>(RalriLioMod.SET_BONE_PARENT_PACKET);
	public static final class_9139<class_9129, SetBoneParentPayload> CODEC = class_9139.method_56438(
		SetBoneParentPayload::write,
		SetBoneParentPayload::read
	);

	/**
	 * Shortcut for changes that carry no transforms; it passes an empty immutable list.
	 */
	public SetBoneParentPayload(List<UUID> targetNpcIds, List<String> childBoneIds, String parentBoneId, boolean clear) {
		this(targetNpcIds, childBoneIds, parentBoneId, clear, List.of());
	}

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}

	private static void write(SetBoneParentPayload payload, class_9129 buf) {
		List<UUID> ids = payload.targetNpcIds();
		// A null list is written as count 0, so it decodes as an empty list.
		buf.method_10804(ids != null ? ids.size() : 0);
		if (ids != null) {
			for (UUID id : ids) {
				class_4844.field_48453.encode(buf, id);
			}
		}
		List<String> children = payload.childBoneIds();
		buf.method_10804(children != null ? children.size() : 0);
		if (children != null) {
			for (String child : children) {
				// A null child id is sent as an empty string, so read finds exactly as many
				// strings as the count says.
				buf.method_10814(child != null ? child : "");
			}
		}
		buf.method_10814(payload.parentBoneId() != null ? payload.parentBoneId() : "");
		buf.method_52964(payload.clear());
		List<PreservedTransform> preserved = payload.preservedTransforms();
		buf.method_10804(preserved != null ? preserved.size() : 0);
		if (preserved != null) {
			for (PreservedTransform transform : preserved) {
				class_4844.field_48453.encode(buf, transform.targetNpcId());
				buf.method_10814(transform.childBoneId() != null ? transform.childBoneId() : "");
				buf.method_52997(transform.targetType());
				buf.method_52940(transform.posX());
				buf.method_52940(transform.posY());
				buf.method_52940(transform.posZ());
				buf.method_52940(transform.rotX());
				buf.method_52940(transform.rotY());
				buf.method_52940(transform.rotZ());
				buf.method_52940(transform.scaleX());
				buf.method_52940(transform.scaleY());
				buf.method_52940(transform.scaleZ());
			}
		}
	}

	private static SetBoneParentPayload read(class_9129 buf) {
		int targetCount = buf.method_10816();
		// Initial capacity is clamped to between 0 and the bytes left, so a huge count cannot
		// preallocate a huge list: count 1000 with 40 bytes left starts at capacity 40. A negative
		// count also makes the loop run zero times.
		List<UUID> targetIds = new ArrayList<>(Math.min(Math.max(0, targetCount), buf.readableBytes()));
		for (int i = 0; i < targetCount; i++) {
			targetIds.add(class_4844.field_48453.decode(buf));
		}
		int childCount = buf.method_10816();
		List<String> childIds = new ArrayList<>(Math.min(Math.max(0, childCount), buf.readableBytes()));
		for (int i = 0; i < childCount; i++) {
			childIds.add(buf.method_19772());
		}
		String parentId = buf.method_19772();
		boolean clear = buf.readBoolean();
		int preservedCount = buf.method_10816();
		List<PreservedTransform> preserved = new ArrayList<>(Math.min(Math.max(0, preservedCount), buf.readableBytes()));
		for (int i = 0; i < preservedCount; i++) {
			// Java evaluates arguments left to right, so the reads follow write's order: UUID,
			// child id, type byte, then position, rotation and scale doubles.
			preserved.add(new PreservedTransform(
				class_4844.field_48453.decode(buf),
				buf.method_19772(),
				buf.readByte(),
				buf.readDouble(), buf.readDouble(), buf.readDouble(),
				buf.readDouble(), buf.readDouble(), buf.readDouble(),
				buf.readDouble(), buf.readDouble(), buf.readDouble()
			));
		}
		return new SetBoneParentPayload(targetIds, childIds, parentId, clear, preserved);
	}
}
