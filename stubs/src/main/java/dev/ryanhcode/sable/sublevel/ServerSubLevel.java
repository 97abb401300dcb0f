// Stand-in for Sable's ServerSubLevel: the server side of a sub-level, holding the blocks
// taken out of the world by their offset from the anchor. The stand-in never removes one.
package dev.ryanhcode.sable.sublevel;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ServerSubLevel extends SubLevel {
    private final UUID uniqueId = UUID.randomUUID();
    private final Map<BlockPos, BlockState> blocks;
    private String name;

    public ServerSubLevel(Map<BlockPos, BlockState> blocks) {
        this.blocks = blocks;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRemoved() {
        return false;
    }

    /** The host's part: how many blocks the sub-level holds. */
    public int getBlockCount() {
        return blocks.size();
    }
}
