// Stand-in for Fabric API's SimpleSynchronousResourceReloadListener: a listener that reloads in one
// step on the game thread (Minecraft's SynchronousResourceReloader, class_4013).
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_4013;

public interface SimpleSynchronousResourceReloadListener extends IdentifiableResourceReloadListener, class_4013 {
}
