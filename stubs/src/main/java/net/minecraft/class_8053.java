// Stand-in for Minecraft's ArmorTrim (class_8053): an armor piece's trim. The stand-in knows no trim
// materials or patterns; the type is here for the TRIM data component.
package net.minecraft;

public final class class_8053 {
    private class_8053() {
    }
}
