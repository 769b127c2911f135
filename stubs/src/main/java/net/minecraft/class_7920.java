// Stand-in for Minecraft's PlayerSkinType (class_7920; SkinTextures.Model in older mappings): the
// slim (Alex) or wide (Steve) player model.
package net.minecraft;

public enum class_7920 implements class_3542 {
    field_41122("slim"),
    field_41123("wide");

    private final String name;

    class_7920(String name) {
        this.name = name;
    }

    @Override
    public String method_15434() {
        return name;
    }
}
