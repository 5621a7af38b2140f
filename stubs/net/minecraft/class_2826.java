package net.minecraft;

/** Plain stand-in for the game's 16x16x16 chunk section, all air when new. */
public class class_2826 {
    private final int yOffset;
    private final class_2841 container = new class_2841();
    private int nonAirCount;

    public class_2826(int yOffset) {
        this.yOffset = yOffset;
    }

    public class_2680 method_12254(int x, int y, int z) {
        return container.states[y << 8 | z << 4 | x];
    }

    /**
     * The lock flag is ignored; the game locks the container for the write when it is true.
     */
    public class_2680 method_12256(int x, int y, int z, class_2680 state, boolean lock) {
        int index = y << 8 | z << 4 | x;
        class_2680 old = container.states[index];
        container.states[index] = state;
        nonAirCount += (state.method_26215() ? 0 : 1) - (old.method_26215() ? 0 : 1);
        return old;
    }

    /** Counts the non-air blocks again, after the container was filled. */
    public void method_12253() {
        nonAirCount = 0;
        for (class_2680 state : container.states) {
            if (!state.method_26215()) {
                nonAirCount++;
            }
        }
    }

    public boolean method_12261() {
        return nonAirCount == 0;
    }

    public class_2841 method_12265() {
        return container;
    }
}
