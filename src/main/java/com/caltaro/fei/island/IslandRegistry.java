package com.caltaro.fei.island;

import com.mojang.logging.LogUtils;
import com.caltaro.fei.Config;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.slf4j.Logger;

/**
 * Per-level registry of island detection state. It walks blocks, builds
 * {@link IslandData} records and reports sealed qualifying islands to the
 * caller.
 *
 * <h3>Incremental chunk scanning</h3>
 * <p>Chunks are queued with {@link #enqueueChunk} and drained a few at a time
 * on the server tick ({@link #tick}). The queue is a {@link LinkedHashSet}, so
 * a chunk enqueued several times before it is processed is scanned once.
 *
 * <h3>Flood-fill continuity</h3>
 * <p>Each unclaimed non-air block seeds a flood fill ({@code floodFillFrom}).
 * Positions whose chunk isn't loaded yet become the island's
 * {@link IslandData#frontier}; the walk resumes from them when that chunk is
 * scanned. Both the initial scan and the resumed walk go through the same
 * {@link #floodFillFrom} method; they differ only in how the queue is seeded.
 *
 * <h3>Oversized regions</h3>
 * <p>An island that grows past the abort threshold, or seals above the size
 * limit without being converted as a structure, is dropped and its blocks are
 * recorded in {@link #oversizedBlocks}. Later walks that reach such a block
 * abort early, and unclaimed blocks next to one are marked oversized without
 * a walk. The leak cap ({@code FLOOD_FILL_ABORT_MARGIN}) bounds how far any
 * single walk propagates into a region that turns out to be oversized.
 */
public final class IslandRegistry {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Cached because Direction.values() returns a new array on every call. Only the six face
     * neighbours connect; diagonal blocks do not.
     */
    private static final Direction[] NEIGHBORS = Direction.values();

    /** Lowest build Y of the level, set in the constructor and used to index {@link #oversizedBlocks}. */
    private final int minBuildY;

    public IslandRegistry(ServerLevel level) {
        this.minBuildY = level.getMinBuildHeight();
    }

    /**
     * Bounds of the spawn platform area. An island whose bounds overlap this
     * volume is treated as anchored and never handed on as qualifying.
     */
    private static final BlockPos SPAWN_PLATFORM_MIN = new BlockPos(97, 46, -3);
    private static final BlockPos SPAWN_PLATFORM_MAX = new BlockPos(103, 52, 3);

    /**
     * Ids start at 1 and are never reused within this registry.
     */
    private final AtomicLong nextId = new AtomicLong(1);

    private final Map<Long, IslandData> islands = new HashMap<>();

    /** Chunks waiting to be scanned; insertion-ordered and coalescing. */
    private final LinkedHashSet<ChunkPos> scanQueue = new LinkedHashSet<>();

    /** Which island claimed each block. */
    private final Map<BlockPos, Long> blockOwner = new HashMap<>();

    /**
     * Per-chunk bitsets of block positions that belonged to an island aborted
     * or sealed as oversized. A walk reaching one of them aborts.
     */
    private final Map<ChunkPos, BitSet> oversizedBlocks = new HashMap<>();

    /** For each not yet scanned chunk, the pending islands whose frontier reaches into it. */
    private final Map<ChunkPos, Set<Long>> chunksWaitingOn = new HashMap<>();

    /** Chunks that were scanned and that no pending island still depends on. */
    private final Set<ChunkPos> resolvedChunks = new HashSet<>();

    /** Queues {@code chunkPos} for scanning (no-op if already resolved). */
    public void enqueueChunk(ChunkPos chunkPos) {
        if (!resolvedChunks.contains(chunkPos)) {
            scanQueue.add(chunkPos);
        }
    }

    /**
     * Drains up to {@code chunkScansPerTick} chunks this tick and scans each
     * one that is still loaded. Chunks that have unloaded again before the
     * tick got to them are skipped.
     *
     * @param onQualifyingIsland receives each island as it seals as
     *     {@link IslandData.State#SEALED_QUALIFYING}; everything else (oversized,
     *     undersized and anchored seals, aborts) is handled internally
     * @param preScan runs once per chunk, immediately before that chunk is scanned
     */
    public void tick(ServerLevel level, Consumer<ChunkPos> preScan, Consumer<IslandData> onQualifyingIsland) {
        // Chunks leave the queue before they are scanned; one found unloaded is not retried unless
        // it is enqueued again.
        int budget = Config.CHUNK_SCANS_PER_TICK.get();
        List<ChunkPos> batch = new ArrayList<>(budget);
        Iterator<ChunkPos> it = scanQueue.iterator();
        while (batch.size() < budget && it.hasNext()) {
            batch.add(it.next());
            it.remove();
        }
        for (ChunkPos chunkPos : batch) {
            if (resolvedChunks.contains(chunkPos)) continue;
            LevelChunk chunk = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
            if (chunk == null) continue; // unloaded between enqueue and tick
            preScan.accept(chunkPos);
            processChunk(level, chunk, onQualifyingIsland);
        }
    }

    private void processChunk(ServerLevel level, LevelChunk chunk, Consumer<IslandData> onQualifyingIsland) {
        ChunkPos chunkPos = chunk.getPos();
        Deque<BlockPos> queue = new ArrayDeque<>();

        // Re-entry: flood-fills waiting on this (now loaded) chunk resume here.
        Set<Long> waiting = chunksWaitingOn.remove(chunkPos);
        if (waiting != null) {
            for (Long islandId : waiting) {
                IslandData island = islands.get(islandId);
                if (island == null) continue; // already sealed, merged or discarded
                island.awaitingChunks.remove(chunkPos);
                for (BlockPos pos : island.frontier) {
                    // Resume from frontier positions in this chunk or adjacent to it.
                    if (!new ChunkPos(pos).equals(chunkPos) && !touchesChunk(pos, chunkPos)) continue;
                    queue.add(pos);
                }
                // Runs even when no frontier position matched, so an island whose last awaited
                // chunk was this one still gets sealed.
                floodFillFrom(level, island, queue, onQualifyingIsland);
                // An aborted walk returns with positions still queued; clearing stops them from
                // seeding the next walk.
                queue.clear();
            }
        }

        // Initial scan: seed a flood fill from every unclaimed non-air block.
        int minSectionY = level.getMinSection();
        LevelChunkSection[] sections = chunk.getSections();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            if (section == null || section.hasOnlyAir()) continue;
            // Section index 0 is the lowest section; with a min section of -4, section 0 starts at
            // Y -64.
            int baseY = (minSectionY + i) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        if (section.getBlockState(x, y, z).isAir()) continue;
                        cursor.set(chunkPos.getMinBlockX() + x, baseY + y, chunkPos.getMinBlockZ() + z);
                        if (blockOwner.containsKey(cursor) || isOversized(cursor)) continue;
                        if (touchesOversized(cursor)) {
                            // Next to a block already known oversized: mark it
                            // oversized too instead of running a walk.
                            markOversized(cursor);
                            continue;
                        }
                        IslandData island = newIsland();
                        // cursor is reused across the loop, so the queue and the ownership map
                        // need an immutable copy.
                        queue.add(cursor.immutable());
                        floodFillFrom(level, island, queue, onQualifyingIsland);
                        queue.clear();
                    }
                }
            }
        }

        // Mark the chunk resolved unless a pending island still waits on it
        // or has blocks in it.
        if (!chunksWaitingOn.containsKey(chunkPos) && !isMemberOfAnyPending(chunkPos)) {
            resolvedChunks.add(chunkPos);
        }
    }

    private boolean touchesChunk(BlockPos pos, ChunkPos chunkPos) {
        for (Direction dir : NEIGHBORS) {
            if (new ChunkPos(pos.relative(dir)).equals(chunkPos)) return true;
        }
        return false;
    }

    private boolean isMemberOfAnyPending(ChunkPos chunkPos) {
        for (IslandData island : islands.values()) {
            // Scans every tracked island, so the cost grows with their number.
            if (island.state == IslandData.State.PENDING && island.memberChunks.contains(chunkPos)) {
                return true;
            }
        }
        return false;
    }

    private IslandData newIsland() {
        IslandData island = new IslandData(nextId.getAndIncrement());
        islands.put(island.id, island);
        return island;
    }

    private void floodFillFrom(
            ServerLevel level,
            IslandData island,
            Deque<BlockPos> queue,
            Consumer<IslandData> onQualifyingIsland
    ) {
        if (island.state != IslandData.State.PENDING) return;
        // If structure conversion is active, an island may legitimately exceed
        // the normal cap — the real size check is applied at seal time (the
        // allowlist + its own cap), so let the walk run out to the structure
        // cap here. The leak cap below then keys off it.
        int maxQualifying = Config.MAX_ISLAND_BLOCK_COUNT.get();
        if (Config.CONVERT_STRUCTURES.get()) {
            maxQualifying = Math.max(maxQualifying, Config.STRUCTURE_MAX_BLOCK_COUNT.get());
        }
        // A walk may run this many blocks before it is cut off. For example, a cap of 1000 with a
        // margin of 500 aborts on the 1501st claimed block.
        int abortThreshold = maxQualifying + Config.FLOOD_FILL_ABORT_MARGIN.get();
        int minY = level.getMinBuildHeight();
        int maxY = level.getMaxBuildHeight();
        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            // Positions outside the build height are dropped, not parked on the frontier.
            if (pos.getY() < minY || pos.getY() >= maxY) continue;
            // Reaching a block known to be oversized means this island is too.
            if (isOversized(pos)) {
                abortOversized(island);
                return;
            }
            Long owner = blockOwner.get(pos);
            if (owner != null) {
                if (owner == island.id) continue; // walked back over our own block
                IslandData other = islands.get(owner);
                if (other != null && other.state == IslandData.State.PENDING) {
                    // After the merge this position belongs to island and the walk moves on;
                    // other's frontier is already queued.
                    mergeInto(island, other, queue);
                }
                // otherwise owned by an island that is no longer pending: leave it
                continue;
            }
            ChunkPos posChunk = new ChunkPos(pos);
            if (!level.hasChunkAt(pos)) {
                // The chunk isn't loaded. Park the position on the frontier
                // until that chunk scans.
                island.frontier.add(pos);
                island.awaitingChunks.add(posChunk);
                // This registration is what makes processChunk resume this island once the chunk
                // scans.
                chunksWaitingOn.computeIfAbsent(posChunk, k -> new HashSet<>()).add(island.id);
                // A chunk scanned before it unloaded must be scanned again when it reloads.
                resolvedChunks.remove(posChunk);
                continue;
            }
            // Air is not part of the island and the walk does not continue through it.
            if (level.getBlockState(pos).isAir()) continue;
            blockOwner.put(pos, island.id);
            island.blocks.add(pos);
            // A resumed frontier position leaves the frontier once it is claimed.
            island.frontier.remove(pos);
            island.expandBounds(pos);
            island.memberChunks.add(posChunk);
            // Checked after the block is claimed, so an aborted island holds abortThreshold + 1
            // blocks, all of which get marked oversized.
            if (island.blocks.size() > abortThreshold) {
                abortOversized(island);
                return;
            }
            for (Direction dir : NEIGHBORS) {
                queue.add(pos.relative(dir));
            }
        }
        // While chunks are still awaited, the island stays PENDING and keeps its blocks claimed.
        if (island.awaitingChunks.isEmpty()) {
            seal(level, island, onQualifyingIsland);
        }
    }

    /**
     * {@code into}'s walk reached a block of the pending island {@code other}.
     * Absorbs {@code other}'s blocks, chunks and frontier and re-points its
     * chunk waits to {@code into}. {@code other}'s frontier is also queued so
     * the current walk explores it.
     */
    private void mergeInto(IslandData into, IslandData other, Deque<BlockPos> queue) {
        // Without this guard, an island merged into itself would be removed from islands.
        if (into == other) return;
        for (BlockPos pos : other.blocks) {
            blockOwner.put(pos, into.id);
            into.blocks.add(pos);
            into.expandBounds(pos);
        }
        into.memberChunks.addAll(other.memberChunks);
        into.frontier.addAll(other.frontier);
        queue.addAll(other.frontier);
        for (ChunkPos waitingChunk : other.awaitingChunks) {
            Set<Long> waiters = chunksWaitingOn.get(waitingChunk);
            // A chunk without waiters is the one being scanned now, so it is no longer awaited.
            if (waiters != null) {
                into.awaitingChunks.add(waitingChunk);
                waiters.remove(other.id);
                waiters.add(into.id);
            }
        }
        // Later lookups of other's id return null and are skipped.
        islands.remove(other.id);
    }

    /**
     * Aborts a walk that crossed the size threshold: releases its blocks'
     * ownership, marks them oversized, detaches its chunk waits and drops the
     * island, so it can never seal.
     */
    private void abortOversized(IslandData island) {
        // Aborts under 64 blocks are not logged.
        if (island.blocks.size() >= 64) {
            LOGGER.debug("Island {} aborted as oversized after walking {} blocks", island.id, island.blocks.size());
        }
        for (BlockPos pos : island.blocks) {
            blockOwner.remove(pos);
            markOversized(pos);
        }
        detachWaiters(island);
        islands.remove(island.id);
    }

    /**
     * Decides a fully-walked island's fate. Islands above the size limit are
     * dropped and marked oversized — except, when {@code convertStructures} is
     * on, an island within the structure cap that overlaps a configured
     * allowlisted structure is flagged as a structure and checked further.
     * Islands below the minimum size or anchored are discarded; the rest seal
     * as qualifying and are passed to {@code onQualifyingIsland}.
     */
    private void seal(ServerLevel level, IslandData island, Consumer<IslandData> onQualifyingIsland) {
        int max = Config.MAX_ISLAND_BLOCK_COUNT.get();
        // An empty island is dropped without a callback and without marking anything oversized.
        if (island.blocks.isEmpty()) {
            islands.remove(island.id);
            return;
        }
        if (island.blocks.size() > max) {
            // An oversized island that overlaps a configured structure within
            // the structure cap is converted.
            if (Config.CONVERT_STRUCTURES.get()
                    && island.blocks.size() <= Config.STRUCTURE_MAX_BLOCK_COUNT.get()
                    && overlapsConfiguredStructure(level, island)) {
                // The flag does not exempt the island from the minimum-size and anchoring checks
                // below.
                island.structure = true;
                // fall through: the remaining checks still apply.
            } else {
                // Not converted: same handling as an abort — release ownership,
                // mark the blocks oversized and drop the island.
                LOGGER.debug("Island {} sealed as oversized with {} blocks", island.id, island.blocks.size());
                for (BlockPos pos : island.blocks) {
                    blockOwner.remove(pos);
                    markOversized(pos);
                }
                detachWaiters(island);
                islands.remove(island.id);
                return;
            }
        }
        if (island.blocks.size() < Config.MIN_ISLAND_BLOCK_COUNT.get()) {
            LOGGER.debug("Island {} sealed below minimum size ({} blocks) — left static", island.id, island.blocks.size());
            discard(island);
            return;
        }
        if (isAnchored(level, island)) {
            // Overlaps the spawn platform or contains bedrock or end portal
            // blocks: never handed on as qualifying.
            island.state = IslandData.State.SEALED_ANCHORED;
            LOGGER.debug("Island {} sealed as anchored ({} blocks) — left static", island.id, island.blocks.size());
            discard(island);
            return;
        }
        // Keeps its block ownership; the caller takes over the island.
        island.state = IslandData.State.SEALED_QUALIFYING;
        LOGGER.debug("Island {} sealed as qualifying with {} blocks", island.id, island.blocks.size());
        onQualifyingIsland.accept(island);
    }

    /**
     * True if a piece of any configured allowlisted structure covers the
     * centre or either corner of the island's bounds — the gate for
     * {@code convertStructures}. Ids that don't parse or aren't registered are
     * skipped, so an unknown entry is inert rather than a crash.
     */
    private boolean overlapsConfiguredStructure(ServerLevel level, IslandData island) {
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        // Integer division truncates toward zero: min X -5 and max X 0 give a centre X of -2.
        BlockPos center = new BlockPos(
                (island.min.getX() + island.max.getX()) / 2,
                (island.min.getY() + island.max.getY()) / 2,
                (island.min.getZ() + island.max.getZ()) / 2);
        // Probe the centre and both corners of the island's bounds.
        BlockPos[] probes = { center, island.min, island.max };
        for (String id : Config.STRUCTURE_ALLOWLIST.get()) {
            ResourceLocation location = ResourceLocation.tryParse(id);
            if (location == null) continue;
            Structure structure = registry.get(location);
            if (structure == null) continue;
            for (BlockPos probe : probes) {
                if (level.structureManager().getStructureWithPieceAt(probe, structure).isValid()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if the island's bounds overlap the spawn platform area or the
     * island contains bedrock, an end gateway, an end portal or an end portal
     * frame.
     */
    private boolean isAnchored(ServerLevel level, IslandData island) {
        // Bounds overlap with the spawn platform footprint.
        if (island.max.getX() >= SPAWN_PLATFORM_MIN.getX() && island.min.getX() <= SPAWN_PLATFORM_MAX.getX()
                && island.max.getY() >= SPAWN_PLATFORM_MIN.getY() && island.min.getY() <= SPAWN_PLATFORM_MAX.getY()
                && island.max.getZ() >= SPAWN_PLATFORM_MIN.getZ() && island.min.getZ() <= SPAWN_PLATFORM_MAX.getZ()) {
            return true;
        }
        // Any one of these blocks in the island anchors it.
        for (BlockPos pos : island.blocks) {
            // Reads the current world state, so a block changed since the walk is judged as it is
            // now.
            BlockState state = level.getBlockState(pos);
            if (state.is(Blocks.BEDROCK)
                    || state.is(Blocks.END_GATEWAY)
                    || state.is(Blocks.END_PORTAL)
                    || state.is(Blocks.END_PORTAL_FRAME)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Discards an island entirely: releases ownership of its blocks, detaches
     * its chunk waits and drops it. The caller owns the world-side
     * consequence (what the blocks become).
     */
    public void discard(IslandData island) {
        for (BlockPos pos : island.blocks) {
            blockOwner.remove(pos);
        }
        detachWaiters(island);
        // Empties the IslandData the caller may still hold; state is left unchanged.
        island.blocks.clear();
        island.frontier.clear();
        islands.remove(island.id);
    }

    /**
     * Discards an island and un-resolves its member chunks, so they are
     * scanned again the next time they are enqueued.
     */
    public void discardAndForget(IslandData island) {
        // Copied before discard so the set of chunks to un-resolve is fixed.
        Set<ChunkPos> chunks = new HashSet<>(island.memberChunks);
        discard(island);
        // Without this, enqueueChunk would ignore these chunks and their now-unowned blocks would
        // not be walked again.
        resolvedChunks.removeAll(chunks);
    }

    private void detachWaiters(IslandData island) {
        for (ChunkPos waitingChunk : island.awaitingChunks) {
            Set<Long> waiters = chunksWaitingOn.get(waitingChunk);
            if (waiters != null) {
                waiters.remove(island.id);
                // Empty sets are removed so the containsKey check in processChunk only sees
                // islands that still wait.
                if (waiters.isEmpty()) {
                    chunksWaitingOn.remove(waitingChunk);
                }
            }
        }
        island.awaitingChunks.clear();
    }

    /** Index of {@code pos} in its chunk's bitset in {@link #oversizedBlocks}: height above minBuildY, then Z, then X. */
    private int bitIndex(BlockPos pos) {
        // Bits are laid out as 256 per Y layer, then 16 per Z row. With minBuildY -64, pos (17,
        // -60, 33) gives (4 << 8) | (1 << 4) | 1 = 1041. The & 15 maps negative X and Z into 0–15
        // as well.
        return ((pos.getY() - minBuildY) << 8) | ((pos.getZ() & 15) << 4) | (pos.getX() & 15);
    }

    private void markOversized(BlockPos pos) {
        // No Y guard here; every caller passes a position already inside the build height.
        oversizedBlocks.computeIfAbsent(new ChunkPos(pos), k -> new BitSet()).set(bitIndex(pos));
    }

    private boolean isOversized(BlockPos pos) {
        // Below minBuildY the index would be negative, which BitSet.get rejects, so such positions
        // count as not oversized.
        if (pos.getY() < minBuildY) return false;
        BitSet bits = oversizedBlocks.get(new ChunkPos(pos));
        return bits != null && bits.get(bitIndex(pos));
    }

    private boolean touchesOversized(BlockPos pos) {
        for (Direction dir : NEIGHBORS) {
            if (isOversized(pos.relative(dir))) return true;
        }
        return false;
    }
}
