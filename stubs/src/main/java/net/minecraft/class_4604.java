// Stand-in for Minecraft's Frustum (class_4604): the view volume that culls what is drawn. The
// stand-in draws nothing, so it holds nothing.
package net.minecraft;

public class class_4604 {
}
