/*
 * Checks SnapshotChunkMD in three ways: a network round trip through encode and decode, answers
 * equal to a ChunkMD over the same chunk, and null from decode for corrupted bytes. Each test
 * instance builds its own level, chunk and snapshot through ExampleHost, so the fixed positions
 * and expected numbers come from the chunk described there.
 */
package journeymap.client.model.chunk;

import static host.ExampleHost.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.function.Consumer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import host.ExampleHost;
import journeymap.common.chunk.JMChunkSnapshot;
import journeymap.common.chunk.JMChunkSnapshotTest;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2804;
import net.minecraft.class_2818;
import net.minecraft.class_638;

import org.junit.jupiter.api.Test;

class SnapshotChunkMDTest {
    private final class_638 level = new class_638();
    private final class_2818 chunk = ExampleHost.buildChunk(level);
    private final class_2804 blockLight = ExampleHost.buildBlockLight(level);
    private final JMChunkSnapshot snapshot = JMChunkSnapshot.fromLevelChunk(chunk, blockLight);

    @Test
    void sendsOverTheNetwork() {
        class_2540 buf = new class_2540(Unpooled.buffer());
        new SnapshotChunkMD(level, snapshot, false).encode(buf);
        SnapshotChunkMD decoded = SnapshotChunkMD.decode(buf, level);

        JMChunkSnapshotTest.assertHoldsChunk(chunk, decoded.getSnapshot());
        // decode must consume exactly what encode wrote.
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void answersAsTheLoadedChunk() {
        ChunkMD chunkMd = new ChunkMD(chunk, false);
        SnapshotChunkMD snapshotMd = new SnapshotChunkMD(level, snapshot, false);
        // at(0, 130, 15) lies far above every block, in desert, so both sides must give air there.
        for (class_2338 pos : Arrays.asList(ExampleHost.WHEAT, at(2, 4, 3), ExampleHost.STONE_IN_DESERT, ExampleHost.LIT_AIR, at(0, 130, 15))) {
            int x = pos.method_10263() & 15;
            int y = pos.method_10264();
            int z = pos.method_10260() & 15;
            // assertSame requires the very state and biome objects the chunk holds.
            assertSame(chunkMd.getBlockState(pos), snapshotMd.getBlockState(pos));
            assertSame(chunkMd.getChunkBlockState(pos), snapshotMd.getChunkBlockState(pos));
            assertSame(chunkMd.getBiomeHolder(pos), snapshotMd.getBiomeHolder(pos));
            assertEquals(chunkMd.getPrecipitationHeight(pos), snapshotMd.getPrecipitationHeight(pos));
            assertEquals(chunkMd.getPrecipitationHeight(x, z), snapshotMd.getPrecipitationHeight(x, z));
            assertEquals(chunkMd.getHeight(pos), snapshotMd.getHeight(pos));
            assertEquals(chunkMd.getSavedLightValue(x, y, z), snapshotMd.getSavedLightValue(x, y, z));
            assertEquals(chunkMd.canBlockSeeTheSky(x, y, z), snapshotMd.canBlockSeeTheSky(x, y, z));
        }
        // Column (5, 5) has height 4, so y 4 sees the sky. Column (2, 2) has wheat at y 4 and
        // height 5, so it does not.
        assertEquals(15, snapshotMd.getSavedLightValue(5, 4, 5));
        assertTrue(snapshotMd.canBlockSeeTheSky(5, 4, 5));
        assertFalse(snapshotMd.canBlockSeeTheSky(2, 4, 2));
        // No block light stored reads as 0.
        assertEquals(0, new SnapshotChunkMD(level, JMChunkSnapshot.fromLevelChunk(chunk, null), false).getSavedLightValue(5, 4, 5));
    }

    @Test
    void decodeGivesNullForBadMagicOtherFormatOrShortPayload() {
        // The encoded bytes: chunk x and z, the payload length as a two-byte var-int, then the
        // payload: magic (index 10), format (index 14), ...
        assertNull(decodeChanged(buf -> buf.setByte(10, 0)));
        // Setting byte 14 to 2 gives a format that decode refuses.
        assertNull(decodeChanged(buf -> buf.setByte(14, 2)));
        // Dropping the last byte leaves less payload than the declared length.
        assertNull(decodeChanged(buf -> buf.writerIndex(buf.writerIndex() - 1)));
        // A declared length that fits, over a payload that ends early.
        assertNull(decodeChanged(buf -> buf.setByte(9, buf.getByte(9) - 1).writerIndex(buf.writerIndex() - 128)));
    }

    /**
     * Encodes afresh for each change, so the cases never see each other's edits.
     */
    private SnapshotChunkMD decodeChanged(Consumer<ByteBuf> change) {
        ByteBuf bytes = Unpooled.buffer();
        new SnapshotChunkMD(level, snapshot, false).encode(new class_2540(bytes));
        change.accept(bytes);
        return SnapshotChunkMD.decode(new class_2540(bytes), level);
    }
}
