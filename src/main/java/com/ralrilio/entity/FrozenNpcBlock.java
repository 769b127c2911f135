/*
 * A placeholder block with a stored horizontal facing and a FrozenNpcBlockEntity. That block
 * entity records the block the placeholder replaced and does the timed work. The collision query
 * asks the block entity, so the block takes on the replaced block's collision when one is
 * recorded. A ticker is wired up only on the server, and it forwards to the static
 * FrozenNpcBlockEntity.serverTick.
 */
package com.ralrilio.entity;

import com.mojang.serialization.MapCodec;
import com.ralrilio.RalriLioMod;

import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2754;
import net.minecraft.class_3726;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

/**
 * 由冻结的 NPC 在其所在位置留下的方块，只在服务端计时。
 */
public class FrozenNpcBlock extends class_2237 {

    /**
     * Rebuilds the block from its settings through the constructor; the codec override returns it.
     */
    public static final MapCodec<FrozenNpcBlock> CODEC = method_54094(FrozenNpcBlock::new);

    /** 水平朝向。 */
    public static final class_2754<class_2350> FACING = class_2741.field_12481;

    public FrozenNpcBlock(class_4970.class_2251 settings) {
        super(settings);
        // Fixes a facing value in the default state so the property always has one before
        // placement changes it.
        this.method_9590(this.method_9564().method_11657(FACING, class_2350.field_11043));
    }

    // 方块状态

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // FACING must be registered here, or the default-state call in the constructor would fail
        // on an unknown property.
        builder.method_11667(FACING);
    }

    @Override
    protected MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    // 方块实体

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        // Each placed block gets its own fresh block entity.
        return new FrozenNpcBlockEntity(pos, state);
    }

    @Override
    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    // 形状

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return class_259.method_1077();
    }

    @Override
    protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        // 若记录了被替换的方块，则沿用其碰撞形状；否则可以穿过。
        if (world.method_8321(pos) instanceof FrozenNpcBlockEntity be && be.hasReplacedBlock()) {
            // Delegates to the replaced state's own collision query with the same world, position
            // and context.
            return be.getReplacedBlockState().method_26194(world, pos, context);
        }
        return class_259.method_1073();
    }

    @Override
    protected class_265 method_9571(class_2680 state) {
        return class_259.method_1073();
    }

    // 光照/遮挡

    @Override
    protected boolean method_9579(class_2680 state) {
        return true;
    }

    @Override
    protected int method_9505(class_2680 state) {
        return 0;
    }

    @Override
    protected float method_9575(class_2680 state, class_1922 world, class_2338 pos) {
        return 1.0F;
    }

    // 计时（服务端）

    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
        // On the client no ticker is returned, so nothing runs there.
        if (world.method_8608()) return null;
        // A ticker is produced only when the requested type matches the mod's frozen NPC block
        // entity type, and the lambda passes each call to serverTick.
        return method_31618(type, RalriLioMod.FROZEN_NPC_BLOCK_ENTITY_TYPE,
                (level, pos, blockState, blockEntity) ->
                        FrozenNpcBlockEntity.serverTick(level, pos, blockState, blockEntity));
    }
}
