package net.minecraft;

/** Plain stand-in for the game's maths helper. */
public final class class_3532 {
    private class_3532() {
    }

    /** Bits needed for values below n: ceil(log2 n). */
    public static int method_15342(int n) {
        return n <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(n - 1);
    }

    public static int method_15340(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }
}
