package net.minecraft;

/** Plain stand-in for the game's registry key. */
public class class_5321<T> {
    final String id;

    class_5321(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // The game's key prints as ResourceKey[registry / id]; here only the id is printed.
        return id;
    }
}
