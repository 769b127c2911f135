/*
 * Tool item that turns a clicked block into a RalriLioEntity and then opens an editor for it.
 * method_7884 routes use to convertOnBlockUse, which other code can also call directly. That
 * method checks the block, then the player's permission, through BlockNpcConversion. It runs the
 * conversion inside EditorHistoryServer.recordWithBlockTargets under the label "Create BlockNPC",
 * then messages the player and sends OpenEditorPayload with the new entity's UUID.
 */
package com.ralrilio.item;

import com.ralrilio.RalriLioMod;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.history.EditorHistoryServer;
import com.ralrilio.network.OpenEditorPayload;
import com.ralrilio.util.BlockNpcConversion;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1269;
import net.minecraft.class_1792;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public class BlockNpcItem extends RalriLioToolItem {
   public BlockNpcItem(class_1792.class_1793 settings) {
      super(settings);
   }

   public class_1269 method_7884(class_1838 context) {
      class_1937 world = context.method_8045();
      // When method_8608 is true this returns field_5812 without converting; conversion only runs
      // when the world is a class_3218 and the actor a class_3222, otherwise field_5811.
      if (world.method_8608()) {
         return class_1269.field_5812;
      } else if (world instanceof class_3218 serverWorld && context.method_8036() instanceof class_3222 player) {
         return convertOnBlockUse(player, serverWorld, context.method_8037());
      } else {
         return class_1269.field_5811;
      }
   }

   /**
    * field_5811 is returned only for null arguments; refusals and failures still return field_5812
    * after sending the player a message.
    */
   public static class_1269 convertOnBlockUse(class_3222 player, class_3218 serverWorld, class_2338 blockPos) {
      if (player == null || serverWorld == null || blockPos == null) {
         return class_1269.field_5811;
      } else {
         class_2338 pos = blockPos.method_10062();
         // The block check runs before the permission check, so a block that can't be converted
         // reports that even to a player who also lacks permission.
         if (!BlockNpcConversion.canCreateBlockNpc(serverWorld, pos)) {
            RalriLioMod.sendStudioMessage(player, "No convertible block found.", 16765802, false);
            return class_1269.field_5812;
         } else if (!BlockNpcConversion.canPlayerCreateBlockNpc(player, serverWorld, pos)) {
            RalriLioMod.sendStudioMessage(player, "You can't convert blocks here.", 16765802, false);
            return class_1269.field_5812;
         } else {
            // A one-element array lets the lambda hand back its result, since captured locals must
            // be effectively final.
            UUID[] created = new UUID[]{null};
            EditorHistoryServer.recordWithBlockTargets(player, "Create BlockNPC", serverWorld, List.of(pos), () -> created[0] = convertBlock(serverWorld, pos));
            // Still null if the conversion produced no entity, which is reported as a failure.
            if (created[0] == null) {
               RalriLioMod.sendStudioMessage(player, "Failed to create BlockNPC.", 16741492, false);
               return class_1269.field_5812;
            } else {
               RalriLioMod.sendStudioAction(player, "Created", 6542987, "BlockNPC", false);
               ServerPlayNetworking.send(player, new OpenEditorPayload(created[0]));
               return class_1269.field_5812;
            }
         }
      }
   }

   /**
    * Returns the new entity's method_5667 value, or null when BlockNpcConversion returned no
    * entity.
    */
   private static UUID convertBlock(class_3218 world, class_2338 pos) {
      RalriLioEntity entity = BlockNpcConversion.convertBlockToNpc(world, pos, true);
      return entity != null ? entity.method_5667() : null;
   }
}
