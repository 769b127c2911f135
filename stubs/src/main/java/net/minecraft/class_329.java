// Stand-in for Minecraft's InGameHud (class_329): the overlay drawn over the world (crosshair, hotbar,
// status bars), then Fabric's HUD listeners. Drawing is inert.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public class class_329 {
    /** render */
    public void method_1753(class_332 context, class_9779 tickCounter) {
        method_1736(context, tickCounter);
        method_55805(context, tickCounter);
        HudRenderCallback.EVENT.invoker().onHudRender(context, tickCounter);
    }

    /** renderCrosshair */
    private void method_1736(class_332 context, class_9779 tickCounter) {
    }

    /** renderMainHud: the hotbar and status bars. */
    private void method_55805(class_332 context, class_9779 tickCounter) {
    }
}
