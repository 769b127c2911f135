// Stand-in for Minecraft's NbtSizeTracker (class_2505): caps how many bytes an NBT read may take.
package net.minecraft;

public final class class_2505 {
    private final long maxBytes;
    private long allocated;

    private class_2505(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    public static class_2505 method_53899(long maxBytes) {
        return new class_2505(maxBytes);
    }

    public static class_2505 method_53898() {
        return new class_2505(Long.MAX_VALUE);
    }

    void add(long bytes) {
        allocated += bytes;
        if (allocated > maxBytes) {
            throw new IllegalStateException("Tried to read NBT tag that was too big; tried to allocate: " + allocated + " bytes where max allowed: " + maxBytes);
        }
    }
}
