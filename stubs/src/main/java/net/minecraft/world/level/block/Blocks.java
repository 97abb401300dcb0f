// Stand-in for Minecraft's Blocks: the block types that the mod and the world scripts name.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block();
    public static final Block END_STONE = new Block();
    public static final Block OBSIDIAN = new Block();
    public static final Block BEDROCK = new Block();
    public static final Block END_PORTAL = new Block();
    public static final Block END_PORTAL_FRAME = new Block();
    public static final Block END_GATEWAY = new Block();

    private Blocks() {}
}
