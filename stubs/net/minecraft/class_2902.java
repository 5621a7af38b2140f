package net.minecraft;

import java.util.function.Predicate;

/** Plain stand-in for the game's chunk heightmap, worked out from the chunk's blocks when asked. */
public class class_2902 {
    private final class_2818 chunk;
    private final class_2903 type;

    class_2902(class_2818 chunk, class_2903 type) {
        this.chunk = chunk;
        this.type = type;
    }

    /** 1 + y of the highest block that the type matches, 0 when none. */
    public int method_12603(int x, int z) {
        // The heights are worked out from the blocks on each call, while the game's heightmap
        // reads heights it stores and updates as blocks are set.
        class_2826[] sections = chunk.method_12006();
        for (int y = sections.length * 16 - 1; y >= 0; y--) {
            class_2826 section = sections[y >> 4];
            if (section != null && type.predicate.test(section.method_12254(x, y & 15, z))) {
                return y + 1;
            }
        }
        return 0;
    }

    public enum class_2903 {
        field_13202("WORLD_SURFACE", state -> !state.method_26215()),
        field_13197("MOTION_BLOCKING", state -> state.block.blocksMotion);

        private final String key;
        private final Predicate<class_2680> predicate;

        class_2903(String key, Predicate<class_2680> predicate) {
            this.key = key;
            this.predicate = predicate;
        }

        public String method_12605() {
            return key;
        }

        public Predicate<class_2680> method_16402() {
            return predicate;
        }
    }
}
