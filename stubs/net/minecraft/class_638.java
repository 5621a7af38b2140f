package net.minecraft;

/** Plain stand-in for the game's client level. */
public class class_638 extends class_1937 {
}
