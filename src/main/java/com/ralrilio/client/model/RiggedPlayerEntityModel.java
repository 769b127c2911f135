/*
 * Builds player model definitions whose arms and legs carry extra elbow and knee child parts, and
 * rigs those limbs to bend at construction. The static builders make the part trees: skin data on
 * a 64x64 texture, and armor data on a 64x32 texture, either whole or for one slot. The
 * constructors look up the elbow and knee children the builders added. They then hand each limb a
 * RalriLioBendableCuboid through the RalriLioBendablePart cast. The public anchor helpers turn the
 * same limb constants into pivot positions in blocks, measured from the model's feet.
 */
package com.ralrilio.client.model;

import java.util.Set;

import net.minecraft.class_10055;
import net.minecraft.class_11677;
import net.minecraft.class_1306;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_5601;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;

public class RiggedPlayerEntityModel extends class_591 {
    /**
     * Each layer id pairs a "ralrilio" identifier with the layer name "main"; wide and slim
     * variants differ only in the path.
     */
    public static final class_5601 WIDE_LAYER = new class_5601(class_2960.method_60655("ralrilio", "rigged_player"), "main");
    public static final class_5601 SLIM_LAYER = new class_5601(class_2960.method_60655("ralrilio", "rigged_player_slim"), "main");
    public static final class_5601 WIDE_ARMOR_LAYER = new class_5601(class_2960.method_60655("ralrilio", "rigged_player_armor"), "main");
    public static final class_5601 WIDE_ARMOR_HEAD_LAYER = new class_5601(class_2960.method_60655("ralrilio", "rigged_player_armor_head"), "main");
    public static final class_5601 WIDE_ARMOR_LEGS_LAYER = new class_5601(class_2960.method_60655("ralrilio", "rigged_player_armor_legs"), "main");
    public static final class_5601 WIDE_ARMOR_FEET_LAYER = new class_5601(class_2960.method_60655("ralrilio", "rigged_player_armor_feet"), "main");
    public static final class_5601 SLIM_ARMOR_LAYER = new class_5601(class_2960.method_60655("ralrilio", "rigged_player_slim_armor"), "main");
    public static final class_5601 SLIM_ARMOR_HEAD_LAYER = new class_5601(class_2960.method_60655("ralrilio", "rigged_player_slim_armor_head"), "main");
    public static final class_5601 SLIM_ARMOR_LEGS_LAYER = new class_5601(class_2960.method_60655("ralrilio", "rigged_player_slim_armor_legs"), "main");
    public static final class_5601 SLIM_ARMOR_FEET_LAYER = new class_5601(class_2960.method_60655("ralrilio", "rigged_player_slim_armor_feet"), "main");
    /**
     * Both groups list the armor layers in the order head, chest, legs, feet.
     */
    public static final class_11677<class_5601> WIDE_ARMOR_LAYERS = new class_11677(WIDE_ARMOR_HEAD_LAYER, WIDE_ARMOR_LAYER, WIDE_ARMOR_LEGS_LAYER, WIDE_ARMOR_FEET_LAYER);
    public static final class_11677<class_5601> SLIM_ARMOR_LAYERS = new class_11677(SLIM_ARMOR_HEAD_LAYER, SLIM_ARMOR_LAYER, SLIM_ARMOR_LEGS_LAYER, SLIM_ARMOR_FEET_LAYER);
    /**
     * Model units, used by the anchor and builder methods below.
     */
    public static final float PLAYER_MODEL_HEIGHT = 24.0F;
    public static final float LEFT_ARM_ORIGIN_X = 5.0F;
    public static final float RIGHT_ARM_ORIGIN_X = -5.0F;
    public static final float ARM_ORIGIN_Y = 2.0F;
    public static final float ARM_TOP_Y = -2.0F;
    public static final float ARM_BOTTOM_Y = 10.0F;
    /**
     * The elbow sits 4 units below the arm pivot at y=2, so at model y=6, the literal used by
     * elbowAnchorY.
     */
    public static final float ARM_ELBOW_OFFSET_Y = 4.0F;
    public static final float ARM_HEIGHT = 12.0F;
    public static final float LEFT_LEG_ORIGIN_X = 1.9F;
    public static final float RIGHT_LEG_ORIGIN_X = -1.9F;
    public static final float LEG_ORIGIN_Y = 12.0F;
    public static final float LEG_TOP_Y = 0.0F;
    public static final float LEG_BOTTOM_Y = 12.0F;
    /**
     * The knee sits 6 units below the leg pivot at y=12, so at model y=18, the literal used by
     * kneeAnchorY.
     */
    public static final float LEG_KNEE_OFFSET_Y = 6.0F;
    public static final float LEG_HEIGHT = 12.0F;
    /**
     * Field initializers run after super(root, slim) returns and before the constructor body, so
     * these lookups see the parts the parent built and are set before configureBendableLimbs runs.
     * A missing child leaves the field null, which turns off bending for that limb.
     */
    public final class_630 leftElbow = childOrNull(field_27433, "elbow_l");
    public final class_630 rightElbow = childOrNull(field_3401, "elbow_r");
    public final class_630 leftKnee = childOrNull(field_3397, "knee_l");
    public final class_630 rightKnee = childOrNull(field_3392, "knee_r");
    public final class_630 leftSleeveElbow = childOrNull(field_3484, "elbow_l");
    public final class_630 rightSleeveElbow = childOrNull(field_3486, "elbow_r");
    public final class_630 leftPantsKnee = childOrNull(field_3482, "knee_l");
    public final class_630 rightPantsKnee = childOrNull(field_3479, "knee_r");

    public RiggedPlayerEntityModel(class_630 root, boolean slim) {
        this(root, slim, false);
    }

    public RiggedPlayerEntityModel(class_630 root, boolean slim, boolean armorModel) {
        // Armor models default to a dilation of 1.0 and skin models to 0. Only the legs use this
        // value; armor arms always take 1.0.
        this(root, slim, armorModel, armorModel ? 1.0F : 0.0F);
    }

    public RiggedPlayerEntityModel(class_630 root, boolean slim, boolean armorModel, float armorDilation) {
        this(root, slim, armorModel, armorDilation, true, true);
    }

    /**
     * Every other constructor delegates here; configureArms and configureLegs let a caller rig
     * only the arms or only the legs.
     */
    public RiggedPlayerEntityModel(class_630 root, boolean slim, boolean armorModel, float armorDilation, boolean configureArms, boolean configureLegs) {
        super(root, slim);
        this.configureBendableLimbs(slim, armorModel, armorDilation, configureArms, configureLegs);
    }

    private static class_630 childOrNull(class_630 parent, String name) {
        // Returns null instead of failing when the parent or name is null or the parent lacks the
        // named child.
        return parent != null && name != null && parent.method_41919(name) ? parent.method_32086(name) : null;
    }

    @Override
    public void method_72859(class_10055 state, class_1306 arm, class_4587 matrices) {
        super.method_72859(state, arm, matrices);
        class_630 elbow = (arm == class_1306.field_6182 ? this.leftElbow : this.rightElbow);
        if (elbow != null) {
            elbow.method_22703(matrices);
            matrices.method_46416(0.0F, -0.25F, 0.0F);
        }
    }

    public static class_5607 createTexturedModelData(class_5605 dilation, boolean slim) {
        return createTexturedModelData(dilation, slim, true);
    }

    public static class_5607 createArmorTexturedModelData(class_5605 dilation, boolean slim) {
        // Armor layers use a 64x32 texture, whereas skin layers use 64x64.
        return class_5607.method_32110(createArmorModelData(dilation, slim), 64, 32);
    }

    public static class_5607 createArmorHeadTexturedModelData(class_5605 dilation, boolean slim) {
        return createArmorTexturedModelData(dilation, slim, RiggedPlayerEntityModel.ArmorSlot.HEAD);
    }

    public static class_5607 createArmorChestTexturedModelData(class_5605 dilation, boolean slim) {
        return createArmorTexturedModelData(dilation, slim, RiggedPlayerEntityModel.ArmorSlot.CHEST);
    }

    public static class_5607 createArmorLegsTexturedModelData(class_5605 dilation, boolean slim) {
        return createArmorTexturedModelData(dilation, slim, RiggedPlayerEntityModel.ArmorSlot.LEGS);
    }

    public static class_5607 createArmorFeetTexturedModelData(class_5605 dilation, boolean slim) {
        return createArmorTexturedModelData(dilation, slim, RiggedPlayerEntityModel.ArmorSlot.FEET);
    }

    /**
     * Model units are divided by 16 to give blocks; X is negated, and Y is measured up from the
     * feet at model y=24. Example: the left arm gives -5/16 = -0.3125, and the shoulder gives
     * (24-2)/16 = 1.375.
     */
    public static float playerAnchorX(float modelX) {
        return -modelX / 16.0F;
    }

    public static float playerAnchorY(float modelY) {
        return (PLAYER_MODEL_HEIGHT - modelY) / 16.0F;
    }

    public static float leftArmAnchorX() {
        return playerAnchorX(LEFT_ARM_ORIGIN_X);
    }

    public static float rightArmAnchorX() {
        return playerAnchorX(RIGHT_ARM_ORIGIN_X);
    }

    public static float shoulderAnchorY() {
        return playerAnchorY(ARM_ORIGIN_Y);
    }

    /**
     * The 6.0 is ARM_ORIGIN_Y + ARM_ELBOW_OFFSET_Y, written as a literal, so (24-6)/16 = 1.125.
     * Changing those constants does not update this value.
     */
    public static float elbowAnchorY() {
        return playerAnchorY(6.0F);
    }

    public static float leftLegAnchorX() {
        return playerAnchorX(LEFT_LEG_ORIGIN_X);
    }

    public static float rightLegAnchorX() {
        return playerAnchorX(RIGHT_LEG_ORIGIN_X);
    }

    /**
     * (24-12)/16 = 0.75.
     */
    public static float hipAnchorY() {
        return playerAnchorY(LEG_ORIGIN_Y);
    }

    /**
     * The 18.0 is LEG_ORIGIN_Y + LEG_KNEE_OFFSET_Y as a literal, so (24-18)/16 = 0.375.
     */
    public static float kneeAnchorY() {
        return playerAnchorY(18.0F);
    }

    private static class_5607 createTexturedModelData(class_5605 dilation, boolean slim, boolean skinOverlays) {
        return class_5607.method_32110(createModelData(dilation, slim, skinOverlays), 64, 64);
    }

    private static class_5607 createArmorTexturedModelData(class_5605 dilation, boolean slim, RiggedPlayerEntityModel.ArmorSlot slot) {
        class_5609 modelData = createArmorModelData(dilation, slim);
        class_5610 root = modelData.method_32111();
        // HEAD calls method_72896 with only "head", while the other slots call method_72897 with
        // their part names. No default is needed because all four ArmorSlot values are handled.
        switch (slot) {
            case HEAD:
                root.method_72896(Set.of("head"));
                break;
            case CHEST:
                root.method_72897(Set.of("body", "left_arm", "right_arm"));
                break;
            case LEGS:
                root.method_72897(Set.of("body", "left_leg", "right_leg"));
                break;
            case FEET:
                root.method_72897(Set.of("left_leg", "right_leg"));
        }

        return class_5607.method_32110(modelData, 64, 32);
    }

    private static class_5609 createModelData(class_5605 dilation, boolean slim, boolean skinOverlays) {
        // A null dilation falls back to the class_5605.field_27715 constant rather than failing.
        class_5605 safeDilation = dilation != null ? dilation : class_5605.field_27715;
        class_5609 modelData = class_591.method_32028(safeDilation, slim);
        class_5610 root = modelData.method_32111();
        addBendableArm(root, true);
        addBendableArm(root, false);
        addBendableLeg(root, true);
        addBendableLeg(root, false);
        return modelData;
    }

    private static class_5609 createArmorModelData(class_5605 dilation, boolean slim) {
        class_5605 safeDilation = dilation != null ? dilation : class_5605.field_27715;
        // The armor tree starts from class_572.method_32011 with a second argument of 0, not from
        // the player builder. It then gets the same limb rig as the skin tree.
        class_5609 modelData = class_572.method_32011(safeDilation, 0.0F);
        class_5610 root = modelData.method_32111();
        addEmptyJacket(root);
        addBendableArm(root, true);
        addBendableArm(root, false);
        addBendableLeg(root, true);
        addBendableLeg(root, false);
        return modelData;
    }

    private void configureBendableLimbs(boolean slim, boolean armorModel, float armorDilation, boolean configureArms, boolean configureLegs) {
        if (configureArms) {
            this.configureBendableArms(slim, armorModel);
        }

        if (configureLegs) {
            this.configureBendableLegs(armorModel, armorDilation);
        }

    }

    private void configureBendableArms(boolean slim, boolean armorModel) {
        configureBendableArm(this.field_27433, this.field_3484, this.leftElbow, this.leftSleeveElbow, true, slim, armorModel);
        configureBendableArm(this.field_3401, this.field_3486, this.rightElbow, this.rightSleeveElbow, false, slim, armorModel);
    }

    private void configureBendableLegs(boolean armorModel, float armorDilation) {
        configureBendableLeg(this.field_3397, this.field_3482, this.leftKnee, this.leftPantsKnee, true, armorModel, armorDilation);
        configureBendableLeg(this.field_3392, this.field_3479, this.rightKnee, this.rightPantsKnee, false, armorModel, armorDilation);
    }

    /**
     * Skips the arm when it or its elbow is null. The cast requires the part to implement
     * RalriLioBendablePart, otherwise ClassCastException.
     */
    private static void configureBendableArm(class_630 arm, class_630 sleeve, class_630 elbow, class_630 sleeveElbow, boolean left, boolean slim, boolean armorModel) {
        if (arm != null && elbow != null) {
            // Example: the wide skin right arm starts at x=-3 with width 4, spanning -3..1, and
            // the slim one starts at -2 with width 3, spanning -2..1. Left arms always start at
            // -1. Armor ignores slim and is always 4 wide.
            float cuboidX = armorModel ? (left ? -1.0F : -3.0F) : (left ? -1.0F : (slim ? -2.0F : -3.0F));
            float width = armorModel ? 4.0F : (slim ? 3.0F : 4.0F);
            // Skin arms read their texture at (32,48) on the left and (40,16) on the right. Armor
            // arms both read (40,16), and the left one is mirrored instead. The trailing 64 by
            // 32-or-64 texture size matches the builders' texture dimensions.
            int u = armorModel ? 40 : (left ? 32 : 40);
            int v = armorModel ? 16 : (left ? 48 : 16);
            boolean mirror = armorModel && left;
            // Armor arms take a fixed dilation of 1.0, unlike legs, which use the constructor's
            // armorDilation.
            float armDilation = armorModel ? 1.0F : 0.0F;
            ((RalriLioBendablePart)arm).ralrilio$setBendableCuboids(elbow, new RalriLioBendableCuboid(u, v, cuboidX, ARM_TOP_Y, -2.0F, width, ARM_HEIGHT, 4.0F, armDilation, mirror, 64.0F, armorModel ? 32.0F : 64.0F));
            if (!armorModel) {
                if (sleeve != null && sleeveElbow != null) {
                    // Sleeves use (48,48) on the left and (40,32) on the right with a 0.25
                    // dilation. They use the shorter constructor, which passes no texture size.
                    int sleeveU = left ? 48 : 40;
                    int sleeveV = left ? 48 : 32;
                    ((RalriLioBendablePart)sleeve).ralrilio$setBendableCuboids(sleeveElbow, new RalriLioBendableCuboid(sleeveU, sleeveV, cuboidX, ARM_TOP_Y, -2.0F, width, ARM_HEIGHT, 4.0F, 0.25F, false));
                }

            }
        }
    }

    private static void configureBendableLeg(class_630 leg, class_630 pants, class_630 knee, class_630 pantsKnee, boolean left, boolean armorModel, float armorDilation) {
        if (leg != null && knee != null) {
            int u = armorModel ? 0 : (left ? 16 : 0);
            int v = armorModel ? 16 : (left ? 48 : 16);
            boolean mirror = armorModel && left;
            // A negative armorDilation is clamped, so -0.5 becomes 0.
            float legDilation = armorModel ? Math.max(0.0F, armorDilation) : 0.0F;
            ((RalriLioBendablePart)leg).ralrilio$setBendableCuboids(knee, new RalriLioBendableCuboid(u, v, -2.0F, LEG_TOP_Y, -2.0F, 4.0F, LEG_HEIGHT, 4.0F, legDilation, mirror, 64.0F, armorModel ? 32.0F : 64.0F));
            if (!armorModel) {
                if (pants != null && pantsKnee != null) {
                    int pantsU = 0;
                    // Pants always start at U=0; only V differs, 48 for the left and 32 for the
                    // right.
                    int pantsV = left ? 48 : 32;
                    ((RalriLioBendablePart)pants).ralrilio$setBendableCuboids(pantsKnee, new RalriLioBendableCuboid(pantsU, pantsV, -2.0F, LEG_TOP_Y, -2.0F, 4.0F, LEG_HEIGHT, 4.0F, 0.25F, false));
                }

            }
        }
    }

    private static void addBendableArm(class_5610 root, boolean left) {
        String armName = left ? "left_arm" : "right_arm";
        String elbowName = left ? "elbow_l" : "elbow_r";
        String sleeveName = left ? "left_sleeve" : "right_sleeve";
        float originX = left ? LEFT_ARM_ORIGIN_X : RIGHT_ARM_ORIGIN_X;
        // The arm pivot is at (±5, 2, 0) with an empty builder, so it adds no geometry; the
        // bendable cuboid set in the constructor supplies the shape.
        class_5610 arm = root.method_32117(armName, class_5606.method_32108(), class_5603.method_32090(originX, ARM_ORIGIN_Y, 0.0F));
        // The elbow is placed 4 units below the arm pivot.
        arm.method_32117(elbowName, class_5606.method_32108(), class_5603.method_32090(0.0F, ARM_ELBOW_OFFSET_Y, 0.0F));
        // The sleeve gets the field_27701 transform and its own elbow child under the same name.
        // This is what lets the constructor find "elbow_l" or "elbow_r" under the sleeve as well
        // as under the arm.
        class_5610 sleeve = arm.method_32117(sleeveName, class_5606.method_32108(), class_5603.field_27701);
        sleeve.method_32117(elbowName, class_5606.method_32108(), class_5603.method_32090(0.0F, ARM_ELBOW_OFFSET_Y, 0.0F));
    }

    private static void addEmptyJacket(class_5610 root) {
        class_5610 body = root.method_32116("body");
        // A jacket is added only when a body exists and has none, so calling this on a tree that
        // already has one leaves it alone.
        if (body != null && body.method_32116("jacket") == null) {
            body.method_32117("jacket", class_5606.method_32108(), class_5603.field_27701);
        }

    }

    private static void addBendableLeg(class_5610 root, boolean left) {
        String legName = left ? "left_leg" : "right_leg";
        String kneeName = left ? "knee_l" : "knee_r";
        String pantsName = left ? "left_pants" : "right_pants";
        float originX = left ? LEFT_LEG_ORIGIN_X : RIGHT_LEG_ORIGIN_X;
        // The leg pivot is at (±1.9, 12, 0), and the knee is added 6 units below it.
        class_5610 leg = root.method_32117(legName, class_5606.method_32108(), class_5603.method_32090(originX, LEG_ORIGIN_Y, 0.0F));
        leg.method_32117(kneeName, class_5606.method_32108(), class_5603.method_32090(0.0F, LEG_KNEE_OFFSET_Y, 0.0F));
        // Pants mirror the sleeve layout: a child of the leg with its own knee child at the same
        // offset, found later by childOrNull.
        class_5610 pants = leg.method_32117(pantsName, class_5606.method_32108(), class_5603.field_27701);
        pants.method_32117(kneeName, class_5606.method_32108(), class_5603.method_32090(0.0F, LEG_KNEE_OFFSET_Y, 0.0F));
    }

    /**
     * Chooses which part names the slot-specific armor builder passes to the part tree.
     */
    private static enum ArmorSlot {
        HEAD,
        CHEST,
        LEGS,
        FEET;
    }
}
