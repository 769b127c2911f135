// Stand-in for Minecraft's BeaconBlockEntityRenderState (class_11950): a beacon's beam for one frame.
package net.minecraft;

import java.util.List;

public class class_11950 extends class_11954 {
    public float field_62665;
    public float field_62666;
    public List<class_11951> field_62667 = List.of();

    // Stand-in for BeaconBlockEntityRenderState.BeamSegment (class_11950$class_11951): one coloured stretch
    // of the beam and its height in blocks.
    public record class_11951(int color, int height) {
    }
}
