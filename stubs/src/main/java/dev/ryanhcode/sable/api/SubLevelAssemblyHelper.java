// Stand-in for Sable's assembly helper: moves blocks out of the world into a new sub-level.
package dev.ryanhcode.sable.api;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class SubLevelAssemblyHelper {
    private SubLevelAssemblyHelper() {}

    /**
     * Takes {@code blocks} out of the world, leaving air, into a new sub-level kept by the level's
     * container, its blocks placed by their offset from {@code anchor}.
     */
    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Collection<BlockPos> blocks,
            BoundingBox3i bounds) {
        Map<BlockPos, BlockState> taken = new HashMap<>();
        for (BlockPos pos : blocks) {
            taken.put(new BlockPos(pos.getX() - anchor.getX(), pos.getY() - anchor.getY(), pos.getZ() - anchor.getZ()),
                    level.getBlockState(pos));
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        ServerSubLevel subLevel = new ServerSubLevel(taken);
        SubLevelContainer.getContainer(level).getAllSubLevels().add(subLevel);
        return subLevel;
    }
}
