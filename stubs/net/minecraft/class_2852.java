package net.minecraft;

/** Plain stand-in for the game's chunk serializer. */
public final class class_2852 {
    private class_2852() {
    }

    /** The chunk type of a saved chunk: a level chunk when its status is "full", else a proto chunk. */
    public static class_2806.class_2808 method_12377(class_2487 root) {
        // A null tag throws here, while the game gives the proto chunk type.
        return "full".equals(root.method_10562("Level").method_10558("Status"))
                ? class_2806.class_2808.field_12807 : class_2806.class_2808.field_12808;
    }
}
