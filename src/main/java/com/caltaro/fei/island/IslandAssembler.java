/*
 * Keeps a first-in, first-out queue of detected islands and turns at most one of them into a Sable
 * sub-level on each processOne call. Before assembling, it confirms that every member chunk is
 * still loaded. If one is not, the island goes through registry.discardAndForget so it can be
 * found again, and nothing is assembled. Otherwise it picks a name, anchors on the block nearest
 * the island's box centre, and assembles. The registry is then told to discard the island whether
 * assembly succeeded or threw.
 */
package com.caltaro.fei.island;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;

/**
 * Assembles discovered islands into Sable sub-levels, one per call to processOne, using
 * SubLevelAssemblyHelper.
 */
public final class IslandAssembler {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Name tags for sub-levels. When an island is both a satellite and a structure it gets
     * NAME_SATELLITE, because the satellite check is tested first.
     */
    public static final String NAME_ISLAND = "fei:island";
    public static final String NAME_SATELLITE = "fei:satellite";
    public static final String NAME_STRUCTURE = "fei:structure";

    /**
     * ArrayDeque rejects null elements, so enqueue throws on a null island. poll() returns null
     * once the queue is empty.
     */
    private final ArrayDeque<IslandData> queue = new ArrayDeque<>();

    public void enqueue(IslandData island) {
        this.queue.add(island);
    }

    public void processOne(ServerLevel level, IslandRegistry registry) {
        // Only one island leaves the queue per call; the rest wait for later calls.
        IslandData island = this.queue.poll();
        if (island == null) {
            return;
        }

        // Re-check chunk residency before assembling: if any member chunk is no longer
        // loaded, forget the island so it can be detected again later.
        for (ChunkPos member : island.memberChunks()) {
            // getChunkNow returns null for a chunk that is not fully loaded, so one such chunk is
            // enough to abandon the island.
            if (level.getChunkSource().getChunkNow(member.x, member.z) == null) {
                LOGGER.debug("Island {} chunks unloaded before assembly — forgetting for re-detection", island.id());
                // Returns before the try block, so the plain discard in finally does not also run
                // on this path.
                registry.discardAndForget(island);
                return;
            }
        }

        boolean satellite = SatelliteRing.isSatellite(level, island.min(), island.max());

        try {
            BlockPos anchor = pickAnchor(island);
            BoundingBox3i bounds = new BoundingBox3i(
                    island.min().getX(), island.min().getY(), island.min().getZ(),
                    island.max().getX(), island.max().getY(), island.max().getZ());

            // For example, an island that is not a satellite but has isStructure true is named
            // fei:structure.
            String name = satellite ? NAME_SATELLITE : island.isStructure() ? NAME_STRUCTURE : NAME_ISLAND;
            ServerSubLevel subLevel = SubLevelAssemblyHelper.assembleBlocks(level, anchor, island.blocks(), bounds);
            subLevel.setName(name);

            LOGGER.info("Assembled island {} ({} blocks, {}) into sub-level {}",
                    island.id(), island.blockCount(), name, subLevel.getUniqueId());
        } catch (Exception e) {
            // Failures are only logged. The island is still discarded in finally and is not put
            // back in the queue, so it will not be retried here.
            LOGGER.error("Failed to assemble island {} into a sub-level", island.id(), e);
        } finally {
            // Whatever happened, the island is dropped from the registry.
            registry.discard(island);
        }
    }

    /**
     * Integer division rounds toward zero, so minimum X −3 and maximum X 0 give centre X −1.
     * Because the comparison is strict, the first block found at the smallest distance wins a tie.
     * An island with no blocks yields null.
     */
    private static BlockPos pickAnchor(IslandData island) {
        // Anchor on the island block nearest the bounding-box center.
        BlockPos center = new BlockPos(
                (island.min().getX() + island.max().getX()) / 2,
                (island.min().getY() + island.max().getY()) / 2,
                (island.min().getZ() + island.max().getZ()) / 2);
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos pos : island.blocks()) {
            double dist = pos.distSqr(center);
            if (dist < bestDist) {
                bestDist = dist;
                best = pos;
            }
        }
        return best;
    }
}
