package net.minecraft;

/** Plain stand-in for the game's light type. */
public enum class_1944 {
    /**
     * Only one constant; the game's light type has two.
     */
    field_9282
}
