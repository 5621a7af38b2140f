package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Plain stand-in for the game's block: its states, one for each value of its one property, if any. */
public class class_2248 {
    /** Every block state, in order of creation. */
    public static final class_2361<class_2680> field_10651 = new class_2361<>();

    final String name;
    final boolean blocksMotion;
    final String property;
    final List<class_2680> states = new ArrayList<>();

    class_2248(String name, boolean blocksMotion, String property, String... values) {
        this.name = name;
        this.blocksMotion = blocksMotion;
        this.property = property;
        for (String value : property == null ? new String[] {null} : values) {
            class_2680 state = new class_2680(this, value);
            states.add(state);
            field_10651.add(state);
        }
    }

    public class_2680 method_9564() {
        return states.get(0);
    }
}
