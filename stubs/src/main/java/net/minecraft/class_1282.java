// Stand-in for Minecraft's DamageSource (class_1282): what caused some damage.
package net.minecraft;

public class class_1282 {
}
