/*
 * Answers map queries about one chunk (block state, biome, heights, block light and whether a
 * block sees the sky) by reading the loaded chunk object directly. SnapshotChunkMD, a subclass,
 * answers the same calls from a JMChunkSnapshot, and the tests require the two to agree. getHeight
 * and canBlockSeeTheSky both rest on the precipitation height.
 */
package journeymap.client.model.chunk;

import javax.annotation.Nullable;

import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.class_1923;
import net.minecraft.class_1944;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2902;

/**
 * Map chunk over a chunk loaded in the level.
 */
public class ChunkMD {

    @Nullable
    private final class_2818 chunk;
    private final boolean forceRetain;

    public ChunkMD(@Nullable class_2818 chunk, boolean forceRetain) {
        this.chunk = chunk;
        this.forceRetain = forceRetain;
    }

    public boolean hasChunk() {
        return chunk != null;
    }

    public boolean hasLevelChunk() {
        return chunk != null;
    }

    @Nullable
    public class_2818 getChunk() {
        return chunk;
    }

    @Nullable
    public JMChunkSnapshot getSnapshot() {
        // Always null in this class.
        return null;
    }

    // -------------------------------------------------------------------------
    // Voxel access — reads the loaded chunk
    // -------------------------------------------------------------------------

    public class_2680 getChunkBlockState(class_2338 blockPos) {
        // Every reader dereferences chunk, so it needs a ChunkMD with hasChunk() true.
        class_2826[] sections = chunk.method_12006();
        int sectionIndex = blockPos.method_10264() >> 4;
        // A y below 0 or past the last section, or a section that is null, reads as air. For
        // example, y -1 gives index -1.
        if (sectionIndex < 0 || sectionIndex >= sections.length || sections[sectionIndex] == null) {
            return class_2246.field_10124.method_9564();
        }
        return sections[sectionIndex].method_12254(blockPos.method_10263() & 15, blockPos.method_10264() & 15, blockPos.method_10260() & 15);
    }

    public class_2680 getBlockState(class_2338 blockPos) {
        return getChunkBlockState(blockPos);
    }

    @Nullable
    public class_1959 getBiomeHolder(class_2338 pos) {
        // Biome cells are four blocks wide, so world coordinates are divided by 4 rather than made
        // local: world x 50 becomes 12.
        return chunk.method_12036().method_16359(pos.method_10263() >> 2, pos.method_10264() >> 2, pos.method_10260() >> 2);
    }

    public int getPrecipitationHeight(int localX, int localZ) {
        // JMChunkSnapshotTest edits the stored WORLD_SURFACE heightmap and reads that edit back
        // through field_13202. This heightmap counts wheat, so column (2, 2) gives 5.
        return chunk.method_12032(class_2902.class_2903.field_13202).method_12603(localX, localZ);
    }

    public int getPrecipitationHeight(class_2338 blockPos) {
        return getPrecipitationHeight(blockPos.method_10263() & 15, blockPos.method_10260() & 15);
    }

    public int getHeight(class_2338 blockPos) {
        return getPrecipitationHeight(blockPos);
    }

    public int getSavedLightValue(int localX, int y, int localZ) {
        class_1923 pos = chunk.method_12004();
        // Rebuilds the world position: local (5, 4, 5) in chunk (3, -2) is (53, 4, -27).
        return chunk.method_12200().method_8314(class_1944.field_9282, new class_2338((pos.field_9181 << 4) + localX, y, (pos.field_9180 << 4) + localZ));
    }

    public boolean canBlockSeeTheSky(int localX, int y, int localZ) {
        // For example, (5, 4, 5) over the bare floor (height 4) sees the sky, while (2, 4, 2), the
        // wheat under height 5, does not.
        return y >= getPrecipitationHeight(localX, localZ);
    }
}
