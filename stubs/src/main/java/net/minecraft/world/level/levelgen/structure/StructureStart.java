// Stand-in for Minecraft's StructureStart: whether a structure was found.
package net.minecraft.world.level.levelgen.structure;

public record StructureStart(boolean isValid) {
}
