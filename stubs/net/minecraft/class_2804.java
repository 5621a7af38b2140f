package net.minecraft;

/** Plain stand-in for the game's nibble array: a section's light, 4 bits a block, low half first. */
public class class_2804 {
    private final byte[] bytes;

    public class_2804() {
        this(new byte[2048]);
    }

    public class_2804(byte[] bytes) {
        // There is no length check here; the game's array throws unless it is given 2048 bytes.
        this.bytes = bytes;
    }

    public int method_12139(int x, int y, int z) {
        int index = y << 8 | z << 4 | x;
        return bytes[index >> 1] >> ((index & 1) << 2) & 15;
    }

    public void method_12140(int x, int y, int z, int value) {
        int index = y << 8 | z << 4 | x;
        int shift = (index & 1) << 2;
        bytes[index >> 1] = (byte) (bytes[index >> 1] & ~(15 << shift) | (value & 15) << shift);
    }

    public byte[] method_12137() {
        return bytes;
    }
}
