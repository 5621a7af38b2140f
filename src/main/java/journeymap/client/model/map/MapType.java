/*
 * Chooses the surface map (vSlice null) or the underground slice of section vSlice, which covers y
 * 16*vSlice..16*vSlice+15; for example, 2 is y 32..47.
 */
package journeymap.client.model.map;

import javax.annotation.Nullable;

/**
 * A kind of map: the surface, or an underground map of one vertical slice of 16 blocks.
 */
public class MapType {
    /** The slice's section y for an underground map, null for a surface map. */
    @Nullable
    public final Integer vSlice;

    public MapType(@Nullable Integer vSlice) {
        this.vSlice = vSlice;
    }

    public boolean isUnderground() {
        return vSlice != null;
    }
}
