/*
 * Carries a list of block positions and a list of tag strings; write sends each list as a count
 * followed by its entries, and read takes the two sections back in the same order. The record has
 * no compact constructor, unlike SetFrozenBlockPreviewPayload, so both lists are stored as given.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record SetFrozenBlockTagsPayload(List<class_2338> positions, List<String> tags) implements class_8710 {
	public static final class_8710.class_9154<SetFrozenBlockTagsPayload> ID = new class_8710.class_9154<>(RalriLioMod.SET_FROZEN_BLOCK_TAGS_PACKET);
	public static final class_9139<class_9129, SetFrozenBlockTagsPayload> CODEC = class_9139.method_56438(
		SetFrozenBlockTagsPayload::write,
		SetFrozenBlockTagsPayload::read
	);

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}

	private static void write(SetFrozenBlockTagsPayload payload, class_9129 buf) {
		buf.method_10804(payload.positions().size());
		for (class_2338 pos : payload.positions()) {
			buf.method_10807(pos);
		}

		buf.method_10804(payload.tags().size());
		for (String tag : payload.tags()) {
			buf.method_10814(tag);
		}
	}

	private static SetFrozenBlockTagsPayload read(class_9129 buf) {
		int posCount = buf.method_10816();
		// Capacities are capped at 10000 positions and 100 tags. These caps bound only the
		// preallocation, and the loops still read every counted entry, so 250 tags start at
		// capacity 100 and the list grows as needed.
		List<class_2338> positions = new ArrayList<>(Math.min(posCount, 10000));
		for (int i = 0; i < posCount; i++) {
			positions.add(buf.method_10811());
		}

		int tagCount = buf.method_10816();
		List<String> tags = new ArrayList<>(Math.min(tagCount, 100));
		for (int i = 0; i < tagCount; i++) {
			tags.add(buf.method_19772());
		}

		return new SetFrozenBlockTagsPayload(positions, tags);
	}
}
