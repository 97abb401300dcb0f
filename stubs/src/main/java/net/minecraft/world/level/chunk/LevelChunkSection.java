// Stand-in for Minecraft's LevelChunkSection: 16x16x16 block states.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonAirCount;

    public LevelChunkSection() {
        Arrays.fill(states, Blocks.AIR.defaultBlockState());
    }

    public boolean hasOnlyAir() {
        return nonAirCount == 0;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states[(y << 8) | (z << 4) | x];
    }

    /**
     * Returns nothing, unlike Minecraft's, which returns the state it replaced.
     */
    public void setBlockState(int x, int y, int z, BlockState state) {
        int index = (y << 8) | (z << 4) | x;
        nonAirCount += (state.isAir() ? 0 : 1) - (states[index].isAir() ? 0 : 1);
        states[index] = state;
    }
}
