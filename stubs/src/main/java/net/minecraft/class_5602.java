// Stand-in for Minecraft's EntityModelLayers (class_5602): the vanilla entity model layer ids the mod names.
package net.minecraft;

public final class class_5602 {
    public static final class_5601 field_27577 = main("player");
    public static final class_5601 field_27581 = main("player_slim");
    public static final class_5601 field_52980 = main("player_cape");
    public static final class_5601 field_27559 = main("elytra");
    public static final class_11677<class_5601> field_61701 = armor("player");
    public static final class_11677<class_5601> field_61697 = armor("player_slim");

    private class_5602() {
    }

    /**
     * Only builds the id, unlike Minecraft, which records each layer in a set and throws on a
     * duplicate.
     */
    private static class_5601 main(String id) {
        return new class_5601(class_2960.method_60656(id), "main");
    }

    private static class_11677<class_5601> armor(String id) {
        class_2960 model = class_2960.method_60656(id);
        return new class_11677<>(new class_5601(model, "helmet"), new class_5601(model, "chestplate"),
                new class_5601(model, "leggings"), new class_5601(model, "boots"));
    }
}
