// Stand-in for Minecraft's ProfileComponent (class_9296): the player profile a head item shows. The
// stand-in sets none; the type is here for the PROFILE data component.
package net.minecraft;

public abstract class class_9296 {
}
