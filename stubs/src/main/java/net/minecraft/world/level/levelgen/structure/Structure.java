// Stand-in for Minecraft's Structure: a registered structure type, compared by identity.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
