package net.minecraft;

/** Plain stand-in for the game's chunk status: only its chunk type. */
public class class_2806 {
    public enum class_2808 {
        field_12808,
        field_12807
    }
}
