// Stand-in for Minecraft's Registry: entries looked up by id.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    /** The entry registered under {@code id}, or null when there is none. */
    T get(ResourceLocation id);
}
