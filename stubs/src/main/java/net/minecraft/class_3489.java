// Stand-in for Minecraft's ItemTags (class_3489): the item tags the mod names. Tags are filled by data
// packs, which the stand-in does not load, so no item is in any of them.
package net.minecraft;

public final class class_3489 {
    public static final class_6862<class_1792> field_48297 = of("head_armor");
    public static final class_6862<class_1792> field_48296 = of("chest_armor");
    public static final class_6862<class_1792> field_48295 = of("leg_armor");
    public static final class_6862<class_1792> field_48294 = of("foot_armor");
    public static final class_6862<class_1792> field_59663 = of("harnesses");
    public static final class_6862<class_1792> field_63257 = of("spears");

    private class_3489() {
    }

    private static class_6862<class_1792> of(String id) {
        return class_6862.method_40092(class_7924.field_41197, class_2960.method_60656(id));
    }
}
