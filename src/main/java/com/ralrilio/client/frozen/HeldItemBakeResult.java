/*
 * Outcome of a bake: success clamps negative counts to 0 with reason ok; rejected has count 0,
 * turning null or blank reasons into unsupported.
 */
package com.ralrilio.client.frozen;

public record HeldItemBakeResult(boolean meshable, int quadCount, String reason) {
	public static HeldItemBakeResult success(int quadCount) {
		return new HeldItemBakeResult(true, Math.max(0, quadCount), "ok");
	}

	public static HeldItemBakeResult rejected(String reason) {
		return new HeldItemBakeResult(false, 0, reason == null || reason.isBlank() ? "unsupported" : reason);
	}
}
