package net.minecraft;

/** Plain stand-in for the game's biome keys. */
public final class class_1972 {
    public static final class_5321<class_1959> field_9451 = new class_5321<>("minecraft:plains");
    public static final class_5321<class_1959> field_9424 = new class_5321<>("minecraft:desert");

    private class_1972() {
    }
}
