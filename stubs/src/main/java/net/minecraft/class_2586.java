// Stand-in for Minecraft's BlockEntity (class_2586): extra data kept for a block at a position of a
// world. Its data goes through NBT for real: createNbt fills a write view through writeData, and
// read hands a read view to readData.
package net.minecraft;

public abstract class class_2586 {
    private final class_2591<?> type;
    protected class_1937 field_11863;
    protected final class_2338 field_11867;
    protected boolean field_11865;
    private class_2680 cachedState;

    public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
        this.type = type;
        this.field_11867 = pos.method_10062();
        this.cachedState = state;
    }

    public class_2591<?> method_11017() {
        return type;
    }

    public void method_31662(class_1937 world) {
        this.field_11863 = world;
    }

    public class_2338 method_11016() {
        return field_11867;
    }

    public class_2680 method_11010() {
        return cachedState;
    }

    public void method_31664(class_2680 state) {
        this.cachedState = state;
    }

    public boolean method_11015() {
        return field_11865;
    }

    public void method_11012() {
        this.field_11865 = true;
    }

    public void method_10996() {
        this.field_11865 = false;
    }

    /** markDirty: the stand-in's worlds are not saved to disk, so there is nothing to flag. */
    public void method_5431() {
    }

    /** readData: subclasses read their saved fields. */
    protected void method_11014(class_11368 view) {
    }

    /** writeData: subclasses write their saved fields. */
    protected void method_11007(class_11372 view) {
    }

    /** read: loads this block entity's data from a view. */
    public final void method_58690(class_11368 view) {
        this.method_11014(view);
    }

    /** createNbt: this block entity's data as NBT. */
    public final class_2487 method_38244(class_7225.class_7874 registries) {
        class_11362 view = class_11362.method_71459(class_8942.field_60348, registries);
        this.method_11007(view);
        return view.method_71475();
    }

    /** toInitialChunkDataNbt: the data clients get with the chunk; none unless a subclass says. */
    public class_2487 method_16887(class_7225.class_7874 registries) {
        return new class_2487();
    }

    /** toUpdatePacket: the packet clients get when the data changes; none unless a subclass says. */
    public class_2596<class_2602> method_38235() {
        return null;
    }

    /**
     * Fabric API's RenderDataBlockEntity.getRenderData, which Fabric adds to every block entity: the
     * data its block's model is drawn with; none unless a subclass says.
     */
    public Object getRenderData() {
        return null;
    }
}
