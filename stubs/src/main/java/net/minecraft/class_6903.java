// Stand-in for Minecraft's RegistryOps (class_6903): a serialized form that also sees the registries.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public final class class_6903<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    private class_6903(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    /**
     * Registries are ignored in this stub; Minecraft's RegistryOps keeps them for lookups.
     */
    public static <T> class_6903<T> method_46632(DynamicOps<T> delegate, class_7225.class_7874 registries) {
        return new class_6903<>(delegate);
    }

    boolean isNbt() {
        return delegate instanceof class_2509 || delegate instanceof class_6903<?> inner && inner.isNbt();
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, T input) {
        return delegate.convertTo(outOps, input);
    }
}
