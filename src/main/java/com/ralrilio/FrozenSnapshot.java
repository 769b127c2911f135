/*
 * Bundles the data for one captured NPC: source and target class_2338 values with float offsets,
 * its RalriLioData, a yRot, nested passengers, preview block settings, and the class_2680 and
 * class_2487 stored for the source position. The canonical constructor stores each component as
 * given.
 */
package com.ralrilio;

import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.FrozenNpcBlockEntity;

import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;

record FrozenSnapshot(class_2338 sourcePos,
                      class_2338 targetPos,
                      float targetOffsetX,
                      float targetOffsetY,
                      float targetOffsetZ,
                      RalriLioData data,
                      float yRot,
                      List<FrozenNpcBlockEntity.FrozenPassenger> passengers,
                      boolean previewEnabled,
                      class_2680 previewBlockState,
                      int previewHeight,
                      class_2680 sourceReplacedState,
                      class_2487 sourceReplacedBeNbt) {
}
