// Stand-in for Minecraft's PlayerSkinCache (class_11786): the skins of player heads; holds nothing here.
package net.minecraft;

public class class_11786 {
}
