// Stand-in for Minecraft's HoverEvent (class_2568), in its 1.21.5+ form: one record per action.
package net.minecraft;

public interface class_2568 {
    // Stand-in for HoverEvent.ShowText (class_2568.class_10613): shows a text on hover.
    record class_10613(class_2561 value) implements class_2568 {
    }
}
