package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Plain stand-in for the game's blocks: the few that the code, the example and the tests use. */
public final class class_2246 {
    static final Map<String, class_2248> BY_NAME = new HashMap<>();

    public static final class_2248 field_10124 = register(new class_2248("minecraft:air", false, null));
    public static final class_2248 field_10340 = register(new class_2248("minecraft:stone", true, null));
    /** Wheat: has a property, and does not block motion. */
    public static final class_2248 field_10293 = register(new class_2248("minecraft:wheat", false, "age", "0", "1", "2", "3", "4", "5", "6", "7"));

    private class_2246() {
    }

    private static class_2248 register(class_2248 block) {
        BY_NAME.put(block.name, block);
        return block;
    }
}
