package com.caltaro.fei.island;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * One island found by {@link IslandRegistry}: its claimed blocks, the frontier where its walk
 * waits on unloaded chunks, and its inclusive bounds.
 */
public final class IslandData {
    public enum State { PENDING, SEALED_QUALIFYING, SEALED_ANCHORED }

    final long id;
    State state = State.PENDING;
    /** In the order claimed, so that anchor ties keep the first block. */
    final Set<BlockPos> blocks = new LinkedHashSet<>();
    /** Positions parked in chunks that weren't loaded when the walk reached them. */
    final Set<BlockPos> frontier = new LinkedHashSet<>();
    final Set<ChunkPos> awaitingChunks = new HashSet<>();
    final Set<ChunkPos> memberChunks = new HashSet<>();
    BlockPos min;
    BlockPos max;
    /** Set when the island converts as a structure. */
    boolean structure;

    IslandData(long id) {
        this.id = id;
    }

    void expandBounds(BlockPos pos) {
        if (min == null) {
            min = pos;
            max = pos;
            return;
        }
        min = new BlockPos(Math.min(min.getX(), pos.getX()), Math.min(min.getY(), pos.getY()), Math.min(min.getZ(), pos.getZ()));
        max = new BlockPos(Math.max(max.getX(), pos.getX()), Math.max(max.getY(), pos.getY()), Math.max(max.getZ(), pos.getZ()));
    }

    public long id() {
        return id;
    }

    public Set<BlockPos> blocks() {
        return blocks;
    }

    public Set<ChunkPos> memberChunks() {
        return memberChunks;
    }

    public int blockCount() {
        return blocks.size();
    }

    public BlockPos min() {
        return min;
    }

    public BlockPos max() {
        return max;
    }

    public boolean isStructure() {
        return structure;
    }
}
