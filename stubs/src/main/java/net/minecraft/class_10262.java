// Stand-in for Minecraft's AbstractBoatEntityRenderer (class_10262): draws a boat or raft with the model
// its subclass supplies.
package net.minecraft;

public abstract class class_10262 extends class_897<class_10255, class_10017> {
    protected class_10262(class_5617.class_5618 context) {
        super(context);
        this.field_4673 = 0.8F;
    }

    protected abstract class_583<class_10017> method_64517();

    @Override
    public class_10017 method_55269() {
        return new class_10017();
    }
}
