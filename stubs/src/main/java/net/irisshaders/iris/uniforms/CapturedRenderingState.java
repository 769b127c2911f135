// Stand-in for Iris's CapturedRenderingState (optional mod): the ids of the entity and block
// entity being rendered, which Iris exposes to shader packs.
package net.irisshaders.iris.uniforms;

public class CapturedRenderingState {
    public static final CapturedRenderingState INSTANCE = new CapturedRenderingState();

    private int currentRenderedBlockEntity;
    private int currentRenderedEntity = -1;

    private CapturedRenderingState() {
    }

    public int getCurrentRenderedBlockEntity() {
        return currentRenderedBlockEntity;
    }

    public void setCurrentBlockEntity(int id) {
        this.currentRenderedBlockEntity = id;
    }

    public int getCurrentRenderedEntity() {
        return currentRenderedEntity;
    }

    public void setCurrentEntity(int id) {
        this.currentRenderedEntity = id;
    }
}
