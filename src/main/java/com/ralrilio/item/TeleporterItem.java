/*
 * Moves the user to the nearest block or entity their look ray hits within 128 blocks. All three
 * use handlers go through teleportToLookTarget. It casts a block ray and an entity search along
 * the same line, compares squared distances, prefers the entity on a tie, and counts a block only
 * for hit type field_1332.
 */
package com.ralrilio.item;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1675;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3959;
import net.minecraft.class_3966;

public class TeleporterItem extends RalriLioToolItem {
    /**
     * Used as the ray length and, squared to 16384, as the entity search limit.
     */
    private static final double MAX_RAYCAST_DISTANCE = 128.0;

    public TeleporterItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        return teleportToLookTarget(context.method_8036(), context.method_8045());
    }

    @Override
    public class_1269 method_7847(class_1799 stack, class_1657 user, class_1309 entity, class_1268 hand) {
        return teleportToLookTarget(user, user.method_73183());
    }

    public class_1269 method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        return teleportToLookTarget(user, world);
    }

    private class_1269 teleportToLookTarget(class_1657 user, class_1937 world) {
        if (user == null) {
            return class_1269.field_5811;
        }
        if (world.method_8608()) {
            return class_1269.field_5812;
        }

        class_243 eyePos = user.method_33571();
        class_243 look = user.method_5828(1.0f);
        class_243 end = eyePos.method_1019(look.method_1021(MAX_RAYCAST_DISTANCE));

        class_239 blockHit = world.method_17742(new class_3959(
                eyePos,
                end,
                class_3959.class_3960.field_17559,
                class_3959.class_242.field_1348,
                user
        ));

        // A block ray that reports type field_1333 counts as infinitely far, so any entity hit
        // wins.
        double blockDistSq = blockHit != null && blockHit.method_17783() != class_239.class_240.field_1333
                ? blockHit.method_17784().method_1025(eyePos)
                : Double.POSITIVE_INFINITY;

        // The entity search box is the user's box stretched along the full look vector and grown
        // by 1 on every side.
        class_238 box = user.method_5829()
                .method_18804(look.method_1021(MAX_RAYCAST_DISTANCE))
                .method_1014(1.0);
        class_3966 entityHit = class_1675.method_18075(
                user,
                eyePos,
                end,
                box,
                entity -> entity != user && !entity.method_7325() && entity.method_5863(),
                MAX_RAYCAST_DISTANCE * MAX_RAYCAST_DISTANCE
        );
        double entityDistSq = entityHit != null ? entityHit.method_17784().method_1025(eyePos) : Double.POSITIVE_INFINITY;

        class_243 targetPos = null;
        // The entity wins when it is at least as close as the block.
        if (entityHit != null && entityDistSq <= blockDistSq) {
            targetPos = entityHit.method_17784();
        } else if (blockHit != null && blockHit.method_17783() == class_239.class_240.field_1332) {
            targetPos = blockHit.method_17784();
        }

        if (targetPos == null) {
            return class_1269.field_5811;
        }

        // The user moves to the exact hit point, which for an entity is where the ray meets its
        // box, and field_6017 is reset to zero right after.
        user.method_5859(targetPos.field_1352, targetPos.field_1351, targetPos.field_1350);
        user.field_6017 = 0.0;
        return class_1269.field_5812;
    }
}
