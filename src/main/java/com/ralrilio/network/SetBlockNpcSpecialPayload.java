/*
 * Packs one of nine block-NPC edits into a single payload type: operation picks the edit, and the
 * static factories fill just one of floatValue, intValue or booleanValue with its argument and
 * leave the others zero or false. Callers use the factories so they need not know which slot an
 * operation reads, and every factory forwards dragEnd unchanged. The codec writes the target UUID
 * list, then operation, the float, the int and both booleans in record order, and decodes them in
 * that same order.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record SetBlockNpcSpecialPayload(
	List<UUID> targetNpcIds,
	int operation,
	float floatValue,
	int intValue,
	boolean booleanValue,
	boolean dragEnd
) implements class_8710 {
	/**
	 * Operation codes run from 0 to 8 and travel as a plain int; nothing here rejects values
	 * outside that range.
	 */
	public static final int OP_CHEST_LID = 0;
	public static final int OP_TNT_FUSE = 1;
	public static final int OP_TNT_IGNITED = 2;
	public static final int OP_CAMPFIRE_LIT = 3;
	public static final int OP_SHULKER_OPEN = 4;
	public static final int OP_BEACON_ACTIVE = 5;
	public static final int OP_BARREL_OPEN = 6;
	public static final int OP_TEXTURE_FRAME = 7;
	public static final int OP_PISTON_PROGRESS = 8;

	public static final class_8710.class_9154<SetBlockNpcSpecialPayload> ID = new class_8710.class_9154<>(RalriLioMod.SET_BLOCK_NPC_SPECIAL_PACKET);
	/**
	 * Six field pairs go to one composite codec; targetNpcIds decodes into a new ArrayList, and
	 * operation and intValue share the same int codec.
	 */
	public static final class_9139<class_9129, SetBlockNpcSpecialPayload> CODEC = class_9139.method_58025(
		class_9135.method_56376(ArrayList::new, class_4844.field_48453),
		SetBlockNpcSpecialPayload::targetNpcIds,
		class_9135.field_49675,
		SetBlockNpcSpecialPayload::operation,
		class_9135.field_48552,
		SetBlockNpcSpecialPayload::floatValue,
		class_9135.field_49675,
		SetBlockNpcSpecialPayload::intValue,
		class_9135.field_48547,
		SetBlockNpcSpecialPayload::booleanValue,
		class_9135.field_48547,
		SetBlockNpcSpecialPayload::dragEnd,
		SetBlockNpcSpecialPayload::new
	);

	/**
	 * Slot use across the factories: the float carries chest angle and shulker or piston progress,
	 * the int carries TNT fuse ticks and texture frame, and the boolean carries TNT ignited,
	 * campfire lit, beacon active and barrel open.
	 */
	public static SetBlockNpcSpecialPayload chestLid(List<UUID> targetNpcIds, float angleDegrees, boolean dragEnd) {
		return new SetBlockNpcSpecialPayload(targetNpcIds, OP_CHEST_LID, angleDegrees, 0, false, dragEnd);
	}

	public static SetBlockNpcSpecialPayload tntFuse(List<UUID> targetNpcIds, int fuseTicks, boolean dragEnd) {
		return new SetBlockNpcSpecialPayload(targetNpcIds, OP_TNT_FUSE, 0.0F, fuseTicks, false, dragEnd);
	}

	public static SetBlockNpcSpecialPayload tntIgnited(List<UUID> targetNpcIds, boolean ignited, boolean dragEnd) {
		return new SetBlockNpcSpecialPayload(targetNpcIds, OP_TNT_IGNITED, 0.0F, 0, ignited, dragEnd);
	}

	public static SetBlockNpcSpecialPayload campfireLit(List<UUID> targetNpcIds, boolean lit, boolean dragEnd) {
		return new SetBlockNpcSpecialPayload(targetNpcIds, OP_CAMPFIRE_LIT, 0.0F, 0, lit, dragEnd);
	}

	public static SetBlockNpcSpecialPayload shulkerOpen(List<UUID> targetNpcIds, float progress, boolean dragEnd) {
		return new SetBlockNpcSpecialPayload(targetNpcIds, OP_SHULKER_OPEN, progress, 0, false, dragEnd);
	}

	public static SetBlockNpcSpecialPayload beaconActive(List<UUID> targetNpcIds, boolean active, boolean dragEnd) {
		return new SetBlockNpcSpecialPayload(targetNpcIds, OP_BEACON_ACTIVE, 0.0F, 0, active, dragEnd);
	}

	public static SetBlockNpcSpecialPayload barrelOpen(List<UUID> targetNpcIds, boolean open, boolean dragEnd) {
		return new SetBlockNpcSpecialPayload(targetNpcIds, OP_BARREL_OPEN, 0.0F, 0, open, dragEnd);
	}

	public static SetBlockNpcSpecialPayload textureFrame(List<UUID> targetNpcIds, int frame, boolean dragEnd) {
		return new SetBlockNpcSpecialPayload(targetNpcIds, OP_TEXTURE_FRAME, 0.0F, frame, false, dragEnd);
	}

	public static SetBlockNpcSpecialPayload pistonProgress(List<UUID> targetNpcIds, float progress, boolean dragEnd) {
		return new SetBlockNpcSpecialPayload(targetNpcIds, OP_PISTON_PROGRESS, progress, 0, false, dragEnd);
	}

	/**
	 * Has no operation code of its own: extended becomes progress 1.0 and retracted becomes 0.0
	 * under OP_PISTON_PROGRESS, so pistonExtended(ids, true, d) equals pistonProgress(ids, 1.0F,
	 * d).
	 */
	public static SetBlockNpcSpecialPayload pistonExtended(List<UUID> targetNpcIds, boolean extended, boolean dragEnd) {
		return pistonProgress(targetNpcIds, extended ? 1.0F : 0.0F, dragEnd);
	}

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
