// Stand-in for Minecraft's EquipmentSlot (class_1304): where an entity wears or holds an item.
package net.minecraft;

public enum class_1304 {
    field_6173("mainhand"),
    field_6171("offhand"),
    field_6166("feet"),
    field_6172("legs"),
    field_6174("chest"),
    field_6169("head"),
    field_48824("body"),
    field_55946("saddle");

    private final String name;

    class_1304(String name) {
        this.name = name;
    }

    public String method_5923() {
        return name;
    }
}
