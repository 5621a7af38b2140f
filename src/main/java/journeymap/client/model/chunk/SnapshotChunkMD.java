/*
 * Wraps a JMChunkSnapshot as a ChunkMD so that map code can read block states, biomes, heights and
 * block light from a captured snapshot instead of a live level chunk. The constructor gives the
 * base class a freshly built class_2818 holding only the chunk position and a uniform biome array,
 * and every voxel query below is overridden to read from the snapshot. encode and decode move the
 * snapshot through a class_2540 buffer, and decode rebuilds the wrapper around the snapshot it
 * reads.
 */
package journeymap.client.model.chunk;

import java.util.Arrays;

import javax.annotation.Nullable;

import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.class_1959;
import net.minecraft.class_1972;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_2804;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_4076;
import net.minecraft.class_4548;
import net.minecraft.class_5458;
import net.minecraft.class_638;

/**
 * ChunkMD backed by a JMChunkSnapshot
 */
public class SnapshotChunkMD extends ChunkMD {

    private final JMChunkSnapshot snapshot;

    /**
     * Construct ChunkMD with a snapshot
     */
    public SnapshotChunkMD(class_638 level, JMChunkSnapshot snapshot, boolean forceRetain) {
        // The chunk object handed to ChunkMD carries only the snapshot's position and the default
        // biomes; no blocks are copied into it.
        super(new class_2818(level, snapshot.getChunkPos(), defaultBiomes()), forceRetain);
        this.snapshot = snapshot;
    }

    private static class_4548 defaultBiomes() {
        // Every slot gets the same id, the registry id of class_1972.field_9451.
        int[] biomeData = new int[class_4548.field_20649];
        Arrays.fill(biomeData,
                class_5458.field_25933.method_10206(
                        class_5458.field_25933.method_31140(class_1972.field_9451)));
        return new class_4548(class_5458.field_25933, biomeData);
    }

    @Override
    public boolean hasChunk() {
        // The constructor does not check for null, so this is the only guard against a missing
        // snapshot.
        return snapshot != null;
    }

    @Override
    public boolean hasLevelChunk() {
        // Always false, because the data comes from a snapshot rather than a live level chunk.
        return false;
    }

    @Override
    @Nullable
    public JMChunkSnapshot getSnapshot() {
        return snapshot;
    }

    // -------------------------------------------------------------------------
    // Network
    // -------------------------------------------------------------------------

    public void encode(class_2540 buf) {
        snapshot.encode(buf);
    }

    @Nullable
    public static SnapshotChunkMD decode(class_2540 buf, class_638 level) {
        JMChunkSnapshot snapshot = JMChunkSnapshot.decode(buf, level);
        // Returns null when the snapshot cannot be read, so callers must null-check. Decoded
        // chunks are never force-retained.
        if (snapshot == null) {
            return null;
        }
        return new SnapshotChunkMD(level, snapshot, false);
    }

    // -------------------------------------------------------------------------
    // Voxel access — delegates to snapshot
    // -------------------------------------------------------------------------

    @Override
    public class_2680 getChunkBlockState(class_2338 blockPos) {
        return snapshot.getBlockState(blockPos);
    }

    @Override
    public class_2680 getBlockState(class_2338 blockPos) {
        return snapshot.getBlockState(blockPos);
    }

    @Nullable
    @Override
    public class_1959 getBiomeHolder(class_2338 pos) {
        return snapshot.getBiomeHolder(pos);
    }

    @Override
    public int getPrecipitationHeight(int localX, int localZ) {
        return snapshot.getHeight(class_2902.class_2903.field_13202, localX, localZ);
    }

    @Override
    public int getPrecipitationHeight(class_2338 blockPos) {
        return snapshot.getHeight(blockPos);
    }

    @Override
    public int getHeight(class_2338 blockPos) {
        return snapshot.getHeight(blockPos);
    }

    @Override
    public int getSavedLightValue(int localX, int y, int localZ) {
        // Worked example: with y = -37, y >> 4 floors to -3, and with a minimum section of -4 the
        // index is 1.
        int sectionIndex = (y >> 4) - snapshot.getMinSectionY();
        class_2804 sectionLight = snapshot.getBlockLight(sectionIndex);
        if (sectionLight != null) {
            try {
                return sectionLight.method_12139(localX, class_4076.method_18684(y), localZ);
            } catch (Exception exception) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public boolean canBlockSeeTheSky(int localX, int y, int localZ) {
        // Uses the same heightmap as getPrecipitationHeight(localX, localZ), so any y at or above
        // that height counts as seeing the sky.
        return y >= snapshot.getHeight(class_2902.class_2903.field_13202, localX, localZ);
    }
}
