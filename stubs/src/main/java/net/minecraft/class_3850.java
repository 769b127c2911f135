// Stand-in for Minecraft's VillagerData (class_3850): a villager's type, profession and level;
// each change makes a new value.
package net.minecraft;

public final class class_3850 {
    private final class_6880<class_3854> type;
    private final class_6880<class_3852> profession;
    private final int level;

    public class_3850(class_6880<class_3854> type, class_6880<class_3852> profession, int level) {
        this.type = type;
        this.profession = profession;
        this.level = Math.max(1, level);
    }

    /** withProfession. */
    public class_3850 method_16921(class_6880<class_3852> profession) {
        return new class_3850(type, profession, level);
    }

    /** withLevel. */
    public class_3850 method_16920(int level) {
        return new class_3850(type, profession, level);
    }
}
