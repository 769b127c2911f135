// Stand-in for Minecraft's LivingEntity (class_1309): an entity with health, a body and head
// rotation, and items worn and held per equipment slot. No attributes or effects are simulated;
// the health is kept between 0 and the maximum.
package net.minecraft;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public abstract class class_1309 extends class_1297 {
    private static final float DEFAULT_MAX_HEALTH = 20.0F;

    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private final class_10584 interpolator = new class_10584(this);
    private float health = DEFAULT_MAX_HEALTH;
    private byte livingFlags;
    public float field_6283;
    public float field_6220;
    public float field_6241;
    public float field_6259;
    public boolean field_6252;
    public float field_6251;
    public float field_6229;
    public int field_6279;
    protected int field_6222;
    protected class_1799 field_6277 = class_1799.field_8037;

    protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
    }

    /** createLivingAttributes: the attributes every living entity has, at their defaults. */
    public static class_5132.class_5133 method_26827() {
        class_5132.class_5133 builder = class_5132.method_26861();
        for (class_6880<class_1320> attribute : List.of(class_5134.field_23716, class_5134.field_49077, class_5134.field_49079, class_5134.field_47761)) {
            builder.method_26868(attribute, attribute.comp_349().method_6143());
        }

        return builder;
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
    }

    @Override
    protected void method_5749(class_11368 view) {
        method_6033(view.method_71423("Health", method_6063()));
    }

    @Override
    protected void method_5652(class_11372 view) {
        view.method_71464("Health", health);
    }

    /** The stand-in keeps no damage: damage is refused. */
    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        return false;
    }

    @Override
    public class_10584 method_66233() {
        return interpolator;
    }

    public void method_6033(float health) {
        this.health = class_3532.method_15363(health, 0.0F, method_6063());
    }

    public float method_6063() {
        return DEFAULT_MAX_HEALTH;
    }

    @Override
    public float method_73188() {
        return field_6283;
    }

    @Override
    public void method_5636(float bodyYaw) {
        this.field_6283 = bodyYaw;
    }

    @Override
    public float method_5791() {
        return field_6241;
    }

    @Override
    public void method_5847(float headYaw) {
        this.field_6241 = headYaw;
    }

    @Override
    public void method_5773() {
        field_6220 = field_6283;
        field_6259 = field_6241;
        field_6229 = field_6251;
        super.method_5773();
        method_6007();
    }

    /** tickMovement: the stand-in moves no living entity by itself (the client's player walks, class_746). */
    public void method_6007() {
    }

    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    public void method_5673(class_1304 slot, class_1799 stack) {
        equipment.put(slot, stack);
    }

    public class_1799 method_5998(class_1268 hand) {
        return method_6118(hand == class_1268.field_5810 ? class_1304.field_6171 : class_1304.field_6173);
    }

    public void method_6122(class_1268 hand, class_1799 stack) {
        method_5673(hand == class_1268.field_5810 ? class_1304.field_6171 : class_1304.field_6173, stack);
    }

    public class_1799 method_6047() {
        return method_6118(class_1304.field_6173);
    }

    public class_1799 method_6079() {
        return method_6118(class_1304.field_6171);
    }

    public class_1306 method_6068() {
        return class_1306.field_6183;
    }

    public boolean method_56991(class_1304 slot) {
        return true;
    }

    /** As in Minecraft: an item goes in the slot it is made for (the main hand when it names none). */
    public boolean method_63623(class_1799 stack, class_1304 slot) {
        class_1304 itemSlot = stack.method_7909().equipSlot();
        return slot == (itemSlot != null ? itemSlot : class_1304.field_6173) && method_56991(slot);
    }

    /** isUsingItem: the first living flag, as Minecraft keeps it. */
    public boolean method_6115() {
        return (livingFlags & 1) != 0;
    }

    public class_1268 method_6058() {
        return (livingFlags & 2) != 0 ? class_1268.field_5810 : class_1268.field_5808;
    }

    public class_1799 method_6030() {
        return field_6277;
    }

    public int method_6014() {
        return field_6222;
    }

    /** clearActiveItem: stops using the item. */
    public void method_6021() {
        method_6085(1, false);
        field_6277 = class_1799.field_8037;
        field_6222 = 0;
    }

    /** setLivingFlag: bit 1 using an item, bit 2 with the off hand, bit 4 riptide. */
    protected void method_6085(int mask, boolean value) {
        livingFlags = (byte) (value ? livingFlags | mask : livingFlags & ~mask);
    }

    public boolean method_6049(class_1293 effect) {
        return true;
    }

    /** pushAway: nothing collides in the stand-in. */
    protected void method_6087(class_1297 entity) {
    }
}
