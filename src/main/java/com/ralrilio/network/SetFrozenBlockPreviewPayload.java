/*
 * Carries a preview request for a set of block positions, made of an enabled flag, a block id and
 * a height. The compact constructor normalises input: positions becomes an unmodifiable copy and
 * is never null, and blockId is trimmed and never null, which lets write use both directly. The
 * hand-written codec sends the positions prefixed by their count, then the flag, the block id
 * capped at 256 and the height, and read takes them back in the same order.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record SetFrozenBlockPreviewPayload(
	List<class_2338> positions,
	boolean enabled,
	String blockId,
	int height
) implements class_8710 {
	public static final class_8710.class_9154<SetFrozenBlockPreviewPayload> ID = new class_8710.class_9154<>(RalriLioMod.SET_FROZEN_BLOCK_PREVIEW_PACKET);
	public static final class_9139<class_9129, SetFrozenBlockPreviewPayload> CODEC = class_9139.method_56438(
		SetFrozenBlockPreviewPayload::write,
		SetFrozenBlockPreviewPayload::read
	);

	public SetFrozenBlockPreviewPayload {
		// List.copyOf rejects null elements and cuts the record off from later changes to the
		// caller's list.
		positions = positions != null ? List.copyOf(positions) : List.of();
		blockId = blockId != null ? blockId.trim() : "";
	}

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}

	private static void write(SetFrozenBlockPreviewPayload payload, class_9129 buf) {
		buf.method_10804(payload.positions().size());
		for (class_2338 pos : payload.positions()) {
			buf.method_10807(pos);
		}
		buf.method_52964(payload.enabled());
		// Uses the same 256 limit as the read side, so both sides agree on the maximum length.
		buf.method_10788(payload.blockId(), 256);
		buf.method_10804(payload.height());
	}

	private static SetFrozenBlockPreviewPayload read(class_9129 buf) {
		int count = buf.method_10816();
		// Capacity is capped at 10000 so a large count cannot preallocate a huge list; the loop
		// still reads all count positions.
		List<class_2338> positions = new ArrayList<>(Math.min(count, 10000));
		for (int i = 0; i < count; i++) {
			positions.add(buf.method_10811());
		}
		boolean enabled = buf.readBoolean();
		String blockId = buf.method_10800(256);
		int height = buf.method_10816();
		// Building through the canonical constructor runs the copy and trim again, so decoded
		// payloads are normalised as well.
		return new SetFrozenBlockPreviewPayload(positions, enabled, blockId, height);
	}
}
