// Stand-in for Minecraft's ResourceKey: a constant key, compared by identity.
package net.minecraft.resources;

public final class ResourceKey<T> {
}
