package net.minecraft;

/** Plain stand-in for the game's biome. */
public class class_1959 {
    private final String name;

    class_1959(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
