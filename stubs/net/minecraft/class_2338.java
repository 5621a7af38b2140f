package net.minecraft;

/** Plain stand-in for the game's block position. */
public class class_2338 {
    /**
     * No coordinate-based equals or hashCode, unlike the game's positions.
     */
    private final int x;
    private final int y;
    private final int z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int method_10263() {
        return x;
    }

    public int method_10264() {
        return y;
    }

    public int method_10260() {
        return z;
    }
}
