package net.minecraft;

/** Plain stand-in for the game's block state: one instance a state, compared by identity. */
public class class_2680 {
    final class_2248 block;
    /** The value of the block's property, null for a block without one. */
    final String value;

    class_2680(class_2248 block, String value) {
        this.block = block;
        this.value = value;
    }

    public boolean method_26215() {
        // Only this one air block counts as air here; in the game, cave air and void air are air
        // too.
        return block == class_2246.field_10124;
    }

    @Override
    public String toString() {
        return block.name + (value == null ? "" : "[" + block.property + "=" + value + "]");
    }
}
