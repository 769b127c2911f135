// Stand-in for Minecraft's Random (class_5819): a seeded source of random numbers.
package net.minecraft;

public interface class_5819 {
    static class_5819 method_43049(long seed) {
        java.util.Random random = new java.util.Random(seed);
        return new class_5819() {
            @Override
            public int method_43048(int bound) {
                return random.nextInt(bound);
            }
        };
    }

    int method_43048(int bound);
}
