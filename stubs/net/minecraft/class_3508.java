package net.minecraft;

/** Plain stand-in for the game's packed int array: floor(64 / bits) values a long, low bits first. */
public class class_3508 {
    private final long[] data;
    private final int bits;
    private final int perLong;
    private final long mask;

    public class_3508(int bits, int size) {
        this(bits, size, null);
    }

    public class_3508(int bits, int size, long[] data) {
        this.bits = bits;
        this.perLong = 64 / bits;
        this.mask = (1L << bits) - 1L;
        int length = (size + perLong - 1) / perLong;
        if (data != null && data.length != length) {
            throw new IllegalArgumentException("Invalid length given for storage, got: " + data.length + " but expected: " + length);
        }
        this.data = data != null ? data : new long[length];
    }

    public int method_15211(int index) {
        return (int) (data[index / perLong] >>> index % perLong * bits & mask);
    }

    public void method_15210(int index, int value) {
        // The game's array throws on a value too wide for its bits or an index out of range, while
        // here the value is just masked.
        int shift = index % perLong * bits;
        data[index / perLong] = data[index / perLong] & ~(mask << shift) | (value & mask) << shift;
    }

    public long[] method_15212() {
        return data;
    }
}
