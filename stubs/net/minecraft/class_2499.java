package net.minecraft;

import java.util.ArrayList;

/** Plain stand-in for the game's NBT list. */
public class class_2499 extends ArrayList<Object> {
    public class_2487 method_10602(int index) {
        // An index out of range throws here, unlike the game's list, which gives an empty
        // compound.
        Object value = get(index);
        return value instanceof class_2487 ? (class_2487) value : new class_2487();
    }
}
