// Stand-in for Minecraft's ItemDisplayContext (class_811; ModelTransformationMode in older mappings):
// where an item model is shown.
package net.minecraft;

public enum class_811 implements class_3542 {
    field_4315("none"),
    field_4323("thirdperson_lefthand"),
    field_4320("thirdperson_righthand"),
    field_4321("firstperson_lefthand"),
    field_4322("firstperson_righthand"),
    field_4316("head"),
    field_4317("gui"),
    field_4318("ground"),
    field_4319("fixed");

    /**
     * Only the name is stored; the real enum also has a numeric index for networking.
     */
    private final String name;

    class_811(String name) {
        this.name = name;
    }

    public boolean method_29998() {
        return this == field_4321 || this == field_4322;
    }

    public boolean method_67675() {
        return this == field_4323 || this == field_4321;
    }

    @Override
    public String method_15434() {
        return name;
    }
}
