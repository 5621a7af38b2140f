/*
 * Captures an immutable-shaped copy of one chunk column (sections of block states, two heightmaps,
 * biome data and optional per-section block light) so it can be read away from the live chunk and
 * moved between processes. Snapshots come from a live chunk, a cached ChunkMD, saved chunk NBT, or
 * one of two private binary layouts; the compact varint/bit-packed layout travels inside a network
 * buffer through encode/decode, while writeBinary/readBinary use a simpler short-based layout with
 * named block states. Every reader rebuilds a fixed 16-entry section array, skips data it cannot
 * place so the stream stays aligned, and returns null instead of throwing when a record is
 * unusable. The accessors then answer block, biome, height and light queries with local
 * coordinates masked to 0..15.
 */
package journeymap.common.chunk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nullable;

import journeymap.client.model.chunk.ChunkMD;
import journeymap.client.model.map.MapType;
import journeymap.common.Journeymap;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_1972;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_2804;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2852;
import net.minecraft.class_2902;
import net.minecraft.class_3508;
import net.minecraft.class_3532;
import net.minecraft.class_4548;
import net.minecraft.class_5458;
import net.minecraft.class_638;

import org.apache.logging.log4j.Logger;

public class JMChunkSnapshot {
   /**
    * Written first by both binary writers and checked first by both readers, so a stream that is
    * not a snapshot is rejected before any field is parsed.
    */
   private static final int BINARY_MAGIC = 1246577491;
   /**
    * Layout tag of writeBinary/readBinary; the network layout uses a separate tag, so a record
    * written by one path is refused by the other path's reader.
    */
   private static final byte BINARY_FORMAT_VERSION = 2;
   private static final byte NETWORK_FORMAT_VERSION = 3;
   /**
    * Tag type ids passed to method_10573 and method_10554 so an NBT entry is only read when it has
    * the expected type.
    */
   private static final int NBT_COMPOUND = 10;
   private static final int NBT_BYTE_ARRAY = 7;
   private static final int NBT_INT_ARRAY = 11;
   private static final int NBT_LIST = 9;
   private static final int NBT_LONG_ARRAY = 12;
   /**
    * The only heightmap types captured from chunks or NBT; the network and binary readers may
    * still restore any ordinal found in the stream.
    */
   static final EnumSet<class_2902.class_2903> STORED_HEIGHTMAP_TYPES;
   private static final Logger LOGGER;
   private final class_1923 chunkPos;
   /**
    * Indexed by sectionY - minSectionY; a null entry reads as the default state of
    * class_2246.field_10124 in getBlockState.
    */
   private final class_2826[] sections;
   private final int minSectionY;
   private final int minBuildHeight;
   private final int maxBuildHeight;
   /**
    * Each array holds 256 heights indexed x + z * 16 with x and z local to the chunk.
    */
   private final Map<class_2902.class_2903, int[]> heightmaps;
   @Nullable
   private final class_4548 biomes;
   @Nullable
   private final class_2804[] blockLights;

   private JMChunkSnapshot(class_1923 chunkPos, class_2826[] sections, int minSectionY, int minBuildHeight, int maxBuildHeight, Map<class_2902.class_2903, int[]> heightmaps, @Nullable class_4548 biomes, @Nullable class_2804[] blockLights) {
      this.chunkPos = chunkPos;
      this.sections = sections;
      this.minSectionY = minSectionY;
      this.minBuildHeight = minBuildHeight;
      this.maxBuildHeight = maxBuildHeight;
      this.heightmaps = heightmaps;
      this.biomes = biomes;
      this.blockLights = blockLights;
   }

   /**
    * The section array is a new array but holds the same section objects as the chunk, so later
    * edits to those sections show through; heightmaps are read into fresh arrays.
    */
   public static JMChunkSnapshot fromLevelChunk(class_2818 chunk, @Nullable class_2804 blockLight) {
      class_1923 chunkPos = chunk.method_12004();
      class_2826[] srcSections = chunk.method_12006();
      class_2826[] sections = new class_2826[srcSections.length];
      System.arraycopy(srcSections, 0, sections, 0, srcSections.length);
      int minSectionY = 0;
      int minBuildHeight = 0;
      int maxBuildHeight = 256;
      class_4548 biomes = copyBiomes(chunk.method_12036());
      Map<class_2902.class_2903, int[]> heightmaps = new EnumMap(class_2902.class_2903.class);

      for(class_2902.class_2903 type : STORED_HEIGHTMAP_TYPES) {
         int[] heights = new int[256];
         class_2902 heightmap = chunk.method_12032(type);

         // Fills heights in x + z * 16 order, the same order getHeight and scanHeightmap index
         // with.
         for(int z = 0; z < 16; ++z) {
            for(int x = 0; x < 16; ++x) {
               heights[x + z * 16] = heightmap.method_12603(x, z);
            }
         }

         heightmaps.put(type, heights);
      }

      class_2804[] blockLights = null;
      if (blockLight != null) {
         blockLights = new class_2804[sections.length];
         blockLights[0] = blockLight;
      }

      return new JMChunkSnapshot(chunkPos, sections, minSectionY, minBuildHeight, maxBuildHeight, heightmaps, biomes, blockLights);
   }

   /**
    * Prefers a snapshot already cached on the ChunkMD; only when none exists and a level chunk is
    * present is a new one built, and any failure while building is logged and turned into null.
    */
   @Nullable
   public static JMChunkSnapshot fromChunkMD(ChunkMD chunkMd, @Nullable class_2804 blockLight) {
      if (chunkMd == null) {
         return null;
      } else {
         JMChunkSnapshot snapshot = chunkMd.getSnapshot();
         if (snapshot != null) {
            return snapshot;
         } else if (!chunkMd.hasLevelChunk()) {
            return null;
         } else {
            try {
               return fromLevelChunk(chunkMd.getChunk(), blockLight);
            } catch (Exception e) {
               LOGGER.error("JMChunkSnapshot.fromChunkMD: error snapshotting chunk {}: {}", chunkMd.getChunk().method_12004(), e.getMessage(), e);
               return null;
            }
         }
      }
   }

   @Nullable
   public static JMChunkSnapshot fromMinecraftNbt(class_638 level, class_1923 chunkPos, class_2487 chunkTag) {
      try {
         // Only chunks whose method_12377 result matches class_2806.class_2808.field_12807 are
         // turned into snapshots; any other kind yields null without logging.
         if (class_2852.method_12377(chunkTag) != class_2806.class_2808.field_12807) {
            return null;
         } else {
            int minSectionY = 0;
            int minBuildHeight = 0;
            int maxBuildHeight = 256;
            int sectionCount = 16;
            class_2826[] sections = new class_2826[sectionCount];
            class_2804[] blockLights = null;
            class_2487 levelTag = chunkTag.method_10562("Level");
            boolean lightOn = levelTag.method_10577("isLightOn");
            class_4548 biomes = readMinecraftBiomes(levelTag);
            class_2499 sectionsList = levelTag.method_10554("Sections", NBT_COMPOUND);

            // Sections are placed by their stored Y; with minSectionY 0 and 16 slots, Y values
            // outside 0..15 are dropped without error.
            for(int i = 0; i < sectionsList.size(); ++i) {
               class_2487 sectionTag = sectionsList.method_10602(i);
               int sectionY = sectionTag.method_10571("Y");
               int sectionIndex = sectionY - minSectionY;
               if (sectionIndex >= 0 && sectionIndex < sections.length) {
                  try {
                     class_2826 section = new class_2826(sectionY << 4);
                     // A section lacking either the palette list or the packed long array is kept
                     // as an empty new section rather than null.
                     if (sectionTag.method_10573("Palette", NBT_LIST) && sectionTag.method_10573("BlockStates", NBT_LONG_ARRAY)) {
                        section.method_12265().method_12329(sectionTag.method_10554("Palette", NBT_COMPOUND), sectionTag.method_10565("BlockStates"));
                        section.method_12253();
                     }

                     sections[sectionIndex] = section;
                  } catch (Exception e) {
                     LOGGER.warn("JMChunkSnapshot: error parsing section {} for chunk {}: {}", sectionY, chunkPos, e.getMessage());
                  }

                  // Light is taken only when the chunk tag says isLightOn, and is read even if the
                  // section's block states failed to parse; the array is created lazily on the
                  // first layer.
                  if (lightOn && sectionTag.method_10573("BlockLight", NBT_BYTE_ARRAY)) {
                     if (blockLights == null) {
                        blockLights = new class_2804[sections.length];
                     }

                     blockLights[sectionIndex] = new class_2804(sectionTag.method_10547("BlockLight"));
                  }
               }
            }

            // Heightmaps are decoded last because the fallback scan needs the sections already
            // filled in.
            Map<class_2902.class_2903, int[]> heightmaps = decodeHeightmaps(levelTag, sections, minSectionY, minBuildHeight, maxBuildHeight);
            return new JMChunkSnapshot(chunkPos, sections, minSectionY, minBuildHeight, maxBuildHeight, heightmaps, biomes, blockLights);
         }
      } catch (Exception e) {
         LOGGER.error("JMChunkSnapshot: error reading Minecraft chunk NBT for {}: {}", chunkPos, e.getMessage(), e);
         return null;
      }
   }

   /**
    * Stored values are offsets above minBuildHeight packed at a width derived from the world
    * height; for each captured type the stored map is used when present, long enough and
    * decodable, otherwise the column is rescanned from sections.
    */
   private static Map<class_2902.class_2903, int[]> decodeHeightmaps(class_2487 chunkTag, class_2826[] sections, int minSectionY, int minBuildHeight, int maxBuildHeight) {
      Map<class_2902.class_2903, int[]> heightmaps = new EnumMap(class_2902.class_2903.class);
      int worldHeight = maxBuildHeight - minBuildHeight;
      int bitsPerEntry = class_3532.method_15342(worldHeight + 1);
      // Number of longs needed for 256 entries; for example at 9 bits per entry that is (2304 +
      // 63) / 64 = 36, and a shorter array is treated as unusable.
      int expectedLongs = (256 * bitsPerEntry + 63) / 64;
      class_2487 storedHeightmaps = chunkTag.method_10573("Heightmaps", NBT_COMPOUND) ? chunkTag.method_10562("Heightmaps") : null;

      for(class_2902.class_2903 type : STORED_HEIGHTMAP_TYPES) {
         int[] heights = null;
         if (storedHeightmaps != null) {
            String key = type.method_12605();
            if (storedHeightmaps.method_10573(key, NBT_LONG_ARRAY)) {
               long[] packed = storedHeightmaps.method_10565(key);
               if (packed.length >= expectedLongs) {
                  try {
                     class_3508 storage = new class_3508(bitsPerEntry, 256, packed);
                     heights = new int[256];

                     for(int i = 0; i < 256; ++i) {
                        heights[i] = storage.method_15211(i) + minBuildHeight;
                     }
                  } catch (Exception e) {
                     heights = null;
                  }
               }
            }
         }

         // Fall back to scanning the block states when no usable stored heightmap exists
         if (heights == null) {
            heights = scanHeightmap(type, sections, minSectionY, minBuildHeight);
         }

         heightmaps.put(type, heights);
      }

      return heightmaps;
   }

   /**
    * For each column, walks sections from top to bottom and each section from local y 15 down,
    * stopping at the first state the type's predicate accepts; the height is one above that block,
    * and minBuildHeight if nothing matches or all sections are null or empty.
    */
   private static int[] scanHeightmap(class_2902.class_2903 type, class_2826[] sections, int minSectionY, int minBuildHeight) {
      int[] heights = new int[256];

      for(int z = 0; z < 16; ++z) {
         for(int x = 0; x < 16; ++x) {
            int result = minBuildHeight;
            scan:
            for(int si = sections.length - 1; si >= 0; --si) {
               class_2826 sec = sections[si];
               if (sec != null && !sec.method_12261()) {
                  // Addition binds tighter than the shift, so this is (si + minSectionY) * 16;
                  // e.g. si 4 with minSectionY 0 gives 64, and a hit at by 7 yields height 72.
                  int baseY = si + minSectionY << 4;

                  for(int by = 15; by >= 0; --by) {
                     if (type.method_16402().test(sec.method_12254(x, by, z))) {
                        result = baseY + by + 1;
                        break scan;
                     }
                  }
               }
            }

            heights[x + z * 16] = result;
         }
      }

      return heights;
   }

   /**
    * A missing source is replaced by default biome data so the snapshot always carries biomes from
    * this path.
    */
   private static class_4548 copyBiomes(@Nullable class_4548 source) {
      if (source == null) {
         return defaultBiomes();
      } else {
         int[] biomeData = source.method_22401();
         return new class_4548(class_5458.field_25933, biomeData);
      }
   }

   private static class_4548 readMinecraftBiomes(class_2487 chunkTag) {
      if (chunkTag.method_10573("Biomes", NBT_INT_ARRAY)) {
         int[] biomeData = chunkTag.method_10561("Biomes");
         return new class_4548(class_5458.field_25933, biomeData);
      } else {
         return defaultBiomes();
      }
   }

   /**
    * Writes an int count followed by that many ints; null biomes are written as the default ids so
    * readBiomeData always gets a full record.
    */
   private static void writeBiomeData(DataOutput out, @Nullable class_4548 biomes) throws IOException {
      int[] biomeData = biomes != null ? biomes.method_22401() : defaultBiomeIds();
      out.writeInt(biomeData.length);

      for(int biomeId : biomeData) {
         out.writeInt(biomeId);
      }

   }

   /**
    * A zero or negative count falls back to default biomes; otherwise the array starts at most
    * field_20649 long and doubles only as values actually arrive, so a bogus large count ends in
    * an EOF exception instead of one huge allocation.
    */
   private static class_4548 readBiomeData(DataInput in) throws IOException {
      int length = in.readInt();
      if (length <= 0) {
         return defaultBiomes();
      } else {
         int[] biomeData = new int[Math.min(length, class_4548.field_20649)];

         for(int i = 0; i < length; ++i) {
            if (i == biomeData.length) {
               // The long multiply avoids int overflow when doubling, and min keeps the array no
               // larger than the declared count.
               biomeData = Arrays.copyOf(biomeData, (int)Math.min(length, biomeData.length * 2L));
            }

            biomeData[i] = in.readInt();
         }

         return new class_4548(class_5458.field_25933, biomeData);
      }
   }

   private static class_4548 defaultBiomes() {
      return new class_4548(class_5458.field_25933, defaultBiomeIds());
   }

   /**
    * Every entry gets the same raw id, that of class_1972.field_9451 as looked up through
    * class_5458.field_25933.
    */
   private static int[] defaultBiomeIds() {
      int[] biomeData = new int[class_4548.field_20649];
      Arrays.fill(biomeData, class_5458.field_25933.method_10206(class_5458.field_25933.method_31140(class_1972.field_9451)));
      return biomeData;
   }

   /**
    * Writes the two chunk coordinates in the order decode reads them, then the network body as a
    * length-prefixed byte block; errors are logged and not rethrown, so the buffer may be left
    * holding a partial record.
    */
   public void encode(class_2540 buf) {
      try {
         buf.writeInt(this.chunkPos.field_9181);
         buf.writeInt(this.chunkPos.field_9180);
         // The body is built in a separate byte stream first because its length must be written
         // before it.
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         try (DataOutputStream dataOut = new DataOutputStream(byteStream)) {
            this.writeNetworkBinary(dataOut);
         }

         byte[] payload = byteStream.toByteArray();
         buf.method_10804(payload.length);
         buf.writeBytes(payload);
      } catch (Exception e) {
         LOGGER.error("JMChunkSnapshot.encode: error serializing {}: {}", this.chunkPos, e.getMessage(), e);
      }

   }

   @Nullable
   public static JMChunkSnapshot decode(class_2540 buf, class_1937 level) {
      class_1923 chunkPos = null;

      try {
         chunkPos = new class_1923(buf.readInt(), buf.readInt());
         int payloadLength = buf.method_10816();
         // Rejects a negative length or one longer than the remaining bytes before allocating the
         // payload array.
         if (payloadLength >= 0 && buf.readableBytes() >= payloadLength) {
            byte[] payload = new byte[payloadLength];
            buf.readBytes(payload);
            try (DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(payload))) {
               return readNetworkBinary(dataIn, level, chunkPos);
            }
         } else {
            LOGGER.warn("JMChunkSnapshot.decode: invalid payload length {} for {}", payloadLength, chunkPos);
            return null;
         }
      } catch (Exception e) {
         LOGGER.error("JMChunkSnapshot.decode: error deserializing {}: {}", chunkPos, e.getMessage(), e);
         return null;
      }
   }

   /**
    * Layout: marker, version, three ints, section count then (index byte, section) pairs, biome
    * data, heightmap count then (ordinal byte, packed offsets) pairs, light count then (index
    * byte, raw layer bytes) pairs.
    */
   private void writeNetworkBinary(DataOutput out) throws IOException {
      out.writeInt(BINARY_MAGIC);
      out.writeByte(NETWORK_FORMAT_VERSION);
      out.writeInt(this.minSectionY);
      out.writeInt(this.minBuildHeight);
      out.writeInt(this.maxBuildHeight);
      int worldHeight = this.maxBuildHeight - this.minBuildHeight;
      // Heights are sent as offsets above minBuildHeight at this width; max guards against a
      // negative width.
      int heightBits = Math.max(0, class_3532.method_15342(worldHeight + 1));
      int nonEmpty = 0;
      class_2826[] allSections = this.sections;
      int sectionTotal = allSections.length;

      int i;
      // Counted first because the count byte must precede the section entries; null sections and
      // those reporting method_12261 are left out.
      for(i = 0; i < sectionTotal; ++i) {
         class_2826 section = allSections[i];
         if (section != null && !section.method_12261()) {
            ++nonEmpty;
         }
      }

      out.writeByte(nonEmpty);
      class_2826[] sectionsToWrite = this.sections;
      sectionTotal = sectionsToWrite.length;

      for(i = 0; i < sectionTotal; ++i) {
         class_2826 section = sectionsToWrite[i];
         if (section != null && !section.method_12261()) {
            out.writeByte(i);
            writeSectionBlockStatesToNetwork(out, section);
         }
      }

      writeBiomeData(out, this.biomes);
      out.writeByte(this.heightmaps.size());

      for(Entry<class_2902.class_2903, int[]> entry : this.heightmaps.entrySet()) {
         out.writeByte(entry.getKey().ordinal());
         writePackedOffsets(out, entry.getValue(), this.minBuildHeight, heightBits);
      }

      int lightCount = 0;
      if (this.blockLights != null) {
         class_2804[] layers = this.blockLights;
         int layerTotal = layers.length;

         for(int j = 0; j < layerTotal; ++j) {
            class_2804 layer = layers[j];
            if (layer != null) {
               ++lightCount;
            }
         }
      }

      out.writeByte(lightCount);
      if (lightCount > 0 && this.blockLights != null) {
         for(i = 0; i < this.blockLights.length; ++i) {
            class_2804 layer = this.blockLights[i];
            if (layer != null) {
               out.writeByte(i);
               // Writes the layer's raw bytes with no length; the reader expects exactly 2048
               // bytes per layer.
               out.write(layer.method_12137());
            }
         }
      }

   }

   /**
    * Mirrors writeNetworkBinary field by field; any wrong marker or version returns null, and any
    * other exception is logged and also gives null.
    */
   @Nullable
   private static JMChunkSnapshot readNetworkBinary(DataInput in, class_1937 level, class_1923 chunkPos) {
      try {
         int magic = in.readInt();
         if (magic != BINARY_MAGIC) {
            LOGGER.warn("JMChunkSnapshot.readNetworkBinary: bad magic 0x{} for {}", Integer.toHexString(magic), chunkPos);
            return null;
         } else {
            byte format = in.readByte();
            if (format != NETWORK_FORMAT_VERSION) {
               LOGGER.warn("JMChunkSnapshot.readNetworkBinary: unsupported format {} for {}", format, chunkPos);
               return null;
            } else {
               int minSectionY = in.readInt();
               int minBuildHeight = in.readInt();
               int maxBuildHeight = in.readInt();
               int worldHeight = maxBuildHeight - minBuildHeight;
               int heightBits = Math.max(0, class_3532.method_15342(worldHeight + 1));
               // Always 16 slots, regardless of the build-height fields read just above.
               int sectionCount = 16;
               class_2826[] sections = new class_2826[sectionCount];
               int nonEmpty = in.readByte() & 255;

               for(int s = 0; s < nonEmpty; ++s) {
                  int sectionIndex = in.readByte() & 255;
                  // Out-of-range indices are still consumed through the skip routine so the
                  // following fields stay aligned.
                  if (sectionIndex >= sectionCount) {
                     skipSectionBlockStatesFromNetwork(in);
                  } else {
                     try {
                        sections[sectionIndex] = readSectionBlockStatesFromNetwork(in, sectionIndex);
                     } catch (Exception e) {
                        LOGGER.warn("JMChunkSnapshot.readNetworkBinary: error reading section {} for {}: {}", sectionIndex, chunkPos, e.getMessage());
                     }
                  }
               }

               class_4548 biomes = readBiomeData(in);
               Map<class_2902.class_2903, int[]> heightmaps = new EnumMap(class_2902.class_2903.class);
               class_2902.class_2903[] allTypes = class_2902.class_2903.values();
               int hmCount = in.readByte() & 255;

               for(int h = 0; h < hmCount; ++h) {
                  int ordinal = in.readByte() & 255;
                  // The packed offsets are read before the ordinal is checked, so an unknown
                  // ordinal still consumes its data.
                  int[] heights = readPackedOffsets(in, 256, minBuildHeight, heightBits);
                  if (ordinal < allTypes.length) {
                     heightmaps.put(allTypes[ordinal], heights);
                  }
               }

               class_2804[] blockLights = null;
               int lightCount = in.readByte() & 255;
               if (lightCount > 0) {
                  blockLights = new class_2804[sectionCount];
               }

               // Each layer's 2048 bytes are read even when its index is out of range, again to
               // keep the stream aligned.
               for(int i = 0; i < lightCount; ++i) {
                  int sectionIndex = in.readByte() & 255;
                  byte[] lightBytes = new byte[2048];
                  in.readFully(lightBytes);
                  if (blockLights != null && sectionIndex < sectionCount) {
                     blockLights[sectionIndex] = new class_2804(lightBytes);
                  }
               }

               return new JMChunkSnapshot(chunkPos, sections, minSectionY, minBuildHeight, maxBuildHeight, heightmaps, biomes, blockLights);
            }
         }
      } catch (Exception e) {
         LOGGER.error("JMChunkSnapshot.readNetworkBinary: error deserializing {}: {}", chunkPos, e.getMessage(), e);
         return null;
      }
   }

   /**
    * Same field order as the network layout, but sections store block names and properties with
    * short indices, and heights are plain shorts.
    */
   public void writeBinary(DataOutput out) throws IOException {
      out.writeInt(BINARY_MAGIC);
      out.writeByte(BINARY_FORMAT_VERSION);
      out.writeInt(this.minSectionY);
      out.writeInt(this.minBuildHeight);
      out.writeInt(this.maxBuildHeight);
      int nonEmpty = 0;
      class_2826[] allSections = this.sections;
      int sectionTotal = allSections.length;

      int i;
      for(i = 0; i < sectionTotal; ++i) {
         class_2826 section = allSections[i];
         if (section != null && !section.method_12261()) {
            ++nonEmpty;
         }
      }

      out.writeByte(nonEmpty);
      class_2826[] sectionsToWrite = this.sections;
      sectionTotal = sectionsToWrite.length;

      for(i = 0; i < sectionTotal; ++i) {
         class_2826 section = sectionsToWrite[i];
         if (section != null && !section.method_12261()) {
            out.writeByte(i);
            writeSectionBlockStates(out, section);
         }
      }

      writeBiomeData(out, this.biomes);
      out.writeByte(this.heightmaps.size());

      for(Entry<class_2902.class_2903, int[]> entry : this.heightmaps.entrySet()) {
         out.writeByte(entry.getKey().ordinal());
         int[] heights = entry.getValue();

         // writeShort keeps only the low 16 bits, so heights round-trip only within -32768..32767.
         for(int h : heights) {
            out.writeShort(h);
         }
      }

      int lightCount = 0;
      if (this.blockLights != null) {
         class_2804[] layers = this.blockLights;
         int layerTotal = layers.length;

         for(int j = 0; j < layerTotal; ++j) {
            class_2804 layer = layers[j];
            if (layer != null) {
               ++lightCount;
            }
         }
      }

      out.writeByte(lightCount);
      if (lightCount > 0 && this.blockLights != null) {
         for(i = 0; i < this.blockLights.length; ++i) {
            class_2804 layer = this.blockLights[i];
            if (layer != null) {
               out.writeByte(i);
               out.write(layer.method_12137());
            }
         }
      }

   }

   @Nullable
   public static JMChunkSnapshot readBinary(DataInput in, class_1937 level, class_1923 chunkPos) {
      try {
         int magic = in.readInt();
         if (magic != BINARY_MAGIC) {
            LOGGER.warn("JMChunkSnapshot.readBinary: bad magic 0x{} for {}", Integer.toHexString(magic), chunkPos);
            return null;
         } else {
            byte format = in.readByte();
            if (format != BINARY_FORMAT_VERSION) {
               LOGGER.warn("JMChunkSnapshot.readBinary: unsupported format {} for {}", format, chunkPos);
               return null;
            } else {
               int minSectionY = in.readInt();
               int minBuildHeight = in.readInt();
               int maxBuildHeight = in.readInt();
               int sectionCount = 16;
               class_2826[] sections = new class_2826[sectionCount];
               int nonEmpty = in.readByte() & 255;

               for(int s = 0; s < nonEmpty; ++s) {
                  int sectionIndex = in.readByte() & 255;
                  if (sectionIndex >= sectionCount) {
                     skipSectionBlockStates(in);
                  } else {
                     try {
                        // The section's Y is rebuilt as minSectionY plus its slot index, matching
                        // how fromMinecraftNbt places sections.
                        sections[sectionIndex] = readSectionBlockStates(in, chunkPos, minSectionY + sectionIndex);
                     } catch (Exception e) {
                        LOGGER.warn("JMChunkSnapshot.readBinary: error reading section {} for {}: {}", sectionIndex, chunkPos, e.getMessage());
                     }
                  }
               }

               class_4548 biomes = readBiomeData(in);
               Map<class_2902.class_2903, int[]> heightmaps = new EnumMap(class_2902.class_2903.class);
               class_2902.class_2903[] allTypes = class_2902.class_2903.values();
               int hmCount = in.readByte() & 255;

               for(int h = 0; h < hmCount; ++h) {
                  int ordinal = in.readByte() & 255;
                  int[] heights = new int[256];

                  for(int j = 0; j < 256; ++j) {
                     // readShort sign-extends, so negative heights written by writeBinary come
                     // back negative.
                     heights[j] = in.readShort();
                  }

                  if (ordinal < allTypes.length) {
                     heightmaps.put(allTypes[ordinal], heights);
                  }
               }

               class_2804[] blockLights = null;
               int lightCount = in.readByte() & 255;
               if (lightCount > 0) {
                  blockLights = new class_2804[sectionCount];
               }

               for(int i = 0; i < lightCount; ++i) {
                  int sectionIndex = in.readByte() & 255;
                  byte[] lightBytes = new byte[2048];
                  in.readFully(lightBytes);
                  if (blockLights != null && sectionIndex < sectionCount) {
                     blockLights[sectionIndex] = new class_2804(lightBytes);
                  }
               }

               return new JMChunkSnapshot(chunkPos, sections, minSectionY, minBuildHeight, maxBuildHeight, heightmaps, biomes, blockLights);
            }
         }
      } catch (Exception e) {
         LOGGER.error("JMChunkSnapshot.readBinary: error deserializing {}: {}", chunkPos, e.getMessage(), e);
         return null;
      }
   }

   public class_1923 getChunkPos() {
      return this.chunkPos;
   }

   public int getMinBuildHeight() {
      return this.minBuildHeight;
   }

   public int getMaxBuildHeight() {
      return this.maxBuildHeight;
   }

   public int getMinSectionY() {
      return this.minSectionY;
   }

   public int getSectionCount() {
      return this.sections.length;
   }

   /**
    * Returns the internal array itself, so changes made through it are visible to every later
    * query on this snapshot.
    */
   public class_2826[] getSections() {
      return this.sections;
   }

   /**
    * Sections are selected by y >> 4 minus minSectionY and y & 15 is the local height; e.g. y 37
    * with minSectionY 0 reads section 2 at local y 5, and a y outside the section range yields the
    * default state of class_2246.field_10124.
    */
   public class_2680 getBlockState(int localX, int y, int localZ) {
      int sectionIndex = (y >> 4) - this.minSectionY;
      return sectionIndex >= 0 && sectionIndex < this.sections.length && this.sections[sectionIndex] != null ? this.sections[sectionIndex].method_12254(localX, y & 15, localZ) : class_2246.field_10124.method_9564();
   }

   public class_2680 getBlockState(class_2338 pos) {
      return this.getBlockState(pos.method_10263() & 15, pos.method_10264(), pos.method_10260() & 15);
   }

   /**
    * Biomes are addressed in cells of four blocks; e.g. local x 13 gives 3, y 100 gives 25, while
    * y 300 gives 75 and is clamped to 63 and y -5 gives -2 and is clamped to 0.
    */
   @Nullable
   public class_1959 getBiomeHolder(int localX, int y, int localZ) {
      if (this.biomes == null) {
         return null;
      } else {
         int biomeQuartX = localX >> 2;
         int biomeY = class_3532.method_15340(y >> 2, 0, 63);
         int biomeQuartZ = localZ >> 2;
         return this.biomes.method_16359(biomeQuartX, biomeY, biomeQuartZ);
      }
   }

   @Nullable
   public class_1959 getBiomeHolder(class_2338 pos) {
      return this.getBiomeHolder(pos.method_10263() & 15, pos.method_10264(), pos.method_10260() & 15);
   }

   /**
    * A type that was never captured or restored answers minBuildHeight for every column instead of
    * failing.
    */
   public int getHeight(class_2902.class_2903 type, int localX, int localZ) {
      int[] heights = this.heightmaps.get(type);
      return heights == null ? this.minBuildHeight : heights[localX + localZ * 16];
   }

   public int getHeight(class_2338 pos) {
      return this.getHeight(class_2902.class_2903.field_13202, pos.method_10263() & 15, pos.method_10260() & 15);
   }

   /**
    * Only an underground map type with a vertical slice gets a block search; all other cases use
    * the first stored heightmap type.
    */
   public int getHeight(class_2338 pos, @Nullable MapType mapType) {
      int localX = pos.method_10263() & 15;
      int localZ = pos.method_10260() & 15;
      if (mapType == null || !mapType.isUnderground() || mapType.vSlice == null) {
         return this.getHeight(pos);
      } else {
         // Highest solid block with air above it, searching down from the top of the slice to its bottom
         int sliceMaxY = class_3532.method_15340((mapType.vSlice + 1 << 4) - 1, this.minBuildHeight, this.maxBuildHeight - 1);
         int sliceMinY = Math.max(mapType.vSlice << 4, this.minBuildHeight);

         for(int y = sliceMaxY; y >= sliceMinY; --y) {
            class_2680 state = this.getBlockState(localX, y, localZ);
            if (!state.method_26215()) {
               // The block above may lie in the next slice up; at the top of the world there is
               // nothing above, so the block counts as exposed.
               if (y >= this.maxBuildHeight - 1 || this.getBlockState(localX, y + 1, localZ).method_26215()) {
                  return y;
               }
            }
         }

         // When no exposed block is found the slice top is returned, not minBuildHeight.
         return sliceMaxY;
      }
   }

   public boolean hasHeight(class_2902.class_2903 type) {
      return this.heightmaps.containsKey(type);
   }

   /**
    * True as soon as any per-section layer exists; an array full of nulls counts as no light.
    */
   public boolean hasBlockLight() {
      if (this.blockLights == null) {
         return false;
      } else {
         class_2804[] layers = this.blockLights;
         int layerTotal = layers.length;

         for(int j = 0; j < layerTotal; ++j) {
            class_2804 layer = layers[j];
            if (layer != null) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Returns null for any index outside the array as well as when no light was captured.
    */
   @Nullable
   public class_2804 getBlockLight(int sectionIndex) {
      return this.blockLights != null && sectionIndex >= 0 && sectionIndex < this.blockLights.length ? this.blockLights[sectionIndex] : null;
   }

   /**
    * Builds a palette keyed by object identity in y, z, x order, so indices run y * 256 + z * 16 +
    * x; at most 4096 distinct states exist, so each index fits in a short.
    */
   private static void writeSectionBlockStates(DataOutput out, class_2826 section) throws IOException {
      List<class_2680> palette = new ArrayList();
      IdentityHashMap<class_2680, Integer> paletteIndex = new IdentityHashMap();
      short[] indices = new short[4096];

      for(int y = 0; y < 16; ++y) {
         for(int z = 0; z < 16; ++z) {
            for(int x = 0; x < 16; ++x) {
               class_2680 bs = section.method_12254(x, y, z);
               Integer idx = paletteIndex.get(bs);
               if (idx == null) {
                  idx = palette.size();
                  palette.add(bs);
                  paletteIndex.put(bs, idx);
               }

               indices[y * 256 + z * 16 + x] = idx.shortValue();
            }
         }
      }

      out.writeInt(palette.size());

      for(class_2680 bs : palette) {
         // Each palette entry is stored as its Name string plus a byte-counted list of property
         // name/value pairs taken from the state's NBT form.
         class_2487 stateTag = class_2512.method_10686(bs);
         out.writeUTF(stateTag.method_10558("Name"));
         if (stateTag.method_10573("Properties", NBT_COMPOUND)) {
            class_2487 props = stateTag.method_10562("Properties");
            Set<String> keys = props.method_10541();
            out.writeByte(keys.size());

            for(String key : keys) {
               out.writeUTF(key);
               out.writeUTF(props.method_10558(key));
            }
         } else {
            out.writeByte(0);
         }
      }

      for(short idx : indices) {
         out.writeShort(idx);
      }

   }

   /**
    * Same identity palette and y, z, x order as the disk form, but entries are numeric state ids
    * as varints and indices are bit-packed.
    */
   private static void writeSectionBlockStatesToNetwork(DataOutput out, class_2826 section) throws IOException {
      List<class_2680> palette = new ArrayList();
      IdentityHashMap<class_2680, Integer> paletteIndex = new IdentityHashMap();
      int[] indices = new int[4096];
      int dataIndex = 0;

      for(int y = 0; y < 16; ++y) {
         for(int z = 0; z < 16; ++z) {
            for(int x = 0; x < 16; ++x) {
               class_2680 blockState = section.method_12254(x, y, z);
               Integer paletteEntry = paletteIndex.get(blockState);
               if (paletteEntry == null) {
                  paletteEntry = palette.size();
                  palette.add(blockState);
                  paletteIndex.put(blockState, paletteEntry);
               }

               indices[dataIndex++] = paletteEntry;
            }
         }
      }

      writeVarInt(out, palette.size());

      for(class_2680 blockState : palette) {
         int stateId = class_2248.field_10651.method_10206(blockState);
         // A negative id would not round-trip through the varint, so it is clamped to 0 before
         // writing.
         writeVarInt(out, Math.max(0, stateId));
      }

      // A single-entry palette uses zero bits, writePackedValues then writes no longs, and the
      // reader fills every index with 0.
      int bitsPerEntry = palette.size() <= 1 ? 0 : class_3532.method_15342(palette.size());
      out.writeByte(bitsPerEntry);
      writePackedValues(out, indices, bitsPerEntry);
   }

   /**
    * Reads the layout written by writeSectionBlockStates; states that fail to rebuild and indices
    * past the palette both become the default state of class_2246.field_10124.
    */
   private static class_2826 readSectionBlockStates(DataInput in, class_1923 pos, int sectionY) throws Exception {
      int paletteSize = in.readInt();
      // Initial capacity is clamped to 1..4096 so a large stored count does not preallocate a huge
      // list before any entry is read.
      List<class_2680> palette = new ArrayList(Math.max(1, Math.min(paletteSize, 4096)));

      for(int pi = 0; pi < paletteSize; ++pi) {
         class_2487 stateTag = new class_2487();
         stateTag.method_10582("Name", in.readUTF());
         int numProps = in.readByte() & 255;
         if (numProps > 0) {
            class_2487 props = new class_2487();

            for(int j = 0; j < numProps; ++j) {
               props.method_10582(in.readUTF(), in.readUTF());
            }

            stateTag.method_10566("Properties", props);
         }

         try {
            palette.add(class_2512.method_10681(stateTag));
         } catch (Exception e) {
            LOGGER.warn("JMChunkSnapshot.readBinary: unknown block state in palette at {}: {}", pos, e.getMessage());
            palette.add(class_2246.field_10124.method_9564());
         }
      }

      class_2826 section = new class_2826(sectionY << 4);

      for(int y = 0; y < 16; ++y) {
         for(int z = 0; z < 16; ++z) {
            for(int x = 0; x < 16; ++x) {
               // Masked so the stored short is read as an unsigned index 0..65535.
               int idx = in.readShort() & 0xFFFF;
               class_2680 bs = idx < palette.size() ? palette.get(idx) : class_2246.field_10124.method_9564();
               // method_12253 is called once after all states are set, as fromMinecraftNbt also
               // does after loading a section.
               section.method_12256(x, y, z, bs, false);
            }
         }
      }

      section.method_12253();
      return section;
   }

   /**
    * Reads the layout written by writeSectionBlockStatesToNetwork; ids that method_10200 cannot
    * resolve and indices past the palette become the default state of class_2246.field_10124.
    */
   private static class_2826 readSectionBlockStatesFromNetwork(DataInput in, int sectionIndex) throws IOException {
      int paletteSize = readVarInt(in);
      List<class_2680> palette = new ArrayList(Math.max(1, Math.min(paletteSize, 4096)));

      for(int pi = 0; pi < paletteSize; ++pi) {
         int stateId = readVarInt(in);
         class_2680 blockState = class_2248.field_10651.method_10200(stateId);
         palette.add(blockState != null ? blockState : class_2246.field_10124.method_9564());
      }

      int bitsPerEntry = in.readByte() & 255;
      int[] indices = readPackedValues(in, 4096, bitsPerEntry);
      // The section's Y is taken from the slot index alone, without adding minSectionY.
      class_2826 section = new class_2826(sectionIndex << 4);
      int dataIndex = 0;

      for(int y = 0; y < 16; ++y) {
         for(int z = 0; z < 16; ++z) {
            for(int x = 0; x < 16; ++x) {
               int paletteIndex = indices[dataIndex++];
               class_2680 blockState = paletteIndex < palette.size() ? palette.get(paletteIndex) : class_2246.field_10124.method_9564();
               section.method_12256(x, y, z, blockState, false);
            }
         }
      }

      section.method_12253();
      return section;
   }

   /**
    * Consumes exactly what writeSectionBlockStates wrote for one section without building
    * anything, so out-of-range sections can be passed over.
    */
   private static void skipSectionBlockStates(DataInput in) throws IOException {
      int paletteSize = in.readInt();

      for(int i = 0; i < paletteSize; ++i) {
         in.readUTF();
         int numProps = in.readByte() & 255;

         for(int j = 0; j < numProps; ++j) {
            in.readUTF();
            in.readUTF();
         }
      }

      for(int i = 0; i < 4096; ++i) {
         in.readShort();
      }

   }

   /**
    * Consumes one network section; the packed long count is derived from the bit width just as
    * readPackedValues derives it.
    */
   private static void skipSectionBlockStatesFromNetwork(DataInput in) throws IOException {
      int paletteSize = readVarInt(in);

      for(int pi = 0; pi < paletteSize; ++pi) {
         readVarInt(in);
      }

      int bitsPerEntry = in.readByte() & 255;
      skipPackedValues(in, 4096, bitsPerEntry);
   }

   /**
    * Seven bits per byte, low group first, high bit set on every byte but the last; e.g. 300
    * becomes 0xAC then 0x02. The unsigned shift lets negative values end after five bytes.
    */
   private static void writeVarInt(DataOutput out, int value) throws IOException {
      while((value & -128) != 0) {
         out.writeByte(value & 127 | 128);
         value >>>= 7;
      }

      out.writeByte(value);
   }

   /**
    * Accepts at most five bytes (shifts 0, 7, 14, 21, 28); a sixth continuation means the data is
    * not a valid varint.
    */
   private static int readVarInt(DataInput in) throws IOException {
      int value = 0;

      for(int position = 0; position < 32; position += 7) {
         byte currentByte = in.readByte();
         value |= (currentByte & 127) << position;
         if ((currentByte & 128) == 0) {
            return value;
         }
      }

      throw new IOException("VarInt is too big");
   }

   private static void writePackedValues(DataOutput out, int[] values, int bitsPerEntry) throws IOException {
      long[] packed = packValues(values, bitsPerEntry);

      for(long value : packed) {
         out.writeLong(value);
      }

   }

   /**
    * Reverses packValues; with a zero or negative width no longs are read and every value is 0.
    */
   private static int[] readPackedValues(DataInput in, int size, int bitsPerEntry) throws IOException {
      int[] values = new int[size];
      int packedLongCount = getPackedLongCount(size, bitsPerEntry);
      if (packedLongCount == 0) {
         return values;
      } else {
         long[] packed = new long[packedLongCount];

         for(int i = 0; i < packed.length; ++i) {
            packed[i] = in.readLong();
         }

         long mask = (1L << bitsPerEntry) - 1L;

         for(int i = 0; i < size; ++i) {
            int startBit = i * bitsPerEntry;
            int longIndex = startBit >>> 6;
            int bitOffset = startBit & 63;
            long value = packed[longIndex] >>> bitOffset;
            // An entry that straddles two longs takes its high bits from the next long; e.g. 5-bit
            // entry 12 starts at bit 60, so 4 bits come from long 0 and 1 bit from long 1.
            if (bitOffset + bitsPerEntry > 64) {
               value |= packed[longIndex + 1] << 64 - bitOffset;
            }

            values[i] = (int)(value & mask);
         }

         return values;
      }
   }

   private static void skipPackedValues(DataInput in, int size, int bitsPerEntry) throws IOException {
      for(int i = 0; i < getPackedLongCount(size, bitsPerEntry); ++i) {
         in.readLong();
      }

   }

   /**
    * Subtracts baseValue before packing so values fit in the width; e.g. with minBuildHeight 0 a
    * height of 72 is stored as 72.
    */
   private static void writePackedOffsets(DataOutput out, int[] values, int baseValue, int bitsPerEntry) throws IOException {
      int[] offsets = new int[values.length];

      for(int i = 0; i < values.length; ++i) {
         offsets[i] = values[i] - baseValue;
      }

      writePackedValues(out, offsets, bitsPerEntry);
   }

   /**
    * Adds baseValue back after unpacking, the inverse of writePackedOffsets.
    */
   private static int[] readPackedOffsets(DataInput in, int size, int baseValue, int bitsPerEntry) throws IOException {
      int[] offsets = readPackedValues(in, size, bitsPerEntry);

      for(int i = 0; i < offsets.length; ++i) {
         offsets[i] += baseValue;
      }

      return offsets;
   }

   // Values are packed back to back; an entry may straddle two longs
   private static long[] packValues(int[] values, int bitsPerEntry) {
      int packedLongCount = getPackedLongCount(values.length, bitsPerEntry);
      long[] packed = new long[packedLongCount];
      if (packedLongCount == 0) {
         return packed;
      } else {
         long mask = (1L << bitsPerEntry) - 1L;

         for(int i = 0; i < values.length; ++i) {
            // Values are masked to the width, so anything wider silently loses its high bits.
            long value = values[i] & mask;
            int startBit = i * bitsPerEntry;
            int longIndex = startBit >>> 6;
            int bitOffset = startBit & 63;
            packed[longIndex] |= value << bitOffset;
            if (bitOffset + bitsPerEntry > 64) {
               packed[longIndex + 1] |= value >>> 64 - bitOffset;
            }
         }

         return packed;
      }
   }

   /**
    * Longs needed for size entries at the given width, rounded up; e.g. 4096 entries at 4 bits
    * need 256 longs, and a non-positive width needs none.
    */
   private static int getPackedLongCount(int size, int bitsPerEntry) {
      if (bitsPerEntry <= 0) {
         return 0;
      } else {
         return (size * bitsPerEntry + 63) / 64;
      }
   }

   static {
      // getHeight(class_2338) reads the first of these two types.
      STORED_HEIGHTMAP_TYPES = EnumSet.of(class_2902.class_2903.field_13202, class_2902.class_2903.field_13197);
      LOGGER = Journeymap.getLogger();
   }
}
