package net.minecraft;

import java.util.Arrays;

/** Plain stand-in for the game's paletted container of a section's 4096 block states. */
public class class_2841 {
    final class_2680[] states = new class_2680[4096];

    class_2841() {
        Arrays.fill(states, class_2246.field_10124.method_9564());
    }

    /** Reads saved states: a palette of state tags, and palette indices packed as class_3508. */
    public void method_12329(class_2499 palette, long[] data) {
        class_2680[] byIndex = new class_2680[palette.size()];
        for (int i = 0; i < byIndex.length; i++) {
            byIndex[i] = class_2512.method_10681(palette.method_10602(i));
        }
        class_3508 indices = new class_3508(Math.max(4, class_3532.method_15342(byIndex.length)), states.length, data);
        for (int i = 0; i < states.length; i++) {
            states[i] = byIndex[indices.method_15211(i)];
        }
    }
}
