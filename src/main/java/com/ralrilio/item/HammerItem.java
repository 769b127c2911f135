/*
 * Tool that puts a staged overlay on a block, stepping through stages 0 to 9 and removing the
 * overlay when a step goes past either end. Overlays live per world in HammerOverlayState and are
 * shown with method_8517, keyed by each overlay's actorId. progress creates or steps an overlay.
 * tick, given the server, resends overlays in every world, and syncLoadedOverlays forces a resend
 * for one player's world. During either refresh, overlays whose block state reports method_26215
 * are cleared and dropped.
 */
package com.ralrilio.item;

import com.ralrilio.data.HammerOverlayState;
import com.ralrilio.data.HammerOverlayState.Overlay;

import net.minecraft.class_1269;
import net.minecraft.class_1792;
import net.minecraft.class_1838;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class HammerItem extends RalriLioToolItem {
   /**
    * Sent through method_8517 in place of a real stage to take an overlay down.
    */
   private static final int CLEAR_STAGE = -1;
   private static final int FIRST_STAGE = 0;
   private static final int LAST_STAGE = 9;
   /**
    * A loaded overlay is resent once this many ticks have passed since its last send.
    */
   private static final int REFRESH_INTERVAL_TICKS = 100;

   public HammerItem(class_1792.class_1793 settings) {
      super(settings);
   }

   public class_1269 method_7884(class_1838 context) {
      class_1937 world = context.method_8045();
      if (world.method_8608()) {
         return class_1269.field_5812;
      } else if (world instanceof class_3218 serverWorld && context.method_8036() instanceof class_3222 player) {
         // Item use always steps backward, so a new overlay starts at LAST_STAGE and each further
         // use lowers it; a use at stage 0 removes it.
         return progress(player, serverWorld, context.method_8037(), false);
      } else {
         return class_1269.field_5811;
      }
   }

   public static class_1269 progress(class_3222 player, class_3218 serverWorld, class_2338 pos, boolean forward) {
      if (player != null && serverWorld != null && pos != null) {
         class_2338 targetPos = pos.method_10062();
         int tick = serverWorld.method_8503().method_3780();
         HammerOverlayState state = HammerOverlayState.get(serverWorld);
         Overlay active = state.get(targetPos);
         if (active != null) {
            // For example, stage 9 stepped forward gives 10, past LAST_STAGE, so the overlay is
            // removed; stage 3 stepped backward gives 2 and is updated.
            int nextStage = active.stage() + (forward ? 1 : -1);
            if (nextStage >= FIRST_STAGE && nextStage <= LAST_STAGE) {
               Overlay updated = state.updateStage(targetPos, nextStage, tick);
               sendOverlay(serverWorld, updated);
               return class_1269.field_5812;
            } else {
               // Stepping past either end of the stage range removes the overlay
               clearOverlay(serverWorld, active);
               state.remove(targetPos);
               return class_1269.field_5812;
            }
         } else {
            // A new overlay starts at FIRST_STAGE when stepping forward and at LAST_STAGE when
            // stepping backward, stamped with the current tick.
            Overlay next = state.create(targetPos, forward ? FIRST_STAGE : LAST_STAGE, tick);
            sendOverlay(serverWorld, next);
            return class_1269.field_5812;
         }
      } else {
         return class_1269.field_5811;
      }
   }

   public static void tick(MinecraftServer server) {
      if (server != null) {
         int tick = server.method_3780();

         for (class_3218 world : server.method_3738()) {
            refreshLoadedOverlays(world, tick, false);
         }
      }
   }

   public static void syncLoadedOverlays(class_3222 player) {
      if (player != null && player.method_51469() instanceof class_3218 world) {
         refreshLoadedOverlays(world, world.method_8503().method_3780(), true);
      }
   }

   /**
    * Only overlays whose chunk passes method_37116 are checked; the rest stay stored untouched
    * until a later pass finds them loaded.
    */
   private static void refreshLoadedOverlays(class_3218 world, int tick, boolean force) {
      if (world != null) {
         HammerOverlayState state = HammerOverlayState.get(world);
         if (!state.isEmpty()) {
            for (Overlay overlay : state.overlays()) {
               if (world.method_37116(class_1923.method_37232(overlay.pos()))) {
                  class_2680 blockState = world.method_8320(overlay.pos());
                  if (blockState.method_26215()) {
                     clearOverlay(world, overlay);
                     state.remove(overlay.pos());
                  } else if (force || tick - overlay.lastRefreshTick() >= REFRESH_INTERVAL_TICKS) {
                     sendOverlay(world, overlay);
                     overlay.markRefreshed(tick);
                  }
               }
            }
         }
      }
   }

   private static void sendOverlay(class_3218 world, Overlay overlay) {
      if (world != null && overlay != null) {
         world.method_8517(overlay.actorId(), overlay.pos(), overlay.stage());
      }
   }

   private static void clearOverlay(class_3218 world, Overlay overlay) {
      if (world != null && overlay != null) {
         // Uses the same actorId and position as sendOverlay, so it addresses the overlay that was
         // shown.
         world.method_8517(overlay.actorId(), overlay.pos(), CLEAR_STAGE);
      }
   }
}
