package net.minecraft;

/** Plain stand-in for the game's NBT helper: block states to {Name, Properties} tags and back. */
public final class class_2512 {
    private class_2512() {
    }

    public static class_2487 method_10686(class_2680 state) {
        class_2487 tag = new class_2487();
        tag.method_10582("Name", state.block.name);
        if (state.value != null) {
            class_2487 properties = new class_2487();
            // Only one property per block is written here, whereas the game's helper writes every
            // property of the state.
            properties.method_10582(state.block.property, state.value);
            tag.method_10566("Properties", properties);
        }
        return tag;
    }

    /** The state a tag names; an unknown name gives air, an unknown property value the default state. */
    public static class_2680 method_10681(class_2487 tag) {
        class_2248 block = class_2246.BY_NAME.getOrDefault(tag.method_10558("Name"), class_2246.field_10124);
        String value = block.property == null ? null : tag.method_10562("Properties").method_10558(block.property);
        for (class_2680 state : block.states) {
            if (state.value != null && state.value.equals(value)) {
                return state;
            }
        }
        return block.method_9564();
    }
}
