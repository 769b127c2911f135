// Stand-in for Minecraft's HandledScreen (class_465): a screen over a screen handler, with its panel
// (background) centred in the window when the screen is built. A click that no child widget takes
// goes to the slot under the mouse (onMouseClick); the stand-in has no server inventory for that
// click to change. Drawing is inert.
package net.minecraft;

public abstract class class_465<T extends class_1703> extends class_437 {
    /** handler */
    protected final T field_2797;
    /** backgroundWidth */
    protected int field_2792 = 176;
    /** backgroundHeight */
    protected int field_2779 = 166;
    /** x: the panel's left edge */
    protected int field_2776;
    /** y: the panel's top edge */
    protected int field_2800;

    public class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = handler;
    }

    /** init: centres the panel. */
    @Override
    protected void method_25426() {
        this.field_2776 = (this.field_22789 - this.field_2792) / 2;
        this.field_2800 = (this.field_22790 - this.field_2779) / 2;
    }

    /** drawBackground */
    protected abstract void method_2389(class_332 context, float delta, int mouseX, int mouseY);

    /** onMouseClick: the click would go to the server's inventory, which the stand-in host has not. */
    protected void method_2383(class_1735 slot, int slotId, int button, class_1713 actionType) {
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (super.method_25402(click, doubled)) {
            return true;
        }
        double x = click.comp_4798() - field_2776;
        double y = click.comp_4799() - field_2800;
        for (class_1735 slot : field_2797.field_7761) {
            if (x >= slot.field_7873 - 1 && x < slot.field_7873 + 17 && y >= slot.field_7872 - 1 && y < slot.field_7872 + 17) {
                method_2383(slot, slot.field_7874, click.method_74245(), class_1713.field_7790);
                return true;
            }
        }
        return false;
    }
}
