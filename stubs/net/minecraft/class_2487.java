package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Plain stand-in for the game's NBT compound. Values are held as plain Java values; getters answer
 * as the game's do: an absent key, or one of another type, gives an empty tag, 0, false or "".
 */
public class class_2487 {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** The game's NBT type id of a value: 1 byte, 3 int, 7 byte[], 8 string, 9 list, 10 compound, 11 int[], 12 long[]. */
    static int typeOf(Object value) {
        return value instanceof Byte ? 1 : value instanceof Integer ? 3 : value instanceof byte[] ? 7
                : value instanceof String ? 8 : value instanceof class_2499 ? 9 : value instanceof class_2487 ? 10
                : value instanceof int[] ? 11 : value instanceof long[] ? 12 : 0;
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String key, int type, T absent) {
        Object value = values.get(key);
        return typeOf(value) == type ? (T) value : absent;
    }

    public Set<String> method_10541() {
        return values.keySet();
    }

    /**
     * Type 99 matches nothing here, while the game's compound takes it as any number type.
     */
    public boolean method_10573(String key, int type) {
        return typeOf(values.get(key)) == type;
    }

    /** Puts a compound or a list. */
    public void method_10566(String key, Object tag) {
        values.put(key, tag);
    }

    public void method_10582(String key, String value) {
        values.put(key, value);
    }

    public void method_10569(String key, int value) {
        values.put(key, value);
    }

    public void method_10556(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public void method_10570(String key, byte[] value) {
        values.put(key, value);
    }

    public void method_10539(String key, int[] value) {
        values.put(key, value);
    }

    public void method_10564(String key, long[] value) {
        values.put(key, value);
    }

    public class_2487 method_10562(String key) {
        return get(key, 10, new class_2487());
    }

    /** The list under key when its elements have that type (or it is empty), else an empty list. */
    public class_2499 method_10554(String key, int type) {
        class_2499 list = get(key, 9, new class_2499());
        return list.isEmpty() || typeOf(list.get(0)) == type ? list : new class_2499();
    }

    /**
     * Reads only an int; the game's getInt also converts other number types, where this gives 0.
     */
    public int method_10571(String key) {
        return get(key, 3, 0);
    }

    /**
     * Likewise, this reads only a byte, while the game reads any number type.
     */
    public boolean method_10577(String key) {
        return get(key, 1, (byte) 0) != 0;
    }

    public String method_10558(String key) {
        return get(key, 8, "");
    }

    public byte[] method_10547(String key) {
        return get(key, 7, new byte[0]);
    }

    public int[] method_10561(String key) {
        return get(key, 11, new int[0]);
    }

    public long[] method_10565(String key) {
        return get(key, 12, new long[0]);
    }
}
