// Stand-in for Minecraft's CreativeInventoryScreen (class_481): the creative inventory, whose item grid
// shows the selected item group's stacks. The selected group is kept across screens, as in Minecraft.
// Building the screen rebuilds the groups' entries for the player's features; drawing is inert.
package net.minecraft;

public class class_481 extends class_465<class_481.class_483> {
    /** selectedTab */
    private static class_1761 field_2896;
    /** scrollPosition */
    private float field_2890;
    private final class_7699 enabledFeatures;
    private final boolean operatorTabEnabled;

    public class_481(class_746 player, class_7699 enabledFeatures, boolean operatorTabEnabled) {
        super(new class_483(player), player.method_31548(), class_2561.method_43473());
        this.enabledFeatures = enabledFeatures;
        this.operatorTabEnabled = operatorTabEnabled;
    }

    /** init: rebuilds the groups' entries, then shows the selected group (the first shown one at first). */
    @Override
    protected void method_25426() {
        super.method_25426();
        class_7706.method_47330(enabledFeatures, operatorTabEnabled,
                field_22787.field_1687 == null ? null : field_22787.field_1687.method_30349());
        if (field_2896 == null && !class_7706.method_47335().isEmpty()) {
            field_2896 = class_7706.method_47335().get(0);
        }
        if (field_2896 != null) {
            method_2466(field_2896);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /** drawBackground: inert. */
    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {
    }

    /** setSelectedTab: the grid shows the group's stacks from the top. */
    private void method_2466(class_1761 group) {
        field_2896 = group;
        field_2797.field_2897.clear();
        field_2797.field_2897.addAll(group.method_47313());
        field_2890 = 0.0F;
        field_2797.method_2473(0.0F);
    }

    // Stand-in for CreativeInventoryScreen.CreativeScreenHandler (class_481$class_483): the stacks of
    // the item grid and the 9 x 5 slots that show them from the scrolled row on.
    public static class class_483 extends class_1703 {
        /** itemList */
        public final class_2371<class_1799> field_2897 = class_2371.method_10211();
        private final class_1277 grid = new class_1277(45);

        public class_483(class_1657 player) {
            for (int row = 0; row < 5; row++) {
                for (int column = 0; column < 9; column++) {
                    method_7621(new class_1735(grid, row * 9 + column, 9 + column * 18, 18 + row * 18));
                }
            }
        }

        /** scrollItems: position 0 shows the first row, 1 the last. */
        public void method_2473(float position) {
            int overflowRows = Math.max(0, (field_2897.size() + 8) / 9 - 5);
            int firstRow = Math.max(0, (int) (position * overflowRows + 0.5F));
            for (int i = 0; i < 45; i++) {
                int index = firstRow * 9 + i;
                grid.method_5447(i, index < field_2897.size() ? field_2897.get(index) : class_1799.field_8037);
            }
        }
    }
}
