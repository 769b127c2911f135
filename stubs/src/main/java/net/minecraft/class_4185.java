// Stand-in for Minecraft's ButtonWidget (class_4185): a pressable widget that runs its PressAction;
// built with ButtonWidget.builder(message, onPress). Drawing is inert.
package net.minecraft;

public class class_4185 extends class_4264 {
    /** onPress */
    protected final class_4241 field_22767;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.field_22767 = onPress;
    }

    /** builder */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    @Override
    public void method_25306(class_11907 input) {
        field_22767.onPress(this);
    }

    /** PressAction */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** Builder: 150 x 20 at 0, 0 unless given. */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** width */
        public class_7840 method_46432(int width) {
            this.width = width;
            return this;
        }

        /** dimensions */
        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** build */
        public class_4185 method_46431() {
            // Unlike Minecraft's builder, this one has no tooltip or narration supplier to set or
            // pass on; the button gets only its position, size, message and press action.
            return new class_4185(x, y, width, height, message, onPress);
        }
    }
}
