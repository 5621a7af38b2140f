package net.minecraft;

/** Plain stand-in for the game's loaded chunk: 16 sections, null until a block is set in them. */
public class class_2818 {
    private final class_1937 level;
    private final class_1923 pos;
    private final class_4548 biomes;
    private final class_2826[] sections = new class_2826[16];

    public class_2818(class_1937 level, class_1923 pos, class_4548 biomes) {
        this.level = level;
        this.pos = pos;
        this.biomes = biomes;
    }

    public class_1923 method_12004() {
        return pos;
    }

    public class_2826[] method_12006() {
        return sections;
    }

    public class_4548 method_12036() {
        return biomes;
    }

    public class_2902 method_12032(class_2902.class_2903 type) {
        return new class_2902(this, type);
    }

    public class_1937 method_12200() {
        return level;
    }

    /** Sets a block, making its section when there is none yet; gives the state it replaced. */
    public class_2680 method_12010(class_2338 pos, class_2680 state, boolean moved) {
        int y = pos.method_10264();
        // Setting air into a missing section still makes the section here, and an unchanged block
        // still returns the old state; the game returns null for both.
        if (sections[y >> 4] == null) {
            sections[y >> 4] = new class_2826(y >> 4 << 4);
        }
        return sections[y >> 4].method_12256(pos.method_10263() & 15, y & 15, pos.method_10260() & 15, state, false);
    }
}
