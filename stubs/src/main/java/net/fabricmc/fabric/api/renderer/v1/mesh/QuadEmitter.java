// Stand-in for Fabric Renderer API's QuadEmitter: builds one quad at a time (vertex positions,
// uvs, colours, normals, then material data) and emits it into a mesh or model output.
package net.fabricmc.fabric.api.renderer.v1.mesh;

import net.minecraft.class_1058;
import net.minecraft.class_11515;
import net.minecraft.class_2350;

public interface QuadEmitter {
    QuadEmitter pos(int vertexIndex, float x, float y, float z);

    QuadEmitter uv(int vertexIndex, float u, float v);

    QuadEmitter color(int vertexIndex, int color);

    QuadEmitter normal(int vertexIndex, float x, float y, float z);

    QuadEmitter nominalFace(class_2350 face);

    QuadEmitter renderLayer(class_11515 renderLayer);

    QuadEmitter spriteBake(class_1058 sprite, int bakeFlags);

    QuadEmitter emit();
}
