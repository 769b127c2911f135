// Stand-in for Minecraft's CommandRegistryAccess (class_7157): the registries that command arguments
// look entries up in. No argument type the mod uses reads them, so it carries no members.
package net.minecraft;

public interface class_7157 {
}
