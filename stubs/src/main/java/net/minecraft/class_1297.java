// Stand-in for Minecraft's Entity (class_1297): a thing in a world, with an id, a UUID, a position,
// a rotation, a bounding box and synced values. Nothing moves it but the code that calls it.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1297 implements class_9221 {
    private static final AtomicInteger CURRENT_ID = new AtomicInteger();

    protected final class_2945 field_6011;
    private final class_1299<?> type;
    private final class_1937 world;
    private final int id = CURRENT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private class_243 pos = class_243.field_1353;
    private float yaw;
    private float pitch;
    private boolean noGravity;
    private boolean removed;
    private class_238 boundingBox;

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        class_2945.class_9222 builder = new class_2945.class_9222(this);
        method_5693(builder);
        this.field_6011 = builder.method_56914();
        method_5857(method_65341(pos));
    }

    protected abstract void method_5693(class_2945.class_9222 builder);

    protected abstract void method_5749(class_11368 view);

    protected abstract void method_5652(class_11372 view);

    public abstract boolean method_64397(class_3218 world, class_1282 source, float amount);

    public void method_5773() {
    }

    @Override
    public void method_5674(class_2940<?> data) {
    }

    public class_1937 method_73183() {
        return world;
    }

    public int method_5628() {
        return id;
    }

    public UUID method_5667() {
        return uuid;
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

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        this.pos = new class_243(x, y, z);
        method_5857(method_65341(pos));
        method_36456(yaw);
        method_36457(pitch);
    }

    public void method_31472() {
        if (!removed) {
            removed = true;
            world.removeEntity(this);
        }
    }

    public boolean method_31481() {
        return removed;
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public void method_36457(float pitch) {
        this.pitch = pitch;
    }

    public void method_5875(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void method_5857(class_238 boundingBox) {
        this.boundingBox = boundingBox;
    }

    protected class_238 method_65341(class_243 pos) {
        return class_238.method_30048(pos.method_1031(0.0, type.height() / 2.0, 0.0), type.width(), type.height(), type.width());
    }

    public class_2596<class_2602> method_18002(class_3231 entry) {
        return new class_2604(this, entry);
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

    public boolean method_5655() {
        return false;
    }
}
