// Stand-in for Minecraft's ClickableWidget (class_339), 1.21.9+: a positioned widget with a
// message, active/visible flags, focus and hover state. A left click inside an active, visible
// widget calls onClick; release and drag call onRelease and onDrag. Drawing is left to
// renderWidget, which the stand-in host makes inert; nothing is narrated.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_8021, class_6379 {
    /** width */
    protected int field_22758;
    /** height */
    protected int field_22759;
    private int x;
    private int y;
    private class_2561 message;
    /** hovered */
    protected boolean field_22762;
    /** active */
    public boolean field_22763 = true;
    /** visible */
    public boolean field_22764 = true;
    private boolean focused;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    /** render: updates the hover state, then draws the widget when it is visible. */
    @Override
    public final void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) {
            return;
        }
        field_22762 = mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
        method_48579(context, mouseX, mouseY, delta);
    }

    /** renderWidget */
    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    /** onClick */
    public void method_25348(class_11909 click, boolean doubled) {
    }

    /** onRelease */
    public void method_25357(class_11909 click) {
    }

    /** onDrag */
    protected void method_25349(class_11909 click, double deltaX, double deltaY) {
    }

    /** isValidClickButton: the left button. */
    protected boolean method_25351(class_11910 input) {
        return input.comp_4801() == 0;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (!field_22763 || !field_22764 || !method_25351(click.comp_4800())
                || !method_25405(click.comp_4798(), click.comp_4799())) {
            return false;
        }
        method_25354(class_310.method_1551().method_1483());
        method_25348(click, doubled);
        return true;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (method_25351(click.comp_4800())) {
            method_25357(click);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        if (method_25351(click.comp_4800())) {
            method_25349(click, deltaX, deltaY);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y
                && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    /** playDownSound: the stand-in host plays no sound. */
    public void method_25354(class_1144 soundManager) {
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }

    /** isHovered */
    public boolean method_49606() {
        return field_22762;
    }

    /** isSelected */
    public boolean method_25367() {
        return method_49606() || method_25370();
    }

    /** setMessage */
    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /** getMessage */
    public class_2561 method_25369() {
        return message;
    }

    @Override
    public void method_46421(int x) {
        this.x = x;
    }

    @Override
    public void method_46419(int y) {
        this.y = y;
    }

    @Override
    public int method_46426() {
        return x;
    }

    @Override
    public int method_46427() {
        return y;
    }

    @Override
    public int method_25368() {
        return field_22758;
    }

    @Override
    public int method_25364() {
        return field_22759;
    }

    /** setWidth */
    public void method_25358(int width) {
        this.field_22758 = width;
    }

    /** setHeight */
    public void method_53533(int height) {
        this.field_22759 = height;
    }

    /** appendClickableNarrations */
    protected abstract void method_47399(class_6382 builder);

    /** appendDefaultNarrations: nothing is narrated in the stand-in host. */
    protected void method_37021(class_6382 builder) {
    }
}
