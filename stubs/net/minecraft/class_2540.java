package net.minecraft;

import io.netty.buffer.ByteBuf;

/** Plain stand-in for the game's packet buffer over a netty ByteBuf. */
public class class_2540 {
    private final ByteBuf buf;

    public class_2540(ByteBuf buf) {
        this.buf = buf;
    }

    public class_2540 writeInt(int value) {
        buf.writeInt(value);
        return this;
    }

    public int readInt() {
        return buf.readInt();
    }

    public class_2540 writeBytes(byte[] bytes) {
        buf.writeBytes(bytes);
        return this;
    }

    public class_2540 readBytes(byte[] bytes) {
        buf.readBytes(bytes);
        return this;
    }

    public int readableBytes() {
        return buf.readableBytes();
    }

    /** Writes a var-int: 7 bits a byte, low bits first, the high bit set while more follow. */
    public class_2540 method_10804(int value) {
        while ((value & -128) != 0) {
            buf.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        buf.writeByte(value);
        return this;
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte current = buf.readByte();
            value |= (current & 127) << shift;
            if ((current & 128) == 0) {
                return value;
            }
        }
        throw new RuntimeException("VarInt too big");
    }
}
