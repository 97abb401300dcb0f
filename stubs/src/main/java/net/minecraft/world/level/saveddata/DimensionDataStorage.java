// Stand-in for Minecraft's DimensionDataStorage: a level's saved data, by name, kept as tags.
package net.minecraft.world.level.saveddata;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public class DimensionDataStorage {
    private final Map<String, SavedData> loaded = new HashMap<>();
    private final Map<String, CompoundTag> saved = new HashMap<>();
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    /** The data loaded under {@code name}: read from its saved tag when there is one, else new. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) loaded.computeIfAbsent(name, n -> saved.containsKey(n)
                ? factory.deserializer().apply(saved.get(n), registries)
                : factory.constructor().get());
    }

    /** The host's part on shutdown: writes each dirty entry's tag and unloads them all. */
    public void save() {
        loaded.forEach((name, data) -> {
            if (data.dirty) saved.put(name, data.save(new CompoundTag(), registries));
        });
        loaded.clear();
    }
}
