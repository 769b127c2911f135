// Stand-in for Minecraft's AbstractNbtNumber (class_2514): the numeric NBT tags.
package net.minecraft;

public abstract class class_2514 implements class_2520 {
    abstract Number number();

    @Override
    public class_2520 method_10707() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && number().equals(((class_2514) o).number());
    }

    @Override
    public int hashCode() {
        return number().hashCode();
    }

    /**
     * Truncates float and double tags toward zero; Minecraft floors them.
     */
    public int method_10701() {
        return number().intValue();
    }

    @Override
    public String toString() {
        return class_2522.write(this);
    }
}
