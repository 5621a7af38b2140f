package net.minecraft;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Plain stand-in for the game's id list: raw ids in order of adding. */
public class class_2361<T> {
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    void add(T value) {
        ids.put(value, byId.size());
        byId.add(value);
    }

    public int method_10206(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    public T method_10200(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }
}
