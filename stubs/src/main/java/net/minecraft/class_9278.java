// Stand-in for Minecraft's ChargedProjectilesComponent (class_9278): the projectiles a loaded
// crossbow holds.
package net.minecraft;

import java.util.List;

/**
 * Unlike Minecraft's class, this stub has no value equality.
 */
public final class class_9278 {
    public static final class_9278 field_49298 = new class_9278(List.of());

    private final List<class_1799> projectiles;

    private class_9278(List<class_1799> projectiles) {
        this.projectiles = projectiles;
    }

    public static class_9278 method_57439(class_1799 projectile) {
        return new class_9278(List.of(projectile.method_7972()));
    }

    public boolean method_57442() {
        return projectiles.isEmpty();
    }
}
