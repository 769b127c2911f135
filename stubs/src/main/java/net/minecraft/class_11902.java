// Stand-in for Minecraft's class_11902 (the cape motion of a player-like entity, 1.21.9+): a lagging copy
// of the entity's position that the cape swings from, and the walked distance and movement that bob it.
package net.minecraft;

public class class_11902 {
    private double prevCapeX;
    private double prevCapeY;
    private double prevCapeZ;
    private double capeX;
    private double capeY;
    private double capeZ;
    private float prevDistanceMoved;
    private float distanceMoved;
    private float prevMovement;
    private float movement;

    /** One tick: the cape position eases a quarter of the way toward pos (jumping there when far off). */
    public void method_74198(class_243 pos, class_243 velocity) {
        prevCapeX = capeX;
        prevCapeY = capeY;
        prevCapeZ = capeZ;
        double dx = pos.field_1352 - capeX;
        double dy = pos.field_1351 - capeY;
        double dz = pos.field_1350 - capeZ;
        if (Math.abs(dx) > 10.0 || Math.abs(dy) > 10.0 || Math.abs(dz) > 10.0) {
            capeX = pos.field_1352;
            capeY = pos.field_1351;
            capeZ = pos.field_1350;
            prevCapeX = capeX;
            prevCapeY = capeY;
            prevCapeZ = capeZ;
        } else {
            capeX += dx * 0.25;
            capeY += dy * 0.25;
            capeZ += dz * 0.25;
        }
    }

    /** Adds this tick's horizontal distance to the walked distance. */
    public void method_74196(float distance) {
        prevDistanceMoved = distanceMoved;
        distanceMoved += distance;
    }

    /** Eases the movement amount toward this tick's value. */
    public void method_74203(float target) {
        prevMovement = movement;
        movement += (target - movement) * 0.4F;
    }

    public double method_74200(float tickDelta) {
        return prevCapeX + (capeX - prevCapeX) * tickDelta;
    }

    public double method_74201(float tickDelta) {
        return prevCapeY + (capeY - prevCapeY) * tickDelta;
    }

    public double method_74202(float tickDelta) {
        return prevCapeZ + (capeZ - prevCapeZ) * tickDelta;
    }

    public float method_74204(float tickDelta) {
        return prevMovement + (movement - prevMovement) * tickDelta;
    }

    public float method_74206(float tickDelta) {
        return prevDistanceMoved + (distanceMoved - prevDistanceMoved) * tickDelta;
    }
}
