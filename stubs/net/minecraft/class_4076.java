package net.minecraft;

/** Plain stand-in for the game's section position. */
public final class class_4076 {
    private class_4076() {
    }

    /** The coordinate inside its section. */
    public static int method_18684(int coord) {
        return coord & 15;
    }
}
