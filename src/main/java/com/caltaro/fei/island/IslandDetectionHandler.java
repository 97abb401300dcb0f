/*
 * Keeps one registry and assembler pair for each server level, created lazily the first time an
 * End chunk is queued for that level. Chunk loads in the End that fall outside existing sub-level
 * bounds have their positions queued on the server thread. After each server tick, every level's
 * registry advances detection, places pending satellites through SatelliteRing, and passes
 * finished islands to its assembler, which then assembles at most one. Unloading a level drops its
 * pair and everything queued in it.
 */
package com.caltaro.fei.island;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Routes chunk-load and tick events to the per-level registry/assembler pair. */
@EventBusSubscriber(modid = "floatingendislands")
public final class IslandDetectionHandler {
    private record LevelState(IslandRegistry registry, IslandAssembler assembler) {
    }

    /**
     * Shared between event callbacks; entries are added only by enqueue and removed only on level
     * unload.
     */
    private static final Map<ServerLevel, LevelState> STATES = new ConcurrentHashMap<>();

    private IslandDetectionHandler() {
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Client-side levels also fire chunk loads; they are skipped.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (level.dimension() != Level.END) {
            return;
        }
        ChunkPos pos = event.getChunk().getPos();

        // Ignore chunks that belong to existing sub-levels.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // A null container means there is no Sable container for this level, and the chunk is
        // treated as ordinary terrain.
        if (container != null && container.inBounds(pos)) {
            return;
        }

        // Level states are only touched on the server thread; hand off-thread loads over to it.
        if (level.getServer().isSameThread()) {
            enqueue(level, pos);
        } else {
            // The chunk position is captured by the task and queued when the server thread runs
            // it, not during the load itself.
            level.getServer().execute(() -> enqueue(level, pos));
        }
    }

    private static void enqueue(ServerLevel level, ChunkPos pos) {
        // The new registry receives the level it will scan; the assembler holds no level until
        // processOne is called.
        STATES.computeIfAbsent(level, l -> new LevelState(new IslandRegistry(l), new IslandAssembler()))
                .registry().enqueueChunk(pos);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Iterating a ConcurrentHashMap does not throw if a level is removed during the loop; the
        // removed entry may or may not still be visited.
        for (var entry : STATES.entrySet()) {
            ServerLevel level = entry.getKey();
            IslandRegistry registry = entry.getValue().registry();
            IslandAssembler assembler = entry.getValue().assembler();

            // Advance detection, place pending satellites, and hand finished islands to the
            // assembler; then assemble at most one island.
            registry.tick(level,
                    chunk -> SatelliteRing.placePending(level, chunk),
                    assembler::enqueue);
            // Runs after tick, so an island handed over during this tick can be assembled in the
            // same tick. The backlog drains by one island per level per tick.
            assembler.processOne(level, registry);
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // The next chunk load in a reloaded level creates a fresh pair, so islands from before
            // the unload are detected again from scratch.
            STATES.remove(level);
        }
    }
}
