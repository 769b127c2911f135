// Stand-in for Minecraft's ClientPlayerEntity (class_746): the client's own player, with its
// connection to the server (whose profile it carries). Chat messages sent to it are written to the
// host's log. Each tick it walks by the movement keys held, then sends the server where it now is and
// looks, as Minecraft's does.
package net.minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_746 extends class_742 {
    private static final Logger LOGGER = LoggerFactory.getLogger("Chat");
    /** A player's base movement speed (the attribute's 0.1 for players). */
    private static final double WALKING_SPEED = 0.1;
    /** What the ground leaves of the velocity each tick (a block's slipperiness 0.6, times 0.91). */
    private static final double GROUND_DRAG = 0.6 * 0.91;

    /** networkHandler */
    public final class_634 field_3944;
    // The last position and rotation sent to the server, and the smoothed rotation the hand renders with.
    private double field_3926;
    private double field_3940;
    private double field_3924;
    private float field_3941;
    private float field_3925;
    public float field_3932;
    public float field_3916;
    public float field_3931;
    public float field_3914;
    private int permissionLevel;

    public class_746(class_310 client, class_638 world, class_634 networkHandler) {
        super(world, networkHandler.method_52790());
        this.field_3944 = networkHandler;
    }

    /** getPermissions: the operator level the server granted (none until it sends one). */
    public class_12096 method_75004() {
        return permission -> permissionLevel >= permission.level();
    }

    /** sendMessage: to the chat, or to the overlay above the hotbar. */
    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        LOGGER.info("{}{}", overlay ? "[overlay] " : "", message.getString());
    }

    @Override
    public void method_5773() {
        super.method_5773();
        method_3136();
    }

    /** sendMovementPackets: where the player is and looks goes to the server when it changed since last sent. */
    private void method_3136() {
        if (method_23317() != field_3926 || method_23318() != field_3940 || method_23321() != field_3924
                || method_36454() != field_3941 || method_36455() != field_3925) {
            field_3944.method_52787(new class_2828(method_23317(), method_23318(), method_23321(), method_36454(), method_36455()));
            field_3926 = method_23317();
            field_3940 = method_23318();
            field_3924 = method_23321();
            field_3941 = method_36454();
            field_3925 = method_36455();
        }
    }

    /**
     * tickMovement: the movement keys held (forward, back, left, right) push the player along its
     * facing by 0.98 of its walking speed a tick (diagonals no faster); it moves by its velocity, which
     * the ground then slows. Held, that is about 4.3 blocks a second, Minecraft's walking speed. The
     * stand-in world has no blocks, so the player walks level, at its height.
     */
    @Override
    public void method_6007() {
        class_315 options = class_310.method_1551().field_1690;
        double forward = axis(options.field_1894, options.field_1881);
        double sideways = axis(options.field_1913, options.field_1849);
        double length = Math.sqrt(forward * forward + sideways * sideways);
        class_243 velocity = method_18798();
        if (length > 0.0) {
            double push = 0.98 * WALKING_SPEED / Math.max(length, 1.0);
            double yaw = Math.toRadians(method_36454());
            double sin = Math.sin(yaw);
            double cos = Math.cos(yaw);
            velocity = velocity.method_1031((sideways * cos - forward * sin) * push, 0.0, (forward * cos + sideways * sin) * push);
        }
        method_5814(method_23317() + velocity.field_1352, method_23318(), method_23321() + velocity.field_1350);
        method_18799(new class_243(velocity.field_1352 * GROUND_DRAG, velocity.field_1351, velocity.field_1350 * GROUND_DRAG));
    }

    /** 1 with the first key held, -1 with the second, 0 with both or neither. */
    private static double axis(class_304 positive, class_304 negative) {
        return (positive.method_1434() ? 1.0 : 0.0) - (negative.method_1434() ? 1.0 : 0.0);
    }
}
