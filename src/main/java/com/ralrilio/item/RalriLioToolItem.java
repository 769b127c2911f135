package com.ralrilio.item;

import net.minecraft.class_1792;

/**
 * The studio's own tool items (hammer, teleporter, stamp, BlockNPC converter): plain items whose
 * subclasses act on use.
 */
public class RalriLioToolItem extends class_1792 {
    public RalriLioToolItem(class_1792.class_1793 settings) {
        super(settings);
    }
}
