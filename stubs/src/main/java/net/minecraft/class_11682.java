// Stand-in for Minecraft's CustomCommandRenderer (class_11682): replays a batching queue's custom
// commands, each into the consumer of the layer it was submitted with, under its own matrix entry.
package net.minecraft;

import java.util.List;
import java.util.Map;

public class class_11682 {
    public void method_72999(class_11788 queue, class_4597.class_4598 vertexConsumers) {
        for (Map.Entry<class_1921, List<class_11661.class_11664>> layerCommands : queue.method_73525().entrySet()) {
            class_4588 consumer = vertexConsumers.method_73477(layerCommands.getKey());
            for (class_11661.class_11664 command : layerCommands.getValue()) {
                command.comp_4489().render(command.comp_4488(), consumer);
            }
        }
    }
}
