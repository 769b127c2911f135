// Stand-in for Minecraft's Entity (class_1297): a thing in a world, with an id, a UUID, a position,
// a velocity, a rotation, a bounding box, synced values, a custom name, a vehicle and passengers,
// and its save and load through WriteView/ReadView. Nothing moves it but the code that calls it:
// tick() only ages it and remembers the last position and rotation.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1297 implements class_9221 {
    private static final AtomicInteger CURRENT_ID = new AtomicInteger();
    /** Three doubles as an NBT list, the form of "Pos" and "Motion". */
    private static final Codec<class_243> VEC_CODEC = class_2509.codec(vec -> {
        class_2499 list = new class_2499();
        list.add(class_2489.method_23241(vec.field_1352));
        list.add(class_2489.method_23241(vec.field_1351));
        list.add(class_2489.method_23241(vec.field_1350));
        return list;
    }, element -> element instanceof class_2499 list && list.size() == 3
            ? DataResult.success(new class_243(list.method_68574(0, 0.0), list.method_68574(1, 0.0), list.method_68574(2, 0.0)))
            : DataResult.error(() -> "Not a list of three doubles: " + element));
    /** Yaw and pitch as an NBT list of two floats, the form of "Rotation". */
    private static final Codec<float[]> ROTATION_CODEC = class_2509.codec(rotation -> {
        class_2499 list = new class_2499();
        list.add(class_2494.method_23244(rotation[0]));
        list.add(class_2494.method_23244(rotation[1]));
        return list;
    }, element -> element instanceof class_2499 list && list.size() == 2
            ? DataResult.success(new float[] {list.method_68575(0, 0.0F), list.method_68575(1, 0.0F)})
            : DataResult.error(() -> "Not a list of two floats: " + element));

    protected final class_2945 field_6011;
    private final class_1299<?> type;
    private final class_1937 world;
    private int id = CURRENT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private class_243 pos = class_243.field_1353;
    private class_243 velocity = class_243.field_1353;
    private float yaw;
    private float pitch;
    public boolean field_5960;
    public int field_6012;
    public double field_6014;
    public double field_6036;
    public double field_5969;
    public double field_6038;
    public double field_5971;
    public double field_5989;
    public float field_5982;
    public float field_6004;
    public double field_6017;
    private boolean noGravity;
    private boolean invulnerable;
    private int fireTicks;
    private class_2561 customName;
    private boolean customNameVisible;
    private class_5529 removalReason;
    private class_238 boundingBox;
    private class_1297 vehicle;
    private final List<class_1297> passengers = new ArrayList<>();
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        class_2945.class_9222 builder = new class_2945.class_9222(this);
        method_5693(builder);
        this.field_6011 = builder.method_56914();
        method_5857(method_65341(pos));
    }

    protected abstract void method_5693(class_2945.class_9222 builder);

    /** readCustomData: the subclass's own saved values. */
    protected abstract void method_5749(class_11368 view);

    /** writeCustomData: the subclass's own saved values. */
    protected abstract void method_5652(class_11372 view);

    public abstract boolean method_64397(class_3218 world, class_1282 source, float amount);

    /** saveSelfData: writes the type id and the entity's data; false for a type with no id. */
    public boolean method_5662(class_11372 view) {
        class_2960 typeId = class_7923.field_41177.method_10221(type);
        if (typeId == null || vehicle != null) {
            return false;
        }

        view.method_71469("id", typeId.toString());
        method_5647(view);
        return true;
    }

    /** writeData: position, motion, rotation, UUID and flags, then the custom data. */
    public void method_5647(class_11372 view) {
        view.method_71468("Pos", VEC_CODEC, pos);
        view.method_71468("Motion", VEC_CODEC, velocity);
        view.method_71468("Rotation", ROTATION_CODEC, new float[] {yaw, pitch});
        view.method_71469("UUID", uuid.toString());
        view.method_71472("Invulnerable", invulnerable);
        view.method_71472("CustomNameVisible", customNameVisible);
        view.method_71472("NoGravity", noGravity);
        view.method_71465("Fire", fireTicks);
        method_5652(view);
    }

    /** readData: the counterpart of writeData. */
    public void method_5651(class_11368 view) {
        view.method_71426("Pos", VEC_CODEC).ifPresent(p -> method_5814(p.field_1352, p.field_1351, p.field_1350));
        view.method_71426("Motion", VEC_CODEC).ifPresent(this::method_18799);
        view.method_71426("Rotation", ROTATION_CODEC).ifPresent(r -> {
            method_36456(r[0]);
            method_36457(r[1]);
        });
        String savedUuid = view.method_71428("UUID", "");
        if (!savedUuid.isEmpty()) {
            method_5826(UUID.fromString(savedUuid));
        }

        this.invulnerable = view.method_71433("Invulnerable", false);
        this.customNameVisible = view.method_71433("CustomNameVisible", false);
        method_5875(view.method_71433("NoGravity", false));
        this.fireTicks = view.method_71424("Fire", 0);
        method_5749(view);
    }

    public void method_5773() {
        field_6014 = pos.field_1352;
        field_6036 = pos.field_1351;
        field_5969 = pos.field_1350;
        field_5982 = yaw;
        field_6004 = pitch;
        field_6012++;
    }

    @Override
    public void method_5674(class_2940<?> data) {
    }

    public class_1937 method_73183() {
        return world;
    }

    public class_5455 method_56673() {
        return world != null ? world.method_30349() : null;
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public class_2945 method_5841() {
        return field_6011;
    }

    public int method_5628() {
        return id;
    }

    /** setId: a client's copy takes the id of the server's entity. */
    public void method_5838(int id) {
        this.id = id;
    }

    public UUID method_5667() {
        return uuid;
    }

    public void method_5826(UUID uuid) {
        this.uuid = uuid;
    }

    public double method_23317() {
        return pos.field_1352;
    }

    public double method_23318() {
        return pos.field_1351;
    }

    public double method_23321() {
        return pos.field_1350;
    }

    public class_2338 method_24515() {
        return class_2338.method_49638(pos);
    }

    /** getEntityPos. */
    public class_243 method_73189() {
        return pos;
    }

    public class_1923 method_31476() {
        return new class_1923(class_3532.method_15357(pos.field_1352) >> 4, class_3532.method_15357(pos.field_1350) >> 4);
    }

    public class_243 method_30950(float tickDelta) {
        return new class_243(class_3532.method_16436(tickDelta, field_6014, pos.field_1352),
                class_3532.method_16436(tickDelta, field_6036, pos.field_1351),
                class_3532.method_16436(tickDelta, field_5969, pos.field_1350));
    }

    public class_243 method_31166(float tickDelta) {
        return method_30950(tickDelta).method_1031(0.0, method_18381(method_18376()), 0.0);
    }

    /** getEyeY. */
    public double method_23320() {
        return pos.field_1351 + method_5751();
    }

    /** getEyePos. */
    public class_243 method_33571() {
        return pos.method_1031(0.0, method_5751(), 0.0);
    }

    /** getRotationVec: the unit vector the entity looks along, from its yaw and pitch. */
    public class_243 method_5828(float tickDelta) {
        float pitchRad = pitch * ((float) Math.PI / 180.0F);
        float yawRad = -yaw * ((float) Math.PI / 180.0F);
        double horizontal = Math.cos(pitchRad);
        return new class_243(Math.sin(yawRad) * horizontal, -Math.sin(pitchRad), Math.cos(yawRad) * horizontal);
    }

    /** requestTeleport: moves the entity there, keeping its rotation. */
    public void method_5859(double x, double y, double z) {
        method_5808(x, y, z, yaw, pitch);
    }

    public double method_5707(class_243 other) {
        return pos.method_1025(other);
    }

    public void method_5814(double x, double y, double z) {
        this.pos = new class_243(x, y, z);
        method_5857(method_65341(pos));
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        method_36456(yaw);
        method_36457(pitch);
        method_22862();
    }

    /** resetPosition: the last position and rotation become the current ones. */
    public void method_22862() {
        field_6014 = field_6038 = pos.field_1352;
        field_6036 = field_5971 = pos.field_1351;
        field_5969 = field_5989 = pos.field_1350;
        field_5982 = yaw;
        field_6004 = pitch;
    }

    /** Moves to a position and rotation the server sent; the stand-in moves there at once, with no interpolation. */
    public void method_66246(class_243 pos, float yaw, float pitch) {
        method_5808(pos.field_1352, pos.field_1351, pos.field_1350, yaw, pitch);
    }

    /** The same for the parts the server sent: those present are applied. */
    public void method_73092(java.util.Optional<class_243> pos, java.util.Optional<Float> yaw, java.util.Optional<Float> pitch) {
        method_66246(pos.orElse(this.pos), yaw.orElse(this.yaw), pitch.orElse(this.pitch));
    }

    /** pushOutOfBlocks: the stand-in world has no solid blocks to push out of. */
    protected void method_5632(double x, double y, double z) {
    }

    /** updateTrackedPosition: the stand-in has no network tracker, so nothing is kept. */
    public void method_43391(double x, double y, double z) {
    }

    public class_243 method_18798() {
        return velocity;
    }

    public void method_18799(class_243 velocity) {
        this.velocity = velocity;
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public void method_36457(float pitch) {
        this.pitch = pitch;
    }

    /** getBodyYaw: an entity without a body faces where it looks. */
    public float method_73188() {
        return yaw;
    }

    public void method_5636(float bodyYaw) {
    }

    public float method_5791() {
        return 0.0F;
    }

    public void method_5847(float headYaw) {
    }

    public void method_5875(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /** hasNoGravity */
    public boolean method_5740() {
        return noGravity;
    }

    /** onPlayerCollision: a player touches the entity; most entities do nothing. */
    public void method_5694(class_1657 player) {
    }

    public class_238 method_5829() {
        return boundingBox;
    }

    public void method_5857(class_238 boundingBox) {
        this.boundingBox = boundingBox;
    }

    protected class_238 method_65341(class_243 pos) {
        return class_238.method_30048(pos.method_1031(0.0, type.height() / 2.0, 0.0), type.width(), type.height(), type.width());
    }

    public class_4050 method_18376() {
        return class_4050.field_18076;
    }

    public class_4048 method_18377(class_4050 pose) {
        return type.method_18386();
    }

    public float method_18381(class_4050 pose) {
        return method_18377(pose).comp_2187();
    }

    /** getStandingEyeHeight. */
    public float method_5751() {
        return method_18381(class_4050.field_18076);
    }

    public float method_17681() {
        return type.width();
    }

    public float method_17682() {
        return type.height();
    }

    public float method_5871() {
        return 0.0F;
    }

    /** getInterpolator: none for a plain entity. */
    public class_10584 method_66233() {
        return null;
    }

    public class_2596<class_2602> method_18002(class_3231 entry) {
        return new class_2604(this, entry);
    }

    public void method_31472() {
        method_5650(class_5529.field_26999);
    }

    public void method_5650(class_5529 reason) {
        if (removalReason == null) {
            removalReason = reason;
            method_5772();
            for (class_1297 passenger : List.copyOf(passengers)) {
                passenger.method_5848();
            }
            if (world != null) {
                world.removeEntity(this);
            }
        }
    }

    public boolean method_31481() {
        return removalReason != null;
    }

    // Vehicles and passengers.

    public boolean method_5873(class_1297 entity, boolean force, boolean emitEvent) {
        if (entity == vehicle || entity == this || entity == null) {
            return false;
        }

        for (class_1297 v = entity; v != null; v = v.vehicle) {
            if (v == this) {
                return false;
            }
        }

        if (vehicle != null) {
            method_5848();
        }

        this.vehicle = entity;
        entity.passengers.add(this);
        entity.method_24201(this);
        return true;
    }

    public void method_5848() {
        method_5772();
    }

    /** dismountVehicle: leaves the vehicle, if any. */
    public void method_5772() {
        if (vehicle != null) {
            class_1297 old = vehicle;
            vehicle = null;
            old.passengers.remove(this);
        }
    }

    public class_1297 method_5854() {
        return vehicle;
    }

    public boolean method_5765() {
        return vehicle != null;
    }

    public List<class_1297> method_5685() {
        return List.copyOf(passengers);
    }

    public boolean method_5782() {
        return !passengers.isEmpty();
    }

    /** updatePassengerPosition: the passenger sits at this entity's passenger attachment point. */
    public void method_24201(class_1297 passenger) {
        if (passengers.contains(passenger)) {
            class_243 at = method_24829(passenger);
            class_243 offset = passenger.method_55668(this);
            passenger.method_5814(at.field_1352 - offset.field_1352, at.field_1351 - offset.field_1351, at.field_1350 - offset.field_1350);
        }
    }

    /** getPassengerRidingPos. */
    public class_243 method_24829(class_1297 passenger) {
        return pos.method_1019(method_52533(passenger, method_18377(method_18376()), 1.0F));
    }

    protected class_243 method_52533(class_1297 passenger, class_4048 dimensions, float scaleFactor) {
        int index = Math.max(passengers.indexOf(passenger), 0);
        return dimensions.comp_2188().method_55679(class_9064.field_47743, index, yaw);
    }

    public class_243 method_55668(class_1297 vehicle) {
        return method_18377(method_18376()).comp_2188().method_55679(class_9064.field_47744, 0, yaw);
    }

    /** setComponent: keeps the data component's value on the entity (variant, colour, ...). */
    public final <T> void method_66653(class_9331<T> type, T value) {
        components.put(type, value);
    }

    // Names and flags.

    public class_2561 method_5797() {
        return customName;
    }

    public void method_5665(class_2561 name) {
        this.customName = name;
    }

    public boolean method_5807() {
        return customNameVisible;
    }

    public void method_5880(boolean visible) {
        this.customNameVisible = visible;
    }

    /** isInvisible: nothing makes a stand-in entity invisible (no effects, no flags set). */
    public boolean method_5767() {
        return false;
    }

    public boolean method_5655() {
        return invulnerable;
    }

    public int method_20802() {
        return fireTicks;
    }

    public boolean method_5809() {
        return !method_5753() && fireTicks > 0;
    }

    public void method_5646() {
        this.fireTicks = 0;
    }

    /** isFireImmune: no stand-in type is made fire immune. */
    public boolean method_5753() {
        return false;
    }

    public boolean method_5863() {
        return false;
    }

    /** Whether the entity still takes part in the game as a target (alive and not removed). */
    public boolean method_73187() {
        return false;
    }

    public boolean method_5810() {
        return false;
    }

    public boolean method_7325() {
        return false;
    }

    /** canModifyAt: nothing protects blocks from an entity in the stand-in. */
    public boolean method_36971(class_3218 world, class_2338 pos) {
        return true;
    }

    // Stand-in for Entity.RemovalReason (class_1297.class_5529).
    public enum class_5529 {
        field_26999
    }
}
