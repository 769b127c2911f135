// Stand-in for Minecraft's ChestBlockEntityRenderer (class_826); the mod uses only its Christmas check.
package net.minecraft;

import java.time.LocalDate;
import java.time.Month;

public class class_826 {
    /** True from 24 to 26 December, when chests are drawn as presents. */
    public static boolean method_65559() {
        LocalDate today = LocalDate.now();
        return today.getMonth() == Month.DECEMBER && today.getDayOfMonth() >= 24 && today.getDayOfMonth() <= 26;
    }
}
