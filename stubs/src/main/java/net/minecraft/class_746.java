// Stand-in for Minecraft's ClientPlayerEntity (class_746): the client's own player, with its
// connection to the server (whose profile it carries). Chat messages sent to it are written to the
// host's log. Each tick it sends the server where it now is and looks, as Minecraft's does.
package net.minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_746 extends class_742 {
    private static final Logger LOGGER = LoggerFactory.getLogger("Chat");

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

    /** tickMovement: the stand-in host gives the player no input to move by. */
    public void method_6007() {
    }
}
