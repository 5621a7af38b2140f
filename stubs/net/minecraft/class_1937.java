package net.minecraft;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Plain stand-in for the game's level: keeps the block light that the host sets, per section. */
public class class_1937 {
    private final Map<List<Integer>, class_2804> blockLight = new HashMap<>();

    /** Host side: sets the block light of one section of a chunk. */
    public void setBlockLight(class_1923 chunkPos, int sectionY, class_2804 light) {
        blockLight.put(Arrays.asList(chunkPos.field_9181, sectionY, chunkPos.field_9180), light);
    }

    /** Light level at a position; the stand-in keeps block light only. */
    public int method_8314(class_1944 type, class_2338 pos) {
        // Ignores type and gives only block light set here, else 0; the game's level reads the
        // requested light type.
        class_2804 light = blockLight.get(Arrays.asList(pos.method_10263() >> 4, pos.method_10264() >> 4, pos.method_10260() >> 4));
        return light == null ? 0 : light.method_12139(pos.method_10263() & 15, pos.method_10264() & 15, pos.method_10260() & 15);
    }
}
