/*
 * Tests the three ways a JMChunkSnapshot is made (from a ChunkMD or chunk, from a saved-chunk tag,
 * and from its own binary form), along with the underground heights it answers. assertHoldsChunk
 * is the shared check, also used by SnapshotChunkMDTest. It compares every column's heightmaps,
 * and the blocks, biomes and block light of y 0..19, against the live chunk. Each test gets its
 * own level and chunk from ExampleHost, so the underground test can add stone without affecting
 * the others.
 */
package journeymap.common.chunk;

import static host.ExampleHost.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import host.ExampleHost;
import journeymap.client.model.chunk.ChunkMD;
import journeymap.client.model.chunk.SnapshotChunkMD;
import journeymap.client.model.map.MapType;

import net.minecraft.class_1944;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2804;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2902;
import net.minecraft.class_638;

import org.junit.jupiter.api.Test;

public class JMChunkSnapshotTest {
    private final class_638 level = new class_638();
    private final class_2818 chunk = ExampleHost.buildChunk(level);
    private final class_2804 blockLight = ExampleHost.buildBlockLight(level);

    /** The snapshot holds the chunk's blocks, biomes, both heightmaps and the level's block light. */
    public static void assertHoldsChunk(class_2818 chunk, JMChunkSnapshot snapshot) {
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                for (class_2902.class_2903 type : class_2902.class_2903.values()) {
                    assertEquals(chunk.method_12032(type).method_12603(x, z), snapshot.getHeight(type, x, z));
                }
                // y 0..19 spans section 0 and the start of section 1. A null section must read as
                // air.
                for (int y = 0; y < 20; y++) {
                    class_2338 pos = at(x, y, z);
                    class_2826 section = chunk.method_12006()[y >> 4];
                    assertSame(section == null ? class_2246.field_10124.method_9564() : section.method_12254(x, y & 15, z), snapshot.getBlockState(pos));
                    assertSame(chunk.method_12036().method_16359(x >> 2, y >> 2, z >> 2), snapshot.getBiomeHolder(pos));
                    class_2804 light = snapshot.getBlockLight(y >> 4);
                    // Light must match the level's value; a section with no array in the snapshot
                    // counts as 0.
                    assertEquals(chunk.method_12200().method_8314(class_1944.field_9282, pos), light == null ? 0 : light.method_12139(x, y & 15, z));
                }
            }
        }
    }

    @Test
    void snapshotOfLoadedChunk() {
        JMChunkSnapshot snapshot = JMChunkSnapshot.fromChunkMD(new ChunkMD(chunk, false), blockLight);
        assertHoldsChunk(chunk, snapshot);

        // A SnapshotChunkMD gives back its own snapshot, so no block light is needed.
        assertSame(snapshot, JMChunkSnapshot.fromChunkMD(new SnapshotChunkMD(level, snapshot, false), null));
        // A missing ChunkMD, or one without a chunk, gives null.
        assertNull(JMChunkSnapshot.fromChunkMD(null, blockLight));
        assertNull(JMChunkSnapshot.fromChunkMD(new ChunkMD(null, false), blockLight));
    }

    @Test
    void readsSavedChunk() {
        class_2487 root = ExampleHost.savedChunkTag(chunk, blockLight, "full");
        // A stored height that scanning would not give shows that the stored heightmap is read.
        long[] worldSurface = root.method_10562("Level").method_10562("Heightmaps").method_10565("WORLD_SURFACE");
        // The array is the one held in the tag. Adding 3 to its first long lifts column (0, 0)
        // from 4 to 7, a value that scanning the blocks could not give. Subtracting 3 below
        // restores it.
        worldSurface[0] += 3;

        JMChunkSnapshot snapshot = JMChunkSnapshot.fromMinecraftNbt(level, ExampleHost.CHUNK_POS, root);
        assertEquals(7, snapshot.getHeight(class_2902.class_2903.field_13202, 0, 0));
        worldSurface[0] -= 3;
        assertHoldsChunk(chunk, JMChunkSnapshot.fromMinecraftNbt(level, ExampleHost.CHUNK_POS, root));

        assertNull(JMChunkSnapshot.fromMinecraftNbt(level, ExampleHost.CHUNK_POS, ExampleHost.savedChunkTag(chunk, blockLight, "features")));
    }

    @Test
    void missingOrShortStoredHeightmapIsScannedFromTheBlocks() {
        class_2487 root = ExampleHost.savedChunkTag(chunk, blockLight, "full");
        class_2487 heightmaps = root.method_10562("Level").method_10562("Heightmaps");
        // Ten longs is shorter than what savedChunkTag writes, and a string in place of a long
        // array reads as empty, so both heightmaps must be rebuilt from the blocks.
        heightmaps.method_10564("WORLD_SURFACE", new long[10]);
        heightmaps.method_10582("MOTION_BLOCKING", "not a long array");

        JMChunkSnapshot snapshot = JMChunkSnapshot.fromMinecraftNbt(level, ExampleHost.CHUNK_POS, root);
        // Wheat at (2, 4, 2) is a surface block that does not block motion.
        assertEquals(5, snapshot.getHeight(class_2902.class_2903.field_13202, 2, 2));
        assertEquals(4, snapshot.getHeight(class_2902.class_2903.field_13197, 2, 2));
    }

    @Test
    void savesAndLoads() throws IOException {
        byte[] saved = save(JMChunkSnapshot.fromLevelChunk(chunk, blockLight));
        assertHoldsChunk(chunk, load(saved));
    }

    @Test
    void loadRejectsOtherFormatAndReadsUnknownBlockAsAir() throws IOException {
        byte[] saved = save(JMChunkSnapshot.fromLevelChunk(chunk, blockLight));
        byte[] otherFormat = saved.clone();
        // Byte 4 holds the format and byte 0 lies in the magic; each change makes readBinary give
        // null.
        otherFormat[4] = 3;
        assertNull(load(otherFormat));
        byte[] badMagic = saved.clone();
        badMagic[0] ^= 1;
        assertNull(load(badMagic));

        // ISO-8859-1 maps each byte to one char and back unchanged. "stonf" has the same length as
        // "stone", so every offset stays put and only the name changes. The unknown name reads as
        // air.
        String text = new String(saved, StandardCharsets.ISO_8859_1).replace("minecraft:stone", "minecraft:stonf");
        JMChunkSnapshot loaded = load(text.getBytes(StandardCharsets.ISO_8859_1));
        assertSame(class_2246.field_10124.method_9564(), loaded.getBlockState(ExampleHost.STONE_IN_DESERT));
        assertSame(class_2246.field_10293.method_9564(), loaded.getBlockState(ExampleHost.WHEAT));
    }

    @Test
    void undergroundHeightIsTheHighestSolidBlockWithAirAboveInsideTheSlice() {
        // Stone at y 15..17 in column (0, 0): y 15 has stone above it, so slice 0 gives the floor.
        for (int y = 15; y <= 17; y++) {
            chunk.method_12010(at(0, y, 0), class_2246.field_10340.method_9564(), false);
        }
        JMChunkSnapshot snapshot = JMChunkSnapshot.fromLevelChunk(chunk, blockLight);

        assertEquals(3, snapshot.getHeight(at(0, 0, 0), new MapType(0)));
        // Slice 1 (y 16..31) gives 17, the top of the added stone.
        assertEquals(17, snapshot.getHeight(at(0, 0, 0), new MapType(1)));
        // Wheat counts in slice 0, so column (2, 2) gives 4.
        assertEquals(4, snapshot.getHeight(ExampleHost.WHEAT, new MapType(0)));
        // Slice 2 (y 32..47) holds no block: its top, not the floor below it.
        assertEquals(47, snapshot.getHeight(ExampleHost.WHEAT, new MapType(2)));
        // A null vSlice gives the surface height, 5 over the wheat.
        assertEquals(5, snapshot.getHeight(ExampleHost.WHEAT, new MapType(null)));
    }

    private static byte[] save(JMChunkSnapshot snapshot) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        snapshot.writeBinary(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    private JMChunkSnapshot load(byte[] saved) {
        return JMChunkSnapshot.readBinary(new DataInputStream(new ByteArrayInputStream(saved)), level, ExampleHost.CHUNK_POS);
    }
}
