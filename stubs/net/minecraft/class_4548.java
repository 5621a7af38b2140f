package net.minecraft;

/** Plain stand-in for the game's biome array: 4x64x4 biome ids a chunk. */
public class class_4548 {
    public static final int field_20649 = 1024;
    private final class_2378<class_1959> registry;
    private final int[] ids;

    public class_4548(class_2378<class_1959> registry, int[] ids) {
        this.registry = registry;
        this.ids = ids.clone();
    }

    public int[] method_22401() {
        return ids.clone();
    }

    public class_1959 method_16359(int x, int y, int z) {
        return registry.method_10200(ids[class_3532.method_15340(y, 0, 63) << 4 | (z & 3) << 2 | (x & 3)]);
    }
}
