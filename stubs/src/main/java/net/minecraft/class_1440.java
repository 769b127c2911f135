// Stand-in for Minecraft's PandaEntity (class_1440): a panda, whose look comes from its main and hidden genes.
package net.minecraft;

public class class_1440 extends class_1429 {
    private class_1443 mainGene = class_1443.field_6788;
    private class_1443 hiddenGene = class_1443.field_6788;

    public class_1440(class_1299<? extends class_1440> type, class_1937 world) {
        super(type, world);
    }

    public void method_6529(class_1443 gene) {
        this.mainGene = gene;
    }

    public void method_6547(class_1443 gene) {
        this.hiddenGene = gene;
    }

    // Stand-in for PandaEntity.Gene (class_1443): the genes a panda can carry.
    public enum class_1443 implements class_3542 {
        field_6788("normal"),
        field_6794("lazy"),
        field_6795("worried"),
        field_6791("playful"),
        field_6792("brown"),
        field_6793("weak"),
        field_6789("aggressive");

        private final String id;

        class_1443(String id) {
            this.id = id;
        }

        @Override
        public String method_15434() {
            return id;
        }
    }
}
