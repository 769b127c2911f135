// Stand-in for Minecraft's DiffuseLighting (class_308): the light directions shaded geometry uses,
// one slot of a uniform buffer per lighting kind. The buffer holds no data (no GPU here); choosing
// a slot sets it as the shader lights.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import org.joml.Vector3f;

public class class_308 implements AutoCloseable {
    /** UBO_SIZE: two vec3 directions, std140 */
    public static final int field_60022 = 32;
    private static final Vector3f field_24426 = new Vector3f(0.2F, 1.0F, -0.7F).normalize();
    private static final Vector3f field_24427 = new Vector3f(-0.2F, 1.0F, 0.7F).normalize();
    /** buffer */
    private final GpuBuffer field_60023;
    /** roundedUboSize */
    private final long field_60024 = 256L;

    public class_308() {
        this.field_60023 = new GpuBuffer(0, field_60024 * class_11274.values().length) {
        };
    }

    /** updateBuffer: writes a kind's two light directions into its slot. */
    private void method_71035(class_11274 type, Vector3f light0, Vector3f light1) {
    }

    /** setShaderLights: the given kind's slot becomes the shader lights. */
    public void method_71034(class_11274 type) {
        RenderSystem.setShaderLights(field_60023.slice(type.ordinal() * field_60024, field_60022));
    }

    @Override
    public void close() {
        field_60023.close();
    }

    // Stand-in for DiffuseLighting.Type (class_308$class_11274): the lighting kinds.
    public enum class_11274 {
        field_60025,
        field_60028
    }
}
