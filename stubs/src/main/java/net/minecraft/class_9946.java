// Stand-in for Minecraft's EndCrystalEntityModel (class_9946): the end crystal's part tree.
package net.minecraft;

public class class_9946 extends class_583<class_10017> {
    public class_9946(class_630 root) {
        super(root);
    }
}
