// Stand-in for Minecraft's Click (class_11909), 1.21.9+: a mouse button event at a position in GUI units.
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, class_11910 comp_4800) implements class_11907 {
    /** button */
    public int method_74245() {
        return comp_4800.comp_4801();
    }
}
