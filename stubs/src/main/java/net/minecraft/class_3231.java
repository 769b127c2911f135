// Stand-in for Minecraft's EntityTrackerEntry (class_3231): the server's view of one tracked entity.
package net.minecraft;

public class class_3231 {
}
