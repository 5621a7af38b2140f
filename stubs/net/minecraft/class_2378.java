package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Plain stand-in for the game's registry: raw ids in order of registering, and values by key. */
public class class_2378<T> extends class_2361<T> {
    private final Map<class_5321<T>, T> byKey = new HashMap<>();

    void register(class_5321<T> key, T value) {
        byKey.put(key, value);
        add(value);
    }

    public T method_31140(class_5321<T> key) {
        T value = byKey.get(key);
        if (value == null) {
            throw new IllegalStateException("Missing key in registry: " + key);
        }
        return value;
    }
}
