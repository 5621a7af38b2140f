/*
 * Builds a level and one loaded chunk with known blocks, biomes and block light, then makes a
 * JMChunkSnapshot of it in three ways and prints what each one answers at the same four positions.
 * The snapshot from fromChunkMD is encoded to a buffer, decoded as a SnapshotChunkMD and printed
 * beside a ChunkMD over the live chunk. The same snapshot is also written to a temp file and read
 * back. A third snapshot comes from a saved-chunk tag that the host builds itself. The tests reuse
 * at, buildChunk, buildBlockLight and savedChunkTag, so changing the chunk they describe changes
 * what the tests expect.
 */
package host;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import io.netty.buffer.Unpooled;

import journeymap.client.model.chunk.ChunkMD;
import journeymap.client.model.chunk.SnapshotChunkMD;
import journeymap.client.model.map.MapType;
import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.class_1923;
import net.minecraft.class_1972;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_2804;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2902;
import net.minecraft.class_3508;
import net.minecraft.class_4548;
import net.minecraft.class_5458;
import net.minecraft.class_638;

/**
 * Does the game's part by hand: makes a level and a loaded chunk, hands them to the mod's classes,
 * sends and saves what they make, and prints what the mod's classes answer.
 */
public class ExampleHost {
    /** The chunk at 3, -2: world x 48..63, z -32..-17. */
    public static final class_1923 CHUNK_POS = new class_1923(3, -2);
    /** Stone floor (y 0..3), wheat on it at (2, 4, 2), (3, 4, 2) and ripe at (2, 4, 3), desert where x >= 8 or y >= 128. */
    public static final class_2338 WHEAT = at(2, 4, 2);
    /**
     * Local (10, 3, 10) is the floor's top layer, in desert because its local x is past 7.
     */
    public static final class_2338 STONE_IN_DESERT = at(10, 3, 10);
    /** Air above the floor, with block light 15 set in section 0. */
    public static final class_2338 LIT_AIR = at(5, 4, 5);

    public static void main(String[] args) throws Exception {
        // ChunkMD reads light through the chunk's level, while the snapshots take the array passed
        // in, so both must be built from this one level.
        class_638 level = new class_638();
        class_2818 chunk = buildChunk(level);
        class_2804 blockLight = buildBlockLight(level);
        // The same four positions are printed for every snapshot, so the sections below can be
        // compared line by line.
        List<class_2338> positions = Arrays.asList(WHEAT, at(2, 4, 3), STONE_IN_DESERT, LIT_AIR);

        System.out.println("Built chunk " + CHUNK_POS + ": stone y 0..3, wheat at y 4 in (2,2) (3,2), ripe in (2,3), desert x >= 8 or y >= 128, block light 15 at (5,4,5)");
        ChunkMD chunkMd = new ChunkMD(chunk, false);
        JMChunkSnapshot snapshot = JMChunkSnapshot.fromChunkMD(chunkMd, blockLight);
        System.out.println("\n== Snapshot of the loaded chunk (fromChunkMD)");
        positions.forEach(pos -> printSnapshot(snapshot, pos));
        // In WHEAT's column, slice 0 (y 0..15) gives 4: the wheat, with air above it. Slice 2
        // holds no block, so it gives its own top, 47.
        System.out.println("  underground slice 0 at (2,2): " + snapshot.getHeight(WHEAT, new MapType(0))
                + ", slice 2 (y 32..47, empty): " + snapshot.getHeight(WHEAT, new MapType(2)));

        // Unpooled.buffer() grows as encode writes, so readableBytes below is the encoded size.
        class_2540 buf = new class_2540(Unpooled.buffer());
        new SnapshotChunkMD(level, snapshot, false).encode(buf);
        System.out.println("\n== Sent over the network (" + buf.readableBytes() + " bytes) and decoded, beside the ChunkMD over the loaded chunk");
        // decode reads from the same buffer, so the byte count has to be printed before it.
        // SnapshotChunkMDTest shows that decode leaves no byte unread.
        SnapshotChunkMD decoded = SnapshotChunkMD.decode(buf, level);
        for (class_2338 pos : positions) {
            printChunkMd("decoded", decoded, pos);
            printChunkMd("chunk  ", chunkMd, pos);
        }

        // deleteOnExit removes the file when the JVM exits normally.
        File file = File.createTempFile("chunk-snapshot", ".bin");
        file.deleteOnExit();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            snapshot.writeBinary(out);
        }
        JMChunkSnapshot loaded;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            loaded = JMChunkSnapshot.readBinary(in, level, CHUNK_POS);
        }
        System.out.println("\n== Saved to " + file + " (" + file.length() + " bytes) and loaded");
        positions.forEach(pos -> printSnapshot(loaded, pos));

        System.out.println("\n== Read from the saved-chunk tag (fromMinecraftNbt)");
        // The tag holds only section 0, which covers every printed position. Status "full" is
        // accepted, while "features" makes fromMinecraftNbt give null, so the next line prints
        // "null".
        JMChunkSnapshot fromNbt = JMChunkSnapshot.fromMinecraftNbt(level, CHUNK_POS, savedChunkTag(chunk, blockLight, "full"));
        positions.forEach(pos -> printSnapshot(fromNbt, pos));
        System.out.println("  a chunk with status \"features\" gives: "
                + JMChunkSnapshot.fromMinecraftNbt(level, CHUNK_POS, savedChunkTag(chunk, blockLight, "features")));
    }

    /**
     * Turns chunk-local x and z into world coordinates (chunk coordinate times 16 plus the local
     * offset) and keeps y. For example, at(2, 4, 2) is (50, 4, -30), because -2 << 4 is -32.
     */
    public static class_2338 at(int localX, int y, int localZ) {
        return new class_2338((CHUNK_POS.field_9181 << 4) + localX, y, (CHUNK_POS.field_9180 << 4) + localZ);
    }

    /** The loaded chunk described above, in the level. */
    public static class_2818 buildChunk(class_638 level) {
        int plains = class_5458.field_25933.method_10206(class_5458.field_25933.method_31140(class_1972.field_9451));
        int desert = class_5458.field_25933.method_10206(class_5458.field_25933.method_31140(class_1972.field_9424));
        int[] biomeIds = new int[class_4548.field_20649];
        // Plains where i & 3 < 2 and i >> 4 < 32, desert otherwise. Read as a cell's x quarter and
        // y quarter, as the class comment takes them, this means plains for local x 0..7 below y
        // 128.
        for (int i = 0; i < biomeIds.length; i++) {
            biomeIds[i] = (i & 3) < 2 && i >> 4 < 32 ? plains : desert;
        }
        class_2818 chunk = new class_2818(level, CHUNK_POS, new class_4548(class_5458.field_25933, biomeIds));
        // Stone fills y 0..3 in all 256 columns, so a bare column's height is 4.
        for (int y = 0; y < 4; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    chunk.method_12010(at(x, y, z), class_2246.field_10340.method_9564(), false);
                }
            }
        }
        // Wheat stands at y 4, which makes these columns' surface height 5. Their motion-blocking
        // height stays 4.
        chunk.method_12010(WHEAT, class_2246.field_10293.method_9564(), false);
        chunk.method_12010(at(3, 4, 2), class_2246.field_10293.method_9564(), false);
        chunk.method_12010(at(2, 4, 3), ripeWheat(), false);
        return chunk;
    }

    /** Wheat with age 7, looked up from its tag as the game does. */
    public static class_2680 ripeWheat() {
        // Property values are held as strings in the tag, so age is "7".
        class_2487 properties = new class_2487();
        properties.method_10582("age", "7");
        class_2487 tag = new class_2487();
        tag.method_10582("Name", "minecraft:wheat");
        tag.method_10566("Properties", properties);
        return class_2512.method_10681(tag);
    }

    /** Block light 15 at LIT_AIR, set on the level for section 0 and handed back for the snapshot. */
    public static class_2804 buildBlockLight(class_638 level) {
        class_2804 light = new class_2804();
        // & 15 makes the coordinates local: world x 53 gives 5 and z -27 gives 5. y 4 already lies
        // inside section 0.
        light.method_12140(LIT_AIR.method_10263() & 15, LIT_AIR.method_10264(), LIT_AIR.method_10260() & 15, 15);
        // The level keeps the very array that is returned, so ChunkMD and the snapshots read the
        // same light.
        level.setBlockLight(CHUNK_POS, 0, light);
        return light;
    }

    /** The tag the game would read from its region file for the chunk, with section 0 only. */
    public static class_2487 savedChunkTag(class_2818 chunk, class_2804 blockLight, String status) {
        class_2826 section0 = chunk.method_12006()[0];
        // A block's palette index is its place in this list (0 air, 1 stone, 2 wheat, 3 ripe
        // wheat), and the Palette tag is built in the same order.
        List<class_2680> palette = Arrays.asList(class_2246.field_10124.method_9564(),
                class_2246.field_10340.method_9564(), class_2246.field_10293.method_9564(), ripeWheat());
        class_2499 paletteTag = new class_2499();
        palette.forEach(state -> paletteTag.add(class_2512.method_10686(state)));
        class_3508 blockStates = new class_3508(4, 4096);
        for (int i = 0; i < 4096; i++) {
            // Entry i is local x = i & 15, z = (i >> 4) & 15, y = i >> 8. For example, WHEAT (2,
            // 4, 2) is i = 1058 and holds 2. indexOf gives -1 for a state that is not in the
            // palette.
            blockStates.method_15210(i, palette.indexOf(section0.method_12254(i & 15, i >> 8, i >> 4 & 15)));
        }
        class_2487 sectionTag = new class_2487();
        sectionTag.method_10569("Y", 0);
        sectionTag.method_10566("Palette", paletteTag);
        sectionTag.method_10564("BlockStates", blockStates.method_15212());
        sectionTag.method_10570("BlockLight", blockLight.method_12137());
        class_2499 sections = new class_2499();
        sections.add(sectionTag);

        class_2487 heightmaps = new class_2487();
        // Writes every heightmap type under its method_12605 name, such as WORLD_SURFACE or
        // MOTION_BLOCKING, which the tests read back.
        for (class_2902.class_2903 type : class_2902.class_2903.values()) {
            class_2902 heightmap = chunk.method_12032(type);
            class_3508 heights = new class_3508(9, 256);
            // Entry i is column x = i & 15, z = i >> 4. For example, i = 34 is column (2, 2).
            for (int i = 0; i < 256; i++) {
                heights.method_15210(i, heightmap.method_12603(i & 15, i >> 4));
            }
            heightmaps.method_10564(type.method_12605(), heights.method_15212());
        }

        class_2487 levelTag = new class_2487();
        levelTag.method_10582("Status", status);
        levelTag.method_10556("isLightOn", true);
        levelTag.method_10539("Biomes", chunk.method_12036().method_22401());
        levelTag.method_10566("Sections", sections);
        levelTag.method_10566("Heightmaps", heightmaps);
        class_2487 root = new class_2487();
        root.method_10566("Level", levelTag);
        return root;
    }

    /**
     * Light comes from the array for section y >> 4; a null array prints "none". Over wheat, the
     * height and the motion-blocking height differ (5 and 4).
     */
    private static void printSnapshot(JMChunkSnapshot snapshot, class_2338 pos) {
        int x = pos.method_10263() & 15;
        int z = pos.method_10260() & 15;
        class_2804 light = snapshot.getBlockLight(pos.method_10264() >> 4);
        System.out.println("  " + local(pos) + ": " + snapshot.getBlockState(pos) + ", " + snapshot.getBiomeHolder(pos)
                + ", height " + snapshot.getHeight(pos)
                + " (motion blocking " + snapshot.getHeight(class_2902.class_2903.field_13197, x, z) + ")"
                + ", block light " + (light == null ? "none" : light.method_12139(x, pos.method_10264() & 15, z)));
    }

    /**
     * Asks the same questions of any ChunkMD, so the "decoded" and "chunk" lines pair up.
     */
    private static void printChunkMd(String label, ChunkMD md, class_2338 pos) {
        int x = pos.method_10263() & 15;
        int z = pos.method_10260() & 15;
        System.out.println("  " + label + " " + local(pos) + ": " + md.getBlockState(pos) + ", " + md.getBiomeHolder(pos)
                + ", precipitation height " + md.getPrecipitationHeight(pos) + ", height " + md.getHeight(pos)
                + ", light " + md.getSavedLightValue(x, pos.method_10264(), z)
                + ", sees sky " + md.canBlockSeeTheSky(x, pos.method_10264(), z));
    }

    private static String local(class_2338 pos) {
        return "(" + (pos.method_10263() & 15) + "," + pos.method_10264() + "," + (pos.method_10260() & 15) + ")";
    }
}
