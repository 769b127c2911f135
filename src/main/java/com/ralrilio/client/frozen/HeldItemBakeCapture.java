/*
 * Turns a held item stack into mesh quads. probe only checks whether the item can be meshed, while
 * emit also writes its quads into a QuadEmitter. capture first screens out stacks it never bakes
 * and resolves a forced state through FrozenHeldItemState. It then renders the item either through
 * a renderer method found by reflection or through an item state drawn into a proxy queue. Both
 * routes end in a CaptureSink, which counts quads, remaps their texture coordinates into
 * ItemSpriteAtlasManager slots and keeps the first reason for refusing.
 */
package com.ralrilio.client.frozen;

import com.ralrilio.api.tint.NpcTintResolver;
import com.ralrilio.client.frozen.ItemSpriteAtlasManager.AtlasSlot;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import net.fabricmc.fabric.api.renderer.v1.mesh.QuadEmitter;
import net.minecraft.class_10444;
import net.minecraft.class_1058;
import net.minecraft.class_11515;
import net.minecraft.class_11659;
import net.minecraft.class_11683;
import net.minecraft.class_11785;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5611;
import net.minecraft.class_613;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_7764;
import net.minecraft.class_777;
import net.minecraft.class_811;
import net.minecraft.class_918;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

final class HeldItemBakeCapture {
	/**
	 * Renderer method found by resolveItemRendererMethod. It is cached after the first match and
	 * stays null while no method fits, so the scan repeats on the next call.
	 */
	private static volatile Method itemRendererRenderMethod;

	private HeldItemBakeCapture() {
	}

	/**
	 * Dry check with no emitter and no hand matrix: quads are counted but not written, and the
	 * tint of -1 only affects colors that are never emitted.
	 */
	static HeldItemBakeResult probe(class_1799 stack, class_811 displayContext, int stateIndex, class_1268 hand) {
		return capture(stack, displayContext, stateIndex, hand, null, null, -1);
	}

	static HeldItemBakeResult emit(
		QuadEmitter emitter,
		class_1799 stack,
		class_811 displayContext,
		int stateIndex,
		class_1268 hand,
		Matrix4f handMatrix,
		int tint
	) {
		// Both are required here; without them the capture could only count quads, which is what
		// probe already does.
		if (emitter == null || handMatrix == null) {
			return HeldItemBakeResult.rejected("missing_emit_target");
		}
		return capture(stack, displayContext, stateIndex, hand, handMatrix, emitter, tint);
	}

	private static HeldItemBakeResult capture(
		class_1799 stack,
		class_811 displayContext,
		int stateIndex,
		class_1268 hand,
		Matrix4f handMatrix,
		QuadEmitter emitter,
		int tint
	) {
		// Each refusal carries its own reason string, so the result says which check stopped the
		// bake.
		if (stack == null || stack.method_7960()) {
			return HeldItemBakeResult.rejected("empty_stack");
		}
		if (displayContext == null) {
			return HeldItemBakeResult.rejected("missing_display_context");
		}
		if (stack.method_7958()) {
			return HeldItemBakeResult.rejected("glint");
		}
		if (isAlwaysLive(stack)) {
			return HeldItemBakeResult.rejected("always_live_item");
		}

		class_310 client = class_310.method_1551();
		class_638 world = client != null ? client.field_1687 : null;
		// The client, its world and method_65386 must all exist, since the item-state path below
		// calls into each of them.
		if (client == null || world == null || client.method_65386() == null) {
			return HeldItemBakeResult.rejected("missing_client_world");
		}

		// A null hand falls back to field_5808 and a negative stateIndex to 0; the arm side is
		// always class_1306.field_6183.
		class_1268 safeHand = hand == null ? class_1268.field_5808 : hand;
		FrozenHeldItemState.Resolved resolved =
			FrozenHeldItemState.resolve(stack, Math.max(0, stateIndex), safeHand, class_1306.field_6183);
		if (!resolved.supported() || resolved.stack() == null || resolved.stack().method_7960()) {
			return HeldItemBakeResult.rejected("unsupported_forced_state");
		}

		// Without a context the legacy renderer is tried first. If it cannot mesh the item,
		// control falls through to the item-state path below instead of returning that rejection.
		if (resolved.context() == null) {
			if (emitter != null) {
				// Dry run with no emitter, so a rejection partway through leaves the mesh
				// untouched; only a meshable result is rendered again into the emitter.
				HeldItemBakeResult legacyProbe = renderLegacyItem(
					client, resolved.stack(), displayContext, createMatrixStack(handMatrix), null, tint
				);
				if (legacyProbe.meshable()) {
					return renderLegacyItem(
						client, resolved.stack(), displayContext, createMatrixStack(handMatrix), emitter, tint
					);
				}
			} else {
				HeldItemBakeResult legacy = renderLegacyItem(
					client, resolved.stack(), displayContext, createMatrixStack(handMatrix), null, tint
				);
				if (legacy.meshable()) {
					return legacy;
				}
			}
		}

		class_10444 itemState = new class_10444();
		// method_65598 fills itemState from the resolved stack and context, which may still be
		// null here; an empty or animated state is refused before anything is drawn.
		client.method_65386().method_65598(itemState, resolved.stack(), displayContext, world, resolved.context(), 0);
		if (itemState.method_65606()) {
			return HeldItemBakeResult.rejected("empty_item_state");
		}
		if (itemState.method_70948()) {
			return HeldItemBakeResult.rejected("animated_item_state");
		}

		// When emitting, the item state is first rendered without an emitter as a dry run, so a
		// rejected item never leaves stray quads in the mesh.
		if (emitter != null) {
			CaptureSink probeSink = new CaptureSink(null, tint, fallbackResourceTexture(resolved.stack()));
			itemState.method_65604(createMatrixStack(handMatrix), createQueue(probeSink), 0, 0, 0);
			HeldItemBakeResult itemProbe = probeSink.complete();
			if (!itemProbe.meshable()) {
				return itemProbe;
			}
		}
		// Final pass: it writes quads when an emitter is present, and otherwise its count is the
		// probe result.
		CaptureSink sink = new CaptureSink(emitter, tint, fallbackResourceTexture(resolved.stack()));
		itemState.method_65604(createMatrixStack(handMatrix), createQueue(sink), 0, 0, 0);
		return sink.complete();
	}

	/**
	 * The top entry gets handMatrix as its pose and the inverse transpose of its upper 3x3 as
	 * normal matrix, so normals follow non-uniform scale. When the determinant's magnitude is at
	 * or below 1e-6, the inversion is skipped and the entry's own normal matrix is kept. A null
	 * matrix yields the fresh stack untouched.
	 */
	private static class_4587 createMatrixStack(Matrix4f handMatrix) {
		class_4587 matrices = new class_4587();
		if (handMatrix == null) {
			return matrices;
		}

		class_4587.class_4665 entry = matrices.method_23760();
		entry.method_23761().set(handMatrix);
		Matrix3f normalMatrix = new Matrix3f(handMatrix);
		if (Math.abs(normalMatrix.determinant()) > 1.0E-6F) {
			normalMatrix.invert().transpose();
			entry.method_23762().set(normalMatrix);
		}
		return matrices;
	}

	/**
	 * Invokes the found method on method_1480() with the stack, the display context, its
	 * method_67675 value, the matrices, a CaptureProvider over a fresh sink, and 0 for both
	 * trailing ints. Any ReflectiveOperationException becomes legacy_render_failed, including an
	 * InvocationTargetException that wraps an error thrown inside the render.
	 */
	private static HeldItemBakeResult renderLegacyItem(
		class_310 client,
		class_1799 stack,
		class_811 displayContext,
		class_4587 matrices,
		QuadEmitter emitter,
		int tint
	) {
		Method method = resolveItemRendererMethod(client);
		if (method == null) {
			return HeldItemBakeResult.rejected("missing_legacy_item_renderer");
		}

		CaptureSink sink = new CaptureSink(emitter, tint, fallbackResourceTexture(stack));
		try {
			method.invoke(
				client.method_1480(),
				stack,
				displayContext,
				displayContext.method_67675(),
				matrices,
				new CaptureProvider(sink),
				0,
				0
			);
		} catch (ReflectiveOperationException ignored) {
			return HeldItemBakeResult.rejected("legacy_render_failed");
		}
		return sink.complete();
	}

	private static Method resolveItemRendererMethod(class_310 client) {
		Method cached = itemRendererRenderMethod;
		if (cached != null) {
			return cached;
		}
		if (client == null || client.method_1480() == null) {
			return null;
		}
		// Matches by signature, not by name: seven parameters whose fifth is assignable to
		// class_4597. The first public method that fits is cached and returned.
		for (Method method : client.method_1480().getClass().getMethods()) {
			Class<?>[] params = method.getParameterTypes();
			if (params.length != 7
				|| params[0] != class_1799.class
				|| params[1] != class_811.class
				|| params[2] != boolean.class
				|| params[3] != class_4587.class
				|| !(class_4597.class.isAssignableFrom(params[4]))
				|| params[5] != int.class
				|| params[6] != int.class) {
				continue;
			}
			itemRendererRenderMethod = method;
			return method;
		}
		return null;
	}

	private static class_11659 createQueue(CaptureSink sink) {
		// Every call the item state makes on the queue goes through dispatchQueue to this one
		// sink.
		InvocationHandler handler = (proxy, method, args) -> dispatchQueue(proxy, method, args, sink);
		return (class_11659) Proxy.newProxyInstance(
			class_11659.class.getClassLoader(),
			new Class[]{class_11659.class},
			handler
		);
	}

	/**
	 * Routes queue calls by method name and argument count. Calls returning a queue type hand back
	 * the proxy, so chained calls keep landing here. An unrecognized void call marks the sink
	 * unsupported, using the method name as reason, and any other unrecognized call returns null.
	 */
	private static Object dispatchQueue(Object proxy, Method method, Object[] args, CaptureSink sink) {
		// Object methods are answered locally; equals is reference identity and hashCode is the
		// identity hash.
		if (method.getDeclaringClass() == Object.class) {
			return switch (method.getName()) {
				case "toString" -> "FrozenHeldItemBakeCaptureQueue";
				case "hashCode" -> System.identityHashCode(proxy);
				case "equals" -> proxy == args[0];
				default -> null;
			};
		}

		String name = method.getName();
		if ("getBatchingQueue".equals(name)) {
			return proxy;
		}
		if (args == null) {
			return null;
		}

		// Any glint other than field_55341 refuses the item. Otherwise the call is replayed
		// through class_918.method_62476 into a CaptureProvider, so its baked quads reach
		// emitBakedQuad.
		if ("submitItem".equals(name) && args.length == 9) {
			class_10444.class_10445 glint = (class_10444.class_10445) args[8];
			if (glint != class_10444.class_10445.field_55341) {
				sink.markUnsupported("glint_command");
				return null;
			}
			class_918.method_62476(
				(class_811) args[1],
				(class_4587) args[0],
				new CaptureProvider(sink),
				(Integer) args[2],
				(Integer) args[3],
				(int[]) args[5],
				(List<class_777>) args[6],
				(class_1921) args[7],
				class_10444.class_10445.field_55341
			);
			return null;
		}

		// A non-null crumbling argument refuses the part; otherwise its sprite, light, overlay and
		// color go to captureModelPart.
		if ("submitModelPart".equals(name) && args.length == 11) {
			class_11683.class_11792 crumbling = (class_11683.class_11792) args[9];
			if (crumbling != null) {
				sink.markUnsupported("crumbling_model_part");
				return null;
			}
			sink.captureModelPart(
				(class_630) args[0],
				(class_4587) args[1],
				(class_1058) args[5],
				(Integer) args[3],
				(Integer) args[4],
				(Integer) args[8]
			);
			return null;
		}

		if ("submitModel".equals(name) && args.length == 10) {
			class_11683.class_11792 crumbling = (class_11683.class_11792) args[9];
			if (crumbling != null) {
				sink.markUnsupported("crumbling_model");
				return null;
			}
			// args[1] is passed to model.method_2819 before captureModel draws the model into the
			// sink.
			class_3879 model = (class_3879) args[0];
			Object state = args[1];
			model.method_2819(state);
			sink.captureModel(
				model,
				(class_4587) args[2],
				(class_1058) args[7],
				(Integer) args[4],
				(Integer) args[5],
				(Integer) args[6]
			);
			return null;
		}

		// Custom commands draw outside the sink, so any of them refuses the item; a call with one
		// argument is reported as layered_custom.
		if ("submitCustom".equals(name)) {
			sink.markUnsupported(args.length == 1 ? "layered_custom" : "custom_command");
			return null;
		}

		if (class_11785.class.isAssignableFrom(method.getReturnType())
			|| class_11659.class.isAssignableFrom(method.getReturnType())) {
			return proxy;
		}
		if (method.getReturnType() == void.class) {
			sink.markUnsupported(name);
		}
		return null;
	}

	/**
	 * Only a stack matching class_1802.field_8547 gets class_613.field_3592. resolveTexture uses
	 * it when a model command arrives without a sprite.
	 */
	private static class_2960 fallbackResourceTexture(class_1799 stack) {
		return stack != null && stack.method_31574(class_1802.field_8547) ? class_613.field_3592 : null;
	}

	/**
	 * These four items are refused before any rendering is attempted.
	 */
	private static boolean isAlwaysLive(class_1799 stack) {
		class_1792 item = stack.method_7909();
		return item == class_1802.field_8251
			|| item == class_1802.field_8557
			|| item == class_1802.field_8895
			|| item == class_1802.field_8204;
	}

	/**
	 * Accepts a sprite only when its contents exist, method_73020 is false, and method_45807 and
	 * method_45815 each lie between 1 and 64 inclusive.
	 */
	private static boolean isSupportedSprite(class_1058 sprite) {
		if (sprite == null || sprite.method_45851() == null) {
			return false;
		}
		class_7764 contents = sprite.method_45851();
		return !contents.method_73020()
			&& contents.method_45807() > 0
			&& contents.method_45815() > 0
			&& contents.method_45807() <= 64
			&& contents.method_45815() <= 64;
	}

	/**
	 * Forces an opaque alpha onto a nonzero color whose alpha byte is 0, so 0x00336699 becomes
	 * 0xFF336699; 0 and colors that already carry alpha pass unchanged.
	 */
	private static int normalizeArgb(int color) {
		return color == 0 || (color & 0xFF000000) != 0 ? color : 0xFF000000 | color;
	}

	/**
	 * Holds the state of one capture pass: the quad count, the optional emitter target and the
	 * first refusal. Once unsupported, later capture calls return early or add nothing.
	 */
	private static final class CaptureSink {
		private final QuadEmitter emitter;
		private final int tint;
		private final class_2960 fallbackTexture;
		private int quadCount;
		private boolean unsupported;
		private String reason;

		private CaptureSink(QuadEmitter emitter, int tint, class_2960 fallbackTexture) {
			this.emitter = emitter;
			this.tint = tint;
			this.fallbackTexture = fallbackTexture;
		}

		/**
		 * Only the first reason is kept, so the result names the earliest failure rather than the
		 * last.
		 */
		private void markUnsupported(String reason) {
			if (!this.unsupported) {
				this.unsupported = true;
				this.reason = reason;
			}
		}

		/**
		 * A sink with no refusal but also no quads still fails, as zero_quads.
		 */
		private HeldItemBakeResult complete() {
			if (this.unsupported) {
				return HeldItemBakeResult.rejected(this.reason);
			}
			return this.quadCount > 0
				? HeldItemBakeResult.success(this.quadCount)
				: HeldItemBakeResult.rejected("zero_quads");
		}

		private void captureModelPart(
			class_630 part,
			class_4587 matrices,
			class_1058 sourceSprite,
			int light,
			int overlay,
			int color
		) {
			// Draws the part through a DirectVertexConsumer bound to the texture mapping; finish
			// afterwards refuses a trailing incomplete quad.
			if (this.unsupported || part == null || matrices == null) {
				return;
			}
			TextureMapping mapping = resolveTexture(sourceSprite);
			if (mapping == null) {
				this.markUnsupported("missing_model_part_texture");
				return;
			}
			DirectVertexConsumer consumer = new DirectVertexConsumer(this, mapping);
			part.method_22699(matrices, consumer, light, overlay, normalizeArgb(color));
			consumer.finish();
		}

		private void captureModel(
			class_3879 model,
			class_4587 matrices,
			class_1058 sourceSprite,
			int light,
			int overlay,
			int color
		) {
			if (this.unsupported || model == null || matrices == null) {
				return;
			}
			TextureMapping mapping = resolveTexture(sourceSprite);
			if (mapping == null) {
				this.markUnsupported("missing_model_texture");
				return;
			}
			DirectVertexConsumer consumer = new DirectVertexConsumer(this, mapping);
			model.method_62100(matrices, consumer, light, overlay, normalizeArgb(color));
			consumer.finish();
		}

		/**
		 * A supplied sprite must pass isSupportedSprite and then maps to its atlas slot. Without a
		 * sprite, the fallback resource texture is used when the stack has one, and otherwise the
		 * result is null.
		 */
		private TextureMapping resolveTexture(class_1058 sourceSprite) {
			if (sourceSprite != null) {
				if (!isSupportedSprite(sourceSprite)) {
					return null;
				}
				AtlasSlot slot = ItemSpriteAtlasManager.getOrAssignSlot(sourceSprite);
				return createMapping(slot);
			}
			if (this.fallbackTexture == null) {
				return null;
			}
			AtlasSlot slot = ItemSpriteAtlasManager.getOrAssignResourceSlot(this.fallbackTexture);
			return createMapping(slot);
		}

		/**
		 * With an emitter, the slot's atlas sprite is also required, because emitCurrent bakes
		 * against it; without one the slot alone is enough and the sprite stays null.
		 */
		private TextureMapping createMapping(AtlasSlot slot) {
			if (slot == null) {
				return null;
			}
			class_1058 atlasSprite = this.emitter != null
				? FrozenNpcBakedModel.resolveItemAtlasSprite(slot)
				: null;
			if (this.emitter != null && atlasSprite == null) {
				return null;
			}
			return new TextureMapping(slot, atlasSprite);
		}

		/**
		 * Handles one whole baked quad. It checks and maps the quad's sprite, then multiplies the
		 * packed vertex color by tint. With an emitter it writes four transformed positions,
		 * remapped UVs, the color and the face normal transformed by entry. The quad is counted in
		 * both modes.
		 */
		@SuppressWarnings("deprecation")
		private void emitBakedQuad(
			class_4587.class_4665 entry,
			class_777 quad,
			float red,
			float green,
			float blue,
			float alpha
		) {
			// A sink that is already unsupported also ends up here, and markUnsupported leaves its
			// original reason in place.
			if (this.unsupported || quad == null || !isSupportedSprite(quad.comp_3724())) {
				this.markUnsupported("unsupported_quad_sprite");
				return;
			}
			TextureMapping mapping = resolveTexture(quad.comp_3724());
			if (mapping == null) {
				this.markUnsupported("missing_quad_slot");
				return;
			}

			int color = NpcTintResolver.multiplyArgb(HeldItemBakeCapture.packedColor(red, green, blue, alpha), this.tint);
			if (this.emitter != null) {
				Vector3f normal = new Vector3f();
				class_2350 face = quad.comp_3723();
				if (face != null && entry != null) {
					entry.method_56821(face.method_68072(), normal);
				}
				for (int i = 0; i < 4; i++) {
					Vector3fc pos = quad.method_76648(i);
					Vector3f transformed = entry != null
						? entry.method_23761().transformPosition(pos, new Vector3f())
						: new Vector3f(pos);
					long uv = quad.method_76649(i);
					float u = class_5611.method_76641(uv);
					float v = class_5611.method_76642(uv);
					this.emitter.pos(i, transformed.x(), transformed.y(), transformed.z())
						.uv(i, mapping.remapSpriteU(quad.comp_3724(), u), mapping.remapSpriteV(quad.comp_3724(), v))
						.color(i, color);
					if (face != null) {
						this.emitter.normal(i, normal.x(), normal.y(), normal.z());
					}
				}
				// The quad's own tinted alpha decides its render layer in emitCurrent.
				this.emitCurrent(color, mapping.atlasSprite());
			}
			this.quadCount++;
		}

		/**
		 * Writes one quad assembled by DirectVertexConsumer. Each vertex color is normalized and
		 * tinted, and the lowest resulting alpha picks the layer for the whole quad.
		 */
		@SuppressWarnings("deprecation")
		private void emitDirectQuad(
			TextureMapping mapping,
			Vector3f[] positions,
			float[] us,
			float[] vs,
			int[] colors,
			Vector3f[] normals
		) {
			if (this.unsupported || mapping == null || positions == null || us == null || vs == null || colors == null) {
				this.markUnsupported("bad_direct_quad");
				return;
			}
			int combinedAlpha = 255;
			if (this.emitter != null) {
				for (int i = 0; i < 4; i++) {
					int color = NpcTintResolver.multiplyArgb(normalizeArgb(colors[i]), this.tint);
					combinedAlpha = Math.min(combinedAlpha, (color >>> 24) & 0xFF);
					this.emitter.pos(i, positions[i].x(), positions[i].y(), positions[i].z())
						.uv(i, mapping.remapU(us[i]), mapping.remapV(vs[i]))
						.color(i, color);
					Vector3f normal = normals[i];
					if (normal != null) {
						this.emitter.normal(i, normal.x(), normal.y(), normal.z());
					}
				}
				// Alphas of 255, 255, 128 and 255 give a minimum of 128, so 0x00FFFFFF is passed
				// and emitCurrent chooses field_60926.
				this.emitCurrent(combinedAlpha < 255 ? 0x00FFFFFF : 0xFFFFFFFF, mapping.atlasSprite());
			}
			this.quadCount++;
		}

		@SuppressWarnings("deprecation")
		private void emitCurrent(int representativeColor, class_1058 atlasSprite) {
			if (this.emitter == null || atlasSprite == null) {
				return;
			}
			this.emitter.nominalFace(null)
				.renderLayer(((representativeColor >>> 24) & 0xFF) < 255
					? class_11515.field_60926
					: null)
				.spriteBake(atlasSprite, 32)
				.emit();
		}
	}

	/**
	 * Places texture coordinates inside an ItemSpriteAtlasManager slot, offsetting by the slot
	 * position and dividing by 512.
	 */
	private record TextureMapping(AtlasSlot slot, class_1058 atlasSprite) {
		/**
		 * Takes coordinates already in 0..1, clamped first. For example, spriteLocalX 16, width 16
		 * and u 0.5 give (16 + 8) / 512 = 0.046875.
		 */
		private float remapU(float u) {
			float clamped = Math.max(0.0F, Math.min(1.0F, u));
			return (this.slot.spriteLocalX() + (clamped * this.slot.width())) / 512.0F;
		}

		private float remapV(float v) {
			float clamped = Math.max(0.0F, Math.min(1.0F, v));
			return (this.slot.spriteLocalY() + (clamped * this.slot.height())) / 512.0F;
		}

		/**
		 * Makes u relative to the source range method_4594..method_4577, clamps it and places it
		 * in the slot. For example, a range of 0.25..0.5 with u 0.375 gives 0.5; with spriteLocalX
		 * 32 and width 16 the result is 40 / 512 = 0.078125. A zero span maps to the slot's left
		 * edge.
		 */
		private float remapSpriteU(class_1058 source, float u) {
			float span = source.method_4577() - source.method_4594();
			float relative = span != 0.0F ? (u - source.method_4594()) / span : 0.0F;
			relative = Math.max(0.0F, Math.min(1.0F, relative));
			return (this.slot.spriteLocalX() + (relative * this.slot.width())) / 512.0F;
		}

		/**
		 * Same as remapSpriteU along V, using method_4593..method_4575 and the slot's Y position
		 * and height.
		 */
		private float remapSpriteV(class_1058 source, float v) {
			float span = source.method_4575() - source.method_4593();
			float relative = span != 0.0F ? (v - source.method_4593()) / span : 0.0F;
			relative = Math.max(0.0F, Math.min(1.0F, relative));
			return (this.slot.spriteLocalY() + (relative * this.slot.height())) / 512.0F;
		}
	}

	/**
	 * Returns the same QuadVertexConsumer for every layer, so the layer choice is ignored and all
	 * output reaches one sink.
	 */
	private static final class CaptureProvider implements class_4597 {
		private final CaptureSink sink;
		private final QuadVertexConsumer consumer;

		private CaptureProvider(CaptureSink sink) {
			this.sink = sink;
			this.consumer = new QuadVertexConsumer(sink);
		}

		@Override
		public class_4588 method_73477(class_1921 layer) {
			return this.consumer;
		}
	}

	/**
	 * Accepts only whole baked quads through method_22919. A per-vertex method_22912 call refuses
	 * the capture as legacy_direct_vertex, and every other attribute call is ignored.
	 */
	private static final class QuadVertexConsumer implements class_4588 {
		private final CaptureSink sink;

		private QuadVertexConsumer(CaptureSink sink) {
			this.sink = sink;
		}

		@Override
		public class_4588 method_22912(float x, float y, float z) {
			this.sink.markUnsupported("legacy_direct_vertex");
			return this;
		}

		@Override
		public class_4588 method_1336(int r, int g, int b, int a) {
			return this;
		}

		@Override
		public class_4588 method_39415(int rgba) {
			return this;
		}

		@Override
		public class_4588 method_22913(float u, float v) {
			return this;
		}

		@Override
		public class_4588 method_60796(int u, int v) {
			return this;
		}

		@Override
		public class_4588 method_22921(int u, int v) {
			return this;
		}

		@Override
		public class_4588 method_22914(float x, float y, float z) {
			return this;
		}

		@Override
		public class_4588 method_75298(float width) {
			return this;
		}

		/**
		 * Light and overlay are dropped; only the quad and its color channels reach the sink.
		 */
		public void method_22919(
			class_4587.class_4665 entry,
			class_777 quad,
			float red,
			float green,
			float blue,
			float alpha,
			int light,
			int overlay
		) {
			this.sink.emitBakedQuad(entry, quad, red, green, blue, alpha);
		}
	}

	/**
	 * Assembles per-vertex calls into quads of four for captureModelPart and captureModel.
	 * Attribute calls update the current values, and a vertex is committed when method_22914
	 * arrives or all at once through method_23919. The arrays are reused for every quad, since
	 * emitDirectQuad reads them before the next vertex arrives.
	 */
	private static final class DirectVertexConsumer implements class_4588 {
		private final CaptureSink sink;
		private final TextureMapping mapping;
		private final Vector3f[] positions = new Vector3f[4];
		private final Vector3f[] normals = new Vector3f[4];
		private final float[] us = new float[4];
		private final float[] vs = new float[4];
		private final int[] colors = new int[4];
		private int vertexIndex;
		private float currentX;
		private float currentY;
		private float currentZ;
		private float currentU;
		private float currentV;
		/**
		 * -1 is 0xFFFFFFFF, so a vertex with no color call is opaque white; the default normal is
		 * (0, 1, 0).
		 */
		private int currentColor = -1;
		private float currentNormalX;
		private float currentNormalY = 1.0F;
		private float currentNormalZ;

		private DirectVertexConsumer(CaptureSink sink, TextureMapping mapping) {
			this.sink = sink;
			this.mapping = mapping;
		}

		@Override
		public class_4588 method_22912(float x, float y, float z) {
			this.currentX = x;
			this.currentY = y;
			this.currentZ = z;
			return this;
		}

		@Override
		public class_4588 method_1336(int r, int g, int b, int a) {
			// Packs ARGB with each channel masked to 8 bits: r 255, g 128, b 0, a 64 give
			// 0x40FF8000.
			this.currentColor = ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
			return this;
		}

		@Override
		public class_4588 method_39415(int rgba) {
			this.currentColor = normalizeArgb(rgba);
			return this;
		}

		@Override
		public class_4588 method_22913(float u, float v) {
			this.currentU = u;
			this.currentV = v;
			return this;
		}

		@Override
		public class_4588 method_60796(int u, int v) {
			return this;
		}

		@Override
		public class_4588 method_22921(int u, int v) {
			return this;
		}

		/**
		 * The normal call ends a vertex, committing the current position, color and UV with it, so
		 * those must be set before it.
		 */
		@Override
		public class_4588 method_22914(float x, float y, float z) {
			this.currentNormalX = x;
			this.currentNormalY = y;
			this.currentNormalZ = z;
			this.accept(
				this.currentX,
				this.currentY,
				this.currentZ,
				this.currentColor,
				this.currentU,
				this.currentV,
				this.currentNormalX,
				this.currentNormalY,
				this.currentNormalZ
			);
			return this;
		}

		@Override
		public class_4588 method_75298(float width) {
			return this;
		}

		public void method_23919(
			float x,
			float y,
			float z,
			int color,
			float u,
			float v,
			int overlay,
			int light,
			float normalX,
			float normalY,
			float normalZ
		) {
			this.accept(x, y, z, color, u, v, normalX, normalY, normalZ);
		}

		/**
		 * Stores one vertex; on the fourth vertex the quad is emitted and the index resets to 0.
		 */
		private void accept(
			float x,
			float y,
			float z,
			int color,
			float u,
			float v,
			float normalX,
			float normalY,
			float normalZ
		) {
			if (this.sink.unsupported) {
				return;
			}
			int i = this.vertexIndex++;
			if (i >= 4) {
				this.sink.markUnsupported("direct_vertex_overflow");
				return;
			}
			this.positions[i] = new Vector3f(x, y, z);
			this.us[i] = u;
			this.vs[i] = v;
			this.colors[i] = normalizeArgb(color);
			this.normals[i] = new Vector3f(normalX, normalY, normalZ);
			if (this.vertexIndex == 4) {
				this.sink.emitDirectQuad(this.mapping, this.positions, this.us, this.vs, this.colors, this.normals);
				this.vertexIndex = 0;
			}
		}

		/**
		 * Leftover vertices mean drawing stopped mid-quad, which refuses the capture.
		 */
		private void finish() {
			if (this.vertexIndex != 0) {
				this.sink.markUnsupported("partial_direct_quad");
			}
		}
	}

	private static float remapSpriteU(class_1058 source, AtlasSlot slot, float u) {
		float span = source.method_4577() - source.method_4594();
		float relative = span != 0.0F ? (u - source.method_4594()) / span : 0.0F;
		relative = Math.max(0.0F, Math.min(1.0F, relative));
		return (slot.spriteLocalX() + (relative * slot.width())) / 512.0F;
	}

	private static float remapSpriteV(class_1058 source, AtlasSlot slot, float v) {
		float span = source.method_4575() - source.method_4593();
		float relative = span != 0.0F ? (v - source.method_4593()) / span : 0.0F;
		relative = Math.max(0.0F, Math.min(1.0F, relative));
		return (slot.spriteLocalY() + (relative * slot.height())) / 512.0F;
	}

	/**
	 * Converts 0..1 channels to a clamped ARGB int: (red 0.5, green 0, blue 0, alpha 1) gives
	 * round(127.5) = 128 and 255, packing to 0xFF800000.
	 */
	private static int packedColor(float red, float green, float blue, float alpha) {
		int a = Math.max(0, Math.min(255, Math.round(alpha * 255.0F)));
		int r = Math.max(0, Math.min(255, Math.round(red * 255.0F)));
		int g = Math.max(0, Math.min(255, Math.round(green * 255.0F)));
		int b = Math.max(0, Math.min(255, Math.round(blue * 255.0F)));
		return (a << 24) | (r << 16) | (g << 8) | b;
	}
}
