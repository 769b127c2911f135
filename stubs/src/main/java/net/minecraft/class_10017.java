// Stand-in for Minecraft's EntityRenderState (class_10017): the values an entity renderer extracts from
// an entity for one frame (position, size, name label, light, outline, shadow). A plain field holder.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_10017 {
    public double field_53325;
    public double field_53326;
    public double field_53327;
    public float field_53328;
    public float field_53329;
    public float field_53330;
    public double field_53332;
    public boolean field_53333;
    public boolean field_53334;
    public boolean field_53335;
    public int field_61820 = 15728880;
    public int field_61821;
    public class_2561 field_53337;
    public class_243 field_53338;
    public float field_61822;
    public final List<class_11680> field_61823 = new ArrayList<>();

    /** True when the entity is drawn with an outline (a non-zero outline colour). */
    public boolean method_72997() {
        return field_61821 != 0;
    }

    // Stand-in for EntityRenderState.ShadowPiece (class_10017$class_11680): one block-top piece of the
    // shadow under an entity. No member of it is called yet.
    public record class_11680() {
    }
}
