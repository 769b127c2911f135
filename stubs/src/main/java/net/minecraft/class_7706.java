// Stand-in for Minecraft's ItemGroups (class_7706): the creative tabs in the item group registry and
// the display context their entries were last built for.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_7706 {
    /** displayContext */
    private static class_1761.class_8128 field_42466;

    private class_7706() {
    }

    /** getGroupsToDisplay: the registered groups, in registration order. */
    public static List<class_1761> method_47335() {
        List<class_1761> groups = new ArrayList<>();
        class_7923.field_44687.method_29722().forEach(entry -> groups.add(entry.getValue()));
        return groups;
    }

    /**
     * updateDisplayContext: when the features, the operator tab setting or the registries differ from
     * the last ones, rebuilds every group's entries for them; returns whether it did.
     */
    public static boolean method_47330(class_7699 enabledFeatures, boolean operatorEnabled, class_7225.class_7874 lookup) {
        class_1761.class_8128 context = new class_1761.class_8128(enabledFeatures, operatorEnabled, lookup);
        if (context.equals(field_42466)) {
            return false;
        }
        field_42466 = context;
        for (class_1761 group : method_47335()) {
            group.method_47306(context);
        }
        return true;
    }
}
