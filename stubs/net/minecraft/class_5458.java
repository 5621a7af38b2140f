package net.minecraft;

/** Plain stand-in for the game's built-in registries. */
public final class class_5458 {
    public static final class_2378<class_1959> field_25933 = new class_2378<>();

    static {
        // Only these two biomes are registered, while the game registers every built-in biome.
        registerBiome(class_1972.field_9451);
        registerBiome(class_1972.field_9424);
    }

    private class_5458() {
    }

    private static void registerBiome(class_5321<class_1959> key) {
        field_25933.register(key, new class_1959(key.id));
    }
}
