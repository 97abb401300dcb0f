// Stand-in for Minecraft's CompoundTag: named int arrays, the only tags the mod writes.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, int[]> intArrays = new HashMap<>();

    public void putIntArray(String key, int[] value) {
        intArrays.put(key, value.clone());
    }

    /** The array stored under {@code key}; an empty array when there is none. */
    public int[] getIntArray(String key) {
        return intArrays.getOrDefault(key, new int[0]).clone();
    }
}
