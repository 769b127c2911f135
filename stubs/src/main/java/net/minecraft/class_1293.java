// Stand-in for Minecraft's StatusEffectInstance (class_1293): one effect applied to an entity; the
// mod only passes it along.
package net.minecraft;

public class class_1293 {
}
